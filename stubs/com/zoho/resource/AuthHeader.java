// Stand-in for the resource framework's Authorization header holder (parsing is done by the agent's AuthHeaderManager).
package com.zoho.resource;

public class AuthHeader {

    public enum Scheme {
        password, oauthtoken, zapikey, enczapikey, authtoken, ticket, mailclient
    }

    public enum OAuthBearerType {
        bearer, oauthtoken
    }

    private Scheme scheme;
    private OAuthBearerType oauthBearerType;
    private String username;
    private String password;
    private String authtoken;
    private String adtToken;

    public AuthHeader(Scheme scheme, String authtoken) {
        this.scheme = scheme;
        this.authtoken = authtoken;
    }

    /** Nothing in this project reads the current header back, so the stand-in keeps nothing. */
    public static void setCurrentAuthHeader(AuthHeader header) {
    }

    public boolean isPasswordScheme() {
        return scheme == Scheme.password;
    }

    public Scheme getScheme() {
        return scheme;
    }

    public void setScheme(Scheme scheme) {
        this.scheme = scheme;
    }

    public OAuthBearerType getOAuthBearerType() {
        return oauthBearerType;
    }

    public void setOAuthBearerType(OAuthBearerType oauthBearerType) {
        this.oauthBearerType = oauthBearerType;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAuthtoken() {
        return authtoken;
    }

    public String getAdtToken() {
        return adtToken;
    }

    public void setAdtToken(String adtToken) {
        this.adtToken = adtToken;
    }

    @Override
    public String toString() {
        return "AuthHeader[scheme=" + scheme + ", bearerType=" + oauthBearerType + "]";
    }
}
