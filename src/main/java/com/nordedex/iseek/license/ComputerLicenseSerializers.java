package com.nordedex.iseek.license;

/**
 * Stand-in for the licence store kept per computer. Like {@link UserLicenseSerializers} it stores
 * nothing and refuses every load.
 */
final class ComputerLicenseSerializers {
    private static final LicenseSerializer SERIALIZER = new UserLicenseSerializers.Refusing();

    private ComputerLicenseSerializers() {
    }

    /**
     * @param forWriting whether the serializer is wanted for saving; the stand-in is the same either way
     */
    static LicenseSerializer getSerializer(boolean forWriting) {
        return SERIALIZER;
    }
}
