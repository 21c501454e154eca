package com.nordedex.iseek.license;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the licence store kept per user. The stored licence format is not available, so
 * nothing is read or written: every load is refused and no registration is known.
 */
final class UserLicenseSerializers {
    private static final LicenseSerializer SERIALIZER = new Refusing();

    private UserLicenseSerializers() {
    }

    static LicenseSerializer getSerializer() {
        return SERIALIZER;
    }

    /**
     * @return the stored registration details; always empty, since none is stored
     */
    static List<String> readRegistration() {
        return Collections.emptyList();
    }

    /**
     * A serializer that stores nothing and refuses every load.
     */
    static final class Refusing extends LicenseSerializer {
        @Override
        public void flush() {
        }

        @Override
        void save(ManagedLicense licenseContainer) {
        }

        @Override
        void apply(ManagedLicense originalLicense) {
        }

        @Override
        ManagedLicense load(boolean expectVerify) throws LicenseLoadException {
            throw new LicenseLoadException();
        }
    }
}
