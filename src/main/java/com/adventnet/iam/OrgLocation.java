/*
 * Value object over a copy of the given map (empty when null); it defines no accessors, leaving
 * getData() as the way to its values.
 */
package com.adventnet.iam;

import java.util.Map;

public class OrgLocation extends VO {

    public OrgLocation(Map<String, Object> map) {
        super(map);
    }
}
