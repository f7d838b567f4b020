// Stand-in for the resource framework's REST helpers.
package com.zoho.resource.util;

import java.io.Closeable;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RESTUtil {

    private static final Logger LOGGER = Logger.getLogger(RESTUtil.class.getName());

    /** Closes the stream, ignoring null and logging a failure. */
    public static void safeClose(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ex) {
            LOGGER.log(Level.FINE, "Unable to close", ex);
        }
    }
}
