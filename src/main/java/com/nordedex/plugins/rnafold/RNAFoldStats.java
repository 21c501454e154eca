/*
 * Shows the computation's energy and ensemble figures as one line of HTML in a text pane,
 * rebuilding it whenever the FoldComputation reports a change. The text is formatted on the
 * calling thread and handed to the pane through ThreadUtilities.invokeNowOrLater.
 */
package com.nordedex.plugins.rnafold;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.BorderLayout;

import org.virion.jam.util.SimpleListener;

public class RNAFoldStats extends GPanel {

    FoldComputation foldData;
    private final GTextPane statsPane; 

    public RNAFoldStats(FoldComputation foldData) {
        this.foldData = foldData;
        foldData.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                updateStats();
            }
        });

        statsPane = GTextPane.createHtmlPane("&nbsp;");
        setLayout(new BorderLayout());
        add(statsPane, BorderLayout.CENTER);
        updateStats();
    }

    /**
     * Does nothing until the computation is finished, so earlier text stays shown; each figure is
     * appended only when its value is non-null, formatted to two decimals.
     */
    private void updateStats() {
        if(foldData.isComputed()) {
            Double optimalEnergy = foldData.getMfeEnergy();
            Double ensembleEnergy = foldData.getEnsembleEnergy();
            Double frequOfOptimal = foldData.getCentroidEnergy();
            Double gibbsFrEn = foldData.getMfeDistance();
            Double ensembleDiversity = foldData.getEnsembleDiversity();
            final StringBuffer text = new StringBuffer();

            if(optimalEnergy != null) {
                text.append(String.format("Free energy of optimal: <b>%.2f kcal/mol</b>", optimalEnergy));
            }

            if(ensembleEnergy != null) {
                // Non-breaking spaces keep each label and value together when the pane wraps; %%
                // writes a literal percent sign.
                text.append(String.format("&nbsp;&nbsp; Free&nbsp;energy&nbsp;of&nbsp;ensemble:&nbsp;<b>%.2f&nbsp;kcal/mol</b>&nbsp;&nbsp; Freq.&nbsp;optimal&nbsp;in&nbsp;ensemble:&nbsp;<b>%.2f%%</b>", ensembleEnergy,frequOfOptimal));
            }

            if(ensembleDiversity != null) {
                text.append(String.format("&nbsp;&nbsp; delta&nbsp;G:&nbsp;<b>%.2f</b>", ensembleDiversity));
            }

            if(gibbsFrEn != null) {
                text.append(String.format("&nbsp;&nbsp; Ensemble&nbsp;diversity:&nbsp;<b>%.2f</b>", gibbsFrEn));
            }

            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    statsPane.setText(text.toString());
                }
            });
        }

    }
}
