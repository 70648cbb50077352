/* Stand-in for the sleep vendor library's error (the native library is not available). */
package com.philips.ips.vso.jniwrapper;

public class FXCException extends Exception {
    public final int id;

    public FXCException(int id, String message) {
        super(message);
        this.id = id;
    }
}
