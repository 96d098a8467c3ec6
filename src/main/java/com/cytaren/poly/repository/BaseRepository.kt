/*
 * Gives each entity repository a greenDAO AbstractDao with Long keys, picked at construction from
 * the subclass's generic type argument. Raw SQL helpers map rows through the subclass's
 * readEntity, starting at column 0, and close the cursor after reading.
 */
package com.cytaren.poly.repository

import android.database.Cursor
import com.cytaren.poly.App
import com.cytaren.poly.widget.OptList
import java.lang.reflect.ParameterizedType
import org.greenrobot.greendao.AbstractDao

abstract class BaseRepository<T> {
    protected val dao: AbstractDao<T, Long>

    /**
     * This cast works only when the subclass directly extends BaseRepository with a concrete class
     * argument. App.instance.daoSession must already exist.
     */
    init {
        // The entity class is taken from the subclass's generic type argument
        @Suppress("UNCHECKED_CAST")
        dao = (App.instance.daoSession.getDao(
                (javaClass.genericSuperclass as ParameterizedType)
                        .actualTypeArguments[0] as Class<T>
                ) as AbstractDao<T, Long>)
    }

    fun save(o: T): Long {
        // Returns the row id that greenDAO reports for the inserted or replaced row.
        return dao.insertOrReplace(o)
    }

    @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
    protected fun queryList(sql: String, vararg args: String): OptList<T> {
        val cursor = dao.database.rawQuery(sql, args)
        // Sized up front to the row count, so adding rows does not grow it.
        val data = OptList<T>(cursor.count)
        while (cursor.moveToNext()) {
            // Rows for which readEntity yields null are skipped.
            readEntity(cursor, 0)?.let { data.add(it) }
        }
        cursor.close()
        return data
    }

    fun getById(id: Long): T {
        return dao.load(id)
    }

    protected abstract fun readEntity(cursor: Cursor, offset: Int): T

    protected fun queryOne(sql: String, vararg args: String): T? {
        var sql = sql
        // The check looks for the lowercase word only. A query that already has its own limit
        // keeps it.
        if (!sql.contains("limit")) {
            sql += " limit 1"
        }
        val cursor = dao.database.rawQuery(sql, args)
        var res: T? = null
        // Returns null when the query yields no row.
        if (cursor.moveToNext()) {
            res = readEntity(cursor, 0)
        }
        cursor.close()
        return res
    }

    fun loadAll(): List<T> {
        return dao.queryBuilder().list()
    }

    fun update(group: T) {
        dao.update(group)
    }
}
