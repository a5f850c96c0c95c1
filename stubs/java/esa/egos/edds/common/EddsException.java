package esa.egos.edds.common;

/**
 * Stand-in for the data server's client library: a failure in converting a record.
 */
public class EddsException extends Exception {

    public EddsException(String message, Throwable cause) {
        super(message, cause);
    }
}
