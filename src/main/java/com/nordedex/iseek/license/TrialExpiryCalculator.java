package com.nordedex.iseek.license;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Works out when a trial started on a given day ends.
 */
class TrialExpiryCalculator {
    private final Date startDate;
    private final LicenseTypeIssuedByGeneious type;

    TrialExpiryCalculator(Date startDate, LicenseTypeIssuedByGeneious type) {
        this.startDate = startDate;
        this.type = type;
    }

    /**
     * @return the end of the trial: {@link LicenseTypeIssuedByGeneious#TRIAL_DURATION} days after
     * the start; for a type that is not a trial, null (no end)
     */
    Date getExpiryDate() {
        if (!type.isTrialLicense()) {
            return null;
        }
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(startDate);
        calendar.add(Calendar.DAY_OF_YEAR, LicenseTypeIssuedByGeneious.TRIAL_DURATION);
        return calendar.getTime();
    }
}
