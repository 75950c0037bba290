/*
 * A Spring Security authentication provider for IjcOidAuthenticationToken. authenticate does no
 * checking of its own: it fails if the token carries an exception, and otherwise marks the token
 * authenticated and returns it. The remaining members are plain properties for login settings
 * (URLs, client data, redirect target, timeout, attribute names, roles and scopes). This class
 * stores and exposes them but never reads them itself.
 */
package com.im.df.impl.db.sprovider;

import java.util.List;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

public final class IjcOidAuthenticationProvider implements AuthenticationProvider {
    /**
     * Filled only through the setters; unset strings and lists stay null, and unset ints stay 0.
     */
    private String oidUrlBase;
    private String tokenStoreUrl;
    private String clientId;
    private String clientSecret;
    private String redirectUrlBase;
    private int redirectUrlPort;
    private String redirectUrlContextPath;
    private int loginTimeout;
    private String rolesAttributeName;
    private String userNameAttributeName;
    private List<String> minimalRoles;
    private List<String> additionalScopes;

    /**
     * The cast relies on supports having accepted the token's class; any other Authentication
     * would raise ClassCastException here.
     */
    public Authentication authenticate(final Authentication authentication) throws AuthenticationException {
        // Fails with the error recorded in the token, otherwise accepts the token as is.
        final IjcOidAuthenticationToken ijcOidAuthentication = (IjcOidAuthenticationToken) authentication;
        final Exception exception = ijcOidAuthentication.getException();
        if (exception != null) {
            // AuthenticationException is abstract, so an anonymous subclass is thrown, carrying
            // the recorded exception's message and the exception itself as the cause.
            throw new AuthenticationException(exception.getMessage(), exception) {};
        }
        // The same token object is returned with its authenticated flag set, keeping its principal
        // and authorities as built.
        authentication.setAuthenticated(true);
        return authentication;
    }

    /**
     * isAssignableFrom also admits subclasses, but the token class is final, so only that exact
     * class is accepted.
     */
    public boolean supports(final Class<?> aClass) {
        return IjcOidAuthenticationToken.class.isAssignableFrom(aClass);
    }

    public String getOidUrlBase() {
        return oidUrlBase;
    }

    public void setOidUrlBase(final String oidUrlBase) {
        this.oidUrlBase = oidUrlBase;
    }

    public String getTokenStoreUrl() {
        return tokenStoreUrl;
    }

    public void setTokenStoreUrl(String tokenStoreUrl) {
        this.tokenStoreUrl = tokenStoreUrl;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(final String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(final String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getRedirectUrlBase() {
        return redirectUrlBase;
    }

    public void setRedirectUrlBase(final String redirectUrlBase) {
        this.redirectUrlBase = redirectUrlBase;
    }

    public int getRedirectUrlPort() {
        return redirectUrlPort;
    }

    public void setRedirectUrlPort(final int redirectUrlPort) {
        this.redirectUrlPort = redirectUrlPort;
    }

    public String getRedirectUrlContextPath() {
        return redirectUrlContextPath;
    }

    public void setRedirectUrlContextPath(final String redirectUrlContextPath) {
        this.redirectUrlContextPath = redirectUrlContextPath;
    }

    public int getLoginTimeout() {
        return loginTimeout;
    }

    public void setLoginTimeout(final int loginTimeout) {
        this.loginTimeout = loginTimeout;
    }

    public String getRolesAttributeName() {
        return rolesAttributeName;
    }

    public void setRolesAttributeName(final String rolesAttributeName) {
        this.rolesAttributeName = rolesAttributeName;
    }

    public List<String> getMinimalRoles() {
        return minimalRoles;
    }

    public void setMinimalRoles(List<String> minimalRoles) {
        this.minimalRoles = minimalRoles;
    }

    public String getUserNameAttributeName() {
        return userNameAttributeName;
    }

    public void setUserNameAttributeName(final String userNameAttributeName) {
        this.userNameAttributeName = userNameAttributeName;
    }

    public List<String> getAdditionalScopes() {
        return additionalScopes;
    }

    public void setAdditionalScopes(final List<String> additionalScopes) {
        this.additionalScopes = additionalScopes;
    }

}
