/*
 * A mutable holder for one cookie. The name and value are fixed when it is built. Domain, max age,
 * the secure and HttpOnly flags, SameSite and priority are changed afterwards through setters.
 */
package com.adventnet.iam;

/**
 * A cookie for {@code IAMUtil.addCookie} to write as a Set-Cookie header. Path defaults to "/",
 * max age to -1 (a session cookie).
 */
public class IAMCookie {

    /**
     * Only NONE and LAX can be chosen. Leaving the field null is the only way to express no
     * SameSite setting.
     */
    public enum SameSiteCookie {
        NONE,
        LAX
    }

    /**
     * Only MEDIUM and HIGH exist; a null field means no priority was chosen.
     */
    public enum CookiePriority {
        MEDIUM,
        HIGH
    }

    /**
     * Name and value are final, so a cookie with a different value needs a new instance.
     */
    private final String name;
    private final String value;
    /**
     * Stays null until setDomain is called; nothing here fills it in from the request or the IAM
     * cookie domain.
     */
    private String domain;
    /**
     * This class has no setter for the path, so every cookie built from it covers "/".
     */
    private String path = "/";
    private int maxAge = -1;
    private boolean secure;
    private boolean httpOnly;
    private SameSiteCookie sameSiteCookie;
    private CookiePriority cookiePriority;

    public IAMCookie(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getPath() {
        return path;
    }

    /** In seconds; -1 for a session cookie. */
    public int getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public boolean isHttpOnly() {
        return httpOnly;
    }

    public void setHttpOnly(boolean httpOnly) {
        this.httpOnly = httpOnly;
    }

    /** Null when not set. */
    public SameSiteCookie getSameSiteCookie() {
        return sameSiteCookie;
    }

    public void setSameSiteCookie(SameSiteCookie sameSiteCookie) {
        this.sameSiteCookie = sameSiteCookie;
    }

    /** Null when not set. */
    public CookiePriority getCookiePriority() {
        return cookiePriority;
    }

    public void setCookiePriority(CookiePriority cookiePriority) {
        this.cookiePriority = cookiePriority;
    }
}
