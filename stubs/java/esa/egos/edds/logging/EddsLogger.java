// Stand-in for the data server's client library, which cannot be had here (see README.md).
package esa.egos.edds.logging;

import org.apache.log4j.Logger;

/**
 * A named logger that writes through log4j.
 */
public class EddsLogger {

    private final Logger logger;

    public EddsLogger(String name) {
        logger = Logger.getLogger(name);
    }

    public void debug(String message) {
        logger.debug(message);
    }
}
