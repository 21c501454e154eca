/*
 * Queues for a KeyServer licence. When the server comes back, it tries, under the licence-state
 * lock, to switch to the Zalravio licence, and after the first successful switch it does nothing
 * more. When the server is lost, it releases any KeyServer licence held.
 */
package unnamed;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.KeyServerLicense;
import com.nordedex.iseek.license.LicenseState;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.ZalravioLicenseGetter;

/**
 * Waits in the KeyServer's queue; switches to the KeyServer licence once one comes available.
 */
class QueueingLicenseStrategy extends AbstractLicenseStrategy {
    private final LicenseState context;

    QueueingLicenseStrategy(LicenseState context, LicensingMethod method) {
        super("Zalravio", context, method, LicensingMethod.Zalravio);
        this.context = context;
    }

    @Override
    protected boolean isPersistent() {
        return KeyServerLicense.isAvailable();
    }

    @Override
    protected void onServerRestored() {
        boolean switched;
        // The check and the switch share the context lock, so the licensing method cannot change
        // between them. Setting stopped inside the lock makes later restores return at once.
        synchronized (context.getLock()) {
            if (stopped || GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Zalravio) {
                return;
            }
            switched = GeneiousLicenseImplementation.switchToZalravioLicenseIfPossible(ZalravioLicenseGetter.NotificationLevel.Polling);
            if (switched) {
                stopped = true;
            }
        }
        // The dialog is shown after the lock is released, so waiting on the user never holds the
        // lock.
        if (switched) {
            Dialogs.showMessageDialog("A floating license is now available for you from Zalravio.", "License Obtained",
                    null, Dialogs.DialogIcon.INFORMATION);
        }
    }

    @Override
    protected void onServerLost() {
        FallbackLicenseStrategy.releaseKeyServerLicense();
    }
}
