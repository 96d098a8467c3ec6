/*
 * Builds one DAO per entity for a single session from the master's shared configs. Each DAO is
 * registered under its entity class so the session's generic methods can dispatch to it.
 */
package com.cytaren.poly.database.dao;

import java.util.Map;

import com.cytaren.poly.model.PolyGroup;
import com.cytaren.poly.model.PolyPic;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class PolyDaoSession extends AbstractDaoSession {

    private final DaoConfig groupConfig;
    private final DaoConfig polyPicConfig;
    private final GroupDao groupDao;
    private final PolyPicDao polyPicDao;

    public PolyDaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Each config is cloned before its identity scope is set, which keeps this session's
        // entity cache separate from the master's map and from other sessions.
        groupConfig = daoConfigMap.get(GroupDao.class).clone();
        groupConfig.initIdentityScope(type);

        polyPicConfig = daoConfigMap.get(PolyPicDao.class).clone();
        polyPicConfig.initIdentityScope(type);

        groupDao = new GroupDao (groupConfig, this);
        polyPicDao = new PolyPicDao(polyPicConfig, this);

        registerDao(PolyGroup.class, groupDao);
        registerDao(PolyPic.class, polyPicDao);
    }
}
