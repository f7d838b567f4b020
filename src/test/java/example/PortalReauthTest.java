/*
 * Drives the example service end to end over HTTP through ExampleServer's client, covering portal
 * sign-in, membership checks and logout, portal authtokens, the _iamwms cookie from pconnect.sas,
 * RSA-signed stateless cookies with their CSRF check on POST, and the reauthentication round trip
 * through the IAM relogin page and /app/reauth/authorize. ExampleServer.start runs once before all
 * tests, and each test builds its own Client. That client's cookies map takes in Set-Cookie values
 * and is also edited directly to forge, swap or drop cookies. Redirects are followed by hand: the
 * helpers post credentials and return the Location, and the test then requests that URL and checks
 * each hop.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Client portals, the WMS cookie, stateless cookies and reauthentication, through the example service
 * against the IAM stand-in.
 */
public class PortalReauthTest {

    /**
     * The same portal also answers at /app/portal/9001/home, and the IAM redirects name it as
     * portal=9001.
     */
    private static final String PORTAL_PAGE = "/app/portal/7001/home";

    @BeforeAll
    static void start() throws Exception {
        ExampleServer.start();
    }

    private static String location(HttpResponse<String> r) {
        // Null means the response did not redirect, which several tests assert with
        // assertEquals(null, ...).
        return r.headers().firstValue("Location").orElse(null);
    }

