// Stand-in for the security-filter framework's security exception: an unchecked error carrying a code and the request details.
package com.adventnet.iam.security;

import java.util.ArrayList;
import java.util.List;

public class IAMSecurityException extends RuntimeException {

    private final String errorCode;
    private final List<ErrorInfo> errorsList = new ArrayList<ErrorInfo>();

    public IAMSecurityException(String code) {
        this(code, null, null, null);
    }

    public IAMSecurityException(String code, String uri, String ip, String referer) {
        super(code);
        this.errorCode = code;
        errorsList.add(new ErrorInfo(code, uri, ip, referer));
    }

    public String getErrorCode() {
        return errorCode;
    }

    public List<ErrorInfo> getErrorsList() {
        return errorsList;
    }

    /** The details of one error: code, request URI, client IP and referer. */
    public static class ErrorInfo {

        private final String errorCode;
        private final String uri;
        private String remoteAddr;
        private final String referer;

        ErrorInfo(String errorCode, String uri, String remoteAddr, String referer) {
            this.errorCode = errorCode;
            this.uri = uri;
            this.remoteAddr = remoteAddr;
            this.referer = referer;
        }

        public void setRemoteAddr(String remoteAddr) {
            this.remoteAddr = remoteAddr;
        }

        @Override
        public String toString() {
            return "code=" + errorCode + " uri=" + uri + " ip=" + remoteAddr + " referer=" + referer;
        }
    }
}
