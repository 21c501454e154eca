/*
 * Defines two free license types, a restricted free level and a trial, each with a display name,
 * subtype label, commercial-use flag and date-tampering limit.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.License;

public enum FreeLicenseType  implements LicenseType {
    /**
     * An Integer.MAX_VALUE tamper limit is practically unreachable, and commercial use is off.
     */
    FREE(Geneious.getName() + " (" + License.restrictedName(true) + ")", "Restricted", Integer.MAX_VALUE, false),
    /**
     * Allows 4 date tampers and commercial use.
     */
    TRIAL_7_DAYS(Geneious.getName() + " Trial", "Trial", 4, true);

    private final String name;
    private final boolean commercialAllowed;
    private final String subtype;
    private final int maxDateTampers;

    FreeLicenseType(String name, String subtype, int maxDateTampers, boolean commercialAllowed) {
        this.name = name;
        this.subtype = subtype;
        this.maxDateTampers = maxDateTampers;
        this.commercialAllowed = commercialAllowed;
    }

    public String getLicenseLevelDescription() {
        return name;
    }

    /**
     * The switch covers both constants, so the exception is reached only if a constant is added
     * without a case.
     */
    public Level getLevel() {
        switch (this) {
            case FREE:
                return Level.Standard;
            case TRIAL_7_DAYS:
                return Level.Pro;
        }
        throw new IllegalStateException();
    }

    /**
     * Every type except FREE counts as a trial.
     */
    public boolean isTrialLicense() {
        return !equals(FREE);
    }

    public boolean isForCommercialUse() {
        return commercialAllowed;
    }

    public String getSubtype() {
        return subtype;
    }

    public int getMaxDateTampers() {
        return maxDateTampers;
    }
}
