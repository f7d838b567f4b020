package com.zoho.accounts;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Markers on the IAM API interfaces that tell the IAM server how to check a call.
 */
public final class IAMAPIAccessHandler {

    private IAMAPIAccessHandler() {
    }

    /** A method the agent calls for its own work (validation, cached reads, batch lookups). */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface IAMAgentAPI {
    }

    /**
     * Role restriction: {@code value} "restrict" limits the call to admins, {@code allowedOrgRoles}
     * lists the org role ids allowed (comma separated), {@code operation} names the app-role
     * operation the caller needs.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface RoleConfig {
        String value() default "";

        String allowedOrgRoles() default "";

        AccountsConstants.AppRoleOperation operation() default AccountsConstants.AppRoleOperation.DEFAULT_MANAGEMENT;
    }

    /** The annotated zaid argument must belong to the caller. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.PARAMETER)
    public @interface zaidValidation {
    }
}
