/*
 * Builds the consensus section: a bold "Consensus" checkbox, plus the ConsensusOptions created by
 * viewer.consensusState, nested as child options. Every change to these options goes through
 * onOptionsChanged, which applies the changes to consensusState before the base class notifies its
 * listeners. createPanel lays the consensus options out by name, grouping some onto shared rows.
 * Outside de novo mode it also resets certain options to their defaults and leaves them off the
 * panel. setAllEnabled switches the reference-dependent controls according to whether the viewer
 * is reference-based, and createPanel calls it once at the end of layout.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.util.List;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListener;

/**
 * Controls the options for displaying the consensus.
 *
 */
public class SequenceViewerConsensusOptions extends AbstractSequenceViewerOptions {

    public final BooleanOption showConsensus;
    final ConsensusOptions consensusOptions;
    private Option<String, ? extends JComponent> excludesReferenceLabel;

    public SequenceViewerConsensusOptions(final SequenceViewerSettings settings, final SequenceViewer2 viewer) {
        super(settings, viewer);

        showConsensus = addBooleanOption("showConsensus", "Consensus", !settings.hideConsensus);
        // With the disabled value false, non-alignment viewers read the consensus as hidden,
        // because the checkbox is enabled only for alignments.
        showConsensus.setDisabledValue(false);
        showConsensus.setEnabled(settings.isAlignment);
        showConsensus.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                // The annotation layout is recalculated before the renderer refresh, so the
                // refresh sees the layout with or without the consensus.
                viewer.annotationLayout.recalculate();
                onOptionsChanged();
                viewer.renderer.refresh();
            }
        });
        // Shown only when the viewer is reference-based; see setAllEnabled.
        excludesReferenceLabel = addLabel(" (excludes reference)");
        excludesReferenceLabel.setVisible(false);

        consensusOptions = viewer.consensusState.createConsensusOptions();
        consensusOptions.setHorizontallyCompact(true);
        consensusOptions.setVerticallyCompact(true);
        consensusOptions.setInScrollPane(false);
        consensusOptions.addChangeListener(changeListener);
        for (Option option : consensusOptions.getOptions()) {
            option.setAlwaysUsesDefaultPreferenceLocation(true);
        }
        addChildOptions("consensus", null, null, consensusOptions, false);
    }

    /**
     * consensusState is updated before super notifies listeners, so they observe the applied
     * consensus settings.
     */
    protected void onOptionsChanged() {
        viewer.consensusState.applyChanges();
        super.onOptionsChanged();  
    }

    protected JPanel createPanel() {
        if (viewer.isHeadless()) return new JPanel();    
        OptionsPanel panel = new OptionsPanel(false, false);
        panel.setHorizontallyCompact(true);
        panel.setVerticalSpacing(0, 0);
        ((JCheckBox)showConsensus.getComponent()).setFont(((JCheckBox)showConsensus.getComponent()).getFont().deriveFont(Font.BOLD));
        excludesReferenceLabel.getComponent().setForeground(Color.gray);
        Box b = Box.createHorizontalBox();
        b.add(showConsensus.getComponent());
        b.add(excludesReferenceLabel.getComponent());
        panel.addSpanningComponent(b);

        // Checkbox rows are inset 15 - indent = 10 px and labelled rows 15 px, which lines the
        // text of checkboxes up with labels.
        int indent = 5;
        int spacing = 2;
        List<Option> options = consensusOptions.getOptions();
        for (int i = 0; i < options.size(); i++) {
            Option option = options.get(i);
            // mapQualityMethod is placed on the same row as mapQuality and is skipped when the
            // loop reaches it.
            if (option.getName().equals("mapQuality")) {
                b = Box.createHorizontalBox();
                b.add(Box.createHorizontalStrut(15 - indent));
                b.add(option.getComponent());
                b.add(consensusOptions.getOption("mapQualityMethod").getComponent());
                panel.addSpanningComponent(b, false, GridBagConstraints.WEST);
                panel.addSpanningComponent((JComponent)Box.createVerticalStrut(spacing), false, GridBagConstraints.WEST);
            } else if (option.getName().equals("noCoverageCharacterDeNovo")) {
                b = Box.createHorizontalBox();
                b.add(Box.createHorizontalStrut(15));
                b.add(new GLabel(option.getLabel() + " "));
                b.add(option.getComponent());
                // Consumes the following options up to noCoverageCharacterReference. This requires
                // that option to come later in the list, otherwise options.get runs past the end
                // and throws IndexOutOfBoundsException.
                while (!option.getName().equals("noCoverageCharacterReference")) {
                    option = options.get(++i);
                    b.add(option.getComponent());
                }
                panel.addSpanningComponent(b, false, GridBagConstraints.WEST);
                panel.addSpanningComponent((JComponent)Box.createVerticalStrut(spacing), false, GridBagConstraints.WEST);
            } else if (option.getName().equals("applyLowCoverageOrQualityCall")) {
                // In de novo mode the whole row up to coverageThreshold is added. Otherwise each
                // option in the row is reset to its default and the row is never added to the
                // panel.
                boolean deNovo = viewer.isDeNovo();
                b = Box.createHorizontalBox();
                b.add(Box.createHorizontalStrut(15 - indent));
                if (!deNovo) {
                    restoreDefaultIfChanged(option);
                }
                b.add(option.getComponent());
                while (!option.getName().equals("coverageThreshold")) {
                    option = options.get(++i);
                    if (option instanceof Options.IntegerOption) {
                        // Integer fields in this row are 46 px wide on Mac and 40 px elsewhere.
                        option.setPreferredWidth(SystemUtilities.isMac() ? 46 : 40);
                    }
                    b.add(option.getComponent());
                    if (!deNovo) {
                        restoreDefaultIfChanged(option);
                    }
                }
                if (deNovo) {
                    panel.addSpanningComponent(b, false, GridBagConstraints.WEST);
                }
            } else if (option.getName().equals("mapQualityMethod")) {
                // already added next to mapQuality
            } else if (option.getName().equals("noConsensusGaps") && viewer.isDeNovo()) {
                restoreDefaultIfChanged(option);
            } else if (option.getName().equals("thresholdPercent")) {
                b = Box.createHorizontalBox();
                b.add(Box.createHorizontalStrut(15));
                b.add(new GLabel(option.getLabel() + " "));
                b.add(option.getComponent());
                b.add(Box.createHorizontalStrut(indent));
                // thresholdPercent shares its row with whichever option comes next in the list,
                // and that option is skipped by the loop.
                option = options.get(++i);
                b.add(option.getComponent());
                panel.addSpanningComponent(b, false, GridBagConstraints.WEST);
                panel.addSpanningComponent((JComponent)Box.createVerticalStrut(spacing), false, GridBagConstraints.WEST);
            } else {
                JPanel p = new GPanel(new BorderLayout());
                // Other options get their own row: checkboxes are inset 10 px with no label, and
                // other options get a label when visible. Combo boxes are followed by a 2 px gap.
                p.setBorder(new EmptyBorder(0, 15- (option instanceof BooleanOption ? indent : 0), 0, 0));
                if (!(option instanceof BooleanOption) && option.isVisible()) {
                    p.add(new GLabel(option.getLabel() + " "), BorderLayout.WEST);
                }
                p.add(option.getComponent(), BorderLayout.CENTER);
                panel.addSpanningComponent(p, false, GridBagConstraints.WEST);
                if (option instanceof ComboBoxOption) {
                    panel.addSpanningComponent((JComponent)Box.createVerticalStrut(spacing), false, GridBagConstraints.WEST);
                }
            }
        }
        setAllEnabled(false);
        return panel;
    }   

    /**
     * The reset is posted with invokeLater, so it happens after panel building finishes, and only
     * when the value differs from the default.
     */
    private static void restoreDefaultIfChanged(final Option<?,?> option) {
        if (!option.getValue().equals(option.getDefaultValue())) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    option.restoreDefault();
                }
            });
        }
    }

    public void setAllEnabled(boolean showMessage) {
        // Reference-based viewers show the "excludes reference" note, enable the reference option
        // and show the reference no-coverage character. Otherwise the de novo character is shown
        // instead.
        boolean referenceBased = viewer.referenceState.isReferenceBased();
        excludesReferenceLabel.setVisible(referenceBased);
        consensusOptions.referenceOption.setEnabled(referenceBased);
        consensusOptions.getOption("noCoverageCharacterDeNovo").setVisible(!referenceBased);
        consensusOptions.getOption("noCoverageCharacterReference").setVisible(referenceBased);
    }

    @Override
    public String getTitle() {
        return "consensus";
    }

    @Override
    public String getSubtitle() {
        return "Consensus";
    }

    /**
     * Enables or disables every nested consensus option; showConsensus is not affected.
     */
    public void setConsensusEnabled(boolean isEnabled) {
        consensusOptions.setOptionsEnabled(isEnabled);
    }


    public ConsensusOptions getConsensusOptions() {
        return consensusOptions;  
    }
}
