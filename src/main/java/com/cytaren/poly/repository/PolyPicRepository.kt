/*
 * Finds PolyPic rows in t_poly_pic by num, by the next higher num, by group and position, or by
 * whole group. Rows are mapped through PolyPicDao's readEntity, and single-row lookups return null
 * when nothing matches.
 */
package com.cytaren.poly.repository

import android.database.Cursor
import com.cytaren.poly.model.PolyPic
import com.cytaren.poly.database.dao.PolyPicDao
import com.cytaren.poly.widget.OptList

class PolyPicRepository : BaseRepository<PolyPic>() {

    /**
     * If several rows share num, whichever row SQLite returns first is used.
     */
    fun findByNum(num: Int): PolyPic? {
        val cursor = dao.database.rawQuery(
                "select * from t_poly_pic where num = ?",
                arrayOf(num.toString())
        )
        var res: PolyPic? = null
        if (cursor.moveToNext()) {
            res = readEntity(cursor, 0)
        }
        cursor.close()
        return res
    }

    fun findByGroupAndPos(groupId: Long, pos: Int): PolyPic? {
        // queryOne appends "limit 1", so only one matching row is read.
        return queryOne("select * from t_poly_pic where g_id=? and g_pos=? ",
                groupId.toString(), pos.toString())
    }

    override fun readEntity(cursor: Cursor, offset: Int): PolyPic {
        return (dao as PolyPicDao).readEntity(cursor, offset)
    }

    /**
     * For stored nums 3, 5 and 9, num 5 yields the row with 9, and num 9 yields null.
     */
    fun findNextByNum(num: Int): PolyPic? {
        val cursor = dao.database.rawQuery(
                "select * from t_poly_pic where num >? " +
                        "order by num limit 1",
                arrayOf(num.toString())
        )
        var res: PolyPic? = null
        if (cursor.moveToNext()) {
            res = readEntity(cursor, 0)
        }
        cursor.close()
        return res
    }

    /**
     * Rows come back in ascending g_pos order.
     */
    fun findByGroupId(groupId: Long): OptList<PolyPic> {
        return queryList("select * from t_poly_pic where g_id=? order by g_pos", groupId.toString())
    }
}
