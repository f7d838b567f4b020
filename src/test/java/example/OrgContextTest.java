package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.filter.AuthenticationProviderImpl;
import com.zoho.accounts.AccountsConfiguration;

import java.net.Socket;
import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The org context the provider sets after sign-in (service org principal, domain checks, run-as groups,
 * roles) and the agent's control URLs, through the example service against the IAM stand-in.
 */
public class OrgContextTest {

    @BeforeAll
    static void start() throws Exception {
        ExampleServer.start();
    }

    private static ExampleServer.Client signIn(String email, String password) throws Exception {
        ExampleServer.Client client = new ExampleServer.Client();
        HttpResponse<String> page = client.signIn("/app/home", email, password);
        assertEquals(200, page.statusCode(), page.body());
        return client;
    }

    /** A GET with its own Host header (the JDK's HTTP client does not send one), answering status line and body. */
    private static String getWithHost(ExampleServer.Client client, String host, String path) throws Exception {
        URI base = URI.create(ExampleServer.base);
        List<String> jar = new ArrayList<>();
        client.cookies.forEach((k, v) -> jar.add(k + "=" + v));
        try (Socket socket = new Socket(base.getHost(), base.getPort())) {
            socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\nHost: " + host + "\r\nCookie: " + String.join("; ", jar)
                    + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            String answer = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return answer.substring(0, answer.indexOf("\r\n")) + "\n" + answer.substring(answer.indexOf("\r\n\r\n") + 4);
        }
    }

    private static String clearCache(String parameter) throws Exception {
        HttpResponse<String> r = new ExampleServer.Client().get("/app/iamclearcache?" + parameter + "=true");
        assertEquals(200, r.statusCode());
        return r.body();
    }

    @Test
    void serviceOrgUserSeesTheZsoidAsPrincipal() throws Exception {
        String page = signIn("bob@example.com", "bob-pass").get("/app/home").body();
        assertTrue(page.contains("remoteUser=5001\n"), page);
        assertTrue(page.contains("zuid=1002\n"), page);
        // A user with an app account of the service works in the app account.
        String alice = signIn("alice@example.com", "alice-pass").get("/app/home").body();
        assertTrue(alice.contains("remoteUser=6001\n"), alice);
    }

    @Test
    void untrustedHostIsOdm02WhenDomainValidationIsOn() throws Exception {
        ExampleServer.Client bob = signIn("bob@example.com", "bob-pass");
        assertTrue(getWithHost(bob, "evil.test", "/app/home").startsWith("HTTP/1.1 200"), "validation off: a warning only");
        System.setProperty("domain.validation.required", "true");
        try {
            String refused = getWithHost(bob, "evil.test", "/app/home");
            assertTrue(refused.startsWith("HTTP/1.1 403") && refused.endsWith("code=ODM02"), refused);
            assertTrue(getWithHost(bob, "evil.test", "/app/optional").endsWith("\nanonymous\n"));
            // The common trusted pattern (localhost) and the org's verified domain are trusted.
            assertTrue(getWithHost(bob, "localhost", "/app/home").contains("remoteUser=5001"));
            assertTrue(getWithHost(bob, "example.com", "/app/home").contains("remoteUser=5001"));
            assertTrue(getWithHost(bob, "example.org", "/app/home").endsWith("code=ODM02"), "unverified org domain");
        } finally {
            System.clearProperty("domain.validation.required");
        }
    }

