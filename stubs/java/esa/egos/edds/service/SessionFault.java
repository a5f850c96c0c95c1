package esa.egos.edds.service;

/**
 * Stand-in for the data server's client library: a fault that the server answers a request with.
 */
public class SessionFault extends Exception {

    public SessionFault(String message) {
        super(message);
    }
}
