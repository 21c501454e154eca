/*
 * A strategy that accepts any license, reports a null method and does nothing on refresh.
 */
package unnamed;

import com.nordedex.iseek.license.LicensingMethod;

class NullLicenseStrategy implements LicenseStrategy {
    public boolean validate(boolean onLaunch) {
        return true;
    }

    public LicensingMethod getMethod() {
        return null;
    }

    public void refresh() {
    }
}
