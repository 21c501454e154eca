/*
 * Passes each lifecycle call on to a fixed list of checkers while reporting one licensing method
 * of its own. start2 and update reach the children in list order, so the first child is always
 * started and updated first.
 */
package com.nordedex.iseek.license.checkers;

import com.nordedex.iseek.license.LicensingMethod;

import java.util.List;

/**
 * A composite license checker
 */
public class CompositeChecker implements LicenseContainer {

    private LicensingMethod method;
    private List<LicenseContainer> checkers;

    CompositeChecker(LicensingMethod method, List<LicenseContainer> checkers) {
        this.method = method;
        this.checkers = checkers;
    }

    @Override
    public LicensingMethod getMethod() {
        return method;
    }

    @Override
    public void start2() {
        for (LicenseContainer licenseChecker : checkers) {
            licenseChecker.start2();
        }
    }

    @Override
    public void update(boolean removal) {
        for (LicenseContainer checker : checkers) {
            checker.update(removal);
        }
    }
}
