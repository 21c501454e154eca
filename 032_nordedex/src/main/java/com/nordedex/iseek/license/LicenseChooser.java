package com.nordedex.iseek.license;

import java.util.Comparator;
import java.util.Date;

/**
 * Compares licenses to determine which one on the whole is better, then given two licenses
 * chooses the better one
 *
 * @see LicenseInformation
 */
class LicenseChooser {
    /**
     * Chooses one of the two licenses. First makes sure a non-null one is chosen.
     * Then compares the active-ness of each, and chooses the one that is active.
     * If both or none of the licenses are active, it uses the license comparator to see which one is better.
     */
    static LicenseContainer choose(LicenseContainer license, LicenseContainer license2) {
        // Checks run in order: null-ness, then activity, then the comparator. The first check that
        // decides wins.
        if (license == null && license2 == null) {
            return null;
        } else {
            LicenseContainer result = chooseNonNull(license, license2);
            if (result == null) result = chooseUsable(license, license2);
            if (result == null) result = chooseByComparator(license, license2);
            return result;
        }
    }

    private static Comparator<LicenseInformation> licenseComparator() {
        return new Comparator() {
            public int compareInformation(LicenseInformation information1, LicenseInformation information2) {
                int result = compareLevels(information1, information2);
                if (result == 0) result = compareExpiry(information1, information2);
                return result;
            }

            /**
             * @return negative if information1 has a lower level, 0 if they are the same, or positive if information1 has a higher level
             */
            private int compareLevels(LicenseInformation information1, LicenseInformation information2) {
                return information1.getLicenseType().getLevel().compareTo(information2.getLicenseType().getLevel());
            }

            /**
             * Chooses the license that is usable for longer, taking into account usable-later.
             *
             * @return 0 if neither expires, positive if information1 never expires or is usable for longer, otherwise negative
             */
            private int compareExpiry(LicenseInformation information1, LicenseInformation information2) {
                Date expiry1 = information1.getExpiryDate();
                Date expiry2 = information2.getExpiryDate();
                if (expiry1 == null && expiry2 == null) return 0;
                // A missing expiry date means the license never expires, so it ranks higher.
                if (expiry1 == null) return 1;
                if (expiry2 == null) return -1;
                Date usable1Later = information1.getDateBecomesUsable();
                Date usable2Later = information2.getDateBecomesUsable();
                // Compares the usable spans, expiry minus the date the license becomes usable.
                // Equal spans return -1, so the second license wins that tie.
                return (expiry1.getTime() - usable1Later.getTime()) - (expiry2.getTime() - usable2Later.getTime()) > 0 ? 1 : -1;
            }

            /**
             * @return negative if license1 is worse, 0 if they are the same, and positive if license1 is better
             */
            @Override
            public int compare(Object o1, Object o2) {
                LicenseInformation license1 = (LicenseInformation) o1;
                LicenseInformation license2 = (LicenseInformation) o2;
                return compareInformation(license1, license2);
            }
        };
    }

    /**
     * @return null if both licenses are non-null, otherwise returns the non-null one
     */
    private static LicenseContainer chooseNonNull(LicenseContainer container1, LicenseContainer container2) {
        if (container1 == null) return container2;
        if (container2 == null) return container1;
        return null;
    }

    /**
     * @return null if both or neither of the licenses are active, or the one that is active if one is active and one isn't
     */
    private static LicenseContainer chooseUsable(LicenseContainer container1, LicenseContainer container2) {
        if (container1.isActive() != container2.isActive()) {
            return container1.isActive() ? container1 : container2;
        }
        return null;
    }

    private static LicenseContainer chooseByComparator(LicenseContainer container1, LicenseContainer container2) {
        int result = licenseComparator().compare(container1.getLicenseInformation(), container2.getLicenseInformation());
        if (result < 0) return container2;
        if (result > 0) return container1;
        // On a tie the first container is kept.
        return container1;
    }
}
