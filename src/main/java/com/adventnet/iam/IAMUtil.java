package com.adventnet.iam;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.Credential;
import com.zoho.accounts.logs.LogsThreadLocal;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.util.ThreadLocalObjects;

import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Static helpers of the agent, and the state of the request that the current thread serves.
 * <p>
 * Stateless cookie ({@code AccountsConstants.STATELESS_AUTH_COOKIE_NAME}):
 * {@code <base64url data>.<base64url signature>}. The data is the UTF-8 text {@code <zuid>:<registeredTime>};
 * the signature is SHA256withRSA over those data bytes, made with the service's private key of the label
 * that the rule's {@code stateless_<label>} auth type names, and checked with the public key (Base64 X.509)
 * that {@code ServiceAPI.getServicePublicKey(serviceName, label)} gives.
 */
public class IAMUtil {

    private static final Logger LOGGER = Logger.getLogger(IAMUtil.class.getName());

    public enum TokenType {
        AUTHOKEN, ISCTICKET, OAUTHTOKEN, PASSWORD, TICKET, ZAPIKEY
    }

    public enum EncryptionAlgorithm {
        MD5, SHA512
    }

    /** Credentials of the request the thread serves; cleanupThreadCredentials drops them all. */
    private static final class State {
        User user;
        String ticket, cookieValue;
        TokenType tokenType;
        ServiceOrg serviceOrg;
        AppAccount appAccount;
        AccountMember appAccountMember;
        String clientPortal, portalZAID, portalZAAID;
        boolean clientHandlerZAIDCalled;
    }

    private static final ThreadLocal<State> STATE = ThreadLocal.withInitial(State::new);
    // The request outlives cleanupThreadCredentials; the provider clears it on its own with setCurrentRequest(null).
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    public static void cleanupThreadCredentials() {
        STATE.remove();
        AccountsUtil.setUserSpace(false);
        AccountsUtil.setCurrentOAuthToken(null);
        LogsThreadLocal.clear();
        IAMProxy.clearThreadLocalStore();
        ThreadLocalObjects.clear();
    }

    public static void setCurrentRequest(HttpServletRequest request) {
        if (request == null) {
            REQUEST.remove();
        } else {
            REQUEST.set(request);
        }
    }

    public static HttpServletRequest getCurrentRequest() {
        return REQUEST.get();
    }

    public static void setCurrentUser(User user) {
        STATE.get().user = user;
    }

    public static User getCurrentUser() {
        return STATE.get().user;
    }

    public static void setCurrentTokenType(TokenType tokenType) {
        STATE.get().tokenType = tokenType;
    }

    public static TokenType getCurrentTokenType() {
        return STATE.get().tokenType;
    }

    public static void setCurrentTicket(String ticket) {
        STATE.get().ticket = ticket;
    }

    public static String getCurrentTicket() {
        return STATE.get().ticket;
    }

    /** Nothing in the agent reads this back, so it keeps nothing. */
    public static void setCurrentUserInTicketCache(boolean inCache) {
    }

    public static void setCurrentCookieValue(String cookieValue) {
        STATE.get().cookieValue = cookieValue;
    }

    public static String getCurrentCookieValue() {
        return STATE.get().cookieValue;
    }

    /** Nothing in the agent reads this back, so it keeps nothing. */
    public static void setCurrentIAMTicketValue(String value) {
    }

    /** Nothing in the agent reads this back, so it keeps nothing. */
    public static void setCurrentTicketDomain(String domain) {
    }

    /** Nothing in the agent reads this back, so it keeps nothing. */
    public static void setCurrentISCTicketHash(String hash) {
    }

    public static void setCurrentServiceOrg(ServiceOrg serviceOrg, ServiceOrgMember member) {
        State s = STATE.get();
        s.serviceOrg = serviceOrg;
    }

    public static ServiceOrg getCurrentServiceOrg() {
        return STATE.get().serviceOrg;
    }

    public static void setCurrentAppAccount(AppAccount appAccount, AccountMember member) {
        State s = STATE.get();
        s.appAccount = appAccount;
        s.appAccountMember = member;
    }

    public static AppAccount getCurrentAppAccount() {
        return STATE.get().appAccount;
    }

    /** The member of the current app account, or null. */
    public static AccountMember getCurrentAccountMember() {
        return STATE.get().appAccountMember;
    }

    public static void setThreadCredentials(Credential credential, AppAccount appAccount, AccountMember member) {
        setCurrentAppAccount(appAccount, member);
    }

    public static void setCurrentClientPortal(String zaid) {
        STATE.get().clientPortal = zaid;
    }

    public static String getCurrentClientPortal() {
        return STATE.get().clientPortal;
    }

    public static boolean isValidClientPortal() {
        return isValid(getCurrentClientPortal());
    }

    public static void setCurrentPortalZAID(String zaid) {
        STATE.get().portalZAID = zaid;
    }

    public static String getCurrentPortalZAID() {
        return STATE.get().portalZAID;
    }

    public static void setCurrentPortalZAAID(String zaaid) {
        STATE.get().portalZAAID = zaaid;
    }

