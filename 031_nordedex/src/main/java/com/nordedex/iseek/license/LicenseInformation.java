/*
 * Base for license descriptions: subclasses supply type, key, licensee and dates, and this class
 * derives validity and a readable summary from them. A license is usable from seven days before
 * its start date, which defaults to the issue date, until its expiry date if it has one.
 * getDescription builds text from the licensee, seat count, server use and the current licensing
 * method.
 */
package com.nordedex.iseek.license;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public abstract class LicenseInformation {
    private static final int DAYS_VALID_BEFORE_ISSUE = 7;

    abstract List<String> getSerializableFields();

    /**
     * One seat unless a subclass overrides it; FreeLicense overrides it to throw.
     */
    public int getNumberOfPermittedConcurrentUsers() {
        return 1;
    }

    abstract Date getIssueDate();

    public Date getStartDate() {
        return getIssueDate();
    }

    public abstract LicenseType getLicenseType();
    public abstract String getKey();
    public abstract Date getUpgradeEligiblityExpiryDate();
    public abstract String getLicenseeName();

    abstract boolean isPurchased();
    public abstract boolean isLicensedToAComputerNotAUser();
    public abstract Date getExpiryDate();
    public abstract boolean hasKey();

    abstract boolean hasLicensee();

    abstract boolean isUsingLicenseServer();

    public static class LicenseParseException extends InvalidLicenseException {
        public LicenseParseException() {
            super("<html><b>Invalid license data</b><br><br>Make sure you have entered the Licensee Name and Registration " +
                    "Number exactly as provided.</html>");
        }
    }

    /**
     * Expired means before the usable date, or strictly after a non-null expiry; a null expiry
     * sets no upper bound. Example: a start of 10 June gives a usable date of 3 June, so 2 June
     * counts as expired and 3 June does not.
     */
    final synchronized boolean isExpiredAt(Date date) {
        return date.compareTo(getDateBecomesUsable()) < 0 || getExpiryDate() != null && date.after(getExpiryDate());
    }

    /**
     * @return the date the license becomes usable, a week before its start date
     */
    protected Date getDateBecomesUsable() {
        return aWeekBefore(getStartDate());
    }

    /**
     * Subtracts seven calendar days through Calendar, so month and year boundaries roll correctly.
     */
    static Date aWeekBefore(Date date) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, -DAYS_VALID_BEFORE_ISSUE);
        return calendar.getTime();
    }

    /**
     * Examples: five users, local, licensed to a user gives "<subtype> 5-user license". Server
     * with Integer.MAX_VALUE users gives "<subtype> site floating license". Server under
     * Flexnet_server or Zalravio omits the seats, giving "<subtype> floating license". Without a
     * licensee it is just "<subtype> license".
     */
    String getDescription() {
        String returnMe = getLicenseType().getSubtype();
        if(hasLicensee()) {
            returnMe += " ";
            int users = getNumberOfPermittedConcurrentUsers();
            if(isUsingLicenseServer()) {
                if(users == Integer.MAX_VALUE ) {
                    returnMe += "site";
                } else if(GeneiousLicenseImplementation.currentLicensingMethod() != LicensingMethod.Flexnet_server &&
                                GeneiousLicenseImplementation.currentLicensingMethod() != LicensingMethod.Zalravio) {
                    returnMe += users == 1 ? "single" : users;
                    returnMe += "-seat";
                }
                returnMe += " floating";
            } else if (GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Flexnet_borrowed) {
                returnMe += "borrowed";
            } else {
                returnMe += users == 1 ? "single" : users;
                returnMe += isLicensedToAComputerNotAUser() ? "-computer" : "-user";
            }
        }
        return returnMe + " license";
    }
}
