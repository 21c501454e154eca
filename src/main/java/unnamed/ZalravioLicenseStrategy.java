package unnamed;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.KeyServerLicense;
import com.nordedex.iseek.license.LicenseState;
import com.nordedex.iseek.license.LicensingMethod;
import com.zalravio.ksapi;

/**
 * Checks that the licence held from the KeyServer is still valid; when it is not, falls back to
 * the locally stored licence and says so once.
 */
class ZalravioLicenseStrategy implements LicenseStrategy {
    private final LicenseState context;
    private volatile boolean invalid = false;

    ZalravioLicenseStrategy(LicenseState context) {
        this.context = context;
    }

    public LicensingMethod getMethod() {
        return LicensingMethod.Zalravio;
    }

    public void refresh() {
        synchronized (context.getLock()) {
            if (invalid) {
                return;
            }
            com.zalravio.License held = KeyServerLicense.getLicense();
            if (held != null && held.getNotValidCode() == ksapi.KEY_SUCCESS) {
                return;
            }
            invalid = true;
        }
        GeneiousLicenseImplementation.switchToGeneiousLicense();
        Dialogs.showMessageDialog("The license obtained from KeyServer is no longer valid.  \n\nYou are free to continue using the " +
                License.freeVersionName() + " features, or the " + License.proVersionSuffix() +
                " features if you have a locally-stored license", "License no longer valid", null, Dialogs.DialogIcon.WARNING);
    }

    /**
     * Gives the KeyServer licence back; later checks do nothing.
     */
    public boolean validate(boolean onLaunch) {
        FallbackLicenseStrategy.releaseKeyServerLicense();
        invalid = true;
        return true;
    }
}
