package esa.egos.edds.service;

/**
 * Stand-in for the data server's client library: a fault that the server answers a request with.
 */
public class AuthenticationFault extends Exception {

    public AuthenticationFault(String message) {
        super(message);
    }
}