    public static String getCurrentPortalZAAID() {
        return STATE.get().portalZAAID;
    }

    public static void setIsClientHandlerZAIDCalled(boolean called) {
        STATE.get().clientHandlerZAIDCalled = called;
    }

    public static boolean getIsClientHandlerZAIDCalled() {
        return STATE.get().clientHandlerZAIDCalled;
    }

    /** False for null and for an empty or blank string. */
    public static boolean isValid(Object value) {
        return value != null && !(value instanceof String && ((String) value).trim().isEmpty());
    }

    public static long getLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    public static int getInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** True for a literal IPv4 or IPv6 address (never resolves a host name). */
    public static boolean isIP(String ip) {
        if (!isValid(ip)) {
            return false;
        }
        if (ip.indexOf(':') >= 0) {
            return ip.matches("[0-9a-fA-F:.]+") && toAddress(ip) != null;
        }
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    private static InetAddress toAddress(String ip) {
        try {
            return InetAddress.getByName(ip);
        } catch (Exception e) {
            return null;
        }
    }

    /** Loopback, 10/8, 172.16/12, 192.168/16, and the IPv6 loopback and unique local (fc00::/7) addresses. */
    public static boolean isPrivateIP(String ip) {
        InetAddress address = isIP(ip) ? toAddress(ip) : null;
        if (address == null) {
            return false;
        }
        if (address.isLoopbackAddress()) {
            return true;
        }
        byte[] bytes = address.getAddress();
        return bytes.length == 4 ? address.isSiteLocalAddress() : (bytes[0] & 0xfe) == 0xfc;
    }

    /** Judges the client's address, the one a listed load balancer reports (see IAMProxy.getRemoteIPAddr). */
    public static boolean isPrivateIP(HttpServletRequest request) {
        return isPrivateIP(IAMProxy._getIAMInstance().getRemoteIPAddr(request));
    }

    /** Listed in the property {@code trusted.ips} (comma separated), or private. */
    public static boolean isTrustedIP(String ip) {
        String trusted = IAMProxy.getProperty("trusted.ips", null);
        if (trusted != null && ip != null && Arrays.stream(trusted.split(",")).map(String::trim).anyMatch(ip::equals)) {
            return true;
        }
        return isPrivateIP(ip);
    }

    public static String getRemoteUserIPAddress(HttpServletRequest request) {
        return IAMProxy._getIAMInstance().getRemoteIPAddr(request);
    }

    /** The host of the URL, or null. */
    public static String getDomain(String url) {
        try {
            return new java.net.URI(url.trim()).getHost();
        } catch (Exception e) {
            return null;
        }
    }

    /** {@code a.b.example} gives {@code .b.example}; a two-label host gets only the leading dot. */
    public static String getWildCardDomain(String host) {
        if (!isValid(host) || isIP(host) || host.startsWith(".")) {
            return host;
        }
        int dot = host.indexOf('.');
        return (dot > 0 && host.indexOf('.', dot + 1) > 0) ? host.substring(dot) : "." + host;
    }

    /** The IAM cookie domain for its sub-domains, else the domain itself. */
    public static String getCookieDomain(String domain) {
        String iamDomain = IAMProxy.getIAMCookieDomain();
        return (domain != null && isValid(iamDomain) && domain.endsWith(iamDomain)) ? iamDomain : domain;
    }

    public static boolean isSecure(long zaid, String requestUrl) {
        return requestUrl != null && requestUrl.toLowerCase().startsWith("https://");
    }

    /** Suffixes from the property {@code session.trusted.domains} (comma separated). */
    public static boolean isSessionTrustedDomain(String host) {
        String domains = IAMProxy.getProperty("session.trusted.domains", null);
        if (host == null || domains == null) {
            return false;
        }
        return Arrays.stream(domains.split(",")).map(String::trim).anyMatch(d -> !d.isEmpty() && host.endsWith(d));
    }

    public static String removeHTTPSplittingChar(String value) {
        return value == null ? null : value.replace("\r", "").replace("\n", "");
    }

    public static String getUserAgent(HttpServletRequest request) {
        return request.getHeader("User-Agent");
    }

    public static String getLogoutURL() {
        return IAMProxy.getIAMServerURL() + "/logout";
    }

    public static String getCookie(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null && name != null) {
            for (Cookie cookie : cookies) {
                if (name.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    /** Writes a {@code Set-Cookie} header (Path defaults to /). */
    public static void addCookie(HttpServletResponse response, IAMCookie cookie) {
        StringBuilder sb = new StringBuilder(cookie.getName()).append('=').append(cookie.getValue() == null ? "" : cookie.getValue());
        if (isValid(cookie.getDomain())) {
            sb.append("; Domain=").append(cookie.getDomain());
        }
        sb.append("; Path=").append(isValid(cookie.getPath()) ? cookie.getPath() : "/");
        if (cookie.getMaxAge() >= 0) {
            sb.append("; Max-Age=").append(cookie.getMaxAge());
        }
        if (cookie.isSecure()) {
            sb.append("; Secure");
        }
        if (cookie.isHttpOnly()) {
            sb.append("; HttpOnly");
        }
        if (cookie.getSameSiteCookie() != null) {
            sb.append("; SameSite=").append(capitalize(cookie.getSameSiteCookie().name()));
        }
        if (cookie.getCookiePriority() != null) {
            sb.append("; Priority=").append(capitalize(cookie.getCookiePriority().name()));
        }
        response.addHeader("Set-Cookie", sb.toString());
    }

    private static String capitalize(String name) {
        return name.charAt(0) + name.substring(1).toLowerCase();
    }

    public static void removeCookie(String name, String domain, HttpServletResponse response) {
        IAMCookie cookie = new IAMCookie(name, "");
        cookie.setDomain(domain);
        cookie.setMaxAge(0);
        addCookie(response, cookie);
    }

    public static void removeCookie(HttpServletRequest request, HttpServletResponse response, String name) {
        removeCookie(name, request.getServerName(), response);
    }

    public static String GET_TOKENPAIR_COOKIE(HttpServletRequest request) {
        return getCookie(request, AccountsConfiguration.IAM_ADT_COOKIE_NAME.toStringValue());
    }

    public static String GET_STATELESS_COOKIE(HttpServletRequest request) {
        return getCookie(request, AccountsConstants.STATELESS_AUTH_COOKIE_NAME);
    }

    /** Authenticates the request by its stateless cookie for a {@code stateless_<label>} auth type. */
    public static boolean isStatelessValidationApplied(HttpServletRequest request, HttpServletResponse response, String statelessAuthType) {
        String[] params = statelessAuthType.split("_");
        String cookie = GET_STATELESS_COOKIE(request);
        if (params.length != 2 || !isValid(cookie)) {
            return false;
        }
        try {
            String data = validateSignatureAndGetData(URLDecoder.decode(cookie, "UTF-8"), params[1]);
            if (data == null) {
                return false;
            }
            User user = IAMProxy._getIAMInstance().getUserAPI().getUser(getLong(data.split(":")[0]));
            if (user == null) {
                return false;
            }
            setCurrentUser(user);
            setCurrentTokenType(TokenType.TICKET);
            setCurrentTicket(cookie);
            if (request instanceof SecurityRequestWrapper) {
                ((SecurityRequestWrapper) request).addRemoteUser(String.valueOf(user.getZUID()));
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Stateless cookie validation failed", e);
            return false;
        }
    }

    /** The data of a signed stateless value when its signature holds, else null. */
    public static String validateSignatureAndGetData(String signed, String keyLabel) throws Exception {
        int dot = signed == null ? -1 : signed.indexOf('.');
        if (dot <= 0) {
            return null;
        }
        byte[] data = BASE64_DECODE(signed.substring(0, dot));
        String publicKey = IAMProxy._getIAMInstance().getServiceAPI().getServicePublicKey(IAMProxy.getServiceName(), keyLabel);
        if (!isValid(publicKey)) {
            return null;
        }
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(BASE64_DECODE(publicKey)));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(data);
        String value = new String(data, StandardCharsets.UTF_8);
        return verifier.verify(BASE64_DECODE(signed.substring(dot + 1))) && value.split(":").length == 2 ? value : null;
    }

    /** Deletes the request's ticket (parameter {@code ticket}, else the token-pair cookie) here and at the IAM server. */
    public static void clearTicketCache(HttpServletRequest request, String serviceName) throws Exception {
        String ticket = request.getParameter("ticket");
        if (!isValid(ticket)) {
            com.zoho.accounts.TokenPairManager.TokenPairAuthHeader header = com.zoho.accounts.TokenPairManager.initTokenPairAuthHeaderFromCookie(request, null, false);
            ticket = header != null ? header.getAuthtoken() : null;
        }
        LOGGER.log(Level.FINE, "Clearing the ticket cache for service {0}", serviceName);
        TicketManager.deleteTicket(ticket);
    }

    /** The agent keeps no partner-account cache, so there is nothing to clear. */
    public static void clearPartnerAccountCache() {
    }

    /** Hex digest of salt + password; SHA-512 unless MD5 is asked for. */
    public static String encrypt(String password, String salt, EncryptionAlgorithm algorithm) {
        return algorithm == EncryptionAlgorithm.MD5 ? CodecUtil.md5(salt + password) : CodecUtil.sha512Hex(salt + password);
    }

    public static String encrypt(String password, String salt) {
        return encrypt(password, salt, EncryptionAlgorithm.SHA512);
    }

    /** Base64 of the bytes; URL-safe alphabet when urlSafe is set. */
    public static String BASE64_ENCODE(byte[] bytes, boolean urlSafe) {
        return (urlSafe ? Base64.getUrlEncoder() : Base64.getEncoder()).encodeToString(bytes);
    }

    /** Decodes both alphabets, with or without padding. */
    public static byte[] BASE64_DECODE(String value) {
        return CodecUtil.BASE64_DECODE(value);
    }
}
