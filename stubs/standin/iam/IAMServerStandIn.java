// Plain stand-in for the central IAM server (a sign-in service), not a rebuild of it: a small loopback HTTP server
// whose state is seeded from iam-data.json and which answers the agent's API calls and shows a sign-in form.
package standin.iam;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Endpoints: {@code POST /accounts/agent/api} (the wire protocol of the agent's IAMProxy: body
 * {@code {"api","method","args","zaid"}}, answer {@code {"result": ...}} or an error status with
 * {@code {"code","message"}}; a call it does not serve is HTTP 400 Z101 {@code UNSUPPORTED <api>.<method>}),
 * and {@code GET/POST /signin?servicename=..&serviceurl=..[&portal=<zaid>]}. A right password creates a token pair
 * {@code <zaid>-<token>} and a one-use temp ticket, and redirects to
 * {@code <serviceurl's origin><service context>/oauthorize?zacode=<temp>[&portal=<zaid>]&state=<serviceurl>}; a portal
 * sign-in accepts only the portal's accounts (ZAID = portal). The relogin page ({@link #relogin}) issues reauth tokens.
 * It also plays the suite server's directory handler, {@code /zdirectory/handler} (see {@code directory}).
 * {@code GET /logout?servicename=..&serviceurl=..[&portal=<zaid>]} ends the sign-in of the browser's token-pair cookie.
 * <p>
 * Data keys (iam-data.json): users (the User keys plus PASSWORD, ORG_ROLE, TRUSTED_DOMAINS), services
 * (SERVICE_NAME, WEB_URL, SERVICE_ORG_TYPE, APP_ACCOUNT_ORG_TYPE, IS_SINGLE_SERVICE_ORG, KEY_LABELS,
 * FIREWALL_CONFIGURATIONS), orgs (ZOID, ORG_NAME, SCREEN_NAME, DOMAINS, AUTH_DOMAINS), serviceOrgs and
 * appAccounts (with MEMBERS), oauthTokens (TYPE oauthtoken or apikey, OAuthToken keys), tickets (plain
 * tickets), iscTickets, configurations, streamConfigurations, agentKeyPair, oauthKeys, clientPortals
 * (ZAAID to ZAID). RSA keys (agent key pair, OAuth signing keys, service keys) are generated at start.
 */
public class IAMServerStandIn {

    private static final Logger LOGGER = Logger.getLogger(IAMServerStandIn.class.getName());
    private static final SecureRandom RANDOM = new SecureRandom();

    /** An error answer. */
    static final class Failure extends RuntimeException {
        final String code;

        Failure(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    interface Call {
        Object answer(JSONArray args, String zaid);
    }

    private final HttpServer server;
    private final JSONObject data;
    private final Map<String, Call> calls = new HashMap<>();
    private final Map<String, Integer> callCounts = new HashMap<>();
    private final Map<String, JSONObject> sessions = new LinkedHashMap<>();
    private final Map<String, String> tempTickets = new HashMap<>();
    private final Map<String, JSONObject> reauthTempTokens = new HashMap<>();
    private final Map<String, JSONObject> reauthTokens = new HashMap<>();
    private final Map<String, JSONObject> wmsTokens = new HashMap<>();
    private final List<JSONObject> audits = new ArrayList<>();
    private final KeyPair agentKeyPair = newKeyPair();
    private final Map<String, KeyPair> oauthKeys = new HashMap<>();
    private final Map<String, KeyPair> serviceKeys = new HashMap<>();

    private IAMServerStandIn(int port, JSONObject data) throws IOException {
        this.data = data;
        for (Object o : data.optJSONArray("oauthKeys", new JSONArray())) {
            JSONObject k = (JSONObject) o;
            oauthKeys.put(k.getString("SERVICE_NAME") + "/" + k.getString("KEY_ID"), newKeyPair());
        }
        for (Object o : data.getJSONArray("services")) {
            serviceKeys.put(((JSONObject) o).getString("SERVICE_NAME"), newKeyPair());
        }
        registerCalls();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/accounts/agent/api", this::api);
        server.createContext("/signin", this::signin);
        server.createContext("/logout", this::logout);
        server.createContext("/account/relogin", this::relogin);
        server.createContext("/signin/v1/relogin", this::relogin);
        server.createContext("/zdirectory/handler", this::directory);
        server.start();
    }

    /** Starts on the port (0: a free one) with the data shipped beside this class. */
    public static IAMServerStandIn start(int port) throws IOException {
        return start(port, null);
    }

    /** Starts on the port with the data file at the path (null: the shipped data). */
    public static IAMServerStandIn start(int port, String dataFile) throws IOException {
        String json;
        if (dataFile != null) {
            json = Files.readString(Paths.get(dataFile));
        } else {
            try (InputStream in = IAMServerStandIn.class.getResourceAsStream("iam-data.json")) {
                if (in == null) {
                    throw new IOException("standin/iam/iam-data.json is not on the classpath");
                }
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        return new IAMServerStandIn(port, new JSONObject(json));
    }

    public static void main(String[] args) throws IOException {
        IAMServerStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : null);
        System.out.println("IAM server stand-in on " + standIn.getURL());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getURL() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** For tests: the private half of the agent key pair. */
    public PrivateKey getAgentPrivateKey() {
        return agentKeyPair.getPrivate();
    }

    /** For tests: the OAuth signing key of the service with the key id, or null. */
    public KeyPair getOAuthKeyPair(String serviceName, String keyId) {
        return oauthKeys.get(serviceName + "/" + keyId);
    }

    /** For tests and the example: the service's key pair (its public half is the service's PUBLIC_KEY). */
    public KeyPair getServiceKeyPair(String serviceName) {
        return serviceKeys.get(serviceName);
    }

    /** For tests: how often {@code <api>.<method>} was called. */
    public synchronized int getCallCount(String apiMethod) {
        return callCounts.getOrDefault(apiMethod, 0);
    }

    /** For tests: a token-pair sign-in of the user that started at createdTime (epoch millis); answers the cookie value {@code <zaid>-<token>}. */
    public synchronized String signInAt(String email, long createdTime) {
        JSONObject user = byLogin(email);
        if (user == null) {
            throw invalid("INVALID_USER");
        }
        String[] ids = newSession(user, "127.0.0.1", false).split(":");
        sessions.get(ids[0] + "-" + ids[2]).put("CREATED_TIME", createdTime);
        return ids[0] + "-" + ids[2];
    }

    /** For tests: sets one configuration value. */
    public synchronized void setConfiguration(String key, String value) {
        data.getJSONObject("configurations").put(key, value);
    }

    // ---- the agent API ----

    private void api(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String name = request.getString("api") + "." + request.getString("method");
            String zaid = request.isNull("zaid") ? null : request.get("zaid").toString();
            synchronized (this) {
                callCounts.merge(name, 1, Integer::sum);
                Call call = calls.get(name);
                if (call == null) {
                    throw new Failure("Z101", "UNSUPPORTED " + name);
                }
                answer.put("result", json(call.answer(request.optJSONArray("args", new JSONArray()), zaid)));
            }
        } catch (Failure f) {
            status = 400;
            answer = new JSONObject().put("code", f.code).put("message", f.getMessage());
        } catch (RuntimeException e) {
            LOGGER.log(Level.WARNING, "Bad agent call", e);
            status = 400;
            answer = new JSONObject().put("code", "Z101").put("message", "BAD_REQUEST " + e.getMessage());
        }
        send(exchange, status, "application/json", answer.toString());
    }

    private void on(String name, Call call) {
        calls.put(name, call);
    }

    private void registerCalls() {
        on("AuthAPI.validate", (a, z) -> {
            JSONObject s = session(str(a, 0));
            JSONObject user = users(u -> u.getLong("ZUID") == s.getLong("ZUID")).get(0);
            if (a.optBoolean(5) && !user.optString("ZAID").equals(str(a, 6))) {
                throw invalid("INVALID_TICKET");
            }
            return ticketView(user, str(a, 0), s.optString("API_TICKET", str(a, 0)), str(a, 2), s.optString("ACCESSED_IP", str(a, 3)), s.optLong("CREATED_TIME", -1));
        });
        // An unknown or used temp ticket has no pair: the agent reads an empty answer as a failed sign-in.
        on("AuthAPI.validateTokenPairTempTicket", (a, z) -> tempTickets.remove(str(a, 0)));
        on("AuthAPI.validateReAuthTempToken", (a, z) -> {
            JSONObject temp = reauthTempTokens.remove(str(a, 0));
            if (temp == null || !temp.getString("SERVICE_URL").equals(str(a, 1))) {
                throw invalid("INVALID_REAUTH_TOKEN");
            }
            String token = newToken();
            reauthTokens.put(token, new JSONObject().put("TOKEN_ID", newToken()).put("CREATED_TIME", System.currentTimeMillis())
                    .put("AUTH_TOKEN_DETAILS", new JSONObject().put("ZUID", temp.getLong("ZUID"))));
            return token;
        });
        // An unknown reauth token is not usable: null, as AuthAPI documents.
        on("AuthAPI.validateReAuthToken", (a, z) -> reauthTokens.get(str(a, 0)));
        on("AuthAPI.generateClientToken", (a, z) -> {
            JSONObject s = session(str(a, 1));
            if (a.getJSONObject(0).optLong("ZUID") != s.getLong("ZUID")) {
                throw invalid("INVALID_TICKET");
            }
            String token = newToken();
            wmsTokens.put(token, new JSONObject().put("TICKET", str(a, 1)).put("SERVICE_NAME", str(a, 2)));
            return token;
        });
        on("AuthAPI.validateClientTokenAndGetTicket", (a, z) -> {
            JSONObject w = wmsTokens.get(str(a, 0));
            if (w == null || !w.getString("SERVICE_NAME").equals(str(a, 1))) {
                throw invalid("INVALID_TICKET");
            }
            JSONObject s = session(w.getString("TICKET"));
            JSONObject user = users(u -> u.getLong("ZUID") == s.getLong("ZUID")).get(0);
            return ticketView(user, w.getString("TICKET"), s.optString("API_TICKET", w.getString("TICKET")), str(a, 2), str(a, 3), s.optLong("CREATED_TIME", -1));
        });
        on("AuthAPI.deleteTicket", (a, z) -> {
            String ticket = str(a, 0);
            JSONObject s = session(ticket);
            sessions.values().remove(s);
            JSONArray plain = data.optJSONArray("tickets", new JSONArray());
            for (int i = plain.length() - 1; i >= 0; i--) {
                if (plain.getJSONObject(i).getString("TICKET").equals(ticket)) {
                    plain.remove(i);
                }
            }
            return null;
        });
        on("AuthAPI.authenticate", (a, z) -> {
            JSONObject user = byLogin(str(a, 0));
            return user != null && user.optString("PASSWORD").equals(str(a, 1));
        });
        on("AuthAPI.authenticateV1", (a, z) -> {
            JSONObject user = byLogin(str(a, 0));
            if (user != null && !user.optString("PASSWORD").equals(str(a, 1))) {
                throw new Failure("PW101", "INVALID_PASSWORD");
            }
            return user == null ? null : userView(user);
        });
        on("AuthAPI.auditPasswordVerifySuccess", (a, z) -> {
            audits.add(new JSONObject().put("EMAIL_ID", str(a, 0)).put("ZUID", a.optLong(1)).put("SERVICE_NAME", str(a, 2)));
            return null;
        });
        on("AuthAPI.validateISCTicket", (a, z) -> {
            for (JSONObject t : list("iscTickets")) {
                boolean internal = t.optBoolean("INTERNAL");
                if (t.getString("TICKET").equals(str(a, 0)) && internal == a.optBoolean(4) && (!internal || t.getLong("ZUID") == a.optLong(1))
                        && t.getString("SERVICE_NAME").equals(str(a, 2)) && (a.isNull(3) || t.getJSONArray("SCOPES").toList().contains(str(a, 3)))) {
                    JSONObject user = users(u -> u.getLong("ZUID") == t.getLong("ZUID")).get(0);
                    // A call made for a portal (z is its ZAID) answers for that portal's users only.
                    if (z == null || user.optString("ZAID").equals(z)) {
                        return ticketView(user, str(a, 0), str(a, 0), null, str(a, 5), -1);
                    }
                }
            }
            throw invalid("INVALID_TICKET");
        });
        on("UserAPI.getUser", (a, z) -> {
            if (a.get(0) instanceof Number) {
                List<JSONObject> found = users(u -> u.getLong("ZUID") == a.getLong(0));
                if (found.isEmpty()) {
                    // A run-as group (service org or app account) is answered as a user whose ZUID is the group's id.
                    List<JSONObject> groups = list("serviceOrgs", o -> o.getLong("ZSOID") == a.getLong(0));
                    groups.addAll(list("appAccounts", o -> o.getLong("ZAAID") == a.getLong(0)));
                    JSONObject group = new JSONObject(one(groups, "INVALID_USER").toMap());
                    group.remove("MEMBERS");
                    return group.put("ZUID", a.getLong(0));
                }
                return userView(found.get(0));
            }
            JSONObject user = byLogin(str(a, 0));
            return user == null ? null : userView(user);
        });
        on("UserAPI.getUserFromZUID", (a, z) -> {
            List<JSONObject> found = users(u -> String.valueOf(u.getLong("ZUID")).equals(str(a, 0)));
            return found.isEmpty() ? null : userView(found.get(0));
        });
        on("UserAPI.getTicketUser", (a, z) -> {
            JSONObject s = session(str(a, 0));
            return userView(users(u -> u.getLong("ZUID") == s.getLong("ZUID")).get(0));
        });
        on("UserAPI.getTrustedDomains", (a, z) -> one(users(u -> u.getLong("ZUID") == a.getLong(0)), "INVALID_USER").optJSONArray("TRUSTED_DOMAINS", new JSONArray()));
        on("OrgAPI.getOrg", (a, z) -> {
            JSONObject org = new JSONObject(one(list("orgs", o -> a.get(0) instanceof Number ? o.getLong("ZOID") == a.getLong(0)
                    : str(a, 0).equals(o.optString("ORG_NAME")) || str(a, 0).equals(o.optString("SCREEN_NAME"))), "INVALID_ORG").toMap());
            org.remove("AUTH_DOMAINS");
            return org;
        });
        on("OrgAPI.getAllOrgDomain", (a, z) -> org(a.getLong(0)).getJSONArray("DOMAINS"));
        on("OrgAPI.getOrgUsers", (a, z) -> {
            long zoid = org(a.getLong(0)).getLong("ZOID");
            List<JSONObject> members = users(u -> u.optLong("ZOID") == zoid && (a.length() < 4 || u.optInt("ORG_ROLE") == a.getInt(3)));
            JSONArray page = new JSONArray();
            for (int i = a.getInt(1); i < Math.min(members.size(), a.getInt(1) + a.getInt(2)); i++) {
                page.put(userView(members.get(i)));
            }
            return page;
        });
        on("AuthDomainAPI.addAuthDomain", (a, z) -> {
            JSONObject org = org(a.getLong(0));
            requester(org, str(a, 1));
            for (Object d : org.getJSONArray("AUTH_DOMAINS")) {
                if (((JSONObject) d).getString("AUTH_DOMAIN_NAME").equals(str(a, 2))) {
                    throw invalid("AUTHDOMAIN_EXISTS");
                }
            }
            String token = newToken();
            org.getJSONArray("AUTH_DOMAINS").put(new JSONObject().put("AUTH_DOMAIN_NAME", str(a, 2)).put("CREATED_BY_ZAID", str(a, 1))
                    .put("AUTHORIZED_IPS", a.isNull(3) ? new JSONArray() : a.get(3)).put("USER_IDS", a.isNull(4) ? new JSONArray() : a.get(4)).put("TOKEN", token));
            return token;
        });
        on("AuthDomainAPI.getAuthDomainNamesInOrder", (a, z) -> {
            JSONObject user = one(users(u -> u.optString("ZAID").equals(str(a, 0))), "INVALID_ZAID");
            JSONArray names = new JSONArray();
            for (JSONObject org : list("orgs", o -> o.getLong("ZOID") == user.optLong("ZOID"))) {
                for (Object o : org.getJSONArray("AUTH_DOMAINS")) {
                    JSONObject d = (JSONObject) o;
                    if (str(a, 0).equals(d.optString("CREATED_BY_ZAID")) || d.optJSONArray("USER_IDS", new JSONArray()).toList().stream().anyMatch(id -> ((Number) id).longValue() == user.getLong("ZUID"))) {
                        names.put(d.getString("AUTH_DOMAIN_NAME"));
                    }
                }
            }
            return names;
        });
        on("AuthDomainAPI.deleteAuthDomain", (a, z) -> {
            JSONObject org = org(a.getLong(0));
            requester(org, str(a, 1));
            JSONArray domains = org.getJSONArray("AUTH_DOMAINS");
            for (int i = 0; i < domains.length(); i++) {
                if (domains.getJSONObject(i).getString("AUTH_DOMAIN_NAME").equals(str(a, 2))) {
                    domains.remove(i);
                    return true;
                }
            }
            throw invalid("INVALID_AUTHDOMAIN");
        });
        on("ClientPortalAPI.getZAIDfromZAAID", (a, z) -> data.getJSONObject("clientPortals").optString(str(a, 0), null));
        on("OAuthAPI.getPublicKey", (a, z) -> {
            KeyPair pair = oauthKeys.get(str(a, 0) + "/" + str(a, 1));
            if (pair == null) {
                throw invalid("INVALID_KEY");
            }
            RSAPublicKey key = (RSAPublicKey) pair.getPublic();
            Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
            return new JSONObject().put("kID", str(a, 1)).put("modulus", url.encodeToString(key.getModulus().toByteArray()))
                    .put("exponent", url.encodeToString(key.getPublicExponent().toByteArray()));
        });
        on("OAuthAPI.validate", (a, z) -> token("oauthtoken", str(a, 0)));
        on("OAuthAPI.validateOAuthTokenForCustomService", (a, z) -> token("oauthtoken", str(a, 0)));
        on("OAuthAPI.validateApiToken", (a, z) -> token("apikey", str(a, 0)));
        on("CryptoAPI.getAgentKeyPair", (a, z) -> {
            JSONObject k = data.getJSONObject("agentKeyPair");
            if (!k.getString("OAUTH_APP_GROUP_ID").equals(str(a, 0)) || k.getInt("KEY_TYPE") != a.getInt(1)) {
                return null;
            }
            return new JSONObject().put("KEY_ALGORITHM", "RSA").put("KEY_LABEL", k.getString("KEY_LABEL"))
                    .put("SECRET_KEY", Base64.getEncoder().encodeToString(agentKeyPair.getPublic().getEncoded()));
        });
        on("ServiceAPI.getService", (a, z) -> {
            JSONObject s = new JSONObject(service(str(a, 0)).toMap());
            s.remove("KEY_LABELS");
            s.remove("FIREWALL_CONFIGURATIONS");
            return s.put("PUBLIC_KEY", publicKey(str(a, 0)));
        });
        on("ServiceAPI.getServicePublicKey", (a, z) -> {
            if (!service(str(a, 0)).optJSONArray("KEY_LABELS", new JSONArray()).toList().contains(str(a, 1))) {
                throw invalid("INVALID_KEY_LABEL");
            }
            return publicKey(str(a, 0));
        });
        on("ServiceAPI.getFriewallSystemConfiguration", (a, z) -> service(str(a, 0)).optJSONObject("FIREWALL_CONFIGURATIONS", new JSONObject()));
        on("ServiceAPI.getRedisStreamConfiguration", (a, z) -> {
            JSONObject stream = data.getJSONObject("streamConfigurations").optJSONObject(str(a, 0));
            return stream != null && stream.has(str(a, 1)) ? stream.getString(str(a, 1)) : str(a, 2);
        });
        on("ServiceAPI.getAgentConfiguration", (a, z) -> data.getJSONObject("configurations"));
        on("ServiceOrgAPI.getServiceOrgs", (a, z) -> {
            JSONArray orgs = new JSONArray();
            for (JSONObject so : list("serviceOrgs", so -> so.getInt("ORG_TYPE") == a.getInt(0) && member(so, a.getLong(1)) != null)) {
                JSONObject view = new JSONObject(so.toMap());
                view.remove("MEMBERS");
                orgs.put(view);
            }
            return orgs;
        });
        on("ServiceOrgAPI.getMember", (a, z) -> {
            JSONObject so = one(list("serviceOrgs", o -> o.getInt("ORG_TYPE") == a.getInt(0) && o.getLong("ZSOID") == a.getLong(1)), "INVALID_SERVICEORG");
            JSONObject m = member(so, a.getLong(2));
            if (m == null) {
                throw invalid("NOT_A_MEMBER");
            }
            return new JSONObject(m.toMap()).put("ZSOID", so.getLong("ZSOID"));
        });
        on("ServiceOrgAPI.getRunAsGroupServiceOrgType", (a, z) -> {
            List<JSONObject> groups = list("serviceOrgs", o -> o.getLong("ZSOID") == a.getLong(0));
            groups.addAll(list("appAccounts", o -> o.getLong("ZAAID") == a.getLong(0)));
            return one(groups, "INVALID_GROUP").getInt("ORG_TYPE");
        });
        on("ServiceOrgAPI.validateRunAsGroup", (a, z) -> activeMember("serviceOrgs", "ZSOID", a));
        on("AppAccountVOAPI.validateRunAsAppAccount", (a, z) -> activeMember("appAccounts", "ZAAID", a));
        on("AppAccountVOAPI.getCredential", (a, z) -> {
            JSONArray accounts = new JSONArray();
            JSONArray members = new JSONArray();
            for (JSONObject aa : list("appAccounts", o -> o.getInt("ORG_TYPE") == a.getInt(0) && member(o, a.getLong(1)) != null
                    && (a.isNull(2) || String.valueOf(o.getLong("ZAAID")).equals(str(a, 2))))) {
                JSONObject view = new JSONObject(aa.toMap());
                view.remove("MEMBERS");
                accounts.put(view);
                members.put(new JSONObject(member(aa, a.getLong(1)).toMap()).put("ZAAID", aa.getLong("ZAAID")));
            }
            return accounts.isEmpty() ? null : new JSONObject().put("APP_ACCOUNTS", accounts).put("ACCOUNT_MEMBERS", members)
                    .put("DEFAULT_APP_ACCOUNT_ID", accounts.getJSONObject(0).getLong("ZAAID"));
        });
    }

    // ---- state helpers ----

    private static Failure invalid(String message) {
        return new Failure("Z101", message);
    }

    private static String str(JSONArray a, int i) {
        return a.isNull(i) ? null : a.get(i).toString();
    }

    private List<JSONObject> list(String key) {
        List<JSONObject> all = new ArrayList<>();
        for (Object o : data.optJSONArray(key, new JSONArray())) {
            all.add((JSONObject) o);
        }
        return all;
    }

    private List<JSONObject> list(String key, Predicate<JSONObject> filter) {
        List<JSONObject> found = list(key);
        found.removeIf(filter.negate());
        return found;
    }

    private List<JSONObject> users(Predicate<JSONObject> filter) {
        return list("users", filter);
    }

    private static JSONObject one(List<JSONObject> found, String message) {
        if (found.isEmpty()) {
            throw invalid(message);
        }
        return found.get(0);
    }

    private JSONObject org(long zoid) {
        return one(list("orgs", o -> o.getLong("ZOID") == zoid), "INVALID_ORG");
    }

    private JSONObject service(String name) {
        List<JSONObject> found = list("services", s -> s.getString("SERVICE_NAME").equals(name));
        if (found.isEmpty()) {
            throw new Failure("SU101", "Service not registered: " + name);
        }
        return found.get(0);
    }

    private String publicKey(String serviceName) {
        return Base64.getEncoder().encodeToString(serviceKeys.get(serviceName).getPublic().getEncoded());
    }

    /** The user with this ZAID must belong to the org. */
    private void requester(JSONObject org, String zaid) {
        if (users(u -> u.optString("ZAID").equals(zaid) && u.optLong("ZOID") == org.getLong("ZOID")).isEmpty()) {
            throw invalid("UNAUTHORISED");
        }
    }

    private static JSONObject member(JSONObject group, long zuid) {
        for (Object o : group.getJSONArray("MEMBERS")) {
            if (((JSONObject) o).getLong("ZUID") == zuid) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    /** args (groupType, zgid, zuid): the user is an active member of that group. */
    private boolean activeMember(String groups, String idKey, JSONArray a) {
        for (JSONObject g : list(groups, o -> o.getInt("ORG_TYPE") == a.getInt(0) && o.getLong(idKey) == a.getLong(1))) {
            JSONObject m = member(g, a.getLong(2));
            return m != null && m.optBoolean("IS_ACTIVE");
        }
        throw invalid("INVALID_GROUP");
    }

    private JSONObject byLogin(String loginOrEmail) {
        for (JSONObject u : list("users")) {
            if (u.getString("LOGIN_NAME").equalsIgnoreCase(String.valueOf(loginOrEmail))) {
                return u;
            }
            for (Object e : u.getJSONArray("EMAILS")) {
                if (((JSONObject) e).getString("EMAIL_ID").equalsIgnoreCase(String.valueOf(loginOrEmail))) {
                    return u;
                }
            }
        }
        return null;
    }

    private static JSONObject userView(JSONObject user) {
        JSONObject view = new JSONObject(user.toMap());
        view.remove("PASSWORD");
        view.remove("TRUSTED_DOMAINS");
        return view;
    }

    private static JSONObject ticketView(JSONObject user, String ticket, String apiTicket, String domain, String ip, long created) {
        return userView(user).put("TICKET", ticket).put("API_SERVICE_TICKET", apiTicket).put("ROLES", user.optString("ROLES"))
                .put("DOMAIN", domain == null ? JSONObject.NULL : domain).put("ACCESSED_IP", ip == null ? JSONObject.NULL : ip).put("CREATED_TIME", created);
    }

    /** The sign-in behind a ticket: a token pair (TPC-/TPA-<zaid>-<token>) or a plain ticket of the data. */
    private JSONObject session(String ticket) {
        if (ticket != null && (ticket.startsWith("TPC-") || ticket.startsWith("TPA-"))) {
            JSONObject s = sessions.get(ticket.substring(4));
            if (s != null) {
                return s;
            }
        } else if (ticket != null) {
            for (JSONObject t : list("tickets", t -> t.getString("TICKET").equals(ticket))) {
                return t;
            }
        }
        throw invalid("INVALID_TICKET");
    }

    /** A new token pair for the user; answers {@code <zaid>:<zuid>:<token>:<remember>}. */
    private String newSession(JSONObject user, String ip, boolean remember) {
        String zaid = user.getString("ZAID");
        String token = newToken();
        sessions.put(zaid + "-" + token, new JSONObject().put("ZUID", user.getLong("ZUID")).put("ACCESSED_IP", ip)
                .put("CREATED_TIME", System.currentTimeMillis()).put("API_TICKET", "TPA-" + zaid + "-" + token));
        return zaid + ":" + user.getLong("ZUID") + ":" + token + ":" + (remember ? 1 : 0);
    }

    private JSONObject token(String type, String value) {
        JSONObject t = one(list("oauthTokens", o -> o.getString("TYPE").equals(type) && o.getString("AUTH_TOKEN").equals(value)), "INVALID_OAUTHTOKEN");
        JSONObject view = new JSONObject(t.toMap());
        view.remove("TYPE");
        if ("USER".equals(t.optString("ZID_TYPE"))) {
            view.put("USER", userView(one(users(u -> String.valueOf(u.getLong("ZUID")).equals(t.getString("USER_ZID"))), "INVALID_USER")));
        }
        for (String[] org : new String[][]{{"SERVICEORG", "serviceOrgs", "ZSOID", "SERVICE_ORG"}, {"APPACCOUNT", "appAccounts", "ZAAID", "APP_ACCOUNT"}}) {
            if (org[0].equals(t.optString("ZID_TYPE"))) {
                JSONObject o = new JSONObject(one(list(org[1], g -> String.valueOf(g.getLong(org[2])).equals(t.getString("USER_ZID"))), "INVALID_ORG").toMap());
                o.remove("MEMBERS");
                view.put(org[3], o);
            }
        }
        return view;
    }

    private static String newToken() {
        return new BigInteger(160, RANDOM).toString(36);
    }

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object json(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    // ---- the suite server's directory handler ----

    /**
     * {@code /zdirectory/handler}, where the agent forwards the suite's directory requests (its
     * {@code ZOHOONE_INTERNAL_SERVER_URL} defaults to this server): the caller's ticket as
     * {@code Authorization: ticket <t>} or the {@code ticket} parameter, the service as {@code servicename}.
     * {@code action=users} answers {@code {"org": {ZOID, ORG_NAME}, "users": [{ZUID, DISPLAY_NAME, EMAIL_ID}]}},
     * the users of the caller's org. An unknown ticket, service or org, or another action, is HTTP 400 {@code {"code","message"}}.
     */
    private void directory(HttpExchange exchange) throws IOException {
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String ticket = header != null && header.startsWith("ticket ") ? header.substring(7) : params.get("ticket");
        int status = 200;
        JSONObject answer;
        try {
            synchronized (this) {
                service(params.get("servicename"));
                JSONObject s = session(ticket);
                JSONObject org = org(users(u -> u.getLong("ZUID") == s.getLong("ZUID")).get(0).optLong("ZOID", -1));
                if (!"users".equals(params.get("action"))) {
                    throw invalid("UNSUPPORTED " + params.get("action"));
                }
                JSONArray users = new JSONArray();
                for (JSONObject u : users(u -> u.optLong("ZOID", -1) == org.getLong("ZOID"))) {
                    users.put(new JSONObject().put("ZUID", u.getLong("ZUID")).putOpt("DISPLAY_NAME", u.opt("DISPLAY_NAME"))
                            .put("EMAIL_ID", u.getJSONArray("EMAILS").getJSONObject(0).getString("EMAIL_ID")));
                }
                answer = new JSONObject().put("org", new JSONObject().put("ZOID", org.getLong("ZOID")).put("ORG_NAME", org.getString("ORG_NAME"))).put("users", users);
            }
        } catch (Failure f) {
            status = 400;
            answer = new JSONObject().put("code", f.code).put("message", f.getMessage());
        }
        send(exchange, status, "application/json", answer.toString());
    }

    // ---- the sign-in page ----

    private void signin(HttpExchange exchange) throws IOException {
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        String serviceName = params.get("servicename");
        String serviceUrl = params.get("serviceurl");
        String portal = params.get("portal");
        String context;
        String origin;
        try {
            context = new URI(service(serviceName).getString("WEB_URL")).getRawPath();
            URI target = new URI(serviceUrl);
            origin = target.getScheme() + "://" + target.getRawAuthority();
            if (target.getScheme() == null || target.getRawAuthority() == null) {
                throw new IllegalArgumentException(serviceUrl);
            }
        } catch (Exception e) {
            send(exchange, 400, "text/plain; charset=UTF-8", "Unknown servicename or bad serviceurl");
            return;
        }
        String error = null;
        if ("POST".equals(exchange.getRequestMethod())) {
            synchronized (this) {
                JSONObject user = byLogin(params.get("email"));
                // A portal sign-in (portal=<zaid>) knows only that portal's accounts.
                if (user != null && user.optString("PASSWORD").equals(params.get("password")) && (portal == null || portal.equals(user.optString("ZAID")))) {
                    String temp = newToken();
                    tempTickets.put(temp, newSession(user, exchange.getRemoteAddress().getAddress().getHostAddress(), params.containsKey("remember")));
                    exchange.getResponseHeaders().add("Location", origin + (context == null ? "" : context) + "/oauthorize?zacode=" + temp
                            + (portal == null ? "" : "&portal=" + URLEncoder.encode(portal, StandardCharsets.UTF_8))
                            + "&state=" + URLEncoder.encode(serviceUrl, StandardCharsets.UTF_8));
                    send(exchange, 302, "text/plain", "");
                    return;
                }
            }
            error = "Wrong email or password.";
        }
        String page = "<!DOCTYPE html><html><head><title>Sign in</title></head><body><h1>Sign in</h1>"
                + (error == null ? "" : "<p style=\"color:red\">" + html(error) + "</p>")
                + "<form method=\"post\" action=\"/signin\">"
                + "<input type=\"hidden\" name=\"servicename\" value=\"" + html(serviceName) + "\">"
                + "<input type=\"hidden\" name=\"serviceurl\" value=\"" + html(serviceUrl) + "\">"
                + (portal == null ? "" : "<input type=\"hidden\" name=\"portal\" value=\"" + html(portal) + "\">")
                + "<p><label>Email <input name=\"email\" value=\"" + html(params.getOrDefault("email", "")) + "\"></label></p>"
                + "<p><label>Password <input type=\"password\" name=\"password\"></label></p>"
                + "<p><label><input type=\"checkbox\" name=\"remember\"> Keep me signed in</label></p>"
                + "<p><button type=\"submit\">Sign in</button></p></form></body></html>";
        send(exchange, 200, "text/html; charset=UTF-8", page);
    }

    // ---- the sign-out page ----

    /** Ends the token-pair sign-in of the browser's cookie (a portal's with portal=<zaid>), expires that cookie, and redirects to serviceurl when given. */
    private void logout(HttpExchange exchange) throws IOException {
        String portal = form(exchange.getRequestURI().getRawQuery()).get("portal");
        String name = data.getJSONObject("configurations").optString("iam.adt.cookie.name", "_iamadt") + (portal == null ? "" : "_" + portal);
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        synchronized (this) {
            for (String cookie : cookies == null ? new String[0] : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) {
                    sessions.remove(pair[1]);
                }
            }
        }
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        exchange.getResponseHeaders().add("Set-Cookie", name + "=; Path=/; Max-Age=0");
        exchange.getResponseHeaders().add("Set-Cookie", name + "=; Domain=" + host + "; Path=/; Max-Age=0");
        String serviceUrl = form(exchange.getRequestURI().getRawQuery()).get("serviceurl");
        if (serviceUrl != null) {
            exchange.getResponseHeaders().add("Location", serviceUrl);
            send(exchange, 302, "text/plain", "");
        } else {
            send(exchange, 200, "text/html; charset=UTF-8", "<!DOCTYPE html><html><head><title>Signed out</title></head><body><p>Signed out.</p></body></html>");
        }
    }

    // ---- the relogin page (reauthentication) ----

    /**
     * {@code GET/POST /account/relogin?serviceurl=..} (also {@code /signin/v1/relogin}): the signed-in user gives the
     * password again; a right one issues a one-use reauth temp token for {@code AuthAPI.validateReAuthTempToken} and
     * redirects to {@code <serviceurl's origin><service context>/reauth/authorize?reauthtoken=<temp>&serviceurl=<serviceurl>}.
     * The service is the one whose WEB_URL path begins the serviceurl's path.
     */
    private void relogin(HttpExchange exchange) throws IOException {
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        boolean post = "POST".equals(exchange.getRequestMethod());
        if (post) {
            params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        String serviceUrl = params.get("serviceurl");
        String authorize = null;
        try {
            URI target = new URI(serviceUrl);
            String path = target.getRawPath() == null ? "" : target.getRawPath();
            for (JSONObject s : list("services")) {
                String context = new URI(s.getString("WEB_URL")).getRawPath();
                if (target.getScheme() != null && target.getRawAuthority() != null && (path.equals(context) || path.startsWith(context + "/"))) {
                    authorize = target.getScheme() + "://" + target.getRawAuthority() + context + "/reauth/authorize";
                }
            }
        } catch (Exception e) {
            authorize = null;
        }
        if (authorize == null) {
            send(exchange, 400, "text/plain; charset=UTF-8", "Bad serviceurl");
            return;
        }
        String error = null;
        if (post) {
            synchronized (this) {
                JSONObject user = byLogin(params.get("email"));
                if (user != null && user.optString("PASSWORD").equals(params.get("password"))) {
                    String temp = newToken();
                    reauthTempTokens.put(temp, new JSONObject().put("ZUID", user.getLong("ZUID")).put("SERVICE_URL", serviceUrl));
                    exchange.getResponseHeaders().add("Location", authorize + "?reauthtoken=" + temp + "&serviceurl=" + URLEncoder.encode(serviceUrl, StandardCharsets.UTF_8));
                    send(exchange, 302, "text/plain", "");
                    return;
                }
            }
            error = "Wrong email or password.";
        }
        String page = "<!DOCTYPE html><html><head><title>Confirm your password</title></head><body><h1>Confirm your password</h1>"
                + (error == null ? "" : "<p style=\"color:red\">" + html(error) + "</p>")
                + "<form method=\"post\" action=\"" + html(exchange.getRequestURI().getRawPath()) + "\">"
                + "<input type=\"hidden\" name=\"serviceurl\" value=\"" + html(serviceUrl) + "\">"
                + "<p><label>Email <input name=\"email\" value=\"" + html(params.getOrDefault("email", "")) + "\"></label></p>"
                + "<p><label>Password <input type=\"password\" name=\"password\"></label></p>"
                + "<p><button type=\"submit\">Continue</button></p></form></body></html>";
        send(exchange, 200, "text/html; charset=UTF-8", page);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
