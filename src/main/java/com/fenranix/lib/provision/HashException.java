/*
 * Unchecked, so it can be thrown from signing code without being declared.
 */
package com.fenranix.lib.provision;

/**
 * A request cannot be signed, e.g. no game key was given.
 */
public class HashException extends RuntimeException {

    public HashException(String message) {
        super(message);
    }
}
