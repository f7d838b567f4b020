/*
 * Runs the agent's client APIs against an IAMServerStandIn started on a free loopback port, whose
 * URL goes into a system property before any test runs. Each test calls an API, then checks the
 * answer and, where it matters, the server's per-method call counter, which shows how many
 * requests actually reached it. The server, system properties, the thread-local store and the
 * configuration cache are shared across tests, so tests reset or put back what they change.
 */
package com.adventnet.iam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsTransferer;
import com.zoho.accounts.AgentEncryptor;
import com.zoho.accounts.JWTConstants;
import com.zoho.accounts.cache.AgentCacheReloader;
import com.zoho.resource.RESTRepresentation;
import com.zoho.resource.ResourceException;
import com.zoho.resource.Transferer;
import com.zoho.resource.URI;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.iam.IAMServerStandIn;

/** The agent's calls to the IAM server, against the stand-in on a free loopback port. */
class IAMProxyTest {

    private static IAMServerStandIn standIn;

    @BeforeAll
    static void startStandIn() throws Exception {
        // Port 0 lets the system choose a free port, so the URL has to be read back from the
        // server rather than assumed.
        standIn = IAMServerStandIn.start(0);
        System.setProperty("com.adventnet.iam.internal.server", standIn.getURL());
        // A page size of 2 makes the three org users below arrive over two pages, so the
        // iterator's paging is exercised.
        System.setProperty("voiterator.page.size", "2");
    }

    @AfterAll
    static void stopStandIn() {
        System.clearProperty("voiterator.page.size");
        standIn.stop();
    }

    private static IAMProxy iam() {
        return IAMProxy._getIAMInstance();
    }

    @Test
    void firstCommitAPIsAnswerFromTheServer() throws Exception {
        OrgAPI orgAPI = iam().getOrgAPI(null);
        assertEquals("Example Org", orgAPI.getOrg(3001L).getData().get("ORG_NAME"));
        List<OrgDomain> domains = orgAPI.getAllOrgDomain(3001L);
        assertEquals("example.com", domains.get(0).getDomainName());
        // Domain order matters here: the first domain is verified and the second is not.
        assertTrue(domains.get(0).isVerified());
        assertFalse(domains.get(1).isVerified());

        // Only the difference in the counter is checked, since other tests may call the same
        // server method.
        int pagesBefore = standIn.getCallCount("OrgAPI.getOrgUsers");
        List<String> names = new ArrayList<>();
        for (Iterator<User> it = orgAPI.getOrgUsersIterator(3001L); it.hasNext(); ) {
            names.add(it.next().getLoginName());
        }
        assertEquals(List.of("alice", "bob", "carol"), names);
        // Three users at two per page take exactly two page requests.
        assertEquals(2, standIn.getCallCount("OrgAPI.getOrgUsers") - pagesBefore);

        // An unknown org comes back as an IAMException carrying the server's error code; the
        // iterator fails the same way when it is created, before any next call.
        IAMException unknown = assertThrows(IAMException.class, () -> orgAPI.getOrg(424242L));
        assertEquals("Z101", unknown.getErrorCode());
        assertThrows(IAMException.class, () -> orgAPI.getOrgUsersIterator(424242L));

        assertEquals("9001", iam().getClientPortalAPI("client").getZAIDfromZAAID("7001"));
        // An id with no mapping gives null rather than an exception.
        assertNull(iam().getClientPortalAPI("client").getZAIDfromZAAID("9001"));

        AuthDomainAPI authDomains = iam().getAuthDomainAPI("2001");
        // Adding a domain returns a non-empty result, and the new name is listed after the
        // existing one.
        assertTrue(authDomains.addAuthDomain(3001L, "2001", "branch", null, new Long[]{1003L}).length() > 0);
        assertEquals(List.of("headoffice", "branch"), authDomains.getAuthDomainNamesInOrder("2001"));
        assertTrue(authDomains.deleteAuthDomain(3001L, "2001", "branch"));
        // Clearing the thread-local store is needed before the re-read; without it the read below
        // could return the stored two-name list.
        IAMProxy.clearThreadLocalStore();
        assertEquals(List.of("headoffice"), authDomains.getAuthDomainNamesInOrder("2001"));
        // Deleting a domain that is already gone throws instead of returning false.
        assertThrows(IAMException.class, () -> authDomains.deleteAuthDomain(3001L, "2001", "branch"));

        JWPublicKey key = iam().getOAuthAPI(null).getPublicKey("ExampleService", "sign1");
        RSAPublicKey expected = (RSAPublicKey) standIn.getOAuthKeyPair("ExampleService", "sign1").getPublic();
        // JWK fields use unpadded base64url, so the expected modulus is encoded the same way; the
        // test thus expects n to include any sign byte that BigInteger.toByteArray adds.
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        assertEquals(url.encodeToString(expected.getModulus().toByteArray()), key.getAsJSON().getString("n"));
        assertEquals("AQAB", key.getAsJSON().getString("e"));
        // The key rebuilt from the JWK equals the server's, so modulus and exponent survived the
        // round trip.
        assertEquals(expected, key.getPublicKey());
        assertThrows(IAMException.class, () -> iam().getOAuthAPI(null).getPublicKey("ExampleService", "nokey"));
    }

