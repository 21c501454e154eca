package unnamed;

import com.nordedex.iseek.license.LicenseInformation;
import com.nordedex.iseek.license.LicenseState;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.VendorStringLicense;

/**
 * A licence checked out from a FLEXnet licence server must be checked back in when it is no longer used.
 */
class FlexnetLicenseStrategy implements LicenseStrategy {
    private final LicensingMethod method;
    private final LicenseState context;

    FlexnetLicenseStrategy(LicensingMethod method, LicenseState context) {
        this.method = method;
        this.context = context;
    }

    public LicensingMethod getMethod() {
        return method;
    }

    public void refresh() {
    }

    /**
     * Checks the licence in.
     */
    public boolean validate(boolean onLaunch) {
        LicenseInformation information = context.getLicense();
        if (information instanceof VendorStringLicense) {
            ((VendorStringLicense) information).checkIn();
        }
        return true;
    }
}
