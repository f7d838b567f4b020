/*
 * Value object over a copy of the given map (empty when null); with no accessors of its own,
 * callers read values through getData().
 */
package com.adventnet.iam;

import java.util.Map;

public class PartnerAccount extends VO {

    public PartnerAccount(Map<String, Object> map) {
        super(map);
    }
}
