/*
 * Takes a user's roles from the user details stored in the application database instead of from
 * LDAP groups. Spring injects the application context first. Each lookup then fetches the
 * "databasePlatform" bean from that context, creates a user-details DAO for it, loads the user by
 * name and copies that user's authorities into a new list.
 */
package com.im.df.security.mechanim.ldap.authorization;

import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.chemaxon.ijc.db.dao.schema.api.IjcUserDetailsDao;
import com.im.commons.db.DatabasePlatform;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.ldap.core.ContextSource;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Populates roles from the user details stored in the database.
 */
public final class HybridLdapAuthoritiesPopulator extends IJCAbstractLdapAuthoritiesPopulator implements ApplicationContextAware {
    private ApplicationContext applicationContext;

    public HybridLdapAuthoritiesPopulator(ContextSource contextSource, String groupSearchBase) {
        super(contextSource, groupSearchBase);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public Collection<GrantedAuthority> getGrantedAuthorities(DirContextOperations user, String username) {
        // The bean and the DAO are looked up again on every call, so each authorization goes to
        // the database. The LDAP entry passed in is not used.
        DatabasePlatform databasePlatform = applicationContext.getBean("databasePlatform", DatabasePlatform.class);
        IjcUserDetailsDao userDetailsDao = IjcSchemaDaoFactory.getInstance().createIjcUserDetailsDao(databasePlatform);
        UserDetails userDetails = userDetailsDao.loadUserByUsername(username);
        List<GrantedAuthority> ret = new ArrayList<>();
        for (GrantedAuthority item : userDetails.getAuthorities()) {
            ret.add(item);
        }
        return ret;
    }
}
