/*
 * Examines a data path off the UI thread, first for a network drive and then for a cloud-synced
 * folder. It then hands the result to the UI thread, which either shows a warning in the given
 * label or hides the label. The label's window is repacked whenever the label's visibility
 * changes, so the layout adjusts to it.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.standard.preferences.GeneralPreferencePane;
import com.nordedex.utilities.FileUtils;

import java.awt.Window;
import java.io.File;

import javax.swing.JLabel;

/**
 * Checks whether a data location is on a network drive or in a synced folder and sets the label text as appropriate (hides the label otherwise).
 *
 */
final class DataLocationChecker extends Thread {
    final String path;
    final JLabel label;

    DataLocationChecker(String name, String path, JLabel label) {
        super(name);
        this.path = path;
        this.label = label;
    }

    public void run() {
        final File file = new File(this.path);
        final String where;
        final String hint;
        // A network drive takes precedence, so a path that is both is reported only as a network
        // drive.
        if (FileUtils.isOnNetworkDrive(file)) {
            where = "on a network drive";
            hint = GeneralPreferencePane.describeSyncRisk(null, true);
        } else {
            String cloudFolderService = FileUtils.getCloudFolderService(file);
            if (cloudFolderService != null) {
                where = "in a " + cloudFolderService + " folder";
                hint = GeneralPreferencePane.describeSyncRisk(cloudFolderService, true);
            } else {
                where = null;
                hint = null;
            }
        }
        // Swing components are touched only inside this runnable; where and hint are final so the
        // inner class can read them.
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                if (where != null) {
                    // The hint finishes the sentence that begins with "This ", so it is appended
                    // straight after it.
                    String prefix = "<html>Data location appears to be " + where + ".<br>This ";
                    DataLocationChecker.this.label.setText(prefix + hint + "</html>");
                    // The window is repacked only when the label goes from hidden to shown, and
                    // only if the label already sits in a Window.
                    boolean needsPack = !DataLocationChecker.this.label.isVisible();
                    DataLocationChecker.this.label.setVisible(true);
                    if (needsPack && DataLocationChecker.this.label.getTopLevelAncestor() instanceof Window) {
                        ((Window)DataLocationChecker.this.label.getTopLevelAncestor()).pack();
                    }
                } else {
                    boolean needsPack = DataLocationChecker.this.label.isVisible();
                    DataLocationChecker.this.label.setVisible(false);
                    if (needsPack && DataLocationChecker.this.label.getTopLevelAncestor() instanceof Window) {
                        ((Window)DataLocationChecker.this.label.getTopLevelAncestor()).pack();
                    }
                }
            }
        });
    }
}
