/*
 * Maps PolyPic objects to rows of the t_poly_pic SQLite table for greenDAO, the same way GroupDao
 * does for groups. The eight columns created by createTable line up with the Properties ordinals,
 * the parameters 1 to 8 of bindValues and the cursor positions offset+0 to offset+7 of readEntity,
 * so all four must change together. Five fields are nullable here: the id, the two strings, the
 * byte array and the g_id value. Each of them is bound only when set and is read back as null when
 * its column is NULL.
 */
package com.cytaren.poly.database.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cytaren.poly.model.PolyPic;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class PolyPicDao extends AbstractDao<PolyPic, Long> {

    public static final String TABLENAME = "t_poly_pic";

    /**
     * Properties of entity PolyPic.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property idProperty = new Property(0, Long.class, "id", true, "_id");
        /**
         * STATE is written from getFlags and read into setFlags. Below, thumbnail pairs with
         * getPath and setPath, and preview pairs with getPreviewPath and setPreviewPath.
         */
        public final static Property stateProperty = new Property(1, int.class, "state", false, "STATE");
        public final static Property numProperty = new Property(2, int.class, "num", false, "NUM");
        public final static Property thumbnailProperty = new Property(3, String.class, "thumbnail", false, "THUMBNAIL");
        public final static Property previewProperty = new Property(4, String.class, "preview", false, "PREVIEW");
        /**
         * DATA holds the byte array as a BLOB, bound with bindBlob and read with getBlob.
         */
        public final static Property dataProperty = new Property(5, byte[].class, "data", false, "DATA");
        /**
         * A nullable Long, so a picture row can have no g_id value at all.
         */
        public final static Property groupIdProperty = new Property(6, Long.class, "groupId", false, "g_id");
        public final static Property groupPosProperty = new Property(7, int.class, "groupPos", false, "g_pos");
    }


    public PolyPicDao(DaoConfig config) {
        super(config);
    }

    public PolyPicDao(DaoConfig config, PolyDaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists false, the statement fails if t_poly_pic already exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        StringBuilder builder =
                new StringBuilder("CREATE TABLE ");
        // Only STATE, NUM and g_pos are NOT NULL, matching the primitive int fields. g_id has no
        // FOREIGN KEY clause, so SQLite accepts any integer or NULL there.
        builder.append(constraint)
                .append("\"").append(TABLENAME).append("\" (")
                .append("\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,")
                .append("\"STATE\" INTEGER NOT NULL ,")
                .append("\"NUM\" INTEGER NOT NULL ,")
                .append("\"THUMBNAIL\" TEXT,")
                .append("\"PREVIEW\" TEXT,")
                .append("\"DATA\" BLOB,")
                .append("\"g_id\" INTEGER,")
                .append("\"g_pos\" INTEGER NOT NULL );");

        db.execSQL(builder.toString());
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = (new StringBuilder()).append("DROP TABLE ").append(ifExists ? "IF EXISTS " : "").append("\"").append(TABLENAME).append("\"").toString();
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, PolyPic pic) {
        // Clearing matters because five of the eight parameters are bound only when non-null. On a
        // reused statement, a skipped parameter would otherwise keep the previous picture's value
        // instead of becoming NULL.
        stmt.clearBindings();

        Long _id = pic.getId();
        if (_id != null) {
            stmt.bindLong(1, _id);
        }
        stmt.bindLong(2, pic.getFlags());
        stmt.bindLong(3, pic.getNum());

        String thumbnail = pic.getPath();
        if (thumbnail != null) {
            stmt.bindString(4, thumbnail);
        }

        String preview = pic.getPreviewPath();
        if (preview != null) {
            stmt.bindString(5, preview);
        }


        byte[] data = pic.getData();
        if (data != null) {
            stmt.bindBlob(6, data);
        }

        Long groupId = pic.getGroupId();
        if (groupId != null) {
            // A null groupId leaves parameter 7 unbound, so g_id is stored as NULL rather than 0.
            stmt.bindLong(7, groupId);
        }
        stmt.bindLong(8, pic.getPos());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, PolyPic pic) {
        stmt.clearBindings();

        Long _id = pic.getId();
        if (_id != null) {
            stmt.bindLong(1, _id);
        }
        stmt.bindLong(2, pic.getFlags());
        stmt.bindLong(3, pic.getNum());

        String thumbnail = pic.getPath();
        if (thumbnail != null) {
            stmt.bindString(4, thumbnail);
        }

        String preview = pic.getPreviewPath();
        if (preview != null) {
            stmt.bindString(5, preview);
        }


        byte[] data = pic.getData();
        if (data != null) {
            stmt.bindBlob(6, data);
        }

        Long groupId = pic.getGroupId();
        if (groupId != null) {
            stmt.bindLong(7, groupId);
        }
        stmt.bindLong(8, pic.getPos());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key lives at offset+0; a NULL _id comes back as null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Long getKey(PolyPic entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(PolyPic entity) {
        // Requires a non-null entity, unlike getKey, because getId is called on it directly.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    @Override
    protected final Long updateKeyAfterInsert(PolyPic pic, long rowId) {
        // Stores the new SQLite row id in the entity so the object can later be updated or deleted
        // by key. An insert that supplied its own id gets that same id back.
        pic.setId(Long.valueOf(rowId));
        return rowId;
    }

    @Override
    public PolyPic readEntity(Cursor cursor, int offset) {
        // Columns are read at offset+0 through offset+7 in createTable order. Nullable columns are
        // checked with isNull first so NULL becomes null, while the three NOT NULL int columns are
        // read directly.
        PolyPic pic = new PolyPic
                (cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // _id
                        cursor.getInt(offset + 1), // state
                        cursor.getInt(offset + 2), // NUM
                        cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // thumbnail
                        cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4),
                        cursor.isNull(offset + 5) ? null : cursor.getBlob(offset + 5),// data
                        cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6),
                        cursor.getInt(offset + 7) // groupPos
                );

        return pic;
    }

    @Override
    public void readEntity(Cursor cursor, PolyPic pic, int offset) {
        // Overwrites every field of an existing PolyPic from the row, with the same order and null
        // handling as the constructor call above.
        pic.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        pic.setFlags(cursor.getInt(offset + 1));
        pic.setNum(cursor.getInt(offset + 2));
        pic.setPath(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        pic.setPreviewPath(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        pic.setData(cursor.isNull(offset + 5) ? null : cursor.getBlob(offset + 5));
        pic.setGroupId(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        pic.setPos(cursor.getInt(offset + 7));
    }
}
