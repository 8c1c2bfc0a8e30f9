/*
 * Checked exception for bundle setup failures, optionally carrying the underlying cause.
 */
package de.evbenia.runtime;

public class BundleException extends Exception {

    public BundleException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public BundleException(String msg) {
        super(msg);
    }
}
