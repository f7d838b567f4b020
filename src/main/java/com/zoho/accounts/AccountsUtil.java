package com.zoho.accounts;

import com.adventnet.iam.AccountMember;
import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OAuthToken;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.BitSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static helpers of the agent, and the per-thread user-space flag and OAuth token of the current request.
 * <p>
 * Ticket forms:
 * <ul>
 * <li>plain IAM ticket (password or legacy sign-in, ISC): any string without the prefixes below;</li>
 * <li>token-pair cookie ticket {@code TPC-<zaid>-<token>} and token-pair API ticket {@code TPA-<zaid>-<token>}, where
 * {@code <zaid>} (digits) is the account id of the signed-in user (a portal user's portal zaid) and {@code <token>}
 * ([A-Za-z0-9]+) is issued by the IAM server. The value kept for the pair (and in the browser cookie) is
 * {@code <zaid>-<token>}.</li>
 * </ul>
 */
public class AccountsUtil {

    private static final Logger LOGGER = Logger.getLogger(AccountsUtil.class.getName());
    private static final String TOKEN_PAIR_FORM = "-\\d+-[A-Za-z0-9]+";

    private static final ThreadLocal<Boolean> USER_SPACE = new ThreadLocal<>();
    private static final ThreadLocal<OAuthToken> OAUTH_TOKEN = new ThreadLocal<>();

    public static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    public static boolean isTokenPair(String ticket) {
        return isTokenPairCookie(ticket) || isTokenPairAPI(ticket);
    }

    public static boolean isTokenPairCookie(String ticket) {
        return ticket != null && ticket.startsWith("TPC") && ticket.substring(3).matches(TOKEN_PAIR_FORM);
    }

    public static boolean isTokenPairAPI(String ticket) {
        return ticket != null && ticket.startsWith("TPA") && ticket.substring(3).matches(TOKEN_PAIR_FORM);
    }

    /** {@code <zaid>-<token>} of a token-pair ticket, null for other tickets. */
    public static String getTokenPairDBValue(String ticket) {
        return isTokenPair(ticket) ? ticket.substring(4) : null;
    }

    /** Bit i of the set is bit i of the value. */
    public static BitSet toBitSet(int value) {
        return BitSet.valueOf(new long[]{value & 0xffffffffL});
    }

    /** The plain API key of an {@code enczapikey} (see CryptoUtil), or null when it does not decrypt. */
    public static String decrypt(String encrypted) {
        try {
            return CryptoUtil.decrypt(encrypted, false);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Unable to decrypt the encrypted API key", e);
            return null;
        }
    }

    /** True when the rule names no app account roles, or names the current member's role. */
    public static boolean isAuthorizedAppAccRole(List<String> roles, String role) {
        return roles == null || roles.isEmpty() || (role != null && roles.contains(role));
    }

    /** The role of the current app account member, or null. */
    public static String getCurrentUserRole() {
        AccountMember member = IAMUtil.getCurrentAccountMember();
        return member != null ? member.getRole() : null;
    }

    public static void setUserSpace(boolean userSpace) {
        USER_SPACE.set(userSpace);
    }

    public static boolean isUserSpaceRequest() {
        return Boolean.TRUE.equals(USER_SPACE.get());
    }

    public static void setCurrentOAuthToken(OAuthToken token) {
        OAUTH_TOKEN.set(token);
    }

    public static OAuthToken getCurrentOAuthToken() {
        return OAUTH_TOKEN.get();
    }

    public static String convertToString(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The value as a long: a Number, or a numeric String; -1 otherwise (also for null). */
    public static long getLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null ? -1 : IAMUtil.getLong(value.toString());
    }

    public static int getInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value == null ? -1 : IAMUtil.getInt(value.toString());
    }
}