    @Test
    void runAsGroupOfTheUserRunsAsTheGroup() throws Exception {
        ExampleServer.Client bob = signIn("bob@example.com", "bob-pass");
        String page = bob.get("/app/runas/report?zgid=5001").body();
        assertTrue(page.contains("remoteUser=5001\n") && page.contains("zuid=5001\n"), page);
        HttpResponse<String> other = bob.get("/app/runas/report?zgid=6001");
        assertEquals(403, other.statusCode());
        assertEquals("code=UNAUTHORISED", other.body());
        assertEquals("code=UNAUTHORISED", bob.get("/app/runas/report?zgid=9999").body(), "unknown group");
        assertEquals("code=UNAUTHORISED", bob.get("/app/runas/report?zgid=5001&grouptype=1003").body(), "wrong group type");
        // An app account is a run-as group too.
        String alice = signIn("alice@example.com", "alice-pass").get("/app/runas/report?zgid=6001").body();
        assertTrue(alice.contains("remoteUser=6001\n") && alice.contains("zuid=6001\n"), alice);
    }

    @Test
    void userWithoutTheRulesRoleIsUnauthorised() throws Exception {
        HttpResponse<String> r = signIn("bob@example.com", "bob-pass").get("/app/admin");
        assertEquals(403, r.statusCode());
        assertEquals("code=UNAUTHORISED", r.body());
        ExampleServer.Client alice = signIn("alice@example.com", "alice-pass");
        assertTrue(alice.get("/app/admin").body().contains("roles=Admin"));
        // The allowed-orgs header restricts the orgs: refused on a required page, anonymous on an optional one.
        assertEquals(200, alice.get("/app/admin", "X-Zoho-Allowed_Orgs", "4000,3001").statusCode());
        assertEquals("code=UNAUTHORIZED_ORG_NETWORK_ACCESS", alice.get("/app/admin", "X-Zoho-Allowed_Orgs", "4000").body());
        assertEquals("anonymous\n", alice.get("/app/optional", "X-Zoho-Allowed_Orgs", "4000").body());
    }

    @Test
    void eachClearCacheParameterAnswersCleared() throws Exception {
        for (String p : new String[]{"clearconfig", "clearappconfig", "clearpartneraccountcache", "iamclearagentcache", "cleargeodetailscache"}) {
            assertEquals("Cleared", clearCache(p), p);
        }
    }

    @Test
    void clearConfigReadsTheLoadBalancerIPsAgain() throws Exception {
        System.setProperty("lb.ssl.ips", "10.9.8.7");
        try {
            assertFalse(IAMProxy.getInstance().isLBSSLIP("10.9.8.7"));
            clearCache("clearconfig");
            assertTrue(IAMProxy.getInstance().isLBSSLIP("10.9.8.7"));
        } finally {
            System.clearProperty("lb.ssl.ips");
            clearCache("clearconfig");
        }
        assertFalse(IAMProxy.getInstance().isLBSSLIP("10.9.8.7"));
    }

    @Test
    void clearAppConfigTakesTheServersNewTrustedDomainPattern() throws Exception {
        ExampleServer.Client bob = signIn("bob@example.com", "bob-pass");
        String pattern = AccountsConfiguration.getConfiguration("trusted.domain.pattern", null);
        System.setProperty("domain.validation.required", "true");
        try {
            ExampleServer.iam.setConfiguration("trusted.domain.pattern", pattern + "|evil\\.test");
            assertTrue(getWithHost(bob, "evil.test", "/app/home").endsWith("code=ODM02"), "the old pattern is kept");
            clearCache("clearappconfig");
            assertTrue(getWithHost(bob, "evil.test", "/app/home").contains("remoteUser=5001"));
        } finally {
            System.clearProperty("domain.validation.required");
            ExampleServer.iam.setConfiguration("trusted.domain.pattern", pattern);
            clearCache("clearappconfig");
        }
    }

