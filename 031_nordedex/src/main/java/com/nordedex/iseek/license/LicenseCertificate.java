/*
 * Turns a prefixed, encrypted key string into a LicenseCertificate. fromKey checks the prefix,
 * decrypts the rest and parses the XML with external entities and DTD loading turned off. It then
 * hands the first child of the root to XmlConverter, which validates each element in turn and
 * calls the package constructor. When absent from the certificate, validFrom, upgradeEligibleUntil
 * and numberOfCopies fall back to inherited values. Equality and hashing come from the base class,
 * so they depend only on key and licensee name.
 */
package com.nordedex.iseek.license;

import com.nordedex.utilities.Utils;
import com.nordedex.utilities.VersionNumberUtilities;
import com.nordedex.utilities.crypto.CryptoException;

import java.io.IOException;
import java.io.StringReader;
import java.util.Date;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Holds the info from a license 'certificate'.
 */
public final class LicenseCertificate extends LicenseInformationFromKey {
    /**
     * Null when the certificate has no validity element or no validFrom child; the getter then
     * uses the inherited value.
     */
    private final Date validFrom;
    private final Date validTo;
    private final Date upgradeEligibleUntil;
    private final Integer numberOfCopies;
    @SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
    private final Integer sequenceNumber;
    private final boolean computerLicense;

    /**
     * First character of every certificate key; LicenseInformationFromKey.fromKey uses the same
     * character to route keys here.
     */
    final static char PREFIX = 'H';

    public Date getValidFrom() {
        if(validFrom == null) {
            return super.getValidFrom();
        }
        return new Date(validFrom.getTime());
    }

    public Date getValidTo() {
        // Unlike validFrom there is no fallback here: a certificate without validTo reports null.
        return validTo == null ? null : new Date(validTo.getTime());
    }

    public Date getUpgradeEligibleUntil() {
        // When the certificate gives no upgrade date, the base computation applies, which uses
        // getValidTo or, if that is null, one year after the issue date.
        return upgradeEligibleUntil == null ? super.getUpgradeEligibleUntil() : upgradeEligibleUntil;
    }

    public int getNumberOfUsers() {
        // An absent numberOfCopies falls back to the inherited value; "infinite" was already
        // stored as Integer.MAX_VALUE.
        return numberOfCopies == null ? super.getNumberOfUsers() : numberOfCopies;
    }

    public boolean isKeyLicense() {
        return true;
    }

    public boolean isComputerLicense() {
        return computerLicense;
    }

    public boolean equals(Object obj) {
        // Adds a class check on top of the base key-and-name comparison, which keeps it consistent
        // with the inherited hashCode.
        return (obj instanceof LicenseCertificate) && super.equals(obj);
    }

    public static LicenseInformationFromKey fromKey(final String key, final String licenseeName) throws InvalidLicenseException {
        final Element containerElement;
        try {
            // Keys without the prefix are rejected before any decryption is attempted.
            if(!key.startsWith(""+PREFIX)) {
                throw new InvalidLicenseException("Invalid license data.") {};
            }
            // Only the part after the prefix is decrypted; a CryptoException from it means the key
            // is not a valid certificate.
            final String xml = NordedexSecureDecryption.decrypt(key.substring((""+PREFIX).length()));
            SAXBuilder builder = new SAXBuilder();
            // do not resolve external entities or DTDs
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            containerElement = builder.build(new StringReader(xml)).detachRootElement();
        } catch(CryptoException ce) {
            throw new InvalidLicenseException("Invalid license data.") {};
        } catch(IOException e) {
            // I/O errors keep their own message, while crypto and XML errors collapse into the
            // generic message.
            throw new InvalidLicenseException(e.getMessage());
        } catch(JDOMException e) {
            throw new InvalidLicenseException("Invalid license data.") {};
        }

        // The certificate is the first child of the decrypted root; any other children are not
        // read.
        final Element certificateElement = (Element)containerElement.getChildren().get(0);
        return XmlConverter.fromXml(certificateElement, key, licenseeName);
    }

    // package
    LicenseCertificate(String key, String licenseeName, LicenseTypeFromKey licenseType, Date issueDate, Date validFrom,
                       Date validTo, Date upgradeEligibleUntil, Integer numberOfCopies, Integer sequentialNumber,
                       Boolean computerLic) {
        super(key, licenseeName, licenseType, issueDate);
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.upgradeEligibleUntil = upgradeEligibleUntil;
        this.numberOfCopies = numberOfCopies;
        this.sequenceNumber = sequentialNumber;
        this.computerLicense = computerLic;
    }

    // used for parsing dates: milliseconds since 1 Jan 70
    private static Date parseDateMillis(final String millis) {
        // Null passes through as null; for example "0" gives the epoch, and a non-numeric string
        // throws NumberFormatException.
        return millis == null ? null : new Date(Long.valueOf(millis));
    }

