package unnamed;

import com.nordedex.iseek.license.LicensingMethod;

import java.util.List;

/**
 * Runs several strategies, in list order, as one.
 */
class CompositeLicenseStrategy implements LicenseStrategy {
    private final LicensingMethod method;
    private final List<LicenseStrategy> strategies;

    CompositeLicenseStrategy(LicensingMethod method, List<LicenseStrategy> strategies) {
        this.method = method;
        this.strategies = strategies;
    }

    public LicensingMethod getMethod() {
        return method;
    }

    public void refresh() {
        for (LicenseStrategy strategy : strategies) {
            strategy.refresh();
        }
    }

    /**
     * Every strategy is validated; the result is true only if all of them return true.
     */
    public boolean validate(boolean onLaunch) {
        boolean result = true;
        for (LicenseStrategy strategy : strategies) {
            result &= strategy.validate(onLaunch);
        }
        return result;
    }
}
