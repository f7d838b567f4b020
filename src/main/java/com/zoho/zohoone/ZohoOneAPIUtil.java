package com.zoho.zohoone;

import com.adventnet.iam.IAMUtil;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Passes the current request's credentials on calls the agent makes to the suite server: the
 * current ticket as the {@code ticket} parameter and as an {@code Authorization: ticket <t>} header.
 * Nothing is added when the request has no ticket.
 */
public class ZohoOneAPIUtil {

    /**
     * Appends {@code ticket=<t>&} (the other parameters end with '&' too).
     */
    public static void appendTicketParam(StringBuilder url) {
        String ticket = getCurrentTicket();
        if (ticket != null) {
            url.append("ticket=").append(URLEncoder.encode(ticket, StandardCharsets.UTF_8)).append('&');
        }
    }

    public static void appendTicketToHttpURLConnection(HttpURLConnection connection) {
        String ticket = getCurrentTicket();
        if (ticket != null) {
            connection.setRequestProperty("Authorization", "ticket " + ticket);
        }
    }

    private static String getCurrentTicket() {
        String ticket = IAMUtil.getCurrentTicket();
        return IAMUtil.isValid(ticket) ? ticket : null;
    }
}
