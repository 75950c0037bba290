/*
 * Runs a browser-based OpenID Connect authorization-code login and keeps the outcome in the
 * instance. authenticate drives three steps in order. getOidCode starts a local HTTP server on the
 * first free port from the requested one, opens the authorize page and blocks on a latch until
 * OidResponseHttpListener receives a redirect with the expected state. getAccessToken posts the
 * code to the token endpoint and pulls access_token from the reply, and setPrincipalAndRoles
 * verifies that token against the JWK set and fills principal and roles. The bound port is kept in
 * a field so the token request repeats the same redirect URI, and a failure in any step is stored
 * for getException instead of being thrown.
 */
package com.im.df.impl.db.sprovider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder;

/**
 * Open ID connect authenticator.
 */
final class IjcOidAuthenticator {

    private static final Logger LOG = Logger.getLogger(IjcOidAuthenticator.class.getName());
    /**
     * Always requested first; additionalScopes are appended after it.
     */
    private static final String DEFAULT_SCOPE = "openid";
    
    /**
     * Count of one, released by the listener once a reply with the expected state arrives; it is
     * never reset, so a later authenticate on the same instance does not wait for the browser.
     */
    private final CountDownLatch latch = new CountDownLatch(1);
    /**
     * Stays null on success; holds the failure of the first step that failed in authenticate,
     * after which no further step runs.
     */
    private Exception exception = null;
    
    /**
     * Set only by setPrincipalAndRoles after the token passes its checks, so it stays null when
     * authenticate fails.
     */
    private String principal;
    private List<String> roles;
    /**
     * Port the listener really bound, which can differ from the requested one; authenticate reuses
     * it to rebuild the redirect URI for the token request.
     */
    private int redirectListenerPort;
    
    /**
     * Tries up to 100 consecutive ports from port, e.g. 8080 busy moves on to 8081 and so on up to
     * 8179. Only BindException moves on, other IO failures propagate at once, and the last
     * BindException is thrown when every port is taken. A backlog of 0 lets the system choose its
     * default.
     */
    private HttpServer createServer(int port) throws IOException {
        BindException ex = null;
        for (int i = port; i < port + 100; i++) {
            try {
                return HttpServer.create(new InetSocketAddress(i), 0);
            } catch (BindException e) {
                ex = e;
                LOG.log(Level.FINE, "Failed to start local HTTP server @{0}. Retrying...", i);
            }
        }
        throw ex;
    }

    /**
     * Opens the login page in the web browser and waits for the OpenID code
     * sent to the local redirect listener.
     *
     * @return the OpenID code
     * @throws IOException if the code cannot be retrieved within the timeout
     * @throws InterruptedException if interrupted while waiting
     */
    private String getOidCode(String oidUrlBase, String clientId,
            String redirectUrlBase, int redirectUrlPort, String redirectUrlContextPath,
            int loginTimeout, List<String> additionalScopes) throws IOException, InterruptedException {
        HttpServer server = null;
        try {
            server = createServer(redirectUrlPort);
            redirectListenerPort = server.getAddress().getPort();
            OidResponseHttpListener listener = new OidResponseHttpListener();
            server.createContext(redirectUrlContextPath, listener);
            // A null executor makes the server run the handler on its own dispatcher thread.
            server.setExecutor(null);
            LOG.log(Level.INFO, "Starting OID response listener: Port:" + redirectUrlPort
                    + ", Context path:" + redirectUrlContextPath);
            server.start();
            String redirectUrl = redirectUrlBase + ":" + redirectListenerPort + redirectUrlContextPath;
            // The state is assigned after the server starts but before the browser opens; until
            // then expectedState is null and the listener rejects every request.
            String state = UUID.randomUUID().toString();
            listener.expectedState = state;
            List<String> allScopes = new ArrayList<>();
            allScopes.add(DEFAULT_SCOPE);
            if (additionalScopes != null) {
                allScopes.addAll(additionalScopes);
            }
            // Scopes are joined with an encoded space, e.g. openid and profile give
            // openid%20profile; the other values are inserted as they are.
            String oidUrl = oidUrlBase + "/authorize" + "?client_id=" + clientId
                    + "&redirect_uri=" + redirectUrl
                    + "&response_type=code" + "&state=" + state
                    + "&scope=" + String.join("%20", allScopes);
            try {
                Desktop.getDesktop().browse(URI.create(oidUrl));
            } catch (UnsupportedOperationException e) {
                // No system browser here (a headless host): the user opens the page.
                LOG.log(Level.WARNING, "Cannot open the system browser; open {0} to log in", oidUrl);
            }

            // The await result is not checked: on timeout the listener's code is still null, which
            // the next check turns into an IOException, as it does for a reply whose code could
            // not be parsed.
            latch.await(loginTimeout, TimeUnit.SECONDS);
            String oidCode = listener.getOidCode();
            if (oidCode == null) {
                throw new IOException("Cannot retrieve OpenID code trom the server within the timeout");
            }

            return oidCode;
        } finally {
            if (server != null) {
                server.stop(1);
            }
        }
    }

