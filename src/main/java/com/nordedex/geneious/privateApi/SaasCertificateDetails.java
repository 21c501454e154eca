package com.nordedex.geneious.privateApi;

import java.util.Date;

/**
 * The dates of the cloud licence certificate in use.
 */
public class SaasCertificateDetails {
    public final Date issueDate;
    public final Date startDate;
    public final Date expiryDate;

    public SaasCertificateDetails(Date issueDate, Date startDate, Date expiryDate) {
        this.issueDate = issueDate;
        this.startDate = startDate;
        this.expiryDate = expiryDate;
    }
}
