/*
 * Relays an incoming servlet request to an internal directory handler over HTTP and copies the
 * JSON reply back into the servlet response. processZDLibraryRequest flattens the request
 * parameters into a form-encoded query string. processRequest then adds the signature, ticket and
 * service name parts to build the full URL, opens the connection, forwards the caller's IP, and
 * writes either the parsed JSON or a 502 status. Calls share no state beyond the static logger.
 */
package com.zoho.zohoone;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsUtil;
import com.zoho.resource.util.RESTUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ZDLibraryRequestProcessor {

    private static final Logger LOGGER = Logger.getLogger(ZohoOneRequestProcessor.class.getName());

    public static void processZDLibraryRequest(HttpServletRequest request, HttpServletResponse response) {
        // Passes no JSON body and no signature, so every parameter travels in the query string and
        // the connection sends no body.
        processRequest(getZDlibraryURL(), convertMapToFormURLEncodedString(request.getParameterMap()), request.getMethod(), null, false, response);
    }

    private static String getZDlibraryURL() {
        return AccountsConfiguration.ZOHOONE_INTERNAL_SERVER_URL.getValue() + "/zdirectory/handler";
    }

    /**
     * Takes only the first value of each parameter and ends every pair with '&' so the next piece
     * can be appended directly. For example, {a:["1","2"], b:["x y"]} gives "a=1&b=x+y&", with
     * pair order following the map. An encoding failure or an empty value array stops the loop,
     * and whatever was built so far is returned.
     */
    private static String convertMapToFormURLEncodedString(Map<String, String[]> dataMap) {
        StringBuilder encodedString = new StringBuilder();
        try {
            for (Map.Entry<String, String[]> data : dataMap.entrySet()) {
                String[] value = data.getValue();
                encodedString.append(URLEncoder.encode(data.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value[0], "UTF-8")).append('&');
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Problem in Encoding");
        }
        return encodedString.toString();
    }

    private static void processRequest(String url, String params, String method, JSONObject data, boolean includeISCSign, HttpServletResponse response) {
        // The '?' is added even when there are no params, because servicename is appended last
        // with no separator of its own.
        StringBuilder urlSB = new StringBuilder(url).append('?');
        if (params != null && !params.isEmpty()) {
            urlSB.append(params);
        }
        if (includeISCSign) {
            try {
                String iscsignature = SecurityUtil.sign();
                urlSB.append("iscsignature=").append(iscsignature).append('&');
            } catch (Exception e) {
                LOGGER.log(Level.FINE, null, e);
            }
        }
        ZohoOneAPIUtil.appendTicketParam(urlSB);
        urlSB.append("servicename=").append(IAMProxy.getServiceName());

        HttpURLConnection connection = null;
        OutputStream os = null;
        try {
            connection = (HttpURLConnection) new URL(urlSB.toString()).openConnection();
            LOGGER.log(Level.FINE, "Connecting to {0}", urlSB);
            connection.setRequestMethod(method);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            // The connect timeout is 5 seconds and the read timeout 5 minutes (300000 ms).
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(300000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            ZohoOneAPIUtil.appendTicketToHttpURLConnection(connection);
            // getCurrentRequest may give null when no request is bound to this thread; then no
            // client IP headers are sent.
            HttpServletRequest currentRequest = IAMUtil.getCurrentRequest();
            if (currentRequest != null) {
                String remoteIp = IAMUtil.getRemoteUserIPAddress(currentRequest);
                connection.addRequestProperty("X-Forwarded-For", remoteIp);
                connection.addRequestProperty("REMOTE_USER_IP", remoteIp);
            }
            // The body has to be written before connect and getResponseCode, since the output
            // stream cannot be opened once the response has been read.
            if (method.equals("POST") && data != null) {
                os = connection.getOutputStream();
                os.write(data.toString().getBytes());
                os.flush();
            }
            connection.connect();
            int responseCode = connection.getResponseCode();
            LOGGER.log(Level.FINE, "URL : {0}, Response Code : {1}", new Object[]{urlSB.toString(), responseCode});
            // The reply must be a JSON object. For 4xx and 5xx statuses, getInputStream throws, so
            // the catch logs the error and answers 502 with no body.
            JSONObject json = new JSONObject(AccountsUtil.convertToString(connection.getInputStream()));
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().println(json.toString());
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, e.getMessage(), e);
            response.setStatus(HttpServletResponse.SC_BAD_GATEWAY);
        } finally {
            // os is still null here when no body was written.
            RESTUtil.safeClose(os);
        }
    }

}