    @Test
    void transfererSendsTheRequestIPAndWrapsFailures() throws Exception {
        // A loopback echo server that answers with status 201 and the two forwarding headers
        // joined by "|", so the test sees what the transferer sent.
        HttpServer echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        echo.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestHeaders().getFirst("X-Forwarded-For") + "|"
                    + exchange.getRequestHeaders().getFirst("REMOTE_USER_IP")).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(201, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        echo.start();
        int port = echo.getAddress().getPort();
        // The current request is bound to this thread; its peer address is what the transferer
        // puts in both headers.
        IAMUtil.setCurrentRequest(request("10.1.2.3"));
        try {
            RESTRepresentation answer = new AccountsTransferer().transfer(new URI("http://127.0.0.1:" + port + "/x"), Transferer.Method.GET, null);
            assertEquals(201, answer.getStatusCode());
            // Both headers carry the peer address, and the 201 status is passed through rather
            // than treated as a failure.
            assertEquals("10.1.2.3|10.1.2.3", answer.getBody());
            echo.stop(0);
            // Once the server is stopped, the refused connection surfaces as ResourceException; a
            // malformed URI fails the same way.
            assertThrows(ResourceException.class, () -> new AccountsTransferer().transfer(new URI("http://127.0.0.1:" + port + "/x"), Transferer.Method.GET, null));
            assertThrows(ResourceException.class, () -> new AccountsTransferer().transfer(new URI("not a url"), Transferer.Method.GET, null));
        } finally {
            // The finally block unbinds the request and stops the server again in case an
            // assertion failed before the first stop.
            IAMUtil.setCurrentRequest(null);
            echo.stop(0);
        }
    }

    @Test
    void threadStoredReadReachesTheServerOncePerCleanup() throws Exception {
        AuthDomainAPI authDomains = iam().getAuthDomainAPI("2001");
        // Starts from an empty thread store so the first read has to reach the server.
        IAMUtil.cleanupThreadCredentials();
        int before = standIn.getCallCount("AuthDomainAPI.getAuthDomainNamesInOrder");
        authDomains.getAuthDomainNamesInOrder("2001");
        // The second read in the same thread is answered from the thread store, so the counter
        // grows by one only.
        authDomains.getAuthDomainNamesInOrder("2001");
        assertEquals(before + 1, standIn.getCallCount("AuthDomainAPI.getAuthDomainNamesInOrder"));
        // After cleanup the next read goes to the server again.
        IAMUtil.cleanupThreadCredentials();
        authDomains.getAuthDomainNamesInOrder("2001");
        assertEquals(before + 2, standIn.getCallCount("AuthDomainAPI.getAuthDomainNamesInOrder"));
        // Leaves the store empty for later tests on this thread.
        IAMUtil.cleanupThreadCredentials();
    }

