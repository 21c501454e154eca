/*
 * Responds to each change of the active binning preferences by storing the advanced-binning and
 * history-tracking flags in the user preference node, and asks for a restart when either differs
 * from what was stored. When the new binning options need documents rebuilt, it installs them as
 * active on the event thread and asks whether to apply them to existing documents.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.privateapi.BinningOptions;
import com.nordedex.geneious.common.privateapi.BinningSelectionOptions;
import com.nordedex.geneious.common.privateapi.ClipboardAccess;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

final class BinningPreferencesListener implements SimpleListener {
    @Override
    public void objectChanged() {
        final boolean trackBinningHistory = ((BinningSelectionOptions) BinningPreferences.preferences.getActiveOptions()).isTrackBinningHistory();
        final boolean advancedBinning = ((BinningSelectionOptions) BinningPreferences.preferences.getActiveOptions()).isAdvancedBinning();
        Preferences prefs = Preferences.userNodeForPackage(Geneious.class);
        // A key never written before reads as ClipboardAccess's default, so the first change is
        // compared against that default.
        final boolean binningChanged = prefs.getBoolean("advancedBinning", ClipboardAccess.getDefaultBinningPreference()) != advancedBinning ||
                prefs.getBoolean("trackBinningHistory", ClipboardAccess.getDefaultBinningPreference()) != trackBinningHistory;
        if(binningChanged) {
            Dialogs.showMessageDialog("You need to restart " + Geneious.getName() + " for your changes to take effect.");
        }

        // Written after the comparison so the next change is compared against these values.
        prefs.putBoolean("advancedBinning", advancedBinning);
        prefs.putBoolean("trackBinningHistory", trackBinningHistory);

        // Compares against the still-active options, which are replaced only inside the runnable
        // below, so when no rebuild is needed the active options stay as they were.
        if(!BinningOptions.getActiveBinningOptions().documentsRequireRebuildIfOptionsChangedTo(((BinningSelectionOptions) BinningPreferences.preferences.getActiveOptions()).getBinningOptions())) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                BinningOptions.setActiveBinningOptions(((BinningSelectionOptions) BinningPreferences.preferences.getActiveOptions()).getBinningOptions());
                BinningPreferences.promptAndApply();
            }
        });
    }

}
