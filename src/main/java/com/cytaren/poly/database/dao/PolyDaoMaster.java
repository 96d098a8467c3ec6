/*
 * Entry point of the greenDAO schema at version 1. The constructor registers GroupDao and
 * PolyPicDao so AbstractDaoMaster builds a DaoConfig for each, and every newSession call hands
 * that config map to a fresh PolyDaoSession. createAllTables creates both tables, and
 * PolyOpenHelper runs it when the database file is first created.
 */
package com.cytaren.poly.database.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows all DAOs.
 */
public class PolyDaoMaster extends AbstractDaoMaster {

    /**
     * Wraps a raw Android database in greenDAO's StandardDatabase and delegates to the Database
     * constructor.
     */
    public PolyDaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    public PolyDaoMaster(Database db) {
        super(db, 1);

        registerDaoClass(GroupDao.class);
        registerDaoClass(PolyPicDao.class);
    }

    @Override
    public PolyDaoSession newSession() {
        // Defaults to a session-scoped identity cache, so repeated loads of one id within a
        // session return the same object.
        return new PolyDaoSession (db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public PolyDaoSession newSession(IdentityScopeType type) {
        return new PolyDaoSession (db, type, daoConfigMap);
    }

    /**
     * Creates underlying database table using DAOs.
     */
    public static void createAllTables(Database db, boolean ifNotExists) {
        GroupDao.createTable (db, ifNotExists);
        // Passing ifNotExists false in onCreate is acceptable because onCreate runs only for a new
        // database, where neither table exists yet.
        PolyPicDao.createTable(db, ifNotExists);
    }

    /**
     * Open helper that creates all tables when the database is created.
     */
    public abstract static class PolyOpenHelper extends DatabaseOpenHelper {

        public PolyOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            // Version 1 here must match the schema version given to AbstractDaoMaster above.
            super(context, name, factory, 1);
        }


        @Override
        public void onCreate(Database db) {
            Log.i ("greenDAO", "Creating tables for schema version 1");
            PolyDaoMaster.createAllTables(db, false);
        }
    }

}
