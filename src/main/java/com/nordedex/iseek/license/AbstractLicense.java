package com.nordedex.iseek.license;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public abstract class AbstractLicense extends LicenseInformation {
	private final String key;
	private final String licenseeName;
	private final LicenseProductType licenseType;
	private final Date issueDate;

	/**
	 * Parses with withhold set to false.
	 */
	static LicenseInformation parseLicense(String rawLicense, String fallbackName) throws InvalidLicenseException {
		return parseLicenseWithOptions(rawLicense, fallbackName, false);
	}

	/**
	 * Parse an arbitrary license string
	 * @param rawLicense the license string to validate
	 * @param fallbackName the licensee name passed on to the parser
	 * @param withhold flag passed on to the parser for licenses not starting with "G"
	 * @return the parsed license
     * @throws InvalidLicenseException if the license cannot be parsed
     */
	static LicenseInformation parseLicenseWithOptions(String rawLicense, String fallbackName, boolean withhold) throws InvalidLicenseException {
		AbstractLicense license;
		// The first character of the license will determine how it is parsed.
		if (rawLicense.startsWith("G")) {
			license = ParsedPurchaseLicense.parse(rawLicense, fallbackName, false);
		} else if (AlternativeLicense.matches(rawLicense)) {
			license = AlternativeLicense.parse(rawLicense, fallbackName, withhold);
		} else {
            throw new LicenseParseException();
		}
		return license;
	}

	AbstractLicense(String key, String licenseeName, LicenseProductType licenceType, Date issueDate) {
		this.key = key;
		this.licenseeName = licenseeName;
		this.licenseType = licenceType;
		this.issueDate = issueDate;
	}

    @Override
	public String getLicenseeName() {
		return licenseeName;
	}

    @Override
	public String getKey() {
		return key;
	}

	@Override
	public LicenseType getLicenseType() {
		return licenseType;
	}

	@Override
	Date getIssueDate() {
		// Returns a copy, so callers cannot change the stored issue date.
		return new Date(issueDate.getTime());
	}

	@Override
	List<String> getSerializableFields() {
		// Only the key and licensee name are serialized. The type and issue date are not part of
		// this list.
		return Arrays.asList(key, licenseeName);
	}

    @Override
	public boolean hasKey() {
		return true;
	}

    @Override
	boolean hasLicensee() {
		return true;
	}

    /**
     * Equality and hashing use only the key and licensee name, consistent with each other. Both
     * must be non-null.
     */
    @Override
	public int hashCode() {
		return 31 * key.hashCode() + licenseeName.hashCode();
	}

    @Override
	public boolean equals(Object other) {
		if (!(other instanceof AbstractLicense)) {
			return false;
		}

		AbstractLicense that = (AbstractLicense)other;

		return that.key.equals(this.key) && that.licenseeName.equals(this.licenseeName);
	}
}