    @Test
    void agentKeyPairEncryptsForTheServersPrivateKey() throws Exception {
        // The missing pair first: the encryptor is cached by key id once loaded.
        IAMException missing = assertThrows(IAMException.class,
                () -> AgentEncryptor.getPublicKeyPairEncryptor("nosuchgroup", JWTConstants.OAuthKeyType.AgentKeyPair));
        assertEquals("Z101", missing.getErrorCode());

        // The server answers the "system" group with label agentkey1; decrypting with the server's
        // private key shows the agent encrypted with the matching public key.
        AgentEncryptor encryptor = AgentEncryptor.getPublicKeyPairEncryptor("system", JWTConstants.OAuthKeyType.AgentKeyPair);
        assertEquals("agentkey1", encryptor.getKeyPairLabel());
        String cipherText = encryptor.encryptUsingPublicKeyPair("ticket-123");
        // The plain "RSA" transformation uses the provider's default mode and padding; the round
        // trip passing shows the agent's cipher text fits it.
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.DECRYPT_MODE, standIn.getAgentPrivateKey());
        // The cipher text is standard Base64, not the URL-safe form.
        assertEquals("ticket-123", new String(cipher.doFinal(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8));
    }

    @Test
    void configurationComesFromTheServerAndReloads() throws Exception {
        // Loads the server's values into the static configuration caches; getConfiguration then
        // answers from them, with the given default for unknown keys.
        AgentCacheReloader.initAgentCacheConstants();
        AgentCacheReloader.initAgentAccountsConfigurations();
        assertEquals("false", AccountsConfiguration.getConfiguration("enable.newsignin", "x"));
        assertEquals("fallback", AccountsConfiguration.getConfiguration("no.such.key", "fallback"));
        // The typed getter returns the server's value as a Long and ignores the default 5.
        assertEquals(10000L, (long) AccountsConfiguration.getConfigurationTyped("redis.streams.global.size", 5L));
        assertEquals("_iamadt", AccountsConfiguration.IAM_ADT_COOKIE_NAME.toStringValue());
        assertEquals(standIn.getURL(), AccountsConfiguration.ZOHOONE_INTERNAL_SERVER_URL.getValue());
        // The stream setting is answered per stream: 5000 for this stream, not the 2000 default.
        assertEquals("5000", iam().getServiceAPI().getRedisStreamConfiguration("accounts_notify", "redis.streams.size", "2000"));

        standIn.setConfiguration("enable.newsignin", "true");
        standIn.setConfiguration("iam.adt.cookie.name", "_adt2");
        // A change on the server is not seen until the loaders run again, which shows reads come
        // from the cache.
        assertEquals("false", AccountsConfiguration.getConfiguration("enable.newsignin", "x"));
        AgentCacheReloader.initAgentCacheConstants();
        AgentCacheReloader.initAgentAccountsConfigurations();
        assertEquals("true", AccountsConfiguration.getConfiguration("enable.newsignin", "x"));
        assertEquals("_adt2", AccountsConfiguration.IAM_ADT_COOKIE_NAME.toStringValue());
        // Puts the server's old values back and reloads, so later tests see the original
        // configuration.
        standIn.setConfiguration("iam.adt.cookie.name", "_iamadt");
        standIn.setConfiguration("enable.newsignin", "false");
        AgentCacheReloader.initAgentCacheConstants();
        AgentCacheReloader.initAgentAccountsConfigurations();
    }

    /** A request whose peer is the given address and which has no headers. */
    private static HttpServletRequest request(String remoteAddr) {
        // A dynamic proxy answers getRemoteAddr with the given address and every other method with
        // null, so a method returning a primitive would fail on the null.
        return (HttpServletRequest) java.lang.reflect.Proxy.newProxyInstance(IAMProxyTest.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (p, m, a) -> "getRemoteAddr".equals(m.getName()) ? remoteAddr : null);
    }
}
