/*
 * Value object over a copy of the given map (empty when null); it adds no accessors, so values are
 * read through getData().
 */
package com.adventnet.iam;

import java.util.Map;

public class OrgInvitation extends VO {

    public OrgInvitation(Map<String, Object> map) {
        super(map);
    }
}
