/*
 * Jackson target for the license check reply, keeping only its hasLicenseChanged flag.
 */
package com.nordedex.iseek.application.licensecheck;

import com.fasterxml.jackson.annotation.JsonProperty;

class LicenseUpdateResponse {
    @JsonProperty
    boolean hasLicenseChanged ;

    @Override
    public String toString() {
        return "Response{" + hasLicenseChanged + '}';
    }
}
