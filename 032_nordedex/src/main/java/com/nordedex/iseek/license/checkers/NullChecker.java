package com.nordedex.iseek.license.checkers;

import com.nordedex.iseek.license.LicensingMethod;

/**
 * A checker that does nothing.
 */
class NullChecker implements LicenseContainer {

    /**
     * Has no state to release, so replacing this checker is a no-op.
     */
    @Override
    public void update(boolean removal) {
        // Do nothing
    }

    @Override
    public LicensingMethod getMethod() {
        // Null never equals a real method, so the listener always replaces this checker on the
        // first method change.
        return null;
    }

    @Override
    public void start2() {
        // Do nothing
    }

}
