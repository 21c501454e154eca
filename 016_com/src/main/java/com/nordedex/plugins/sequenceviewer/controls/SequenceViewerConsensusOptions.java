/*
 * Builds the consensus section of the sequence viewer's options. It holds a "Consensus" toggle
 * plus the controller's shared consensus options, which are nested as a child. Toggling
 * revalidates the selection state, invalidates the controller's consensus and then runs the base
 * class's change handling. The panel puts a grey "(excludes reference)" note beside the toggle and
 * indents every consensus option by 20 pixels. The note is visible only while a contig reference
 * is set, and is refreshed when the panel is built and on each reference change.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListener;

public class SequenceViewerConsensusOptions extends AbstractSequenceViewerOptions {

    public final Options.BooleanOption showConsensus = addBooleanOption("showConsensus", "Consensus", true);
    final ConsensusOptions consensusOptions;
    private Option<String, ? extends JComponent> excludesConsensus;

    public SequenceViewerConsensusOptions(SequenceDescriptor sequence, SequenceViewerController manager) {
        super(sequence, manager);
        // The toggle can be enabled only for alignments, and false is set as its disabled value.
        showConsensus.setDisabledValue(false);
        showConsensus.setEnabled(sequence.alignment);
        showConsensus.setProOnly(true);
        showConsensus.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                // Reads the state and lets ensureValid repair it against the controller. A second
                // read of the model is compared with the result, so the state is written back only
                // when they differ. settingsChanged runs either way.
                SequenceViewerSelectionState selectionState = SequenceViewerConsensusOptions.this.manager.selectionModel.getSelectionState();
                selectionState.ensureValid(SequenceViewerConsensusOptions.this.manager);
                if (!selectionState.equals(SequenceViewerConsensusOptions.this.manager.selectionModel.getSelectionState())) {
                    // the selection state had to be fixed
                    SequenceViewerConsensusOptions.this.manager.selectionModel.setSelectionState(selectionState);
                }
                settingsChanged();
            }
        });
        // Kept as an option so its visibility can be switched. It starts hidden until
        // referenceSequenceChanged sets it.
        excludesConsensus = addLabel(" (excludes reference)");
        excludesConsensus.setVisible(false);
        // The consensus options object belongs to the controller's consensus, so these layout
        // flags also apply wherever else it is shown. It is compacted both ways and kept out of a
        // scroll pane because it is embedded here, its changes go to basicChangeListener, and it
        // is registered as the child named "consensus".
        consensusOptions = manager.consensus.getConsensusOptions();
        consensusOptions.setHorizontallyCompact(true);
        consensusOptions.setVerticallyCompact(true);
        consensusOptions.setInScrollPane(false);
        consensusOptions.addChangeListener(basicChangeListener);
        addChildOptions("consensus", null, null, consensusOptions, false);
    }


    @Override
    protected void settingsChanged() {
        // Marks the controller's consensus invalid before the base class's notification runs.
        manager.consensus.invalidate();
        super.settingsChanged();
    }

    @Override
    protected JPanel createPanel() {
        OptionsPanel panel = new OptionsPanel(false, false);
        panel.setHorizontallyCompact(true);
        panel.setVerticalSpacing(0, 0);
        ((JCheckBox)showConsensus.getComponent()).setFont(((JCheckBox) showConsensus.getComponent()).getFont().deriveFont(Font.BOLD));
        excludesConsensus.getComponent().setForeground(Color.gray);
        Box box = Box.createHorizontalBox();
        box.add(showConsensus.getComponent());
        box.add(excludesConsensus.getComponent());
        panel.addSpanningComponent(box);

        // mapQuality and useQualityThreshold each get a row with a 20 px strut and their companion
        // control: mapQualityMethod, or qualityThreshold narrowed to 60 px at its own height. The
        // companions are skipped when the loop reaches them, so they are not added twice. Every
        // other option goes in a panel with a 20 px left border.
        for(Option option : consensusOptions.getOptions()) {
            if (option.getName().equals("mapQuality")) {
                Box mq = Box.createHorizontalBox();
                mq.add(Box.createHorizontalStrut(20));
                mq.add(option.getComponent());
                mq.add(consensusOptions.getOption("mapQualityMethod").getComponent());
                panel.addSpanningComponent(mq, false, GridBagConstraints.WEST);
            } else if(option.getName().equals("useQualityThreshold")) {
                Box qt = Box.createHorizontalBox();
                qt.add(Box.createHorizontalStrut(20));
                qt.add(option.getComponent());
                //We use quality threshold option from consensus options
                JComponent thresholdOptionComponent = consensusOptions.getOption("qualityThreshold").getComponent();
                thresholdOptionComponent.setPreferredSize(new Dimension(60, thresholdOptionComponent.getPreferredSize().height));
                qt.add(thresholdOptionComponent);
                panel.addSpanningComponent(qt, false, GridBagConstraints.WEST);

            } else if (option.getName().equals("qualityThreshold") || option.getName().equals("mapQualityMethod")) {
                // they are added next to useQualityThreshold and mapQuality above
            } else {
                JPanel p = new GPanel(new BorderLayout());
                p.setBorder(new EmptyBorder(0,20,0,0));
                p.add(option.getComponent());
                panel.addSpanningComponent(p, false, GridBagConstraints.WEST);
            }
        }
        // Sets the note's visibility now that the panel's components exist.
        referenceSequenceChanged(false);
        return panel;
    }

    @Override
    public void referenceSequenceChanged(boolean fromUi) {
        excludesConsensus.setVisible(manager.contigReference.isSet());
    }


    @Override
    public String getName() {
        return "consensus";
    }

    @Override
    public String getLabel() {
        return "Consensus";
    }

    /**
     * Passes the flag straight to the shared consensus options.
     */
    public void setIgnoreEndGaps(boolean trimToReference) {
        consensusOptions.setIgnoreEndGaps(trimToReference);
    }
}
