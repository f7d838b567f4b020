/*
 * Makes every IAM server API available as a dynamic proxy that serialises each call to JSON, POSTs
 * it and converts the answer back. Each accessor call creates a new proxy through api(), bound to
 * one interface and one zaid (or portal) string. APIHandler.invoke builds the body with toJSON,
 * and send parses the reply and turns it into the declared generic return type with convert.
 * Methods marked ProxyThreadLocalStore are answered from a per-thread map until
 * clearThreadLocalStore is called. Methods marked UseVOIterator return a PageIterator that calls a
 * named reader on the same proxy, one page at a time. Most settings are read from system
 * properties on every call; the load balancer IP list is read only on construction and refresh.
 */
package com.adventnet.iam;

import com.adventnet.iam.iterators.VOIterator;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.resource.RESTRepresentation;
import com.zoho.resource.ResourceException;
import com.zoho.resource.Transferer;
import com.zoho.resource.TransfererImpl;
import com.zoho.resource.URI;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The agent's one way to the IAM server. The API accessors return {@link Proxy} objects whose
 * calls all go through one invocation handler, which speaks this wire protocol:
 * <p>
 * {@code POST <internal server>/accounts/agent/api} with the JSON body
 * {@code {"api": "<interface simple name>", "method": "<name>", "args": [...], "zaid": <string or null>}}
 * (arguments: String/number/boolean as is, enum by name, VO by its data, arrays and collections as
 * arrays, maps as objects). The answer is HTTP 200 {@code {"result": <value>}}, turned into the
 * method's return type, or an error status with {@code {"code": "<IAMErrorCode>", "message": "..."}},
 * thrown as {@link IAMException}. The transfer goes through
 * {@code TransfererImpl.getHTTPTransferer()}.
 * <p>
 * Settings are system properties: {@code com.adventnet.iam.internal.server} (the IAM server the
 * agent calls), {@code com.adventnet.iam.server} (the browser-facing IAM URL),
 * {@code com.adventnet.iam.client.server} (the client portal server), both defaulting to the
 * internal one; {@code com.adventnet.iam.cookie.domain} (default: the IAM server's host),
 * {@code com.adventnet.iam.api.ticket.domain} (default: the cookie domain),
 * {@code wildcard.cookie.domains} (comma list of domain suffixes), {@code lb.ssl.ips} (comma list
 * of load balancer IPs), {@code lb.ssl.remote.ip.header}, {@code optional.auth.space.enabled},
 * {@code voiterator.page.size} (default 100).
 */
public class IAMProxy {

    private static final Logger LOGGER = Logger.getLogger(IAMProxy.class.getName());

    /**
     * send reads this property anew on every call, so setIAMInternalServerURL takes effect on the
     * next request without a reset.
     */
    static final String INTERNAL_SERVER = "com.adventnet.iam.internal.server";
    static final String API_PATH = "/accounts/agent/api";

    /**
     * Replaced as a whole by resetIAMProxyInstance. The field is volatile so other threads see the
     * new instance, but callers still holding the old one keep its IP list.
     */
    private static volatile IAMProxy instance = new IAMProxy();
    /**
     * When set, this takes precedence over the service.name property, which is otherwise read anew
     * on each getServiceName call.
     */
    private static volatile String serviceName;
    /**
     * Each thread gets its own HashMap on first use. Entries stay there across requests served by
     * the same thread until clearThreadLocalStore removes the map.
     */
    private static final ThreadLocal<Map<String, Object>> THREAD_STORE = ThreadLocal.withInitial(HashMap::new);

    /**
     * Unlike the wildcard domains, this list is not re-read per call. Only the constructor and
     * refreshL7IPsConfigurations replace it, and they swap the whole list rather than editing it.
     */
    private volatile List<String> lbSSLIPs;

    /** A read whose answer is kept for the rest of the thread's request; see {@link #clearThreadLocalStore()}. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface ProxyThreadLocalStore {
    }

    private IAMProxy() {
        lbSSLIPs = readList("lb.ssl.ips");
    }

    public static IAMProxy getInstance() {
        return instance;
    }

    public static IAMProxy _getIAMInstance() {
        return instance;
    }

    /** A fresh instance that reads its settings again. */
    public static void resetIAMProxyInstance() {
        // The new instance re-reads lb.ssl.ips. All other settings are read on demand anyway, so
        // this is the only state that changes.
        instance = new IAMProxy();
    }

    /** Empties the calling thread's store of {@link ProxyThreadLocalStore} answers. */
    public static void clearThreadLocalStore() {
        // remove() discards the map; the next get() builds an empty one through withInitial, so no
        // stale answer survives.
        THREAD_STORE.remove();
    }

    public static String getProperty(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    public static String getServiceName() {
        return serviceName != null ? serviceName : getProperty("service.name", null);
    }

    public static void setServiceName(String name) {
        serviceName = name;
    }

    public static String getIAMInternalServerURL() {
        // Returns null when the property is unset. Every caller must cope with that, and send
        // turns it into a Z101 error.
        return stripSlash(System.getProperty(INTERNAL_SERVER));
    }

    public static void setIAMInternalServerURL(String url) {
        System.setProperty(INTERNAL_SERVER, url);
    }

    public static String getIAMServerURL() {
        return stripSlash(getProperty("com.adventnet.iam.server", getIAMInternalServerURL()));
    }

    public static String getClientServerURL() {
        return stripSlash(getProperty("com.adventnet.iam.client.server", getIAMInternalServerURL()));
    }

    /**
     * Resolves in three steps: the explicit property, then the host of the IAM server URL via
     * IAMUtil.getDomain, then the empty string. The result is therefore never null.
     */
    public static String getIAMCookieDomain() {
        String domain = getProperty("com.adventnet.iam.cookie.domain", null);
        if (domain == null) {
            domain = getIAMServerURL() == null ? null : IAMUtil.getDomain(getIAMServerURL());
        }
        return domain == null ? "" : domain;
    }

    public static String getAPITicketDomain() {
        // With neither property set, this yields the same value as getIAMCookieDomain, including
        // "".
        return getProperty("com.adventnet.iam.api.ticket.domain", getIAMCookieDomain());
    }

    /** Re-reads the load balancer IPs. */
    public static void refreshL7IPsConfigurations() throws IAMException {
        // Although static, this updates the list of the current singleton only. An instance
        // created later by resetIAMProxyInstance reads the property itself.
        instance.lbSSLIPs = readList("lb.ssl.ips");
    }

    /** Fetches the configuration values from the IAM server again. */
    public void refreshAppConfigurations() throws IAMException {
        // Reloads first and clears the constant values second. A maintainer reordering the two
        // calls should keep this sequence.
        AccountsConfiguration.reloadConfigurations();
        AccountsConfiguration.clearConstantValues();
    }

    /** The load balancer's client IP header when the peer is a listed load balancer, else the peer. */
    public String getRemoteIPAddr(HttpServletRequest request) {
        String remoteIp = request.getRemoteAddr();
        // The header name itself is configurable and defaults to LB_SSL_REMOTE_IP.
        String lbHeader = request.getHeader(getProperty("lb.ssl.remote.ip.header", "LB_SSL_REMOTE_IP"));
        return lbHeader != null && isLBSSLIP(remoteIp) ? lbHeader : remoteIp;
    }

    public boolean isLBSSLIP(String ip) {
        // Exact string match against the trimmed entries; a null IP is never a load balancer.
        return ip != null && lbSSLIPs.contains(ip);
    }

    public boolean isWildcardCookieDomain(String domain) {
        // Re-reads the property on each call and matches by suffix, so the entry ".example.com"
        // accepts "a.example.com" but not "example.com".
        return domain != null && readList("wildcard.cookie.domains").stream().anyMatch(domain::endsWith);
    }

    public boolean isOptionalAuthSpaceEnabled() {
        // Boolean.parseBoolean enables the feature only for "true" in any letter case; any other
        // value disables it.
        return Boolean.parseBoolean(getProperty("optional.auth.space.enabled", "false"));
    }

    /**
     * Every accessor builds a fresh proxy and nothing is shared between them. The no-argument
     * forms send zaid as JSON null.
     */
    public AuthAPI getAuthAPI() {
        return api(AuthAPI.class, null);
    }

    public AuthAPI getAuthAPI(String zaid) {
        return api(AuthAPI.class, zaid);
    }

    public UserAPI getUserAPI() {
        return api(UserAPI.class, null);
    }

    public UserAPI getUserAPI(String zaid) {
        return api(UserAPI.class, zaid);
    }

    public ServiceAPI getServiceAPI() {
        return api(ServiceAPI.class, null);
    }

    public ServiceOrgAPI getServiceOrgAPI() {
        return api(ServiceOrgAPI.class, null);
    }

    public AppAccountVOAPI getAppAccountVOAPI() {
        return api(AppAccountVOAPI.class, null);
    }

    public CryptoAPI getCryptoAPI() {
        return api(CryptoAPI.class, null);
    }

    public OAuthAPI getOAuthAPI(String zaid) {
        return api(OAuthAPI.class, zaid);
    }

    /**
     * The portal string travels in the same "zaid" body field as a zaid would; the same holds for
     * getClientPortalAPI.
     */
    public OrgAPI getOrgAPI(String portal) {
        return api(OrgAPI.class, portal);
    }

    public ClientPortalAPI getClientPortalAPI(String portal) {
        return api(ClientPortalAPI.class, portal);
    }

    public AuthDomainAPI getAuthDomainAPI(String zaid) {
        return api(AuthDomainAPI.class, zaid);
    }

    private static <T> T api(Class<T> type, String zaid) {
        // Loads the proxy with the interface's own class loader. The handler remembers the
        // interface so its simple name can be sent as "api".
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new APIHandler(type, zaid)));
    }

    private static List<String> readList(String key) {
        List<String> list = new ArrayList<>();
        for (String s : getProperty(key, "").split(",")) {
            if (!s.trim().isEmpty()) {
                list.add(s.trim());
            }
        }
        return list;
    }

    private static String stripSlash(String url) {
        // Null passes through unchanged; only a single trailing "/" is removed.
        return url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** Sends every call of one API proxy to the IAM server. */
    private static final class APIHandler implements InvocationHandler {

        private final Class<?> api;
        private final String zaid;

        APIHandler(Class<?> api, String zaid) {
            this.api = api;
            this.zaid = zaid;
        }

        /**
         * Dispatch order: Object methods are answered locally, then paged methods, then plain
         * calls, then cached calls.
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Object methods never reach the server. equals is proxy identity, hashCode is the
            // identity hash, and toString looks like "AuthAPI(null)".
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        return api.getSimpleName() + "(" + zaid + ")";
                }
            }
            // The reflection API passes null for methods without parameters; an empty array lets
            // toJSON send [] instead of null.
            Object[] arguments = args == null ? new Object[0] : args;
            try {
                VOIterator.UseVOIterator pager = method.getAnnotation(VOIterator.UseVOIterator.class);
                // A paged method sends nothing itself. The PageIterator constructor fetches the
                // first page immediately, so errors on the first page surface at the call, and
                // later ones surface while iterating.
                if (pager != null) {
                    return new PageIterator(proxy, reader(pager, arguments.length), arguments);
                }
                // The body is built before the cache lookup because it is part of the cache key.
                String body = requestBody(method, arguments);
                if (!method.isAnnotationPresent(ProxyThreadLocalStore.class)) {
                    return send(method, body);
                }
                Map<String, Object> store = THREAD_STORE.get();
                // The key joins the generic signature with the full body, so the same method
                // called with other arguments or another zaid gets its own entry.
                String key = method.toGenericString() + body;
                // containsKey rather than a null check lets null answers be cached too. A send
                // that throws stores nothing, so failures are retried on the next call.
                if (!store.containsKey(key)) {
                    store.put(key, send(method, body));
                }
                return store.get(key);
            } catch (IAMException e) {
                // The IAMException is rethrown only when the interface method declares it or a
                // supertype. Otherwise it is wrapped in IllegalStateException, because a proxy
                // throwing an undeclared checked exception would surface as
                // UndeclaredThrowableException.
                for (Class<?> declared : method.getExceptionTypes()) {
                    if (declared.isInstance(e)) {
                        throw e;
                    }
                }
                throw new IllegalStateException(e.getMessage(), e);
            }
        }

        private String requestBody(Method method, Object[] args) {
            JSONObject body = new JSONObject();
            body.put("api", api.getSimpleName());
            body.put("method", method.getName());
            body.put("args", toJSON(args));
            // JSONObject.NULL keeps the "zaid" key present with a null value; a plain null would
            // drop the key.
            body.put("zaid", zaid == null ? JSONObject.NULL : zaid);
            return body.toString();
        }

        private Object send(Method method, String body) throws IAMException {
            String server = getIAMInternalServerURL();
            if (server == null) {
                throw new IAMException(IAMException.IAMErrorCode.Z101, INTERNAL_SERVER + " is not set");
            }
            // Encoded once, so the supplier lambda hands the transferer the same bytes each time
            // it is asked.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            RESTRepresentation answer;
            try {
                answer = TransfererImpl.getHTTPTransferer().transfer(new URI(server + API_PATH), Transferer.Method.POST, () -> bytes);
            } catch (ResourceException e) {
                // Transport failures become Z101 and keep the ResourceException as their cause.
                throw new IAMException(IAMException.IAMErrorCode.Z101, e);
            }
            JSONObject json;
            try {
                // The body is parsed before the status is checked. Any non-JSON reply, such as an
                // HTML error page, becomes Z101 with the status and API method named.
                json = new JSONObject(answer.getBody());
            } catch (JSONException e) {
                throw new IAMException(IAMException.IAMErrorCode.Z101, "HTTP " + answer.getStatusCode() + " from the IAM server for " + api.getSimpleName() + "." + method.getName());
            }
            if (answer.getStatusCode() != 200) {
                // An unknown or missing code falls back to Z101. With a message,
                // getErrorDescription returns the server's text; without one, {"code":"SORG108"}
                // gives "SORG108: Service org not found".
                IAMException.IAMErrorCode code = IAMException.IAMErrorCode.getErrorCode(json.optString("code", null));
                String message = json.optString("message", null);
                code = code == null ? IAMException.IAMErrorCode.Z101 : code;
                throw message == null ? new IAMException(code) : new IAMException(code, message);
            }
            try {
                // A missing "result" key yields null from opt, which convert maps to null, false
                // or a zero of the return type.
                return convert(json.opt("result"), method.getGenericReturnType());
            } catch (ReflectiveOperationException | RuntimeException e) {
                LOGGER.log(Level.FINE, null, e);
                throw new IAMException(IAMException.IAMErrorCode.Z101, "Unexpected answer for " + api.getSimpleName() + "." + method.getName() + ": " + e);
            }
        }

        /** The paged reader a {@link VOIterator.UseVOIterator} names: (first, index, limit, rest...). */
        private Method reader(VOIterator.UseVOIterator pager, int argCount) throws IAMException {
            // The name is split at its last dot into a class name and a method name, e.g.
            // "pkg.Reader.list" gives class pkg.Reader and method list.
            String name = pager.name();
            int dot = name.lastIndexOf('.');
            try {
                Class<?> owner = Class.forName(name.substring(0, dot));
                for (Method m : owner.getMethods()) {
                    Class<?>[] p = m.getParameterTypes();
                    // The reader takes two more parameters than the annotated method, with ints in
                    // slots 1 and 2. For example, an annotated (String, long) needs a reader
                    // (String, int, int, long). The first match in getMethods order wins.
                    if (m.getName().equals(name.substring(dot + 1)) && p.length == argCount + 2 && p[1] == int.class && p[2] == int.class) {
                        return m;
                    }
                }
            } catch (ClassNotFoundException e) {
                // A missing class is logged at FINE and then reported through the same Z101 as a
                // missing method.
                LOGGER.log(Level.FINE, null, e);
            }
            throw new IAMException(IAMException.IAMErrorCode.Z101, "No paged reader " + name + " for " + argCount + " arguments");
        }
    }

    /** Pages through a reader until a page comes back shorter than the limit. */
    private static final class PageIterator implements Iterator<Object> {

        /**
         * The same proxy is used, so reader calls go back through invoke with the same zaid and
         * are cached when the reader is marked ProxyThreadLocalStore.
         */
        private final Object proxy;
        private final Method reader;
        private final Object[] args;
        /**
         * Read once per iterator. A non-numeric value throws NumberFormatException while the paged
         * call is being set up.
         */
        private final int limit = Integer.parseInt(getProperty("voiterator.page.size", "100"));
        /**
         * Offset of the next page to request: 0 for the first, then increased by limit after each
         * fetch.
         */
        private int index;
        private boolean lastPage;
        private Iterator<?> page = Collections.emptyIterator();

        PageIterator(Object proxy, Method reader, Object[] args) throws IAMException {
            this.proxy = proxy;
            this.reader = reader;
            this.args = args;
            fetch();
        }

        private void fetch() throws IAMException {
            Object[] readerArgs = new Object[args.length + 2];
            // The caller's first argument stays first, index and limit follow, and the rest shift
            // right. For example, args (a, b) at index 200 with limit 100 become (a, 200, 100, b).
            // At least one argument is therefore required.
            readerArgs[0] = args[0];
            readerArgs[1] = index;
            readerArgs[2] = limit;
            System.arraycopy(args, 1, readerArgs, 3, args.length - 1);
            Collection<?> result;
            try {
                result = (Collection<?>) reader.invoke(proxy, readerArgs);
            } catch (InvocationTargetException e) {
                // An IAMException thrown by the reader is unwrapped so callers see the server's
                // code rather than a reflection wrapper.
                if (e.getCause() instanceof IAMException) {
                    throw (IAMException) e.getCause();
                }
                throw new IAMException(IAMException.IAMErrorCode.Z101, e);
            } catch (IllegalAccessException e) {
                throw new IAMException(IAMException.IAMErrorCode.Z101, e);
            }
            // Advances by the full limit even for a short page; the lastPage flag, not the index,
            // ends the paging.
            index += limit;
            // A null or short page marks the end. With limit 100 and 250 items, pages of 100, 100
            // and 50 are read. With exactly 200 items, a third fetch returns an empty page and
            // ends it.
            lastPage = result == null || result.size() < limit;
            page = result == null ? Collections.emptyIterator() : result.iterator();
        }

        @Override
        public boolean hasNext() {
            // Loops because a page can be empty without being the last. Fetch errors are rethrown
            // unchecked since Iterator methods cannot throw IAMException.
            while (!page.hasNext() && !lastPage) {
                try {
                    fetch();
                } catch (IAMException e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
            }
            return page.hasNext();
        }

        @Override
        public Object next() {
            // Calling hasNext first may fetch the next page, so next() can also throw the
            // IllegalStateException from a failed fetch.
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return page.next();
        }
    }

    /** An argument in its wire form. */
    static Object toJSON(Object value) {
        // Java null becomes JSONObject.NULL so the slot stays in the array. For example, [1, "a",
        // null] keeps three elements.
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof JSONObject || value instanceof JSONArray) {
            return value;
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        // A VO is sent as its data map, and a null map is sent as {}.
        if (value instanceof VO) {
            Map<String, Object> data = ((VO) value).getData();
            return toJSON(data == null ? new HashMap<>() : data);
        }
        // Map is checked before Collection. Keys pass through String.valueOf, so a key 5 becomes
        // "5" and a null key becomes "null".
        if (value instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                json.put(String.valueOf(e.getKey()), toJSON(e.getValue()));
            }
            return json;
        }
        // Collections are turned into an Object[] so the array branch below serialises them.
        // Primitive arrays such as long[] also go through that branch, via
        // java.lang.reflect.Array.
        if (value instanceof Collection) {
            value = ((Collection<?>) value).toArray();
        }
        if (value.getClass().isArray()) {
            JSONArray json = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                json.put(toJSON(Array.get(value, i)));
            }
            return json;
        }
        // Any other type is sent as its toString text.
        return value.toString();
    }

    /** A value of the answer turned into the given (generic) type. */
    static Object convert(Object value, Type type) throws ReflectiveOperationException {
        Class<?> raw = rawClass(type);
        // A void method ignores whatever "result" held.
        if (raw == void.class || raw == Void.class) {
            return null;
        }
        if (value == null || value == JSONObject.NULL) {
            if (raw == boolean.class) {
                return false;
            }
            // convert(0, raw) boxes zero as the exact wrapper of the primitive, e.g. 0L for long.
            // Returning an Integer from a proxied long method would fail with ClassCastException.
            return raw.isPrimitive() ? convert(0, raw) : null;
        }
        if (raw == String.class) {
            // Any JSON value becomes its text, so a number 5 becomes "5" and an object becomes its
            // JSON string.
            return value.toString();
        }
        if (raw == boolean.class || raw == Boolean.class) {
            // Strings are parsed leniently: "TRUE" gives true, while "yes" or "1" give false.
            return value instanceof Boolean ? value : Boolean.parseBoolean(value.toString());
        }
        if (raw.isPrimitive() || Number.class.isAssignableFrom(raw)) {
            // Text is parsed as a BigDecimal after trimming, so " 42 " is accepted and "abc" fails
            // as Z101 via send. Narrowing truncates, so 3.9 read as a long gives 3.
            Number n = value instanceof Number ? (Number) value : new BigDecimal(value.toString().trim());
            if (raw == long.class || raw == Long.class) {
                return n.longValue();
            }
            if (raw == int.class || raw == Integer.class) {
                return n.intValue();
            }
            if (raw == double.class || raw == Double.class) {
                return n.doubleValue();
            }
            if (raw == float.class || raw == Float.class) {
                return n.floatValue();
            }
            if (raw == short.class || raw == Short.class) {
                return n.shortValue();
            }
            if (raw == byte.class || raw == Byte.class) {
                return n.byteValue();
            }
            // Other Number types, such as BigDecimal, receive the parsed Number itself.
            return n;
        }
        if (raw.isEnum()) {
            // Matching is by exact, case-sensitive constant name; an unknown name throws and is
            // reported as Z101.
            for (Object constant : raw.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(value.toString())) {
                    return constant;
                }
            }
            throw new IllegalArgumentException("No " + raw.getSimpleName() + " " + value);
        }
        if (raw == JSONObject.class) {
            return value instanceof JSONObject ? value : new JSONObject(value.toString());
        }
        if (raw == JSONArray.class) {
            return value instanceof JSONArray ? value : new JSONArray(value.toString());
        }
        if (VO.class.isAssignableFrom(raw)) {
            // The VO subclass needs a public constructor taking a Map. toMap turns nested JSON
            // into plain maps and lists, and a non-object value fails the cast.
            Constructor<?> c = raw.getConstructor(Map.class);
            return c.newInstance(((JSONObject) value).toMap());
        }
        if (raw.isArray()) {
            JSONArray json = (JSONArray) value;
            // Uses the generic component type when present so nested generics survive, e.g.
            // List<String>[]. Each element is converted recursively.
            Type component = type instanceof GenericArrayType ? ((GenericArrayType) type).getGenericComponentType() : raw.getComponentType();
            Object array = Array.newInstance(rawClass(component), json.length());
            for (int i = 0; i < json.length(); i++) {
                Array.set(array, i, convert(json.opt(i), component));
            }
            return array;
        }
        if (Collection.class.isAssignableFrom(raw)) {
            // Sets become LinkedHashSet and any other collection becomes ArrayList, so the
            // declared type must accept one of these. Duplicates in a Set answer are dropped.
            Collection<Object> list = Set.class.isAssignableFrom(raw) ? new LinkedHashSet<>() : new ArrayList<>();
            for (Object o : (JSONArray) value) {
                // Elements are converted to the first type argument, or left as plain values when
                // the type is raw.
                list.add(convert(o, typeArgument(type, 0)));
            }
            return list;
        }
        if (Map.class.isAssignableFrom(raw)) {
            JSONObject json = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (String key : json.keySet()) {
                // Keys stay strings; values are converted to the second type argument, e.g. the
                // long in Map<String, Long>.
                map.put(key, convert(json.opt(key), typeArgument(type, 1)));
            }
            return map;
        }
        // Object receives plain maps and lists rather than JSON types, so callers need no org.json
        // classes.
        if (raw == Object.class) {
            if (value instanceof JSONObject) {
                return ((JSONObject) value).toMap();
            }
            return value instanceof JSONArray ? ((JSONArray) value).toList() : value;
        }
        throw new IllegalArgumentException("Cannot build " + type);
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        if (type instanceof GenericArrayType) {
            // Builds an empty array only to obtain its class, e.g. List<String>[] gives
            // List[].class.
            return Array.newInstance(rawClass(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
        }
        if (type instanceof WildcardType) {
            // A wildcard resolves to its first upper bound, so "? extends VO" is built as VO. Type
            // variables fall through to Object.
            return rawClass(((WildcardType) type).getUpperBounds()[0]);
        }
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
            // Raw types and missing arguments give Object, so their elements are converted only to
            // plain values.
            return arguments.length > index ? arguments[index] : Object.class;
        }
        return Object.class;
    }
}
