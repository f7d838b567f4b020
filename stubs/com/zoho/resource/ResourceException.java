// Stand-in for the resource framework's checked transport error.
package com.zoho.resource;

public class ResourceException extends Exception {

    public enum ResourceErrorCode {
        Z101
    }

    public ResourceException(ResourceErrorCode errorCode, Throwable cause) {
        super(errorCode.name() + (cause == null ? "" : ": " + cause.getMessage()), cause);
    }
}
