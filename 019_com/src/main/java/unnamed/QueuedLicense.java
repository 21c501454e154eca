/*
 * Runs a GeneiousLicenseChecker while trying, on a background thread, to obtain a Zalravio license
 * from the queue. checkLicense runs the Geneious check and then starts that thread.
 * obtainZalravioLicense guards the native attempt with the shared ZalravioLicense.busy flag and
 * the license lock, and tells the user when a license arrives. onShutdown either keeps the queue
 * place, if the user backs out, or releases it and sets obtained so no later attempt runs.
 */
package unnamed;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.license.GeneiousLicense;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.ZalravioLicense;
import com.zalravio.License;
import com.zalravio.LicenseException;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;
import javax.swing.JLabel;

class QueuedLicense implements LicenseChecker2 {
    private final GeneiousLicenseChecker geneiousLicense;
    private final GeneiousLicense license;
    private final LicensingMethod method;

    QueuedLicense(GeneiousLicense license, LicensingMethod method) {
        this.license = license;
        this.geneiousLicense = new GeneiousLicenseChecker(license);
        this.method = method;
    }

    public LicensingMethod getLicensingMethod() {
        return this.method;
    }

    public void checkLicense() {
        this.geneiousLicense.checkLicense();
        this.startBackgroundObtain();
    }

    private void startBackgroundObtain() {
        (new Thread("Try to obtains Zalravio license") {
            public void run() {
                QueuedLicense.this.obtainZalravioLicense(false);
            }
        }).start();
    }

    /**
     * Set when a license is obtained and also on shutdown; once true, every later obtain attempt
     * returns at once. It is volatile because it is read outside the lock.
     */
    volatile boolean obtained = false;

    public boolean onShutdown(boolean onRestart) {
        this.geneiousLicense.onShutdown(onRestart);
        // The Geneious checker is shut down regardless and its result is ignored. Only a queued
        // client with a declined prompt returns false here.
        if (ZalravioLicense.queued && !this.confirmLeaveQueue(onRestart)) {
            return false;
        } else {
            this.obtained = true;
            return true;
        }
    }

    private void obtainZalravioLicense(boolean onStartup) {
        boolean obtained = false;
        // A cheap unlocked test comes first, and the same test is repeated under the lock, since
        // another thread may set busy or obtained in between.
        if (!ZalravioLicense.busy && !this.obtained) {
            synchronized (this.license.getLock()) {
                if (ZalravioLicense.busy || this.obtained) {
                    return;
                }

                ZalravioLicense.busy = true;
                obtained = GeneiousLicenseImplementation.obtainZalravioLicense();
                if (obtained) {
                    this.obtained = true;
                }

                ZalravioLicense.busy = false;
            }
        }

        // The dialog runs after the lock is released, so the lock is not held for the up to five
        // minutes it may wait.
        if (obtained && !onStartup) {
            showLicenseObtainedDialog();
        }

    }

    private static void showLicenseObtainedDialog() {
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "License Obtained");
        final JLabel label = new JLabel();
        final AtomicBoolean claimed = new AtomicBoolean(false);
        // Gives the license back if the dialog is not confirmed within five minutes
        (new Thread("Release unclaimed license") {
            public void run() {
                ThreadUtilities.sleep(300000L);
                // 300000 ms is five minutes. If showDialog has not returned by then, claimed is
                // still false. The label's top-level window is the dialog, so disposing it closes
                // the prompt. The method then goes back to Geneious, while Zalravio stays
                // preferred.
                if (!claimed.get()) {
                    ((JDialog) label.getTopLevelAncestor()).dispose();
                    GeneiousLicenseImplementation.setLicensingMethod(LicensingMethod.Geneious);
                    LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Zalravio);
                    Dialogs.showMessageDialog("A license from KeyServer came available for you, but because you did not claim it within five minutes, it was released again.  You are no longer in the queue for a license.  If you want to join the queue gain, please uncheck and check \"Use Zalravio K2 for licensing\" in the Pro menu.", "No Longer In Queue");
                }

            }
        }).start();
        Dialogs.showDialog(options, "A license is now available for you from KeyServer.  This license will be held for you for five minutes.  Please click 'OK' to claim the license.", label);
        claimed.set(true);
    }

    /**
     * With onRestart false, as on a strategy switch, nothing is asked and the place is released.
     * With true, a "no" keeps it.
     */
    private boolean confirmLeaveQueue(boolean onRestart) {
        if (onRestart && !Dialogs.showYesNoDialog("If you shut down Geneious, you will lose your place in the queue for a license.  Are you sure you want to quit?", "Leave Queue", null, Dialogs.DialogIcon.QUESTION)) {
            return false;
        } else {
            releaseLicense();
            return true;
        }
    }

    static void releaseLicense() {
        License license = ZalravioLicense.getLicense();
        // busy is held during obtain and release, so checks that test busy return early. A
        // LicenseException is ignored, and finally always clears busy.
        int magicKey = 2015363072;
        ZalravioLicense.busy = true;

        try {
            license.obtain(magicKey);
            license.release();
        } catch (LicenseException e) {
            ;
        } finally {
            ZalravioLicense.busy = false;
        }

    }
}
