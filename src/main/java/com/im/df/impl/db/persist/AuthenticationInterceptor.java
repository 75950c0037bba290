/*
 * Runs intercepted method calls under a stored Spring Security authentication. invoke installs a
 * fresh SecurityContext holding that authentication for the length of the call and restores the
 * caller's context afterwards, even when the call throws. setAuthentication replaces the stored
 * authentication and logs the user and roles. getUsername derives a name from its principal. The
 * field is volatile, so a change made on one thread is seen by calls intercepted on other threads.
 */
package com.im.df.impl.db.persist;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.jcip.annotations.ThreadSafe;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;

@ThreadSafe
public class AuthenticationInterceptor implements MethodInterceptor {

    private static final Logger LOG = Logger.getLogger(AuthenticationInterceptor.class.getName());

    private volatile Authentication authentication;

    public void setAuthentication(Authentication authentication) {
        this.authentication = authentication;
        logAuthenticationDetails(authentication);
    }

    public Authentication getAuthentication() {
        return authentication;
    }

    public String getUsername() {
        // Reads the volatile field once into a local, so the null check and the later use see the
        // same object even if another thread replaces it meanwhile.
        Authentication authentication = this.authentication;
        String username = null;
        if (authentication != null) {
            Object principal = authentication.getPrincipal();
            // UserDetails principals supply their username; any other principal falls back to its
            // toString.
            if (principal instanceof UserDetails) {
                username = ((UserDetails) principal).getUsername();
            } else {
                username = principal.toString();
            }
        }
        return username;
    }

    private String getUsernameFromPrincipal(Object principal) {
        if (principal instanceof UserDetails) {
            return ((UserDetails) principal).getUsername();
        }
        return principal.toString();
    }

    private void logAuthenticationDetails(Authentication authentication) {
        if (authentication == null) {
            LOG.log(Level.INFO, "Unauthenticated user");
        } else {
            LOG.log(Level.INFO, "Logged in user {0} with roles {1}",
                    new Object[]{getUsernameFromPrincipal(authentication.getPrincipal()), authentication.getAuthorities().toString()});
        }
    }

    @Override
    public Object invoke(MethodInvocation methodInvocation) throws Throwable {
        SecurityContext externalCtx = SecurityContextHolder.getContext();
        // A new context is created instead of changing the current one, so this call never alters
        // the caller's context object.
        SecurityContext invocationCtx = SecurityContextHolder.createEmptyContext();
        invocationCtx.setAuthentication(authentication);
        SecurityContextHolder.setContext(invocationCtx);
        try {
            return methodInvocation.proceed();
        } finally {
            // Restoring in finally keeps the thread from keeping this authentication after the
            // call, which would otherwise carry over to later work on the same thread.
            SecurityContextHolder.setContext(externalCtx);
        }
    }

}
