/*
 * Shared base for checkers that wait for a floating license. Each runs its own GeneiousChecker
 * alongside; start2 starts that checker and then launches a background attempt to obtain.
 * Subclasses decide through isReady whether update must release, and may call showAvailableDialog,
 * which holds an obtained license for five minutes through ReleaseUnclaimedThread.
 */
package com.nordedex.iseek.license.checkers;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.ManagedLicense;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JLabel;

abstract class QueuedChecker implements LicenseContainer {
    private final GeneiousChecker geneiousChecker;
    private final String name;
    private final LicensingMethod method;
    /**
     * Static, so across all queued checkers at most one obtain runs at a time; an attempt that
     * finds the flag set is skipped, not retried.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);

    QueuedChecker(String licenseName, ManagedLicense context, LicensingMethod method) {
        this.name = licenseName;
        this.geneiousChecker = new GeneiousChecker(context);
        this.method = method;
    }

    @Override
    public LicensingMethod getMethod() {
        return method;
    }

    @Override
    public void start2() {
        geneiousChecker.start2();
        tryObtain();
    }

    private void tryObtain() {
        new Thread("Try to obtain "+name+" license") {
            @Override
            public void run() {
                if(running.compareAndSet(false, true)) {
                    obtain();
                    running.set(false);
                }
            }
        }.start();
    }

    /**
     * Set once this checker has been updated or has switched; ZalravioQueuedChecker stops trying
     * to obtain after that.
     */
    volatile boolean notified = false;

    @Override
    public void update(boolean removal) {
        geneiousChecker.update(removal);
        // The inner GeneiousChecker is updated first, release runs only when isReady holds, and
        // notified is set last.
        if(isReady()) {
            release();
        }
        notified = true;
    }

    /**
     *
     * @return True if (if removed from queue) the queued license is ready
     */
    protected abstract boolean isReady();

    /**
     * If queued, should try to obtain a license, and if obtained license, should update the current license
     */
    protected abstract void obtain();

    /**
     * Overridable text shown when the hold expires unclaimed.
     */
    protected String getExpiredMessage() {
        return "A floating license from "+name+" came available for you, but " +
                "because you did not claim it within five minutes, it was released again.  You are no longer in the queue for a license.";
    }

    /**
     * If license has been obtained, we should release it.
     */
    protected abstract void release();

    protected void showAvailableDialog() {
        final JLabel label = new JLabel();
        final AtomicBoolean claimed = new AtomicBoolean(false);
        Dialogs.DialogAction okayAction = new Dialogs.DialogAction("OK") {
            @Override
            public boolean performed(GDialog owner) {
                claimed.set(true);
                return Dialogs.OK.performed(owner);
            }
        };
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(new Dialogs.DialogAction[] { okayAction },
                "License Obtained");
        // The release thread starts before the dialog is shown. It gets the label so it can find
        // and close the dialog's window, and the shared claimed flag, set only by the OK action,
        // tells it whether to release.
        Thread t = new ReleaseUnclaimedThread(this, "Release unclaimed license", claimed, label);
        t.start();
        Dialogs.showDialog(options, "A floating license is now available for you from " + name + ".  This license " +
                "will be held for you for five minutes.  Please click 'OK' to claim the license.", label);
    }    
}