    /**
     * Exchanges the code for a token with a form-encoded authorization_code POST; redirectUrl must
     * equal the one sent to the authorize page. The whole body is read as UTF-8 and handed to
     * parseAccessToken whatever the status code, so an error reply surfaces as
     * IllegalStateException from parsing.
     */
    private String getAccessToken(String code, String oidTokenUrl,
            String clientId, String clientSecret, String redirectUrl) throws UnsupportedEncodingException, IOException {
        List<NameValuePair> nvps = new ArrayList<>();
        nvps.add(new BasicNameValuePair("code", code));
        nvps.add(new BasicNameValuePair("redirect_uri", redirectUrl));
        nvps.add(new BasicNameValuePair("grant_type", "authorization_code"));
        nvps.add(new BasicNameValuePair("client_id", clientId));
        nvps.add(new BasicNameValuePair("client_secret", clientSecret));

        HttpPost httpPost = new HttpPost(oidTokenUrl);
        httpPost.setEntity(new UrlEncodedFormEntity(nvps));
        CloseableHttpClient httpClient = HttpClients.createDefault();
        LOG.log(Level.INFO, "Posting {0} for access token...", oidTokenUrl);
        CloseableHttpResponse response = httpClient.execute(httpPost);
        HttpEntity entity = response.getEntity();
        try (InputStream is = entity.getContent()) {
            StringWriter writer = new StringWriter();
            IOUtils.copy(is, writer, StandardCharsets.UTF_8);
            String theString = writer.toString();
            String parsedAccessToken = parseAccessToken(theString);
            LOG.log(Level.INFO, "Parsed access token");
            return parsedAccessToken;
        }
    }

    /**
     * The decoder fetches keys from tokenStoreUrl to check the signature, and decode throws on a
     * token it rejects. The token must carry an expiry (requireNonNull throws otherwise), be
     * unexpired, and have an iss that is a prefix of tokenStoreUrl. Roles are the claim list
     * followed by minimalRoles, deduplicated keeping first order, e.g. [admin, user] plus [user,
     * viewer] gives [admin, user, viewer]; toList makes the result unmodifiable.
     */
    private void setPrincipalAndRoles(String accessToken, String tokenStoreUrl,
            String userNameAttributeName, String rolesAttributeName, List<String> minimalRoles) {
        try {

            JwtDecoder decoder = NimbusJwtDecoder.withJwkSetUri(tokenStoreUrl).build();
            Jwt oauth2AccessToken = decoder.decode(accessToken);
            Date expDate = Date.from(Objects.requireNonNull(oauth2AccessToken.getExpiresAt()));
            if (expDate.after(new Date())) {
                Map<String, Object> addInfo = oauth2AccessToken.getClaims();
                String iss = (String) addInfo.get("iss");
                if (!tokenStoreUrl.startsWith(iss)) {
                    throw new IllegalStateException("ISS does not match the token store. ISS: " + iss + " TOKEN STORE: " + tokenStoreUrl);
                }
                principal = (String) addInfo.get(userNameAttributeName);
                List<String> rolesToAdd = new ArrayList<>();
                if (rolesAttributeName != null && addInfo.containsKey(rolesAttributeName)) {
                    rolesToAdd.addAll((List<String>) addInfo.get(rolesAttributeName));
                }
                if (minimalRoles != null) {
                    rolesToAdd.addAll(minimalRoles);
                }
                roles = rolesToAdd.stream().distinct().toList();
                LOG.log(Level.INFO, "Username:{0}", principal);
                LOG.log(Level.INFO, "Roles:{0}", roles);
            } else {
                throw new IllegalStateException("Token expired: Exp. date:" + expDate);
            }
        } catch (RuntimeException e) {
            LOG.log(Level.SEVERE, null, e);
            throw e;
        }
    }
    