    private static Integer parseIntegerOr(String str, Integer i) {
        // The fallback applies only to null; a present but non-numeric string throws
        // NumberFormatException.
        return str == null ? i : Integer.valueOf(str);
    }

    public static final class XmlConverter {

        /**
         * Reads each child in a fixed order and fails on the first bad one. The final catch
         * catches every exception, including the InvalidLicenseExceptions thrown here and any
         * NumberFormatException or NullPointerException from missing elements, and rethrows it as
         * a new InvalidLicenseException with the same message.
         */
        private static LicenseInformationFromKey convert(final Element le, final String key, final String licenseeName)
                throws InvalidLicenseException {
            try {
                // check if we know how to parse this one
                final Element vel = le.getChild("version");
                // Rejects certificates whose requiredLicenseVersion is ranked above 0.0 by
                // VersionNumberUtilities.compare.
                if(VersionNumberUtilities.compare("0.0", vel.getChildText("requiredLicenseVersion")) < 0) {
                    throw new InvalidLicenseException("This version of Geneious is too old to read this license");
                }
                // check name
                final int chash = Integer.valueOf(le.getChildText("licenseeNameHash"));
                // Binds the certificate to a licensee: the stored licenseeNameHash must equal
                // Utils.crc32 of the name the caller supplied.
                if(chash != Utils.crc32(licenseeName)) {
                    throw new InvalidLicenseException("Invalid license data.") {};
                }
                final String issueDateStr = le.getChildText("issueDate");

                final Date issueDate = parseDateMillis(issueDateStr);
                if(issueDate == null) {
                    throw new InvalidLicenseException("Invalid license data.") {};
                }

                // type
                final Element typeInfoE = le.getChild("licenseTypeInformation");
                final String typeCodeS = typeInfoE.getChildText("licenseType");
                if(typeCodeS == null || typeCodeS.length() != 1) {
                    throw new InvalidLicenseException("Invalid license data.") {};
                }
                // The type code must be exactly one character, and fromCode throws for any code
                // not in its table.
                LicenseTypeFromKey ltype = LicenseTypeFromKey.fromCode(typeCodeS.charAt(0));
                if(ltype == null) {
                    throw new InvalidLicenseException("Invalid license data.") {};
                }

                // scope
                final String licScopeCodeS = typeInfoE.getChildText("licenseScope");
                boolean cLic;
                // A missing scope means a user license. "computer" matches case-sensitively while
                // "user" matches in any case, so "Computer" is rejected but "USER" is accepted.
                if(licScopeCodeS == null) {
                    cLic = false;
                } else if(licScopeCodeS.equals("computer")) {
                    cLic = true;
                } else if(licScopeCodeS.equalsIgnoreCase("user")) {
                    cLic = false;
                } else {
                    throw new InvalidLicenseException("Invalid license data.") {};
                }

                // validity
                final Element icchildE = le.getChild("validity");
                Date validTo, validFrom;
                if(icchildE == null) {
                    validTo = validFrom = null;
                } else {
                    final String validFromStr = icchildE.getChildText("validFrom");
                    final String validToStr = icchildE.getChildText("validTo");
                    validFrom = parseDateMillis(validFromStr);
                    validTo = parseDateMillis(validToStr);
                }
                final String upgradeEligibleUntilStr = le.getChildText("eligibleForUpgradesUntil");
                final Date upgradeEligibleUntil = parseDateMillis(upgradeEligibleUntilStr);

                final String numberOfCopiesStr = le.getChildText("numberOfCopies");
                Integer numberOfCopies;
                // "infinite" maps to Integer.MAX_VALUE, -1 maps to 1, and a missing element stays
                // null; for example "5" gives 5.
                if("infinite".equals(numberOfCopiesStr)) {
                    numberOfCopies = Integer.MAX_VALUE;
                } else {
                    numberOfCopies = parseIntegerOr(numberOfCopiesStr, null);
                    if(numberOfCopies != null && numberOfCopies == -1) {
                        numberOfCopies = 1;
                    }
                }

                final String seqNoStr = le.getChildText("sequenceNumber");
                final Integer seqNo = parseIntegerOr(seqNoStr, null);

                return new LicenseCertificate(key, licenseeName, ltype, issueDate, validFrom, validTo, upgradeEligibleUntil, numberOfCopies, seqNo, cLic);
            } catch(Exception e) {
                throw new InvalidLicenseException(e.getMessage());
            }
        }

        public static LicenseInformationFromKey fromXml(Element le, String key, String licenseeName) throws InvalidLicenseException {
            return convert(le, key, licenseeName);
        }
    }
}
