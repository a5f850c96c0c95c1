// Stand-in for the data server's client library, which cannot be had here (see README.md).
package esa.egos.edds.common;

/**
 * A failure in converting a record.
 */
public class EddsException extends Exception {

    public EddsException(String message, Throwable cause) {
        super(message, cause);
    }
}
