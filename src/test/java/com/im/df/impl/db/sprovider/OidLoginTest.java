/*
 * Runs an OpenID Connect login against a local HTTP server that plays the sign-in service, and
 * checks the user, roles and refusals the schema provider reports. startSignIn builds the server
 * and key before each test. The browser log handler reacts to the authenticator's log record that
 * names the authorize page by fetching that page, which sends the answer back through the
 * redirect. The endpoints read issuer, lifetimeSeconds and cancelled when a request arrives, so
 * the test changes these fields between login calls to change the next token or answer.
 */
package com.im.df.impl.db.sprovider;

import static org.junit.jupiter.api.Assertions.*;

import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.im.commons.db.DerbyDatabasePlatform;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.DFSchemaProvider.StepInfo;
import com.im.df.api.capabilities.IJCUserLoginService;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.api.DBImplSchemaProvider;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.security.core.GrantedAuthority;

/**
 * A schema whose security configuration is the OpenID Connect template logs in through a sign-in
 * service on localhost. The system browser can't open here, so the test opens the page the
 * authenticator names, as the user would.
 */
class OidLoginTest {

    /**
     * A fresh directory for each test, handed to Hosts for the schema's properties and database.
     */
    @TempDir
    Path dir;

    private HttpServer signIn;
    private String base;
    /**
     * Signing key of the tokens; its public half is served at /oauth2/keys under key id k1, which
     * the token header also names, so the signature can be checked.
     */
    private RSAKey key;
    /**
     * Issuer put in each token; it starts equal to base, the address written into the template,
     * and any other value makes the login fail its iss check.
     */
    private String issuer;
    /**
     * Seconds from now to the token's expiry; 300 gives a valid token, a negative value one that
     * has already expired.
     */
    private long lifetimeSeconds;
    /**
     * When set, the authorize endpoint redirects with error=access_denied instead of a code.
     */
    private boolean cancelled;
    /**
     * Kept in a field so a strong reference holds the logger, and with it the added handler, for
     * the whole test.
     */
    private final Logger authenticatorLog = Logger.getLogger(IjcOidAuthenticator.class.getName());
    /**
     * Acts as the user's browser: it writes nothing and only watches for the authorize address.
     */
    private final Handler browser = new Handler() {
        @Override
        public void publish(LogRecord r) {
            // Only a record whose first parameter starts with base + /authorize is acted on; base
            // is set before the handler is added.
            if (r.getParameters() != null && String.valueOf(r.getParameters()[0]).startsWith(base + "/authorize")) {
                String page = (String) r.getParameters()[0];
                // The page is fetched on its own thread so publish returns at once and the logging
                // caller isn't held up by the HTTP round trip.
                new Thread(() -> {
                    try {
                        // Following redirects carries the 302 from the authorize endpoint on to
                        // redirect_uri with the code or the error, which is how the authenticator
                        // receives the answer; the body is ignored.
                        HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
                                .send(HttpRequest.newBuilder(URI.create(page)).build(), HttpResponse.BodyHandlers.ofString());
                    } catch (IOException | InterruptedException e) {
                        // A failure is thrown on this helper thread only, not in the test thread.
                        throw new IllegalStateException(e);
                    }
                }).start();
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    /** The stand-in sign-in service: authorize, token and key set. */
    @BeforeEach
    void startSignIn() throws Exception {
        // A new 2048-bit RSA key for each test, with key id k1.
        key = new RSAKeyGenerator(2048).keyID("k1").generate();
        // Port 0 lets the system pick a free loopback port, and a backlog of 0 takes the system
        // default.
        signIn = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://localhost:" + signIn.getAddress().getPort() + "/oauth2";
        // Checks that a code is requested with scope openid, then redirects to redirect_uri with
        // code c0de, or with access_denied when cancelled, and returns state as it was received.
        signIn.createContext("/oauth2/authorize", ex -> {
            String query = ex.getRequestURI().getRawQuery();
            String redirect = param(query, "redirect_uri");
            assertEquals("code", param(query, "response_type"));
            assertEquals("openid", param(query, "scope"));
            ex.getResponseHeaders().add("Location", redirect + (cancelled ? "?error=access_denied" : "?code=c0de")
                    + "&state=" + param(query, "state"));
            // The empty body makes reply send no body, so the answer is only the status and the
            // Location header.
            reply(ex, 302, "");
        });
        // Issues a token only for the code handed out above and the client secret client-secret;
        // any other form gets a 400 invalid_grant.
        signIn.createContext("/oauth2/token", ex -> {
            String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!"c0de".equals(param(form, "code")) || !"client-secret".equals(param(form, "client_secret"))) {
                reply(ex, 400, "{\"error\":\"invalid_grant\"}");
                return;
            }
            // The token is signed at request time, so it reflects issuer and lifetimeSeconds as
            // they are at that moment.
            reply(ex, 200, "{\"access_token\":\"" + token() + "\",\"token_type\":\"Bearer\"}");
        });
        // Only the public part of the key is published.
        signIn.createContext("/oauth2/keys", ex -> reply(ex, 200, new JWKSet(key.toPublicJWK()).toString()));
        signIn.start();
        // These defaults give a token the login accepts; the test changes them between logins.
        issuer = base;
        lifetimeSeconds = 300;
        // The handler is added last, once base is set.
        authenticatorLog.addHandler(browser);
    }

    @AfterEach
    void stopSignIn() {
        // The logger is global, so without removal each test would leave behind a handler that
        // reacts to the pages of later tests.
        authenticatorLog.removeHandler(browser);
        // Stops at once, without waiting for open exchanges.
        signIn.stop(0);
    }

    /**
     * Builds an RS256 token for subject u-1, user dave and role ROLE_EDIT_SCHEMA. It was issued
     * 7_200_000 ms, two hours, ago and expires lifetimeSeconds from now: 300 gives five minutes
     * ahead, -3600 one hour past.
     */
    private String token() {
        try {
            SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID("k1").build(),
                    new JWTClaimsSet.Builder().issuer(issuer).subject("u-1").claim("preferred_username", "dave")
                            .claim("roles", List.of("ROLE_EDIT_SCHEMA"))
                            .issueTime(new Date(System.currentTimeMillis() - 7_200_000))
                            .expirationTime(new Date(System.currentTimeMillis() + lifetimeSeconds * 1000)).build());
            // Signs with the private key whose public half /oauth2/keys serves.
            jwt.sign(new RSASSASigner(key));
            return jwt.serialize();
        } catch (Exception e) {
            // Checked JOSE exceptions are wrapped so the method can be called inside the endpoint
            // lambda.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the decoded value of the first name=value pair in a query or form string, or null
     * when there is none. The = is part of the match, so code doesn't match code_challenge=x;
     * param("code=c0de&state=s%3D1", "state") gives s=1.
     */
    private static String param(String query, String name) {
        for (String part : query.split("&")) {
            if (part.startsWith(name + "=")) {
                return URLDecoder.decode(part.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpServer there is no body, while 0 would mean a chunked body, so
        // an empty string is sent as no body.
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        // Closing the exchange completes the response.
        ex.close();
    }

    /** Opens the schema; on success returns the user and the roles and closes it, else the message. */
    private String login() throws Exception {
        // Each login builds a new provider over the stored schema, so no provider state carries
        // over from an earlier login.
        DFSchemaProvider sp = DBImplSchemaProvider.createSchemaProvider(Hosts.over(Hosts.props(dir, true)));
        DFLock lock = sp.getLockable().obtainLock("open");
        DFEnvironmentRW env = EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock);
        try {
            // The options check always answers true, so stepping never stops on options and goes
            // on until the schema opens or a step fails.
            StepInfo last = Hosts.open(sp, env, opts -> true);
            // A null schema means the login was refused, and the last step's message carries the
            // reason the test looks for.
            if (sp.getSchema() == null) {
                assertFalse(last.isSuccessful());
                return last.getMessage();
            }
            IJCUserLoginService logins = DIFUtilities.findCapability(sp.getSchema(), IJCUserLoginService.class);
            // A TreeSet sorts the role names, so the result string is stable, e.g.
            // [ROLE_EDIT_SCHEMA, ROLE_USER].
            Set<String> roles = logins.getMe().getRoles().stream().map(GrantedAuthority::getAuthority)
                    .collect(Collectors.toCollection(TreeSet::new));
            // Closing ends the session before the next login.
            sp.closeSchema(env);
            return logins.whoAmI() + " " + roles;
        } finally {
            // The lock is released even when a step throws.
            lock.release();
        }
    }

    @Test
    void loginGivesTheUserAndRolesOfTheTokenAndRefusesAnExpiredOneOrAnotherIssuer() throws Exception {
        DerbyDatabasePlatform platform = Hosts.storeSchema(dir);
        int port;
        // Binding port 0 on loopback finds a free port; the socket closes at once and the port
        // number goes into the template.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        // Adapts the template: its issuer address becomes base, its port value becomes the free
        // port, and its value 120 becomes 10, the timeout the cancel check relies on.
        String xml = new String(getClass().getClassLoader().getResourceAsStream("META-INF/spring/oid-security-template.xml")
                .readAllBytes(), StandardCharsets.UTF_8)
                .replace("https://login.example.com/oauth2", base)
                .replace("\"8400\"", "\"" + port + "\"")
                .replace("\"120\"", "\"10\"");
        // Stores the adapted XML as schema S1's security configuration.
        IjcSchemaDaoFactory.getInstance().createIjcMetadataDao(platform).updateSecurityInfo("S1", "S1",
                "SECURITY_CONFIGURATION", xml, new String[]{"oid", "text/xml"});

        // ROLE_USER appears beside the token's single role ROLE_EDIT_SCHEMA.
        assertEquals("dave [ROLE_EDIT_SCHEMA, ROLE_USER]", login());

        // An expiry one hour in the past makes the login fail with a message about expiry.
        lifetimeSeconds = -3600;
        assertTrue(login().contains("expired"));

        lifetimeSeconds = 300;
        // Valid lifetime, but an issuer other than the configured base.
        issuer = "http://localhost:1/other";
        assertTrue(login().contains("ISS does not match"));

        // the user cancels at the sign-in page: the login ends then, not at the timeout of 10 s
        cancelled = true;
        // 5_000_000_000 ns is five seconds, half the configured timeout, so passing shows the
        // error redirect ended the login; the message is shown if the check fails.
        long start = System.nanoTime();
        String cancelMessage = login();
        assertTrue(System.nanoTime() - start < 5_000_000_000L, cancelMessage);
    }
}
