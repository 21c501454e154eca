/*
 * Enumerates the two license kinds issued without a key: the free license and the trial. Each
 * carries a level description, a subtype text and a date-tamper allowance. FREE is Standard level
 * with no practical tamper limit; the trial is Pro level with at most 4.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.plugin.License;

public enum LicenseTypeIssuedByGeneious implements LicenseType {
    FREE(License.freeVersionName(), "Non-commercial", Integer.MAX_VALUE),
    TRIAL_7_DAYS(License.proVersionName() + " trial", "Non-commercial trial", 4);

    private final String name;
    private final String subtype;
    private final int maxDateTampers;

    LicenseTypeIssuedByGeneious(String name, String subtype, int maxDateTampers) {
        this.name = name;
        this.subtype = subtype;
        this.maxDateTampers = maxDateTampers;
    }

    public String getLicenseLevelDescription() {
        return name;
    }

    public Level getLevel() {
        switch (this) {
            case FREE:
                return Level.Standard;
            case TRIAL_7_DAYS:
                return Level.Pro;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Matches the 14 days that LicenseInformationIssuedByGeneious adds when computing a trial's
     * expiry.
     */
    public static final int TRIAL_DURATION = 14;

    /**
     * True for every constant except FREE; with two constants, that means only TRIAL_7_DAYS.
     */
    public boolean isTrialLicense() {
        return ! this.equals(FREE);
    }

    public boolean isForCommercialUse() {
        return false;
    }

    public String getSubtype() {
        return subtype;
    }

    public int getMaxDateTampers() {
        return maxDateTampers;
    }
}
