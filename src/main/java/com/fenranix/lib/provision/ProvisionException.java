/*
 * Unchecked, like HashException, and thrown when the SDK is used before it has its setup values,
 * e.g. the game id.
 */
package com.fenranix.lib.provision;

/**
 * The SDK is not set up for a request, e.g. GameProxy.onCreate has not given the game id.
 */
public class ProvisionException extends RuntimeException {

    public ProvisionException(String message) {
        super(message);
    }
}
