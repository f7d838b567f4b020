package com.adventnet.iam;

/**
 * An error reported by the IAM server or raised by the agent, identified by its
 * {@link IAMErrorCode}.
 */
public class IAMException extends Exception {

    private static final long serialVersionUID = 1L;

    private final IAMErrorCode errorCode;
    private String description;

    public IAMException(IAMErrorCode errorCode) {
        super(errorCode.getErrorCode() + ": " + errorCode.getDescription());
        this.errorCode = errorCode;
    }

    public IAMException(IAMErrorCode errorCode, Exception cause) {
        super(errorCode.getErrorCode() + ": " + errorCode.getDescription(), cause);
        this.errorCode = errorCode;
    }

    public IAMException(IAMErrorCode errorCode, String message) {
        super(errorCode.getErrorCode() + ": " + message);
        this.errorCode = errorCode;
        this.description = message;
    }

    /** A message without a specific code; the code is Z101. */
    public IAMException(String message) {
        this(IAMErrorCode.Z101, message);
    }

    public IAMErrorCode getErrorCodeObj() {
        return errorCode;
    }

    /** The code's own String constant, so it may be compared by reference. */
    public String getErrorCode() {
        return errorCode.getErrorCode();
    }

    /** The message the IAM server sent with the code (e.g. INVALID_TICKET), else the code's description. */
    public String getErrorDescription() {
        return description != null ? description : errorCode.getDescription();
    }

    /** Each code string is the constant's name; no code contains '_'. */
    public enum IAMErrorCode {
        Z101("Internal error"),
        PW101("Wrong password"),
        Z115("No signed-in user"),
        Z120("Service org not found among the user's service orgs"),
        Z223("Reauthentication required"),
        SU101("Service not registered"),
        AA111("App account is not active"),
        AA115("App account org type not configured"),
        AA120("App account not found for the user"),
        AAP101("Unable to set the current app account"),
        SORG101("Service org type not configured"),
        SORG106("More than one service org found for the user"),
        SORG108("Service org not found"),
        SORG111("Service org is not active"),
        ODM02("Domain not verified for the org"),
        MDM001("Access allowed only from managed devices"),
        MDM002("Unauthorized device"),
        MDM003("Untrusted device"),
        MDM004("Device blocked"),
        CP107("User is not a member of the portal"),
        CP108("Portal member is not active");

        private final String description;

        IAMErrorCode(String description) {
            this.description = description;
        }

        public String getErrorCode() {
            return name();
        }

        public String getDescription() {
            return description;
        }

        /** The constant whose code is the given string, or null. */
        public static IAMErrorCode getErrorCode(String code) {
            for (IAMErrorCode c : values()) {
                if (c.getErrorCode().equals(code)) {
                    return c;
                }
            }
            return null;
        }
    }
}
