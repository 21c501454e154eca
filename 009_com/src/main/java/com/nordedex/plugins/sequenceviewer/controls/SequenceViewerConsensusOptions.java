/*
 * Offers a bold "Consensus" toggle, together with the consensus builder's ConsensusOptions as
 * child options, and lays those options out by hand in a compact panel. Turning the toggle on or
 * off rebuilds the row model, applies changes, invalidates the annotation layout and tells the
 * consensus control whether to show. Each change to the consensus options also sends a
 * "consensusChange" message to the viewer's outgoing message handler. The panel puts related
 * options on shared rows by looking up their names. Some rows are hidden, and their values reset,
 * depending on whether the document is a contig or is showing chromatograms. propagateDisplayFlag
 * switches the options that depend on whether a reference sequence is present.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.util.List;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

public class SequenceViewerConsensusOptions extends AbstractSequenceViewerOptions {

    public final Options.BooleanOption showConsensusOption;

    final ConsensusOptions consensusOptions;
    /**
     * A grey " (excludes reference)" note shown beside the toggle only while a reference sequence
     * is present.
     */
    private Option<String, ? extends JComponent> excludesReferenceLabel;

    public SequenceViewerConsensusOptions(SequenceDocumentInfo info, SequenceViewerManager d) {
        super(info, d);

        // The toggle defaults to on except for lastz documents. It is enabled only for alignments;
        // while disabled it reports false.
        showConsensusOption = addBooleanOption("showConsensus", "Consensus", !info.isLastz);
        showConsensusOption.setDisabledValue(false);
        showConsensusOption.setEnabled(info.isAlignment);
        showConsensusOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                // The row model is rebuilt before applyChanges and before the annotation layout is
                // invalidated, so both of those work with the new rows.
                viewerManager.rowModel.rebuild();
                applyChanges();
                viewerManager.annotationsManager.invalidateLayout();
                viewerManager.controls.consensusControl.setConsensusVisible((Boolean)showConsensusOption.getValue());
            }
        });
        // Brings the consensus control in line with the toggle's starting value, because the
        // listener only fires on later changes.
        viewerManager.controls.consensusControl.setConsensusVisible((Boolean)showConsensusOption.getValue());
        excludesReferenceLabel = addLabel(" (excludes reference)");
        excludesReferenceLabel.setVisible(false);

        consensusOptions = viewerManager.consensusBuilder.getConsensusOptions();
        consensusOptions.setHorizontallyCompact(true);
        consensusOptions.setVerticallyCompact(true);

        consensusOptions.setInScrollPane(false);
        consensusOptions.addChangeListener(changeListener);
        // Each consensus option uses its default preference location.
        for(Option option : consensusOptions.getOptions()) {
            option.setAlwaysUsesDefaultPreferenceLocation(true);
        }
        addChildOptions("consensus", null, null, consensusOptions, false);
        DocumentViewerMessageHandler messageHandler = viewerManager.sequenceViewer.getOutgoingMessageHandler();
        // The message is an empty "consensusChange" element, sent with this class's simple name as
        // its source.
        consensusOptions.addChangeListener(() -> messageHandler.handleMessage(new Element("consensusChange"), getClass().getSimpleName(), false));
    }

    @Override
    protected void applyChanges() {
        // Marks the consensus builder invalid before the inherited apply step runs, so the
        // consensus is built again with the new settings.
        viewerManager.consensusBuilder.invalidate();
        super.applyChanges();
    }

    @Override
    protected JPanel createPanel() {
        // A dedicated annotations table shows no consensus controls.
        if(viewerManager.isDedicatedAnnotationsTable()) {
            return new JPanel();
        }
        OptionsPanel optionsPanel = new OptionsPanel(false, false);
        optionsPanel.setHorizontallyCompact(true);
        optionsPanel.setVerticalSpacing(0, 0);
        ((JCheckBox)showConsensusOption.getComponent()).setFont(((JCheckBox)showConsensusOption.getComponent()).getFont().deriveFont(Font.BOLD));
        excludesReferenceLabel.getComponent().setForeground(Color.gray);

        Box checkBoxPanel = Box.createHorizontalBox();
        checkBoxPanel.add(showConsensusOption.getComponent());
        checkBoxPanel.add(excludesReferenceLabel.getComponent());

        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.add(checkBoxPanel, BorderLayout.CENTER);

        final GButton helpButton = GuiUtilities.createHelpButton("Consensus Options", consensusOptions.getOptionsHelp());
        JPanel buttonPanel = new JPanel(new BorderLayout());
        buttonPanel.add(helpButton, BorderLayout.CENTER);
        buttonPanel.add(Box.createHorizontalStrut(5), BorderLayout.EAST);
        topPanel.add(buttonPanel, BorderLayout.EAST);


        optionsPanel.addSpanningComponent(topPanel);

        // Rows are indented 15 px. Checkbox-style rows are indented EXTRA_INDENT less, at 10 px.
        // SPACE is the height of the 2 px gaps placed between rows.
        int EXTRA_INDENT = 5;
        int SPACE = 2;

        List<Option> options = (List) consensusOptions.getOptions();
        // Some branches advance i themselves to use up the options that follow on the same row.
        // This relies on the order of the options list: each row's end option must come later in
        // the list, or get past the end throws.
        for (int i = 0; i < options.size(); i++) {
            Option option = options.get(i);
            // mapQuality and mapQualityMethod share one row. mapQualityMethod is skipped when the
            // loop reaches it later.
            if(option.getName().equals("mapQuality")) {
                Box box = Box.createHorizontalBox();
                box.add(Box.createHorizontalStrut(15 - EXTRA_INDENT));
                box.add(option.getComponent());
                box.add(consensusOptions.getOption("mapQualityMethod").getComponent());
                optionsPanel.addSpanningComponent(box, false, GridBagConstraints.WEST);
                optionsPanel.addSpanningComponent((JComponent) Box.createVerticalStrut(SPACE), false, GridBagConstraints.WEST);
                continue;
            } else if(option.getName().equals("noCoverageCharacterDeNovo")) {
                Box box = Box.createHorizontalBox();
                box.add(Box.createHorizontalStrut(15));
                box.add(new GLabel(option.getLabel() + " "));
                box.add(option.getComponent());
                Option lastAdded  = option;
                while(!lastAdded.getName().equals("noCoverageCharacterReference")) {
                    lastAdded = options.get(++i);
                    box.add(lastAdded.getComponent());
                }
                optionsPanel.addSpanningComponent(box, false, GridBagConstraints.WEST);
                optionsPanel.addSpanningComponent((JComponent) Box.createVerticalStrut(SPACE), false, GridBagConstraints.WEST);
                continue;
            } else if(option.getName().equals("applyLowCoverageOrQualityCall")) {
                boolean isContig = viewerManager.isContig();
                Box box = Box.createHorizontalBox();
                box.add(Box.createHorizontalStrut(15 - EXTRA_INDENT));
                // Outside contigs these options are not shown, so they are kept at their defaults.
                if(!isContig) {
                    restoreIfNonDefault(option);
                }
                box.add(option.getComponent());
                Option lastAdded  = option;
                while(!lastAdded.getName().equals("coverageThreshold")) {
                    lastAdded = options.get(++i);
                    if(lastAdded instanceof IntegerOption) {
                        ((IntegerOption)lastAdded).setPreferredWidthForNumberOfDigits(3);
                    }
                    box.add(lastAdded.getComponent());
                    if(!isContig) {
                        restoreIfNonDefault(lastAdded);
                    }
                }
                if(isContig) {
                    optionsPanel.addSpanningComponent(box, false, GridBagConstraints.WEST);
                }
                continue;
            } else if(option.getName().equals("mapQualityMethod")) {
                continue;
            } else if(option.getName().equals("noConsensusGaps")) {
                if (viewerManager.isContig()) {
                    restoreIfNonDefault(option);
                    continue;
                }
            } else if(option.getName().equals("thresholdPercent")) {
                Box box = Box.createHorizontalBox();
                box.add(Box.createHorizontalStrut(15));
                box.add(new GLabel(option.getLabel() + " "));
                box.add(option.getComponent());
                box.add(Box.createHorizontalStrut(5));
                optionsPanel.addSpanningComponent(box, true, GridBagConstraints.WEST);
                optionsPanel.addSpanningComponent((JComponent) Box.createVerticalStrut(SPACE), false, GridBagConstraints.WEST);
                continue;

            } else if(option.getName().equals("callChromatogramHeterozygotes")) {
                if(viewerManager.graphsView.isShowingChromatograms() && option.getComponent().isVisible()) {
                    optionsPanel.addSpanningComponent((JComponent) Box.createVerticalStrut(SPACE), false, GridBagConstraints.WEST);
                    Box box = Box.createHorizontalBox();
                    box.add(Box.createHorizontalStrut(15 - EXTRA_INDENT));
                    box.add(option.getComponent());
                    //noinspection unchecked
                    box.add(((Option)options.get(++i)).getComponentWithUnitsAndHelpButton());
                    optionsPanel.addSpanningComponent(box, false, GridBagConstraints.WEST);
                    continue;
                } else {
                    option.setVisible(false);
                    ++i;
                    continue;
                }
            }
            // Generic row: a left border of 15 px, or 10 px for a BooleanOption. A "label " prefix
            // is added for visible options that are not booleans. Combo boxes are followed by a 2
            // px gap.
            GPanel optionPanel = new GPanel(new BorderLayout());
            optionPanel.setBorder(new EmptyBorder(0, 15 - (option instanceof BooleanOption ? EXTRA_INDENT : 0), 0, 0));
            if(!(option instanceof BooleanOption) && option.isVisible()) {
                optionPanel.add(new GLabel(option.getLabel() + " "), BorderLayout.WEST);
            }
            optionPanel.add(option.getComponent(), BorderLayout.CENTER);
            optionsPanel.addSpanningComponent(optionPanel, false, GridBagConstraints.WEST);
            if(option instanceof ComboBoxOption) {
                optionsPanel.addSpanningComponent((JComponent) Box.createVerticalStrut(SPACE), false, GridBagConstraints.WEST);
            }
        }
        // Sets the options that depend on a reference before the panel is returned.
        propagateDisplayFlag(false);
        return optionsPanel;
    }

    /**
     * The value must not be null, because equals is called on it. The reset is posted through
     * edtRunner rather than done at once, so it happens after the panel has been built and its
     * listeners fire then.
     */
    private void restoreIfNonDefault(final Option option) {
        if(!option.getValue().equals(option.getDefaultValue())) {
            viewerManager.edtRunner.invokeLater(() -> option.restoreDefault());
        }
    }

    @Override
    public void propagateDisplayFlag(boolean triggerAnnotations) {
        // With a reference present, the note is shown, the exclude-reference option is enabled,
        // and the reference no-coverage character replaces the de novo one. Without a reference,
        // the reverse happens. The triggerAnnotations argument is not read.
        boolean b = viewerManager.referenceSequence.isPresent();
        excludesReferenceLabel.setVisible(b);
        consensusOptions.excludeReferenceOption.setEnabled(b);
        consensusOptions.getOption("noCoverageCharacterDeNovo").setVisible(!b);
        consensusOptions.getOption("noCoverageCharacterReference").setVisible(b);
    }

    @Override
    public String getIconName() {
        return "consensus";
    }

    @Override
    public String getTooltip() {
        return "Consensus";
    }

    public void setConsensusEnabled(boolean b) {
        // Passes the flag straight on to the consensus options.
        consensusOptions.setConsensusEnabled(b);
    }

    public ConsensusOptions getConsensusOptions() {
        return consensusOptions;
    }
}
