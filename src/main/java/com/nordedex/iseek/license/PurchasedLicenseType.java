package com.nordedex.iseek.license;

/**
 * The type of a purchased licence, given by the type code at the start of a FlexNet vendor string.
 */
enum PurchasedLicenseType implements LicenseType {
    STANDARD('S', Level.Standard),
    PRO('P', Level.Pro),
    PREMIUM('M', Level.Premium);

    private final char code;
    private final Level level;

    PurchasedLicenseType(char code, Level level) {
        this.code = code;
        this.level = level;
    }

    /**
     * @throws InvalidLicenseException if no type has the code
     */
    static PurchasedLicenseType fromCode(char code) throws InvalidLicenseException {
        for (PurchasedLicenseType type : values()) {
            if (type.code == Character.toUpperCase(code)) {
                return type;
            }
        }
        throw new LicenseInformation.LicenseParseException();
    }

    public Level getLevel() {
        return level;
    }

    public String getLevelName() {
        return level.toString();
    }

    public String getName() {
        return level.toString();
    }

    public String getLicenseLevelDescription() {
        return level.toString();
    }

    public boolean isTrial() {
        return false;
    }

    public boolean isTrialLicense() {
        return false;
    }

    public int getMaxUsers() {
        return 1;
    }

    public boolean isCommercial() {
        return true;
    }

    public boolean isForCommercialUse() {
        return true;
    }

    public String getSubtype() {
        return "Commercial";
    }

    /**
     * Purchased licences allow the clock to be set back a few times (e.g. time zone changes).
     */
    public int getMaxDateTampers() {
        return 4;
    }
}
