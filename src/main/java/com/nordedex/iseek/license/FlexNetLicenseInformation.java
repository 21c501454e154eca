/*
 * Wraps another LicenseInformation and adds the kind of FlexNet activation it came from. Every
 * licence query is forwarded unchanged to the wrapped object, including serializable fields,
 * dates, type, key, licensee, concurrent users and server use. As a result, this class adds only
 * getActivationType to what the wrapped licence already reports. The package-private constructor
 * means only code in this package creates these objects.
 */
package com.nordedex.iseek.license;

import java.util.Date;
import java.util.List;

/**
 * A FlexNet licence found on this computer, with the kind of FlexNet licence it is.
 */
public class FlexNetLicenseInformation extends LicenseInformation {
    /**
     * The licence whose answers this object reports; it is set once and never replaced.
     */
    private final LicenseInformation information;
    /**
     * Given by the creator and returned as is; nothing else in this class reads it.
     */
    private final FlexNetType.Type activationType;

    FlexNetLicenseInformation(LicenseInformation information, FlexNetType.Type activationType) {
        this.information = information;
        this.activationType = activationType;
    }

    public FlexNetType.Type getActivationType() {
        return activationType;
    }

    @Override
    List<String> getSerializableFields() {
        return information.getSerializableFields();
    }

    @Override
    public int getNumberOfPermittedConcurrentUsers() {
        return information.getNumberOfPermittedConcurrentUsers();
    }

    @Override
    public Date getExpiryDate() {
        return information.getExpiryDate();
    }

    @Override
    Date getIssueDate() {
        return information.getIssueDate();
    }

    @Override
    public Date getStartDate() {
        return information.getStartDate();
    }

    @Override
    public LicenseType getLicenseType() {
        return information.getLicenseType();
    }

    @Override
    public String getKey() {
        return information.getKey();
    }

    @Override
    public String getLicenseeName() {
        return information.getLicenseeName();
    }

    @Override
    boolean isPurchased() {
        return information.isPurchased();
    }

    @Override
    public boolean isLicensedToAComputerNotAUser() {
        return information.isLicensedToAComputerNotAUser();
    }

    @Override
    public boolean hasKey() {
        return information.hasKey();
    }

    @Override
    boolean hasLicensee() {
        return information.hasLicensee();
    }

    @Override
    boolean isUsingLicenseServer() {
        return information.isUsingLicenseServer();
    }

    @Override
    public int getUltraVersion() {
        return information.getUltraVersion();
    }

    @Override
    public Date getUpgradeEligibilityExpiryIfOldPerpetual() {
        return information.getUpgradeEligibilityExpiryIfOldPerpetual();
    }
}
