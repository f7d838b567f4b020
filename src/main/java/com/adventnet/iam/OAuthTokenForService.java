/*
 * Wraps a map of values in a VO and adds no accessors of its own.
 */
package com.adventnet.iam;

import java.util.Map;

public class OAuthTokenForService extends VO {

    public OAuthTokenForService(Map<String, Object> map) {
        super(map);
    }
}
