package com.zoho.zohoone;

/**
 * Error raised by the suite handlers and processors. The answer carries the code's name as
 * {@code error_code}, and the message and custom code when they are set.
 */
public class ZohoOneException extends Exception {

    public enum ErrorCode {
        UNSUPPORTED_OPERATION, FORBIDDEN, INVALID_REQUST_DATA, UNKNOWN_ERROR
    }

    private final ErrorCode errorCode;
    private final String errorMessage;
    private final String customErrorCode;

    public ZohoOneException(ErrorCode errorCode) {
        this(errorCode, null, null);
    }

    public ZohoOneException(ErrorCode errorCode, String errorMessage, String customErrorCode) {
        super(errorMessage != null ? errorCode + ": " + errorMessage : errorCode.name());
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.customErrorCode = customErrorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getCustomErrorCode() {
        return customErrorCode;
    }
}
