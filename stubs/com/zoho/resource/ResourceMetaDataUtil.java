// Stand-in for the resource framework's metadata registry: a module counts as loaded once its REST server is registered.
package com.zoho.resource;

public class ResourceMetaDataUtil {

    public static boolean isLoaded(String module) {
        return RESTProperties.get(module) != null;
    }
}
