package com.adventnet.iam.iterators;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class VOIterator {

    /**
     * Marks an Iterator method that pages through the method named by {@code name} (fully
     * qualified, with {@code type} "method"); the paging arguments (index, limit) go after the
     * first argument.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface UseVOIterator {
        String type();

        String name();
    }
}