    /**
     * Runs the authentication process.
     * User has to login using the web browser before the timeout.
     * The outcome is stored in this instance: a failure can be retrieved using
     * the {@link #getException} method, the user name and roles using the
     * {@link #getPrincipal} and {@link #getRoles} methods.
     */
    void authenticate(String oidUrlBase, String tokenStoreUrl, String clientId,
            String clientSecret, String redirectUrlBase, int redirectUrlPort, String redirectUrlContextPath,
            int loginTimeout, String userNameAttributeName, String rolesAttributeName,
            List<String> minimalRoles, List<String> additionalScopes) {
        final String code;
        try {
            code = getOidCode(oidUrlBase, clientId, redirectUrlBase, redirectUrlPort,
                    redirectUrlContextPath, loginTimeout, additionalScopes);
        } catch (IOException | InterruptedException e) {
            exception = e;
            return;
        }
        // The token endpoint sits next to /authorize under oidUrlBase; the redirect URI is rebuilt
        // from redirectListenerPort so it matches the one sent in the authorize request.
        String oidTokenUrl = oidUrlBase + "/token";
        String redirectUrl = redirectUrlBase + ":" + redirectListenerPort + redirectUrlContextPath;
        String accessToken;
        try {
            accessToken = getAccessToken(code, oidTokenUrl, clientId, clientSecret, redirectUrl);
        } catch (IOException | RuntimeException e) {
            exception = e;
            return;
        }
        try {
            setPrincipalAndRoles(accessToken, tokenStoreUrl, userNameAttributeName, rolesAttributeName, minimalRoles);
        } catch (Exception e) {
            exception = e;
        }
    }
    
    Exception getException() {
        return exception;
    }
    
    String getPrincipal() {
        return principal;
    }
    
    List<String> getRoles() {
        return roles;
    }
    
    /**
     * Handles the browser redirect on the listener's context path. It runs on the server thread
     * while getOidCode waits on the latch: expectedState is written before the browser opens, and
     * oidCode is read after the latch is released.
     */
    private final class OidResponseHttpListener implements HttpHandler {

        private String oidCode;
        private String expectedState;

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String queryString = exchange.getRequestURI().getQuery();
            String message = "Login passed. Continue in Instant JChem.";
            // A missing or different state answers with the failure page without releasing the
            // latch, so getOidCode keeps waiting for a valid reply or the timeout.
            if (expectedState != null && expectedState.equals(parseParam(queryString, "state"))) {
                try {
                    oidCode = parseOidCode(queryString);
                } catch (IOException e) {
                    LOG.log(Level.WARNING, "Login failed", e);
                    message = "Login failed.";
                }
                // Released even when the code is missing, so getOidCode stops waiting at once and
                // reports the failure.
                latch.countDown();
            } else {
                message = "Login failed.";
            }
            String response = "<html><body><center><div><strong style=\"font-size:26px;font-family: monospace;\">"
                    + message
                    + " You can close this window.</strong></div></center></body></html>";
            exchange.sendResponseHeaders(200, response.length());
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(response.getBytes());
            }
        }

        /**
         * Returns the value of the first name=value part, e.g. name state in code=x&state=y gives
         * y; null for a null query or an absent name. getQuery already yields the decoded query.
         */
        private String parseParam(String queryString, String name) {
            if (queryString == null) {
                return null;
            }
            for (String part : queryString.split("&")) {
                if (part.startsWith(name + "=")) {
                    return part.substring(name.length() + 1);
                }
            }
            return null;
        }

        private String parseOidCode(String queryString) throws IOException {
            String code = parseParam(queryString, "code");
            if (code == null) {
                throw new IOException("Cannot parse OpenID code from the server");
            }
            return code;
        }

        private String getOidCode() {
            return oidCode;
        }
    }

    /**
     * Takes the text between the access_token key and the next quote, with no JSON parsing; e.g.
     * {"access_token":"abc","expires_in":60} gives abc. A reply with spaces around the colon is
     * not matched and throws IllegalStateException.
     */
    private static String parseAccessToken(String theString) {
        String atKey = "\"access_token\":\"";
        int index = theString.indexOf(atKey);
        if (index < 0) {
            throw new IllegalStateException("Cannot parse access token from the server response");
        }
        int begin = index + atKey.length();
        theString = theString.substring(begin);
        String ac = theString.substring(0, theString.indexOf("\""));
        return ac;
    }
}
