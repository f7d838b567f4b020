package com.adventnet.iam;

import java.util.Map;

/**
 * Named values returned by or passed to the IAM server; T is the type of the values.
 */
public class VOMap<T> extends VO {

    public VOMap(Map<String, Object> map) {
        super(map);
    }
}
