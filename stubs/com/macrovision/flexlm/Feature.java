// Stand-in for com.macrovision.flexlm (a commercial licence manager library that no registry serves).
// This stand-in ALWAYS REFUSES: no source opens, no licence is ever checked out, no heartbeat succeeds.
package com.macrovision.flexlm;

/**
 * The details of one licensed feature. The stand-in never hands one out.
 */
public class Feature {
    private final String name;
    private final String version;
    private final String startDate;
    private final String issuedDate;
    private final String expirationDate;
    private final String vendorString;
    private final String signature;

    Feature(String name, String version, String startDate, String issuedDate, String expirationDate, String vendorString, String signature) {
        this.name = name;
        this.version = version;
        this.startDate = startDate;
        this.issuedDate = issuedDate;
        this.expirationDate = expirationDate;
        this.vendorString = vendorString;
        this.signature = signature;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getIssuedDate() {
        return issuedDate;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public String getVendorString() {
        return vendorString;
    }

    public String getSignature() {
        return signature;
    }
}
