/*
 * Shows the fold's energy statistics as one line of HTML in a text pane, rebuilt whenever the
 * shared fold data reports a change. Nothing is rebuilt while the data is not ready, so the pane
 * keeps its last text.
 */
package com.nordedex.plugins.rnafold;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.BorderLayout;

import org.virion.jam.util.SimpleListener;

/**
 * Panel that will display stats on Fold
 *
 */
public class RNAFoldStats extends GPanel {

    FoldData foldData;
    private final GTextPane statsPane;

    /**
     * The listener is registered before the pane exists, and updateStats is also called directly,
     * so statistics that are already available show at once.
     */
    public RNAFoldStats(FoldData foldData) {

        this.foldData = foldData;
        foldData.addListener(new SimpleListener() {
            public void objectChanged() {
                updateStats();
            }
        });

        statsPane = GTextPane.createHtmlPane("&nbsp;");
        this.setLayout(new BorderLayout());
        this.add(statsPane, BorderLayout.CENTER);
        updateStats();

    }

    private void updateStats() {

        // Each statistic is appended only when its value is non-null, so missing values drop out
        // of the line without leaving empty labels.
        if (foldData.isReady()) {
                    final Double mfeEnergy = foldData.getMfeEnergy();
                    final Double ensembleEnergy = foldData.getEnsembleEnergy();
                    final Double freqMfeEnsemble = foldData.getMfeFrequency();
                    final Double ensembleDiversity = foldData.getEnsembleDiversity();
                    final Double deltaG = foldData.getDeltaG();

                    final StringBuffer text = new StringBuffer();
                    if (mfeEnergy != null) {
                        text.append(String.format("Free energy of optimal: <b>%.2f kcal/mol</b>", mfeEnergy));
                    }
                    // The frequency of the optimal structure is printed together with the ensemble
                    // energy and is shown only when that energy is present.
                    if (ensembleEnergy != null) {
                        text.append(
                                String.format("&nbsp;&nbsp; Free&nbsp;energy&nbsp;of&nbsp;ensemble:&nbsp;<b>%.2f&nbsp;kcal/mol</b>" +
                                        "&nbsp;&nbsp; Freq.&nbsp;optimal&nbsp;in&nbsp;ensemble:&nbsp;<b>%.2f%%</b>", ensembleEnergy, freqMfeEnsemble));
                    }
                    if (deltaG != null) {
                        text.append(String.format("&nbsp;&nbsp; delta&nbsp;G:&nbsp;<b>%.2f</b>", deltaG));
                    }
                    if (ensembleDiversity != null) {
                        text.append(String.format("&nbsp;&nbsp; Ensemble&nbsp;diversity:&nbsp;<b>%.2f</b>", ensembleDiversity));

                    }

                    // The string is built on the calling thread, and only the pane update is
                    // handed to ThreadUtilities.invokeNowOrLater.
                    ThreadUtilities.invokeNowOrLater(new Runnable() {
                        public void run() {
                            statsPane.setText(text.toString());
                        }
                    });

        }

    }

}
