/*
 * Maps PolyGroup objects to rows of the t_group SQLite table for greenDAO, which calls these
 * methods from AbstractDao. The eight columns created by createTable line up with the Properties
 * ordinals, the statement parameters 1 to 8 in bindValues and the cursor positions offset+0 to
 * offset+7 in readEntity, so a column that is added or moved must change in all four places.
 * Writes go through bindValues, and after an insert AbstractDao calls updateKeyAfterInsert to
 * store the new row id. Reads go through readKey and readEntity. Only the id and preview may be
 * null; every other field is a primitive int.
 */
package com.cytaren.poly.database.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cytaren.poly.model.PolyGroup;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class GroupDao extends AbstractDao<PolyGroup, Long> {

    public static final String TABLENAME = "t_group";

    /**
     * Properties of entity PolyGroup.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key (the true flag), kept in _id as a nullable Long so a new
         * group can be inserted before it has an id.
         */
        public final static Property idProperty = new Property(0, Long.class, "id", true, "_id");
        public final static Property stateProperty = new Property(1, int.class, "state", false, "STATE");
        /**
         * The number column is filled from getIndex and read back through setIndex, and
         * preview_num below pairs with getImgPos and setImgPos, so queries on these Properties
         * filter on those PolyGroup fields.
         */
        public final static Property numberProperty = new Property(2, int.class, "number", false, "NUMBER");
        public final static Property previewNumProperty = new Property(3, int.class, "previewNum", false, "preview_num");
        public final static Property previewProperty = new Property(4, String.class, "preview", false, "PREVIEW");
        public final static Property bgCenterColorProperty = new Property(5, int.class, "bgCenterColor", false, "bg_center_color");
        public final static Property bgEdgeColorProperty = new Property(6, int.class, "bgEdgeColor", false, "bg_edge_color");
        public final static Property btnColorProperty = new Property(7, int.class, "btnColor", false, "btn_color");
    }


    public GroupDao(DaoConfig config) {
        super(config);
    }

    public GroupDao(DaoConfig config, PolyDaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists false, the CREATE statement fails when t_group already exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        StringBuilder builder =
                new StringBuilder("CREATE TABLE ");
        // AUTOINCREMENT makes SQLite issue ids that are never reused after a delete. NOT NULL on
        // the int columns matches the primitive fields, and PREVIEW alone stays nullable like its
        // String field.
        builder.append(constraint)
                .append("\"").append(TABLENAME).append("\" (")
                .append("\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,")
                .append("\"STATE\" INTEGER NOT NULL ,")
                .append("\"NUMBER\" INTEGER NOT NULL ,")
                .append("\"preview_num\" INTEGER NOT NULL ,")
                .append("\"PREVIEW\" TEXT,")
                .append("\"bg_center_color\" INTEGER NOT NULL ,")
                .append("\"bg_edge_color\" INTEGER NOT NULL ,")
                .append("\"btn_color\" INTEGER NOT NULL );");

        db.execSQL(builder.toString());
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        // Removes the table with all its rows; with ifExists false, it fails when the table is
        // absent.
        String sql = (new StringBuilder()).append("DROP TABLE ").append(ifExists ? "IF EXISTS " : "").append("\"").append(TABLENAME).append("\"").toString();
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, PolyGroup group) {
        // Clearing is required because the id and preview are bound only when non-null. Without
        // it, a reused statement would keep the previous group's values in those slots instead of
        // writing NULL.
        stmt.clearBindings();

        Long _id = group.getId();
        if (_id != null) {
            // Leaving parameter 1 unbound inserts NULL into the INTEGER PRIMARY KEY, so SQLite
            // assigns the next id.
            stmt.bindLong(1, _id);
        }
        // Ints widen to long here and come back through getInt, so any int, a negative one such as
        // -16777216 included, round-trips unchanged.
        stmt.bindLong(2, group.getState());
        stmt.bindLong(3, group.getIndex());
        stmt.bindLong(4, group.getImgPos());

        String preview = group.getPreview();
        if (preview != null) {
            stmt.bindString(5, preview);
        }
        stmt.bindLong(6, group.getBgCenterColor());
        stmt.bindLong(7, group.getBgEdgeColor());
        stmt.bindLong(8, group.getBtnColor());

    }

    /**
     * Same binding as the DatabaseStatement variant, but for a raw Android statement; the two must
     * stay in step.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, PolyGroup group) {
        stmt.clearBindings();

        Long _id = group.getId();
        if (_id != null) {
            stmt.bindLong(1, _id);
        }
        stmt.bindLong(2, group.getState());
        stmt.bindLong(3, group.getIndex());
        stmt.bindLong(4, group.getImgPos());

        String preview = group.getPreview();
        if (preview != null) {
            stmt.bindString(5, preview);
        }
        stmt.bindLong(6, group.getBgCenterColor());
        stmt.bindLong(7, group.getBgEdgeColor());
        stmt.bindLong(8, group.getBtnColor());

    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key sits at offset+0 of the row; a NULL _id yields null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Long getKey(PolyGroup entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(PolyGroup entity) {
        // Unlike getKey, this needs a non-null entity, because getId is called on it directly.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    @Override
    protected final Long updateKeyAfterInsert(PolyGroup entity, long rowId) {
        // Writes the SQLite row id back into the entity so that later updates and deletes by key
        // find its row; the first insert into a fresh table, for example, gets id 1.
        entity.setId(Long.valueOf(rowId));
        return rowId;
    }

    @Override
    public PolyGroup readEntity(Cursor cursor, int offset) {
        // offset lets the columns start anywhere in a cursor row: with offset 2, state is read
        // from column 3. Plain getInt needs no null check because createTable declares those
        // columns NOT NULL.
        PolyGroup group = new PolyGroup
                (cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // _id
                        cursor.getInt(offset + 1), // state
                        cursor.getInt(offset + 2), // number
                        cursor.getInt(offset + 3), // previewNum
                        cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // preview
                        cursor.getInt(offset + 5), // bg center color
                        cursor.getInt(offset + 6), // bg edge color
                        cursor.getInt(offset + 7) // btn color
                );

        return group;
    }

    @Override
    public void readEntity(Cursor cursor, PolyGroup group, int offset) {
        // Refills an existing object in place, using the same column order and null handling as
        // the constructor call above.
        group.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        group.setState(cursor.getInt(offset + 1));
        group.setIndex(cursor.getInt(offset + 2));
        group.setImgPos(cursor.getInt(offset + 3));
        group.setPreview(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        group.setBgCenterColor(cursor.getInt(offset + 5));
        group.setBgEdgeColor(cursor.getInt(offset + 6));
        group.setBtnColor(cursor.getInt(offset + 7));
    }
}
