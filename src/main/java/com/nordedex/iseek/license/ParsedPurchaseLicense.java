/*
 * Decodes a legacy registration key into a purchased license with a product type, an issue date, a
 * length in months and, for keys with no set length, a version. parse checks the key's
 * four-character header and runs the key through RegCodeDecoder. It requires the decoder's
 * constant to equal the header's last three characters; the constant's first character then gives
 * the product type and its second gives the length via monthsFromCode. Every failure becomes a
 * LicenseParseException, and a length of 0 means the license never expires.
 */
package com.nordedex.iseek.license;

import com.nordedex.activation.ActivationPeriods;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Represents a legacy license decoded from a license key.
 */
final class ParsedPurchaseLicense extends AbstractLicense {

    private final int expiryMonths;
    private final int ultraVersion;
    private final boolean licensedToComputer;

    public int getUltraVersion() {
        return ultraVersion;
    }

    public Date getUpgradeEligibilityExpiryIfOldPerpetual() {
        return null;
    }

    private ParsedPurchaseLicense(String userSeed, String userName, LicenseProductType productType, Date issueDate, int expiryMonths, int ultraVersion, boolean licensedToComputer) throws LicenseInformation.LicenseParseException {
        super(userSeed, userName, productType, issueDate);
        this.expiryMonths = expiryMonths; //0 = perpetual; > 0 = months.
        this.ultraVersion = ultraVersion;
        this.licensedToComputer = licensedToComputer;
    }

    public boolean isLicensedToAComputerNotAUser() {
        return licensedToComputer;
    }

    /**
     * Tries to decode a legacy license key.
     *
     * @param licenseString The full license key.
     * @param userName  Licensee's name.
     * @return  A representation of the license.
     */
    static AbstractLicense parse(String licenseString, String userName, boolean lastDigitsOnly) throws InvalidLicenseException {
        String header;
        String decodedHeader;
        if(licenseString.length() < 4)
        {
            throw new LicenseInformation.LicenseParseException();
        }

        // The header is the first four characters; its last three form the user seed that the
        // decoder's constant must equal.
        header = licenseString.substring(0, 4);
        String userSeed = header.substring(1);
        decodedHeader = decodeHeader(header);

        // A header that LicenseStringDecoder cannot decode yields null and fails here.
        if(decodedHeader == null)
        {
            throw new LicenseInformation.LicenseParseException();
        }

        try {
            //attempt to decrypt the header and see if it makes sense.
            RegCodeDecoder decoder = new RegCodeDecoder(false, decodedHeader);
            decoder.processRegCode(licenseString);
            decoder.setEmail(userName);
            // The seed read from the key must match the seed rebuilt after the user name is set.
            if(!decoder.getUserSeed().equals(decoder.buildUserSeed()))
            {
                throw new LicenseInformation.LicenseParseException();
            }
            String constant = decoder.getConstant();

            Date issueDate = decoder.getDate();

            if (!userSeed.equals(constant))
                throw new LicenseInformation.LicenseParseException();

            int licenseMonths = monthsFromCode(constant.charAt(1));
            // Stays -1 unless the length character gives 0 months, that is 'G' or a digit.
            int ultraKeyVersion = -1;
            if(licenseMonths == 0)
            {
                //this is an ultra key of some form
                ultraKeyVersion = calculateYear(constant.substring(1, 3), issueDate);
            }
            LicenseProductType productFamily = LicenseProductType.fromCode(constant.charAt(0));
            // lastDigitsOnly becomes the value returned by isLicensedToAComputerNotAUser.
            return new ParsedPurchaseLicense(licenseString, userName, productFamily, issueDate, licenseMonths, ultraKeyVersion, lastDigitsOnly);
        } catch (Exception e) {
            throw new LicenseInformation.LicenseParseException();
        }
    }

    private static int calculateYear(String yearCode, Date licenseIssueDate) {
        //use only the first character unless the second one is a digit
        if(!Character.isDigit(yearCode.charAt(1)))
        {
            yearCode = yearCode.substring(0, 1);
        }

        int versionNumber;
        if("G".equals(yearCode))
        {
            //a perpetual upgrade key
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(licenseIssueDate);
            calendar.add(Calendar.YEAR, 1);
            // The version for "G" is whatever yearsBetween returns for the issue date and the date
            // one calendar year later.
            return ActivationPeriods.yearsBetween(licenseIssueDate, calendar.getTime());
        }
        else
        {
            versionNumber = Integer.parseInt(yearCode);
            // Examples: "25" becomes 2025, "19" becomes 2019, "12" becomes 2019, "18" becomes
            // 2025, and "9" stays 9.
            if(versionNumber > 18)
            {
                //two digit year
                versionNumber += 2000;
            }
            else if(versionNumber > 11)
            {
                //versions 12 to 18 are offset from 2007
                versionNumber += 2007;
            }
        }
        return versionNumber;
    }

    public Date getExpiryDate()
    {
        if(expiryMonths == 0)
        {
            return null;
        }
        else
        {
            // Calendar clamps the day of the month, so an issue date on the 31st plus one month
            // into a 30-day month ends on the 30th.
            Calendar toReturn = new GregorianCalendar();
            toReturn.setTime(getIssueDate());
            toReturn.add(Calendar.MONTH, expiryMonths);
            return toReturn.getTime();
        }
    }

    boolean isPurchased() {
        return true;
    }

    public int getNumberOfPermittedConcurrentUsers() {
        return 1;
    }

    private static String decodeHeader(String licenseString) {
        try {
            return LicenseStringDecoder.decode(licenseString);
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Maps the length character to months, for example 'C' gives 6 and 'L' gives 60; 'G' and
     * digits give 0, meaning the key has no set length.
     */
    static int monthsFromCode(char code) throws InvalidLicenseException {
        switch(code) {
            case 'A':
                return 1;
            case 'B':
                return 2;
            case 'C':
                return 6;
            case 'D':
                return 12;
            case 'E':
                return 24;
            case 'F':
                return 36;
            case 'G':
                return 0;
            case 'H':
                return 4;
            case 'I':
                return 3;
            case 'L':
                return 60;
            default:
                // The assert runs only when assertions are enabled; otherwise any unlisted
                // character also returns 0.
                assert Character.isDigit(code);
                return 0;
        }
    }

    @Override
    boolean isUsingLicenseServer() {
        // Reports server use only while the current licensing method is Zalravio, whatever the
        // key.
        return (LicensingMethod.Zalravio == GeneiousLicenseImplementation.currentLicensingMethod());
    }
}
