/*
 * Licensing exception whose fixed user-facing message reports no active subscription.
 */
package com.nordedex.plugins.geneiouscloud.activate.exceptions;

public class NoSubscriptionException extends LicensingException {
    public NoSubscriptionException() {
        super("You do not currently have an active Geneious subscription");
    }
}
