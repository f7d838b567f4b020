/*
 * Value object over a copy of the given map (empty when null); it defines no accessors, so callers
 * read values through getData().
 */
package com.adventnet.iam;

import java.util.Map;

public class UserLite extends VO {

    public UserLite(Map<String, Object> map) {
        super(map);
    }
}
