package com.nordedex.activation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dates and versions of FlexNet features. FlexNet writes dates as d-mmm-yyyy (e.g. 1-jan-2024);
 * an expiry of "permanent" (or a year 0) means the feature never expires.
 * <p>
 * An instance holds what is read from the text of one trusted storage fulfillment.
 */
public class ActivationDates {
    private static final Pattern SIGNATURE = Pattern.compile("\\bSIGN=(\"[^\"]*\"|\\S+)");
    private static final Pattern START = Pattern.compile("\\bSTART=(\\S+)");
    private static final Pattern ISSUED = Pattern.compile("\\bISSUED=(\\S+)");

    /** The signature of the fulfillment's feature line. */
    public final String signature;
    /** The start date of the feature, or null if the line has none. */
    public final Date startDate;
    /** The issue date of the feature, or null if the line has none. */
    public final Date issuedDate;
    /** The expiry date of the feature, or null if it is permanent. */
    public final Date expiryDate;

    /**
     * @param fulfillmentText the text of one fulfillment, holding its feature line
     * @throws ParseException if the text has no feature line or a date cannot be read
     */
    public ActivationDates(String fulfillmentText) throws ParseException {
        String featureLine = null;
        for (String line : fulfillmentText.split("\n")) {
            String trimmed = line.trim();
            if (trimmed.startsWith("INCREMENT ") || trimmed.startsWith("FEATURE ")) {
                featureLine = trimmed;
                break;
            }
        }
        if (featureLine == null) {
            throw new ParseException("No feature line", 0);
        }
        Matcher signatureMatcher = SIGNATURE.matcher(featureLine);
        if (!signatureMatcher.find()) {
            throw new ParseException("No signature in feature line", 0);
        }
        signature = unquote(signatureMatcher.group(1));
        String[] tokens = featureLine.split("\\s+");
        // INCREMENT feature vendor version expiry ...
        expiryDate = tokens.length > 4 ? parseDate(tokens[4], true) : null;
        Matcher startMatcher = START.matcher(featureLine);
        startDate = startMatcher.find() ? parseDate(startMatcher.group(1), false) : null;
        Matcher issuedMatcher = ISSUED.matcher(featureLine);
        issuedDate = issuedMatcher.find() ? parseDate(issuedMatcher.group(1), false) : null;
    }

    private static String unquote(String s) {
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    /**
     * @param date   a FlexNet date, e.g. "1-jan-2024"
     * @param expiry whether it is an expiry date, so "permanent" and year 0 mean no date
     * @return the date, or null if there is none
     * @throws ParseException if the date cannot be read
     */
    public static Date parseDate(String date, boolean expiry) throws ParseException {
        if (date == null || date.trim().isEmpty()) {
            return null;
        }
        String d = date.trim();
        if (expiry && (d.equalsIgnoreCase("permanent") || d.matches("\\d+-\\w+-0+"))) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("d-MMM-yyyy", Locale.ENGLISH);
        format.setLenient(false);
        return format.parse(capitaliseMonth(d));
    }

    private static String capitaliseMonth(String d) {
        int first = d.indexOf('-');
        int second = d.indexOf('-', first + 1);
        if (first < 0 || second < 0) {
            return d;
        }
        String month = d.substring(first + 1, second);
        return d.substring(0, first + 1) + month.substring(0, 1).toUpperCase(Locale.ENGLISH) + month.substring(1).toLowerCase(Locale.ENGLISH) + d.substring(second);
    }

    /**
     * The major version a perpetual feature is licensed for. A feature version that starts with a
     * whole number gives that number; otherwise the version is the year of the start date.
     *
     * @return the version as a whole number string
     */
    public static String toVersion(Date startDate, String featureVersion) throws ParseException {
        if (featureVersion != null) {
            Matcher m = Pattern.compile("^\\s*(\\d+)").matcher(featureVersion);
            if (m.find() && Integer.parseInt(m.group(1)) > 0) {
                return Integer.toString(Integer.parseInt(m.group(1)));
            }
        }
        if (startDate == null) {
            throw new ParseException("No version in \"" + featureVersion + "\" and no start date", 0);
        }
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(startDate);
        return Integer.toString(calendar.get(Calendar.YEAR));
    }

    /**
     * @see #toVersion(Date, String)
     */
    public static String versionString(Date startDate, String featureVersion) throws ParseException {
        return toVersion(startDate, featureVersion);
    }

    /**
     * A perpetual licence is eligible for new versions for one year after it starts.
     *
     * @return the end of upgrade eligibility, or null if the start date is unknown
     */
    public static Date upgradeEligibilityExpiry(Date startDate, String featureVersion) {
        if (startDate == null) {
            return null;
        }
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(startDate);
        calendar.add(Calendar.YEAR, 1);
        return calendar.getTime();
    }
}
