package com.nordedex.iseek.license.checkers;

import com.nordedex.iseek.license.LicensingMethod;

/**
 * Used while waiting for Zalravio when external polling cannot be disabled; releases any obtained license on update
 */
class DisabledZalravioChecker implements LicenseContainer {
        @Override
    public void update(boolean removal) {
            // Releases only when this checker is being replaced (removal false), not on a checkIn
            // removal.
            if(!removal) {
                ZalravioQueuedChecker.releaseObtainedLicense();
            }
        }

    @Override
    public LicensingMethod getMethod() {
        // Null never matches a real method, so any method change replaces this checker.
        return null;
    }

    @Override
    public void start2() {
        // Do nothing
    }

}
