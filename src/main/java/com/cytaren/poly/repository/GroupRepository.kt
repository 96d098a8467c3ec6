/*
 * Repository for PolyGroup rows, where readEntity hands each row to GroupDao's own reader and so
 * expects the base dao to be a GroupDao.
 */
package com.cytaren.poly.repository

import android.database.Cursor
import com.cytaren.poly.model.PolyGroup
import com.cytaren.poly.database.dao.GroupDao

class GroupRepository : BaseRepository<PolyGroup>() {
    override fun readEntity(cursor: Cursor, offset: Int): PolyGroup {
        return (dao as GroupDao).readEntity(cursor, offset)
    }
}
