package com.adventnet.iam;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Access rules of the IAM API interfaces. The type-level {@link orgadmin} is the default for every
 * method of an interface; a method-level annotation replaces it. The {@code args} values are codes
 * for the kind of argument the org is resolved from (e.g. 7 a domain name, 8 an org or screen name).
 */
public final class AccessControlMetaData {

    private AccessControlMetaData() {
    }

    /** The caller must be an admin of the org. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface orgadmin {
    }

    /** No access check. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface skipaccesscheck {
    }

    /** The caller must be an admin of the org resolved from the argument kinds in args. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface orgadmincustom {
        int[] args() default {};
    }

    /** The caller must be the user the call is about. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface orgusercustom {
    }

    /** The caller must be a member of the org resolved from the argument kinds in args. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface orgmembercustom {
        int[] args() default {};
    }
}
