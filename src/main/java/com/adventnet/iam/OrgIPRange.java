/*
 * Value object over a copy of the given map (empty when null); with no accessors of its own, its
 * values come through getData().
 */
package com.adventnet.iam;

import java.util.Map;

public class OrgIPRange extends VO {

    public OrgIPRange(Map<String, Object> map) {
        super(map);
    }
}
