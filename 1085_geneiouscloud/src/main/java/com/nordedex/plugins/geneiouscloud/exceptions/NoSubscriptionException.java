/*
 * LicensingException that always carries a fixed user-facing message about lacking an active
 * subscription.
 */
package com.nordedex.plugins.geneiouscloud.exceptions;

public class NoSubscriptionException extends LicensingException {
    public NoSubscriptionException() {
        super("You do not currently have an active Geneious Prime subscription");
    }

}
