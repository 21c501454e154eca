package com.nordedex.iseek.license;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Captures all the long-term non-computed values in a license.
 */
public abstract class LicenseInformation {
    /**
     * The fields of the license.
     *
     * @return The fields that uniquely describe this license
     */
    abstract List<String> getFields();

    /**
     * @return the maximum number of users allowed on this license. {@link Integer#MAX_VALUE} means no limit.
     */
    public int getMaxUsers() {
        return 1;
    }

    abstract Date getExpiryDate();

    abstract Date getDate();

    abstract LicenseType getLicenseType();

    abstract String getKey();

    /*
    * @return the expiry date of the license, or one year from the creation date of the license if it has no
    * expiry date. May be null.
    */
    abstract Date getEffectiveExpiryDate();

    abstract String getLicenseeName();

    abstract boolean hasLicensee();

    public abstract boolean isPerComputer();

    /**
     * A date more than seven days before the license date counts as out of date, as does any date
     * after a non-null expiry date; a null expiry date never expires.
     */
    synchronized final boolean isOutOfDate(Date currentDate) {
        return currentDate.compareTo(getMinimumAllowedDate()) < 0 ||
                (getExpiryDate() != null && currentDate.after(getExpiryDate()));
    }

    protected Date getMinimumAllowedDate() {
        return minusSevenDays(getDate());
    }

    /**
     * Uses the default time zone calendar; a day is a calendar day, so daylight saving shifts do
     * not change the result.
     */
    static Date minusSevenDays(Date date) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, -7);

        return calendar.getTime();
    }

    /**
     * Builds text such as "Academic single-user license", "Commercial 5-computer license" or
     * "Commercial site license"; without a key, or under Zalravio, it is just "<subtype>
     * license".
     */
    String getDescription() {
        String desc = "";

        LicenseType licenseType = getLicenseType();
        desc += licenseType.getSubtype();

        if (getKey() != null && GeneiousLicenseImplementation.getLicensingMethod() != LicensingMethod.Zalravio) {
            desc += " ";

            int maxUsers = getMaxUsers();
            // Integer.MAX_VALUE is the documented "no limit" value, so it is shown as a site
            // license rather than as a count.
            if (maxUsers == Integer.MAX_VALUE) {
                desc += "site";
            } else {
                desc += (maxUsers == 1 ? "single" : maxUsers);
                desc += (isPerComputer() ? "-computer" : "-user");
            }
        }
        desc += " license";

        return desc;
    }

    static class LicenseParseException extends InvalidLicenseException {
        LicenseParseException() {
            super("Invalid license data.");
        }
    }
}
