/*
 * Value object over a copy of the given map (empty when null); it adds no accessors, so callers
 * read its values through getData().
 */
package com.adventnet.iam;

import java.util.Map;

public class Org extends VO {

    public Org(Map<String, Object> map) {
        super(map);
    }
}
