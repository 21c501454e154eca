/*
 * Abstract view of a license's dates, type, licensee and version limit, from which validity and
 * display text are worked out. Subclasses supply the raw data. The base class uses the issue date
 * as the start date, and the usable date falls seven days before that. isExpiredAt tests a time
 * against the usable date and the expiry. getDescription and the version message build user-facing
 * text from the type, purchase state, user count, current licensing method and version number.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public abstract class LicenseInformation {
    /**
     * Days before the start date during which the license already counts as usable.
     */
    private static final int DAYS_VALID_BEFORE_ISSUE = 7;

    abstract List<String> getSerializableFields();

    /**
     * Defaults to one user; getDescription reads Integer.MAX_VALUE as a site license and one or
     * fewer, for a user license, as personal.
     */
    public int getNumberOfPermittedConcurrentUsers() { return 1;}

    public abstract Date getExpiryDate();

    abstract Date getIssueDate();

    /**
     * The date from which this license is valid. Not necessarily the same
     * as the date it becomes usable.
     */
    public Date getStartDate() {
        return getIssueDate();
    }

    public abstract LicenseType getLicenseType();

    public abstract String getKey();

    public abstract String getLicenseeName();

    abstract boolean isPurchased();

    public abstract boolean isLicensedToAComputerNotAUser();

    public boolean isCloudLicense() {
        return false;
    }

    public abstract boolean hasKey();

    abstract boolean hasLicensee();

    abstract boolean isUsingLicenseServer();

    public LicenseSerializer getSerializerForWriting() {
        // Computer-wide licenses use the computer serializer obtained with argument true; all
        // others use the user serializer.
        return isLicensedToAComputerNotAUser() ?
                ComputerLicenseSerializers.getSerializer(true) :
                UserLicenseSerializers.getSerializer();
    }

    public abstract int getUltraVersion();

    protected static int adjustUltraVersionForPostR11(int fromFlexName) {
        // Values 12 to 2007 are raised by 2007, e.g. 12 becomes 2019; -1 and values outside that
        // range are returned unchanged.
        if(fromFlexName >= 12 && fromFlexName <= 2007) {
            return 2007 + fromFlexName;
        }
        return fromFlexName;
    }
    
   public String getLicenseUnavailablePurelyBecauseOfTheUltraVersionMessage(boolean however) {
        int i =  getUltraVersion();
        // Null when there is no limit (-1) or the limit reaches the current major version;
        // otherwise a limit of 6 or more names the last covered version, and lower limits say the
        // current version is unsupported.
        if(i != -1 &&  i < ProductInfo.getMajorVersion()) {
            String result = however ? "However, this" : "This";
            if(i >= 6) {
                return result + " license is for " + Geneious.getName() + " " + i + "  and earlier";
            }
            else {
                return result + " license does not support " + ProductInfo.getVersionName();
            }
        }
        return null;
    }

    public abstract Date getUpgradeEligibilityExpiryIfOldPerpetual();

    public static class LicenseParseException extends InvalidLicenseException {
        public LicenseParseException() {
            super("" +
                    "<html>" +
                        "<b>Invalid license data</b>" +
                    "<br>" +
                    "<br>Make sure you have entered the Licensee Name and Registration Number exactly as provided." +
                    "</html>");
        }
    }

    public synchronized final boolean isExpiredAt(Date time) {
        // Expired means before the usable date or strictly after a non-null expiry, e.g. a start
        // on day 10 is usable from day 3; a null expiry never expires on the late side.
        return time.compareTo(getDateBecomesUsable()) < 0 ||
                getExpiryDate() != null && time.after(getExpiryDate());
    }

    /**
     * The earliest date when the license becomes valid.
     */
    protected Date getDateBecomesUsable() {
        return aWeekBefore(getStartDate());
    }

    static Date aWeekBefore(Date startDate) {
        // Calendar arithmetic in the default time zone handles month and year boundaries when
        // going back seven days.
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(startDate);
        calendar.add(Calendar.DATE, -DAYS_VALID_BEFORE_ISSUE);
        return calendar.getTime();
    }

    public String getDescription() {
        String prefix = getLicenseType().getSubtype();
        // Example: a purchased, single-user, non-server user license under a method other than
        // borrowed, with version 2019, gives the subtype plus " personal 2019 license"; an
        // unpurchased one keeps only the subtype and any version suffix.
        if(isPurchased()) {
            prefix += " ";
            int numberOfConcurrentUsersAllowed = getNumberOfPermittedConcurrentUsers();
            if (isUsingLicenseServer()) {
                if(numberOfConcurrentUsersAllowed == Integer.MAX_VALUE) {
                    prefix += "site";
                } else {
                    String user;
                    // Flexnet server and Zalravio descriptions leave out the user count.
                    if(GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Flexnet_server || GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Zalravio) {
                        user = "";
                    } else {
                        user = numberOfConcurrentUsersAllowed + " user ";
                    }
                    prefix += user;
                    prefix += "floating";
                }
            } else if (GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Flexnet_borrowed) {
                prefix += "borrowed";
            } else if(numberOfConcurrentUsersAllowed <= 1 && !isLicensedToAComputerNotAUser()) {
                prefix += "personal";
            }
            else {
                // Reached by computer-wide licenses and by user licenses allowing more than one
                // user.
                prefix += numberOfConcurrentUsersAllowed + " user floating";
            }
        }

        int ultraVersion = getUltraVersion();
        // Version limits below 6, including -1, add no suffix.
        if (ultraVersion >= 6) {
            prefix += " " + ultraVersion + " license";
        }
        return prefix;
    }
}
