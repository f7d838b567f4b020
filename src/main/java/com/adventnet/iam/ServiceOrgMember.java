/*
 * Value object over a copy of the given map (empty when null); it adds no accessors, so its values
 * are read through getData().
 */
package com.adventnet.iam;

import java.util.Map;

public class ServiceOrgMember extends VO {

    public ServiceOrgMember(Map<String, Object> map) {
        super(map);
    }
}
