// Stand-in for the data server's client library, which cannot be had here (see README.md).
package esa.egos.edds.service;

/**
 * A fault that the server answers a request with.
 */
public class AuthorizationFault extends Exception {
}
