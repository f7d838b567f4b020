// Stand-in for the resource framework's response: HTTP status and body text.
package com.zoho.resource;

public class RESTRepresentation {

    private final int statusCode;
    private final String body;

    public RESTRepresentation(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }
}