    private static String setCookie(HttpResponse<String> r, String name) {
        // Matching on the "name=" prefix keeps, for example, "_iamwms" from matching another
        // cookie that merely begins with those letters. The whole header comes back with its
        // attributes such as HttpOnly, or null when this response did not set that cookie.
        return r.headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith(name + "=")).findFirst().orElse(null);
    }

    /** Signs in at the portal's sign-in page; answers the stand-in's redirect to the service's temp-token URI. */
    private static String portalSignIn(ExampleServer.Client client, String email, String password) throws Exception {
        HttpResponse<String> r = client.get(PORTAL_PAGE);
        // With no portal cookie, the first GET must redirect to the IAM sign-in for portal 9001.
        assertTrue(location(r).contains("/signin?") && location(r).contains("portal=9001"), location(r));
        // The credentials are form-encoded and posted to that sign-in URL, and the returned
        // Location is the service's temp-token URI, which the caller follows itself.
        return location(client.post(location(r), "email=" + ExampleServer.enc(email) + "&password=" + ExampleServer.enc(password)));
    }

    /** {@code <base64url data>.<base64url signature>}, SHA256withRSA with the key. */
    private static String stateless(String data, PrivateKey key) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // Both parts are base64url without padding, and that alphabet has no '.', so the server
        // and the tamper test can split on the dot; for "1002:1700000100000" the page reports
        // zuid=1002, the part before ':'.
        return b64.encodeToString(data.getBytes(StandardCharsets.UTF_8)) + "." + b64.encodeToString(signature.sign());
    }

    /** A browser of Bob's whose sign-in started two minutes ago (older than the reauth_60 rule allows). */
    private static ExampleServer.Client oldSignIn() {
        ExampleServer.Client client = new ExampleServer.Client();
        // Skips the sign-in pages by asking the IAM object for Bob's token with a sign-in time
        // 120000 ms (two minutes) in the past and planting it as _iamadt.
        client.cookies.put("_iamadt", ExampleServer.iam.signInAt("bob@example.com", System.currentTimeMillis() - 120_000));
        return client;
    }

    /** Gives the password again at the stand-in's relogin page; answers its redirect to /reauth/authorize. */
    private static String relogin(ExampleServer.Client client, String reloginUrl) throws Exception {
        // The '@' is pre-encoded as %40, and the relogin URL's serviceurl decides where the IAM
        // sends the browser back.
        HttpResponse<String> r = client.post(reloginUrl, "email=bob%40example.com&password=bob-pass");
        assertEquals(302, r.statusCode(), r.body());
        return location(r);
    }

    /**
     * Pat's full portal round trip: sign-in, the portal cookie, page access by both portal ids,
     * and logout clearing the cookie.
     */
    @Test
    void portalUserSignsInThroughThePortalCookieAndLogsOut() throws Exception {
        ExampleServer.Client client = new ExampleServer.Client();
        String back = portalSignIn(client, "pat@portal.example", "pat-pass");
        // The temp-token redirect goes to the shared /app/oauthorize endpoint, and only the
        // portal=9001 parameter marks it as a portal sign-in.
        assertTrue(back.contains("/app/oauthorize?") && back.contains("portal=9001"), back);
        // Locations are absolute, so the base is stripped before comparing; following the temp
        // token lands back on the portal page first asked for.
        assertEquals(PORTAL_PAGE, location(client.get(back)).replace(ExampleServer.base, ""));
        // The session lives only in the per-portal cookie _iamadt_9001, whose value starts with
        // "9001-", and not in the service cookie _iamadt.
        assertTrue(client.cookies.get("_iamadt_9001").startsWith("9001-"), client.cookies.toString());
        assertFalse(client.cookies.containsKey("_iamadt"));

        HttpResponse<String> page = client.get(PORTAL_PAGE);
        assertEquals(200, page.statusCode(), page.body());
        assertTrue(page.body().contains("zuid=1005") && page.body().contains("remoteUser=1005"), page.body());
        // PORTAL_USERS is a static map keyed by zuid, so its entries stay for the whole test run.
        assertTrue(ExampleClientHandler.PORTAL_USERS.containsKey("1005"));
        // The portal is addressed by its ZAAID or its ZAID; an id that is no portal is refused.
        page = client.get("/app/portal/9001/home");
        assertEquals(200, page.statusCode(), page.body());
        assertTrue(page.body().contains("zuid=1005"), page.body());
        // An unknown portal id is answered with a redirect, not a 403.
        assertEquals(302, client.get("/app/portal/8888/home").statusCode());
        // The portal cookie is not a sign-in to the service itself.
        assertEquals(302, client.get("/app/home").statusCode());

        HttpResponse<String> out = client.get(PORTAL_PAGE + "?logout=true");
        assertEquals(302, out.statusCode());
        assertTrue(location(out).contains("/logout?") && location(out).contains("portal=9001"), location(out));
        // The logout response's Set-Cookie took the portal cookie out of the client's map.
        assertFalse(client.cookies.containsKey("_iamadt_9001"));
    }

    /**
     * Sign-in itself succeeds for both users, and the refusal comes only at the portal page: Pete
     * gets 403 with code CP107, and Pia gets CP108 even though her portal cookie was set.
     */
    @Test
    void portalRefusesANonMemberAndAnInactiveMember() throws Exception {
        ExampleServer.Client pete = new ExampleServer.Client();
        pete.get(portalSignIn(pete, "pete@portal.example", "pete-pass"));
        HttpResponse<String> refused = pete.get(PORTAL_PAGE);
        assertEquals(403, refused.statusCode());
        assertEquals("code=CP107", refused.body());

        // Through the portal's own temporary-token URI this time.
        ExampleServer.Client pia = new ExampleServer.Client();
        // Rewrites the temp-token URI to the portal's own /app/portal/oauthorize endpoint and
        // drops "&portal=9001", so the portal is not named by a parameter; this assumes
        // portal=9001 is not the first parameter.
        String back = portalSignIn(pia, "pia@portal.example", "pia-pass").replace("/app/oauthorize?", "/app/portal/oauthorize?").replace("&portal=9001", "");
        HttpResponse<String> r = pia.get(back);
        assertEquals(302, r.statusCode());
        assertTrue(pia.cookies.containsKey("_iamadt_9001"), pia.cookies.toString());
        refused = pia.get(PORTAL_PAGE);
        assertEquals(403, refused.statusCode());
        assertEquals("code=CP108", refused.body());
    }

    /**
     * An "authtoken <token>" Authorization header opens the portal page only for a portal user;
     * Bob's token gets a redirect rather than a 403.
     */
    @Test
    void portalAuthtokenAnswersForThePortalsUsersOnly() throws Exception {
        ExampleServer.Client client = new ExampleServer.Client();
        HttpResponse<String> r = client.get(PORTAL_PAGE, "Authorization", "authtoken api-authtoken-pat");
        assertEquals(200, r.statusCode(), r.body());
        assertTrue(r.body().contains("zuid=1005") && r.body().contains("tokenType=AUTHOKEN"), r.body());
        assertEquals(302, client.get(PORTAL_PAGE, "Authorization", "authtoken api-authtoken-bob").statusCode());
    }

    /**
     * The first pconnect.sas call sets wms.agent=true and an HttpOnly _iamwms. A repeat call with
     * that valid cookie sends neither header, and an unknown value is replaced by a new one unlike
     * both the forged and the first value.
     */
    @Test
    void pconnectSetsTheWmsCookieAndKeepsAValidOne() throws Exception {
        ExampleServer.Client client = new ExampleServer.Client();
        assertEquals(200, client.signIn("/app/home", "alice@example.com", "alice-pass").statusCode());
        HttpResponse<String> r = client.get("/app/pconnect.sas");
        assertEquals(200, r.statusCode(), r.body());
        assertTrue(r.body().contains("zuid=1001"), r.body());
        assertEquals("true", client.cookies.get("wms.agent"));
        String wms = client.cookies.get("_iamwms");
        assertNotNull(wms, r.headers().allValues("Set-Cookie").toString());
        assertTrue(setCookie(r, "_iamwms").contains("HttpOnly"));

        r = client.get("/app/pconnect.sas");
        assertEquals(null, setCookie(r, "_iamwms"));
        assertEquals(null, setCookie(r, "wms.agent"));

        client.cookies.put("_iamwms", "unknown");
        client.get("/app/pconnect.sas");
        assertNotEquals("unknown", client.cookies.get("_iamwms"));
        assertNotEquals(wms, client.cookies.get("_iamwms"));
        // Other pages do not touch it.
        assertEquals(null, setCookie(client.get("/app/home"), "_iamwms"));
    }

    @Test
    void statelessCookieSignedWithTheServiceKeyPassesAndATamperedOneDoesNot() throws Exception {
        // The cookie must be signed with the service key pair that the IAM object holds for
        // "ExampleService".
        PrivateKey key = ExampleServer.iam.getServiceKeyPair("ExampleService").getPrivate();
        String cookie = stateless("1002:1700000100000", key);
        ExampleServer.Client client = new ExampleServer.Client();
        client.cookies.put("stateless_auth", cookie);
        HttpResponse<String> r = client.get("/app/stateless/page");
        assertEquals(200, r.statusCode(), r.body());
        assertTrue(r.body().contains("zuid=1002") && r.body().contains("remoteUser=1002"), r.body());

        String[] parts = cookie.split("\\.");
        String otherData = Base64.getUrlEncoder().withoutPadding().encodeToString("1001:1700000000000".getBytes(StandardCharsets.UTF_8));
        String otherKey = stateless("1002:1700000100000", ExampleServer.iam.getOAuthKeyPair("ExampleService", "sign1").getPrivate());
        // Four forgeries, each sent back to sign-in: other data under the real signature, the
        // right data signed with the OAuth key "sign1", the data part with no signature at all,
        // and junk data "x" under the real signature.
        for (String bad : new String[]{otherData + "." + parts[1], otherKey, parts[0], "x." + parts[1]}) {
            client.cookies.put("stateless_auth", bad);
            r = client.get("/app/stateless/page");
            assertEquals(302, r.statusCode(), bad);
            assertTrue(location(r).contains("/signin?"), location(r));
        }
        // Only rules with a stateless_<label> auth type read the cookie, and only under its own name.
        client.cookies.put("stateless_auth", cookie);
        // A valid cookie still does not open /app/home.
        assertEquals(302, client.get("/app/home").statusCode());
        client.cookies.remove("stateless_auth");
        client.cookies.put("_iamsl", cookie);
        assertEquals(302, client.get("/app/stateless/page").statusCode());
    }

    /**
     * A failed CSRF check on a stateless-cookie POST gives a redirect, not a 403: first with no
     * csrftoken cookie, then with a cookie that differs from the posted csrftoken; only matching
     * values give 200.
     */
    @Test
    void statelessCookieOnAPostNeedsTheCsrfToken() throws Exception {
        ExampleServer.Client client = new ExampleServer.Client();
        client.cookies.put("stateless_auth", stateless("1002:1700000100000", ExampleServer.iam.getServiceKeyPair("ExampleService").getPrivate()));
        assertEquals(302, client.post("/app/stateless/page", "a=b").statusCode());
        client.cookies.put("csrftoken", "t0k3n");
        assertEquals(302, client.post("/app/stateless/page", "csrftoken=other").statusCode());
        HttpResponse<String> r = client.post("/app/stateless/page", "csrftoken=t0k3n");
        assertEquals(200, r.statusCode(), r.body());
        assertTrue(r.body().contains("zuid=1002"), r.body());
    }

    /**
     * Walks the reauthentication flow for an old sign-in. Pages without the reauth rule still
     * open, a GET to the secure page is sent to relogin with the full URL and query as serviceurl,
     * and a POST is refused with 403 code=Z223. After relogin the reauth token sets _iamreauth,
     * and from then on both GET and POST pass.
     */
    @Test
    void oldSignInIsSentToReloginAndTheReauthTokenOpensThePage() throws Exception {
        ExampleServer.Client client = oldSignIn();
        assertEquals(200, client.get("/app/home").statusCode());
        HttpResponse<String> r = client.get("/app/secure/page?x=1");
        assertEquals(302, r.statusCode(), r.body());
        String page = ExampleServer.base + "/app/secure/page?x=1";
        assertEquals(ExampleServer.iam.getURL() + "/account/relogin?serviceurl=" + ExampleServer.enc(page), location(r));

        r = client.post("/app/secure/page", "a=b");
        assertEquals(403, r.statusCode());
        assertEquals("code=Z223", r.body());

        // Takes a fresh relogin URL from a new GET, then posts the password there and gets back
        // the authorize URL carrying a reauthtoken.
        String authorize = relogin(client, location(client.get("/app/secure/page?x=1")));
        assertTrue(authorize.startsWith(ExampleServer.base + "/app/reauth/authorize?reauthtoken="), authorize);
        r = client.get(authorize);
        assertEquals(302, r.statusCode());
        assertEquals(page, location(r));
        assertNotNull(client.cookies.get("_iamreauth"), r.headers().allValues("Set-Cookie").toString());

        r = client.get("/app/secure/page?x=1");
        assertEquals(200, r.statusCode(), r.body());
        assertTrue(r.body().contains("zuid=1002"), r.body());
        assertEquals(200, client.post("/app/secure/page", "a=b").statusCode());
    }

    /**
     * A recent sign-in reaches the secure page with no relogin at all. An old sign-in holding an
     * unusable _iamreauth is still sent to relogin, and the response also deletes that cookie.
     */
    @Test
    void recentSignInPassesAndAnUnusableReauthCookieIsDropped() throws Exception {
        ExampleServer.Client fresh = new ExampleServer.Client();
        assertEquals(200, fresh.signIn("/app/home", "bob@example.com", "bob-pass").statusCode());
        assertEquals(200, fresh.get("/app/secure/page").statusCode());

        ExampleServer.Client client = oldSignIn();
        client.cookies.put("_iamreauth", "unknown");
        HttpResponse<String> r = client.get("/app/secure/page");
        assertEquals(302, r.statusCode());
        assertTrue(location(r).contains("/account/relogin?"), location(r));
        assertFalse(client.cookies.containsKey("_iamreauth"));
    }

    @Test
    void reauthAuthorizeRefusesAnotherHostAndUsedTokensAndClosesTheWindowOnPost() throws Exception {
        ExampleServer.Client client = oldSignIn();
        String page = ExampleServer.base + "/app/secure/page";
        String reloginUrl = ExampleServer.iam.getURL() + "/account/relogin?serviceurl=";

        // serviceurl of another host: no cookie, no redirect.
        String foreign = relogin(client, reloginUrl + ExampleServer.enc("http://other.example/app/secure/page"));
        // The token sits between "reauthtoken=" (12 characters) and the first '&'; for
        // "...?reauthtoken=abc&serviceurl=..." this gives "abc", so a later parameter must exist
        // or indexOf returns -1 and substring throws.
        String token = foreign.substring(foreign.indexOf("reauthtoken=") + 12, foreign.indexOf('&'));
        HttpResponse<String> r = client.get("/app/reauth/authorize?reauthtoken=" + token + "&serviceurl=" + ExampleServer.enc("http://other.example/app/secure/page"));
        // A serviceurl on another host gets neither a redirect nor a cookie, even with a genuine
        // token.
        assertEquals(null, location(r));
        assertFalse(client.cookies.containsKey("_iamreauth"));

        // post=true: the cookie is set and the window closes itself; the temp token is good once.
        String authorize = relogin(client, reloginUrl + ExampleServer.enc(page));
        r = client.get(authorize + "&post=true");
        assertEquals(200, r.statusCode());
        assertTrue(r.body().contains("window.close();"), r.body());
        // remove both asserts that post=true set the cookie and clears it, so the reuse check
        // below starts without one.
        assertNotNull(client.cookies.remove("_iamreauth"));
        r = client.get(authorize);
        // The same temp token used a second time gives no redirect and no cookie, so the secure
        // page still sends the browser to relogin.
        assertEquals(null, location(r));
        assertFalse(client.cookies.containsKey("_iamreauth"));
        assertEquals(302, client.get("/app/secure/page").statusCode());
    }
}
