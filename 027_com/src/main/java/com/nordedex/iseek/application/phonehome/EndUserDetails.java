/*
 * Gathers the license, user, machine and platform details reported to a license-check service and
 * turns them into a UTF-8 JSON body. The constructor reads the build version, release level, OS
 * properties, machine id and user email itself. It maps the passed license type, expiry date and
 * status into the fixed strings the report uses. Jackson serializes the annotated private fields
 * directly, since the class has no getters, and convertToByte is what callers use to get the
 * request body.
 */
package com.nordedex.iseek.application.phonehome;

import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.iseek.license.FreeLicenseType;
import com.nordedex.iseek.license.LicenseStatus;
import com.nordedex.iseek.license.LicenseType;
import com.nordedex.utilities.Utils;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

public class EndUserDetails {
    @JsonProperty(required = true)
    private final boolean isActivation;
    @JsonProperty
    private final String licenseeName;
    @JsonProperty
    private final String licenseKey;
    @JsonProperty
    private final String fulfillmentId;
    @JsonProperty(required = true)
    private final String licenseStatus;
    @JsonProperty
    private final String licenseType;
    @JsonProperty
    private final String licenseSegment;
    @JsonProperty
    private final String licenseModality;
    @JsonProperty
    private final String email;
    @JsonProperty
    private final String machineId;
    @JsonProperty(required = true)
    private final String version;
    @JsonProperty(required = true)
    private final String releaseLevel;
    @JsonProperty(required = true)
    private final String osName;
    @JsonProperty(required = true)
    private final String osVersion;

    /**
     * Every field is set once here. isActivation, licensee name, key, fulfillment id and modality
     * are copied as passed, while the rest are read from the running application and JVM at
     * construction time.
     */
    public EndUserDetails(boolean isActivation, String licenseeName, String licenseKey, String fulfillmentId, LicenseType licenseType, LicenseStatus currentLicenseStatus, Date expDate, String modality) {
        this.isActivation = isActivation;
        this.licenseeName = licenseeName;
        this.licenseKey = licenseKey;
        this.fulfillmentId = fulfillmentId;
        this.version = ApplicationInfo.getVersion();
        // Any non-beta build reports "full"; there is no third value.
        releaseLevel = BuildInfo.isBeta() ? "beta" : "full";
        osName = System.getProperty("os.name");
        osVersion = System.getProperty("os.version");
        machineId = MachineIdentifier.getMachineId();
        licenseModality = modality;
        String tempEmail = Utils.getUserEmail();
        // A blank or whitespace-only email is reported as null, while a null or non-blank value
        // passes through unchanged. For example "  " becomes null and " a@b " is kept untrimmed.
        email = (tempEmail == null || tempEmail.trim().length() != 0) ? tempEmail : null;

        // Free and trial licenses report no segment; every other license type reports its subtype.
        if (licenseType == FreeLicenseType.FREE || licenseType.isTrialLicense()) {
            licenseSegment = null;
        } else {
            licenseSegment = licenseType.getSubtype();
        }

        // Checks run in order, so a trial license is reported as "Trial" even when it has an
        // expiry date. Among the remaining types, any expiry date means "Subscription" and none
        // means "Perpetual".
        if (licenseType == FreeLicenseType.FREE){
            this.licenseType = null;
        } else if (licenseType.isTrialLicense()) {
            this.licenseType = "Trial";
        } else if (expDate != null){
            this.licenseType = "Subscription";
        } else
            this.licenseType = "Perpetual";
        // Set last, after the type mapping, from the status passed in rather than from
        // licenseType.
        this.licenseStatus = getLicenseStatus(currentLicenseStatus);
    }

    /**
     * Collapses the license status into four report values. NoLicense gives "Free", Active and
     * both deactivated states give "Active", Expired gives "Expired", and any other constant gives
     * "Unknown".
     */
    private final String getLicenseStatus(LicenseStatus currentLicenseStatus){
        switch (currentLicenseStatus) {
            case NoLicense:
                return "Free";
            case Active:
            case ForcedDeactivated:
            case UserDeactivated:
                return "Active";
            case Expired:
                return "Expired";
            default:
                return "Unknown";
        }
    }

    private String convertToJson() throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.writeValueAsString(this);
    }

    /**
     * These bytes are what gets posted as the request body, and what is saved when a send fails.
     */
    public byte[] convertToByte() throws IOException {
        String s = convertToJson();
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        // the license key is masked so it doesn't end up in logs
        return "EndUserDetails{" +
                "isActivation=" + isActivation +
                ", licenseeName='" + licenseeName + '\'' +
                ", licenseKey='" + (licenseKey == null ? null : "****") + '\'' +
                ", fulfillmentId='" + fulfillmentId + '\'' +
                ", licenseStatus='" + licenseStatus + '\'' +
                ", licenseType='" + licenseType + '\'' +
                ", licenseSegment='" + licenseSegment + '\'' +
                ", licenseModality='" + licenseModality + '\'' +
                ", email='" + email + '\'' +
                ", machineId='" + machineId + '\'' +
                ", version='" + version + '\'' +
                ", releaseLevel='" + releaseLevel + '\'' +
                ", osName='" + osName + '\'' +
                ", osVersion='" + osVersion + '\'' +
                '}';
    }
}
