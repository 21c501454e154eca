package com.nordedex.activation;

import java.text.ParseException;
import java.util.Date;

/**
 * STAND-IN THAT REFUSES: the real reader of a fulfilment's licence details is not part of this
 * source. Its constructor always fails with {@link ParseException}, so no activation is accepted
 * and the program behaves as for a user without a licence.
 */
public final class ActivationDetails {
    /** The vendor string of the fulfilment; never set, as construction always fails. */
    public final String vendorString;
    /** The Ultra version of the fulfilment; never set. */
    public final String ultraVersion;
    public final Date expiryDate;
    public final Date issueDate;
    public final Date usableDate;

    /**
     * @throws ParseException always: this stand-in refuses
     */
    public ActivationDetails(String fulfillmentText) throws ParseException {
        vendorString = null;
        ultraVersion = null;
        expiryDate = null;
        issueDate = null;
        usableDate = null;
        throw new ParseException("Activation details cannot be read (stand-in refuses)", 0);
    }

    /**
     * @return null: no details are ever read
     */
    public Date getUpgradeEligibilityExpiry() {
        return null;
    }
}
