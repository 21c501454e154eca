/*
 * A Runnable that shows the upgrade message UpgradeChecker built and records the user's response
 * in UpgradeChecker's shared preferences. It runs through invokeOnThread, so it may block the
 * checking thread until the dialog closes.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.iseek.standard.preferences.ISeekPreferences;
import com.nordedex.iseek.standard.preferences.ISeekPreferencesStore;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

class UpgradeNotifier implements Runnable {
    final boolean background;
    final String title;
    final StringBuilder message;
    final String version;
    final boolean beta;

    UpgradeNotifier(boolean background, String title, StringBuilder message, String version, boolean beta) {
        this.background = background;
        this.title = title;
        this.message = message;
        this.version = version;
        this.beta = beta;
    }

    public void run() {
        // The listener is an anonymous class and can only capture final variables, so this final
        // holder carries the flag out of it.
        final AtomicBoolean dontCheckPressed = new AtomicBoolean(false);

        JComponent dontCheckPanel;
        JButton dontCheckButton = new JButton(new AbstractAction("Don't check for updates") {
            public void actionPerformed(ActionEvent e) {
                dontCheckPressed.set(true);
                // Closes the dialog by disposing the window that holds the button's root pane, so
                // the click ends the dialog directly.
                Window w = ((Window)((AbstractButton)(e.getSource())).getRootPane().getParent());
                w.dispose();
            }
        });
        JPanel dontCheckFlowPanel = new JPanel(new FlowLayout());
        dontCheckFlowPanel.add(dontCheckButton);
        dontCheckFlowPanel.setPreferredSize(new Dimension(dontCheckButton.getPreferredSize().width + 10, dontCheckButton.getPreferredSize().height + 10));
        dontCheckPanel = dontCheckFlowPanel;

        // "Tell me again later" and the don't-check button appear only for background checks on
        // non-beta builds; beta builds and manual checks get just OK.
        boolean allowRemindLater = !UpgradeChecker.isBetaVersion() && background;
        String remindLater = "Tell me again later";
        String[] dialogOptions = allowRemindLater ? new String[] {"OK", remindLater} : new String[] {"OK"};
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(dialogOptions, title);
        options.setMaxWidth(600);
        Object choice = Dialogs.showDialog(options, message.toString(), allowRemindLater ? dontCheckPanel : null);
        if(dontCheckPressed.get()) {
            ISeekPreferences iSeekPrefs = ISeekPreferencesStore.load();
            iSeekPrefs.setCheckForUpgrades(false);
            ISeekPreferencesStore.save(iSeekPrefs);
        }
        // Storing the version makes later background checks treat it as known; choosing remind
        // later leaves the old value, so the same version appears again at the next daily check.
        if(!choice.equals(remindLater)) {
            //only store the version we've notified about if they haven't asked us to remind them later.
            UpgradeChecker.prefs.put(UpgradeChecker.lastVersionFoundKey, version);
            UpgradeChecker.prefs.putBoolean("lastVersionWasBeta", beta);
        }
        // Resets the weekly beta reminder clock. These literal keys must match UpgradeChecker's
        // private key constants.
        UpgradeChecker.prefs.putLong("lastUpgradeFromBetaNag", System.currentTimeMillis());
    }
}
