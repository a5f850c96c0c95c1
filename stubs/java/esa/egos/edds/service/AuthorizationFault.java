package esa.egos.edds.service;

/**
 * Stand-in for the data server's client library: a fault that the server answers a request with.
 */
public class AuthorizationFault extends Exception {
}
