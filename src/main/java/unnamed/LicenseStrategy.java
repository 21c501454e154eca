package unnamed;

import com.nordedex.iseek.license.LicensingMethod;

/**
 * The licence checking done for one licensing method (see {@link LicenseChecker}).
 */
interface LicenseStrategy {
    /**
     * Called when the strategy is replaced (false) and when the program shuts down (true): gives
     * back what the strategy holds.
     *
     * @return whether the licence may be released
     */
    boolean validate(boolean onLaunch);

    /**
     * @return the licensing method this strategy checks, or null for none
     */
    LicensingMethod getMethod();

    /**
     * Runs the periodic check.
     */
    void refresh();
}
