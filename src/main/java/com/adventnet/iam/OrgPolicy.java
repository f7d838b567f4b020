/*
 * Value object over a copy of the given map (empty when null); it adds no accessors, so callers
 * use getData() for its values.
 */
package com.adventnet.iam;

import java.util.Map;

public class OrgPolicy extends VO {

    public OrgPolicy(Map<String, Object> map) {
        super(map);
    }
}
