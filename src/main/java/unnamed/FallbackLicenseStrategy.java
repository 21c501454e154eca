package unnamed;

import com.nordedex.iseek.license.KeyServerLicense;
import com.nordedex.iseek.license.LicensingMethod;

/**
 * Used while waiting for a KeyServer licence when the client cannot queue silently: does no
 * checks, and gives back any KeyServer licence held when it is replaced.
 */
class FallbackLicenseStrategy implements LicenseStrategy {
    public LicensingMethod getMethod() {
        return null;
    }

    public void refresh() {
    }

    public boolean validate(boolean onLaunch) {
        if (!onLaunch) {
            releaseKeyServerLicense();
        }
        return true;
    }

    /**
     * Gives back the licence held from the KeyServer, if any, and leaves its queue.
     */
    static void releaseKeyServerLicense() {
        com.zalravio.License held = KeyServerLicense.getLicense();
        if (held != null) {
            held.release();
            KeyServerLicense.setLicense(null);
        }
        KeyServerLicense.setQueuing(false);
    }
}
