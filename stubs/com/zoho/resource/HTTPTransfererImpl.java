// Stand-in for the resource framework's HTTP transport: one request through HttpURLConnection.
package com.zoho.resource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.zoho.protobuf.Message;

public class HTTPTransfererImpl implements Transferer {

    static final int CONNECT_TIMEOUT_MILLIS = 10000;
    static final int READ_TIMEOUT_MILLIS = 60000;

    /**
     * Sends the request with the URI's headers and, when the message is not null, its bytes as an
     * {@code application/json} body. Error statuses come back as a representation too; I/O failures
     * become Z101.
     */
    @Override
    public RESTRepresentation transfer(URI uri, Transferer.Method method, Message message) throws ResourceException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri.getURL()).openConnection();
            connection.setRequestMethod(method.name());
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            for (Map.Entry<String, String> header : uri.getHeaders().entrySet()) {
                if (header.getValue() != null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            byte[] body = message == null ? null : message.toByteArray();
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(body);
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new RESTRepresentation(status, read(in));
        } catch (IOException ex) {
            throw new ResourceException(ResourceException.ResourceErrorCode.Z101, ex);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            stream.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
