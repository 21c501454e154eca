/*
 * Works out which Pro status a LicenseState allows. It checks in order: Pro forced off, expired,
 * Standard-level license, lapsed upgrade eligibility, then whether the user has Pro switched on.
 * Eligibility compares the build date with the license's eligibility expiry, so a build made after
 * that date loses Pro. Its only own state is dateCheckFailed: a first unreadable build date
 * throws, and later ones use a fixed cut-off against the current date. equals and hashCode look
 * only at that flag.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.common.BuildDate;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

final class ProStatusChecker {

    private final LicenseState state;

    ProStatusChecker(LicenseState state) {
        this.state = state;
    }

    private boolean dateCheckFailed = false;

    @Override
    public int hashCode() {
        return (dateCheckFailed ? 1 : 0);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ProStatusChecker && dateCheckFailed == ((ProStatusChecker)obj).dateCheckFailed;
    }

    /**
     * Passing false skips the eligibility test, which lets isUpgradePending separate lapsed
     * eligibility from the other reasons.
     */
    ProStatus getProStatus(boolean includeBoughtPro) {
        if(!state.isProEnabled()) {
            return ProStatus.ForcedDeactivatedPro;
        }
        if(state.isExpired()) {
            ProStatus status = ProStatus.Expired;
            return status;
        }
        if(state.getLicenseInformation().getLicenseType().getLevel().equals(Level.Standard)) {
            ProStatus status = ProStatus.Standard;
            return status;
        }
        if (includeBoughtPro && !isUpgradeEligible()) {
            return ProStatus.Standard;
        }
        if(!state.isProActivated()) {
            return ProStatus.UserDeactivatedPro;
        }
        return ProStatus.Pro;
    }

    private boolean isUpgradeEligible() {
        Date eligibilityExpiryDate = state.getLicenseInformation().getUpgradeEligiblityExpiryDate();
        try {
            Date now = BuildDate.getDate();
            // A null eligibility expiry means no limit; the build date must be strictly before the
            // expiry.
            return eligibilityExpiryDate == null || now.before(eligibilityExpiryDate);
        } catch (ParseException e) {
            // on repeated failure fall back to a fixed cut-off date
            if(dateCheckFailed) {
                Date pick = new GregorianCalendar(2008, Calendar.JANUARY, 31).getTime();
                Date now = LicenseState.currentDate();
                return now.before(pick);
            } else {
                // The flag is set before throwing, so the next call takes the fixed cut-off path
                // instead of throwing again.
                dateCheckFailed = true;
                String diag = DiagnosticCodes.generate("2012-04-23 12:16", 42);
                throw new RuntimeException("A serious error occurred - please report it, quoting the diagnostic code '" + diag + "'");
            }

        }
    }

    /**
     * True only when Pro is allowed and date is strictly after a non-null Pro cut-off date.
     */
    boolean isAfterProExpiry(Date date) {
        if(getProStatus(true).allowsUserToHavePro()) {
            Date cutoffDate = state.getProCutoffDate();
            return cutoffDate != null && date.after(cutoffDate);
        }
        return false;
    }

    /**
     * When eligibility is ignored, only the user's Pro switch matters, so the expiry and
     * Standard-level checks are skipped as well.
     */
    ProStatus getCurrentProStatus() {
        if(!state.isProEnabled()) {
            return ProStatus.ForcedDeactivatedPro;
        } else if(LicenseState.ignoresUpgradeEligibility()) {
            return state.isProActivated() ? ProStatus.Pro : ProStatus.UserDeactivatedPro;
        } else {
            return getProStatus(true);
        }
    }

    /**
     * True when Pro would be allowed but for lapsed upgrade eligibility; the second call can throw
     * from isUpgradeEligible on the first unreadable build date.
     */
    final boolean isUpgradePending() {
        return getProStatus(false).allowsUserToHavePro() && !getProStatus(true).allowsUserToHavePro();
    }
}
