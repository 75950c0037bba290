package com.im.df.impl.db.persist;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Spring security provider for built-in DB account based authentication.
 *
 */
public class DBAuthenticationProvider extends
        DaoAuthenticationProvider {

    private static final Logger logger = Logger.getLogger(DBAuthenticationProvider.class.getName());

    @Override
    protected void additionalAuthenticationChecks(UserDetails userDetails, UsernamePasswordAuthenticationToken authentication) throws AuthenticationException {
        logger.log(Level.INFO, "Cancelling password check for using DB built-in accounts");
        /*
         * Password checking of DaoAuthenticationProvider is intentionally
         * skipped for built-in DB accounts.
         */
    }
}
