// Stand-in for the resource framework's checked transport error.
package com.zoho.resource;

public class ResourceException extends Exception {

    public enum ResourceErrorCode {
        Z101
    }

    private final ResourceErrorCode errorCode;

    public ResourceException(ResourceErrorCode errorCode, Throwable cause) {
        super(errorCode.name() + (cause == null ? "" : ": " + cause.getMessage()), cause);
        this.errorCode = errorCode;
    }

    public ResourceException(ResourceErrorCode errorCode, String message) {
        super(errorCode.name() + ": " + message);
        this.errorCode = errorCode;
    }

    public ResourceErrorCode getErrorCode() {
        return errorCode;
    }
}
