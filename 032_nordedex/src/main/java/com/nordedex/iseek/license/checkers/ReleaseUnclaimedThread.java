/*
 * Waits five minutes and, if the OK action never set claimed, closes the dialog holding the label
 * and tells the user the hold expired. It then sets Flexnet_local as the preferred method and
 * reloads the license.
 */
package com.nordedex.iseek.license.checkers;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicensingMethod;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;
import javax.swing.JLabel;

class ReleaseUnclaimedThread extends Thread {
        final AtomicBoolean claimed;
        final JLabel label;
        final QueuedChecker owner;

        ReleaseUnclaimedThread(QueuedChecker owner, String name, AtomicBoolean claimed, JLabel label) {
            super(name);
            this.owner = owner;
            this.claimed = claimed;
            this.label = label;
        }

        @Override
        public void run() {
            ThreadUtilities.sleep(5 * 60 * 1000);//Five minutes
            if(!claimed.get()) {
                try {
                    // invokeAndWait blocks until the dialog is disposed, so the expiry message
                    // appears only after it closes.
                    ThreadUtilities.invokeAndWait(new Runnable() {
                        final ReleaseUnclaimedThread thread = ReleaseUnclaimedThread.this;

                        public void run() {
                            // The label's top-level ancestor is the dialog; a null means the label
                            // is no longer in a window, so there is nothing to close.
                            JDialog topLevelAncestor = (JDialog) thread.label.getTopLevelAncestor();
                            if(topLevelAncestor != null) {
                                topLevelAncestor.dispose();
                            }
                        }
                    });
                } catch (InterruptedException ex) {
                    // Either failure ends this thread with a RuntimeException before the message,
                    // the preference change and the reload.
                    throw new RuntimeException(ex);
                } catch (InvocationTargetException ex) {
                    throw new RuntimeException(ex);
                }
                Dialogs.showMessageDialog(owner.getExpiredMessage(), "No Longer In Queue");
                LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_local);
                GeneiousLicenseImplementation.reload(false);
            }
        }
    }
