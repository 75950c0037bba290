/*
 * Provides the authorities stored in the IJC metadata, each granted authority mapped to a String,
 * by delegating to a metadata DAO built for the given database platform.
 */
package com.im.df.impl.db.persist;

import com.chemaxon.ijc.db.dao.schema.api.IjcMetadataDao;
import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.im.commons.db.DatabasePlatform;
import com.im.df.api.capabilities.IJCRolesInfoService;

import java.util.Map;

import org.springframework.security.core.GrantedAuthority;

public final class IJCRolesInfoServiceImpl implements IJCRolesInfoService {

    private final IjcMetadataDao dao;

    public IJCRolesInfoServiceImpl(DatabasePlatform platform) {
        // The DAO is created once per instance and reused by every getAuthorities call.
        this.dao = IjcSchemaDaoFactory.getInstance().createIjcMetadataDao(platform);
    }

    @Override
    public Map<GrantedAuthority, String> getAuthorities() {
        return dao.getAuthorities();
    }

}
