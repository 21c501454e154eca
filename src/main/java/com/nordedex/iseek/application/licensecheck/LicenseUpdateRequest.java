/*
 * Holds the four fields posted as the JSON body of a license update check and serialises itself to
 * UTF-8 bytes with Jackson.
 */
package com.nordedex.iseek.application.licensecheck;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class LicenseUpdateRequest {

    @JsonProperty(required = true)
    private String fulfillmentId;

    @JsonProperty(required = true)
    private String licenseKey;

    @JsonProperty(required = true)
    private String machineId ;

    @JsonProperty(required = true)
    private String email;

    /**
     * License key and fulfilment ID must be non-null, and the error message says only which one is
     * null, not its value; a null machine ID or email becomes an empty string so every JSON field
     * is present.
     */
    LicenseUpdateRequest(final String licenseKey, final String fulfillmentId, final String machineId, final String email) {
        if(fulfillmentId == null || licenseKey ==null)
            throw new IllegalArgumentException(String.format("Illegal Arguments fid=%s, key=%s", fulfillmentId == null ? "null" : "not null" ,licenseKey == null ? "null" : "not null"));
        this.fulfillmentId = fulfillmentId;
        this.licenseKey = licenseKey;
        this.machineId = machineId ==null? "" : machineId;
        this.email = email==null ? "" : email;
    }

    @Override
    public String toString() {
        // The key and email print only as null or notNull, and after the constructor neither is
        // null, so both always read notNull.
        return String.format("LicenseUpdateRequest{ fid=%s, key=%s, machine=%s, email=%s }", fulfillmentId, licenseKey ==null ? "null" : "notNull", machineId ,email ==null? "null" : "notNull");
    }

    byte[] convertToByte() throws IOException{
        return new ObjectMapper().writeValueAsString(this).getBytes(StandardCharsets.UTF_8);
    }

}