    @Test
    void controlMessageDropsTheCachedTicket() throws Exception {
        ExampleServer.Client alice = signIn("alice@example.com", "alice-pass");
        int validations = ExampleServer.iam.getCallCount("AuthAPI.validate");
        assertTrue(alice.get("/app/home").body().contains("zuid=1001"));
        assertEquals(validations, ExampleServer.iam.getCallCount("AuthAPI.validate"), "the ticket is cached");
        HttpResponse<String> r = new ExampleServer.Client().get("/app/internal/iamcontrolurl?action=clearticket&zuid=1001");
        assertEquals("SUCCESS", r.body());
        assertTrue(alice.get("/app/home").body().contains("zuid=1001"));
        assertEquals(validations + 1, ExampleServer.iam.getCallCount("AuthAPI.validate"));

        assertEquals("SUCCESS", new ExampleServer.Client().get("/app/internal/iamcontrolurl?action=clearuser&zuid=1001").body());
        alice.get("/app/home");
        assertEquals(validations + 2, ExampleServer.iam.getCallCount("AuthAPI.validate"));
        assertEquals(400, new ExampleServer.Client().get("/app/internal/iamcontrolurl?action=clearticket").statusCode());
    }

    @Test
    void oauthClaimsComeFromTheHandler() throws Exception {
        signIn("bob@example.com", "bob-pass");
        ExampleServer.Client server = new ExampleServer.Client();
        String q = "&zuid=1002&client_id=1000.CLIENT1&launch=L1";
        JSONObject access = new JSONObject(server.get("/app/internal/oauth?type=accesstoken" + q).body());
        assertEquals("L1", access.getString("launch"));
        assertTrue(access.getBoolean("known_user"));
        assertEquals("bob@example.com", new JSONObject(server.get("/app/internal/oauth?type=idtoken" + q).body()).getString("email"));
        JSONObject context = new JSONObject(server.get("/app/internal/oauth?type=context" + q).body());
        assertEquals("1000.CLIENT1", context.getString("client_id"));
        assertEquals("1002", context.getString("zuid"));
        assertEquals(400, server.get("/app/internal/oauth?type=other" + q).statusCode());
    }

    @Test
    void securityCacheStoresReturnsAndClearsAValue() throws Exception {
        AuthenticationProviderImpl provider = new AuthenticationProviderImpl();
        assertTrue(provider.putInSecurityCache("orgcontext-key", "v1"));
        assertEquals("v1", provider.getFromSecurityCache("orgcontext-key"));
        assertTrue(provider.clearFromSecurityCache("orgcontext-key"));
        assertNull(provider.getFromSecurityCache("orgcontext-key"));
        // Whether the framework uses it is the server's setting, read again after iamclearagentcache.
        assertFalse(provider.isSecurityCacheEnabled());
        ExampleServer.iam.setConfiguration("is.security.cache.enabled", "true");
        try {
            assertFalse(provider.isSecurityCacheEnabled(), "the kept values stay until cleared");
            clearCache("iamclearagentcache");
            assertTrue(provider.isSecurityCacheEnabled());
        } finally {
            ExampleServer.iam.setConfiguration("is.security.cache.enabled", "false");
            clearCache("iamclearagentcache");
        }
    }

    @Test
    void anonymousRequestInTheUnauthenticatedSpaceRunsAsTheNamedOrg() throws Exception {
        ExampleServer.Client anonymous = new ExampleServer.Client();
        assertEquals("anonymous\n", anonymous.get("/app/optional?orgid=5001").body(), "space off");
        System.setProperty("optional.auth.space.enabled", "true");
        try {
            String page = anonymous.get("/app/optional?orgid=5001").body();
            assertTrue(page.startsWith("remoteUser=5001\nzuid=null\n"), page);
            HttpResponse<String> inactive = anonymous.get("/app/optional?orgid=5002");
            assertEquals(403, inactive.statusCode());
            assertEquals("code=SORG111", inactive.body());
            assertEquals("anonymous\n", anonymous.get("/app/optional?orgid=9999").body(), "unknown org");
        } finally {
            System.clearProperty("optional.auth.space.enabled");
        }
    }

    @Test
    void crossServiceRequestIsAnsweredByTheCSHandler() throws Exception {
        HttpResponse<String> r = signIn("bob@example.com", "bob-pass").get("/app/cs/report?x=1");
        assertEquals(200, r.statusCode());
        assertEquals("crossservice=/cs/report\nzuid=1002\n", r.body());
    }
}
