/*
 * Wraps a data map in a VO and adds no accessors of its own.
 */
package com.adventnet.iam;

import java.util.Map;

public class Address extends VO {

    public Address(Map<String, Object> map) {
        super(map);
    }
}
