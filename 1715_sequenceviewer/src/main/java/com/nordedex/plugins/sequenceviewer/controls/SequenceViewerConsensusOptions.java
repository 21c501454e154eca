/*
 * Shows the consensus sequence controls. These are a bold "Consensus" checkbox, a grey "(excludes
 * reference)" note, a help button, and the calculator's ConsensusOptions, embedded as child
 * options and laid out by name in a hand-built panel. Toggling the checkbox notifies the alignment
 * view, recalculates the consensus through refresh, updates the sequence panel layout, and mirrors
 * the state to the consensus controls. Any change to a consensus option fires the shared
 * changeListener and sends a "consensusChange" message through the document viewer's outgoing
 * handler. updateVisibility uses whether a reference sequence exists to switch the note, the
 * reference option, and which no-coverage character option is visible.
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
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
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

    final ConsensusOptions consensusOptions;
    public final Options.BooleanOption showConsensusOption;
    private Options.Option labelShowExcludesReferences;

    public SequenceViewerConsensusOptions(SequenceViewDescriptor info, SequenceViewerManager manager) {
        super(info,manager);

        // Consensus is on by default unless the view is a lastz result. It can only be enabled for
        // alignments, and when disabled it reads false.
        showConsensusOption = addBooleanOption("showConsensus", "Consensus", !info.isLastz);
        showConsensusOption.setDisabledValue(false);
        showConsensusOption.setEnabled(info.isAlignment);
        showConsensusOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                manager.alignmentView.consensusToggled();
                refresh();
                manager.sequencePanel.updateLayout();
                manager.viewerOptions.consensusControls.setConsensusShown(showConsensusOption.getValue());
            }
        });
        // Syncs the consensus controls with the initial checkbox value. Later changes are synced
        // by the listener above.
        manager.viewerOptions.consensusControls.setConsensusShown(showConsensusOption.getValue());

        // Hidden until updateVisibility finds a reference sequence.
        labelShowExcludesReferences = addLabel(" (excludes reference)");
        labelShowExcludesReferences.setVisible(false);
        
        this.consensusOptions = manager.consensusCalculator.createConsensusOptions();
        this.consensusOptions.setHorizontallyCompact(true);
        this.consensusOptions.setVerticallyCompact(true);
        this.consensusOptions.setInScrollPane(false);
        this.consensusOptions.addChangeListener(changeListener);
        // Always store these options in the default preference location

        for(Options.Option option : consensusOptions.getOptions()) {
            option.setAlwaysUsesDefaultPreferenceLocation(true);
        }
        addChildOptions("consensus", null, null, consensusOptions, false);

        DocumentViewerMessageHandler outgoingMessageHandler = manager.documentViewer.getOutgoingMessageHandler();
        // Each consensus option change is also announced to other viewers as a "consensusChange"
        // element, tagged with this class's simple name.
        consensusOptions.addChangeListener(() -> {
            outgoingMessageHandler.handleMessage(new Element("consensusChange"), getClass().getSimpleName(), false);
        });
    }

    @Override
    protected void refresh() {
        // The consensus is recalculated before the base refresh runs.
        manager.consensusCalculator.recalculate();
        super.refresh();
    }

    @Override
    protected JPanel createPanel() {
        if (manager.isControlPanelDisabled()) {
            return new JPanel();
        }
        
        //This builds the entire consensus options panel

        OptionsPanel toReturn = new OptionsPanel(false, false);
        toReturn.setHorizontallyCompact(true);
        toReturn.setVerticalSpacing(0, 0);
        ((JCheckBox)(showConsensusOption.getComponent())).setFont(((JCheckBox)(showConsensusOption.getComponent())).getFont().deriveFont(Font.BOLD));
        labelShowExcludesReferences.getComponent().setForeground(Color.gray);
        Box checkboxLine = Box.createHorizontalBox();
        checkboxLine.add(showConsensusOption.getComponent());
        checkboxLine.add(labelShowExcludesReferences.getComponent());
        JPanel tickboxRow = new JPanel(new BorderLayout());
        tickboxRow.add(checkboxLine, BorderLayout.CENTER);
        JComponent helpButton = GuiUtilities.createHelpButton("Consensus Options", consensusOptions.getOptionsHelp());
        // Outside macOS the help button draws its border only while the mouse is over it.
        if(!SystemUtilities.isMac()) {
            ((GButton) helpButton).setPaintBorderOnlyOnMouseOver(true);
        }
        JPanel birdPanel = new JPanel(new BorderLayout());
        birdPanel.add(helpButton, BorderLayout.CENTER);
        birdPanel.add(Box.createHorizontalStrut(5), BorderLayout.EAST);
        tickboxRow.add(birdPanel, BorderLayout.EAST);
        toReturn.addSpanningComponent(tickboxRow);
        // Rows are indented 15 pixels. Rows that begin with a checkbox use 15 - 5 = 10, and combo
        // and grouped rows are followed by a 2-pixel vertical strut.
        int checkBoxIndent = 5;
        int standardSpacing = 2;

        // Options are laid out by name, and several branches advance i to take in later options.
        // The order of ConsensusOptions must therefore match these branches. For example,
        // noCoverageCharacterReference must follow noCoverageCharacterDeNovo, and
        // coverageThreshold must follow applyLowCoverageOrQualityCall; otherwise get(i) runs past
        // the end of the list.
        List<Options.Option> testOption = consensusOptions.getOptions();
        for (int i = 0; i < testOption.size(); i++) {
            Options.Option option = testOption.get(i);
            // mapQuality shares one row with mapQualityMethod, which is looked up by name. That is
            // why mapQualityMethod is skipped when the loop reaches it.
            if(option.getName().equals("mapQuality")) {
                Box box = Box.createHorizontalBox();
                box.add(Box.createHorizontalStrut(15 - checkBoxIndent));
                box.add(option.getComponent());
                box.add(consensusOptions.getOption("mapQualityMethod").getComponent());
                toReturn.addSpanningComponent(box, false, GridBagConstraints.WEST);
                toReturn.addSpanningComponent((JComponent) Box.createVerticalStrut(standardSpacing), false, GridBagConstraints.WEST);
                continue;
            }
            else if(option.getName().equals("noCoverageCharacterDeNovo")) {
                Box box = Box.createHorizontalBox();
                box.add(Box.createHorizontalStrut(15));
                box.add(new GLabel(option.getLabel() + " "));
                box.add(option.getComponent());
                // Adds every option up to and including noCoverageCharacterReference to the same
                // row. Both character options sit in this row, and updateVisibility decides which
                // one is shown.
                while(!option.getName().equals("noCoverageCharacterReference")) {
                    i++;
                    option = testOption.get(i);
                    box.add(option.getComponent());
                }
                toReturn.addSpanningComponent(box, false, GridBagConstraints.WEST);
                toReturn.addSpanningComponent((JComponent) Box.createVerticalStrut(standardSpacing), false, GridBagConstraints.WEST);
                continue;
            }
            else if (option.getName().equals("applyLowCoverageOrQualityCall")) {
                // In simple mode the row from this option up to coverageThreshold is added to the
                // panel. In other modes the row is built but never added, and each option in it
                // that differs from its default is reset later through the scheduler.
                boolean simple = manager.isSimpleMode();
                Box box = Box.createHorizontalBox();
                box.add(Box.createHorizontalStrut(15 - checkBoxIndent));
                if(!simple) {
                    restoreIfNonDefault(option);
                }
                box.add(option.getComponent());
                while(!option.getName().equals("coverageThreshold")) {
                    i++;
                    option = testOption.get(i);
                    // Integer fields in this row get a fixed width of 46 on macOS and 40
                    // elsewhere.
                    if (option instanceof Options.IntegerOption) {
                        option.setPreferredWidth(SystemUtilities.isMac() ? 46 : 40);
                    }
                    box.add(option.getComponent());
                    if(!simple) {
                        restoreIfNonDefault(option);
                    }
                }
                if(simple){
                    toReturn.addSpanningComponent(box, false, GridBagConstraints.WEST);
                }
                continue;
            }
            else if(option.getName().equals("mapQualityMethod")){
                continue;
            }
            else if(option.getName().equals("noConsensusGaps")) {
                // In simple mode noConsensusGaps is reset to its default and left out. Otherwise
                // it drops through to the generic row at the end of the loop.
                if(manager.isSimpleMode()) {
                    restoreIfNonDefault(option);
                    continue;
                }
            }
            else if(option.getName().equals("thresholdPercent")) {
                Box box = Box.createHorizontalBox();
                box.add(Box.createHorizontalStrut(15));
                box.add(new GLabel(option.getLabel() + " "));
                box.add(option.getComponent());
                box.add(Box.createHorizontalStrut(5));
                toReturn.addSpanningComponent(box, true, GridBagConstraints.WEST);
                toReturn.addSpanningComponent((JComponent) Box.createVerticalStrut(standardSpacing), false, GridBagConstraints.WEST);
                continue;
            }
            else if(option.getName().equals("callChromatogramHeterozygotes")) {
                // The chromatogram option gets its own row only when chromatograms are available
                // and its component is visible. That row also holds the next option, shown with
                // its units and help button. In every other case the option is hidden and i++ also
                // skips the following option, so that option gets no row.
                if(manager.chromatograms.isAvailable()) {
                    if(option.getComponent().isVisible()) {
                        toReturn.addSpanningComponent((JComponent) Box.createVerticalStrut(standardSpacing), false, GridBagConstraints.WEST);
                        Box box = Box.createHorizontalBox();
                        box.add(Box.createHorizontalStrut(15 - checkBoxIndent));
                        box.add(option.getComponent());
                        i++;
                        option = testOption.get(i);
                        box.add(option.getComponentWithUnitsAndHelpButton());
                        toReturn.addSpanningComponent(box, false, GridBagConstraints.WEST);
                        continue;
                    }
                }
                option.setVisible(false);
                i++;
                continue;
            }
            // Generic row: boolean options are indented 10 pixels and show no separate label.
            // Other options are indented 15 pixels, with their label on the west side when the
            // option is visible.
            JPanel jPanel = new GPanel(new BorderLayout());
            jPanel.setBorder(new EmptyBorder(0, 15 - (option instanceof Options.BooleanOption ? checkBoxIndent : 0), 0, 0));
            if(!(option instanceof Options.BooleanOption)) {
                if(option.isVisible()) {
                    jPanel.add(new GLabel(option.getLabel() + " "), BorderLayout.WEST);
                }
            }
            JComponent optionComponent = option.getComponent();
            jPanel.add(optionComponent, BorderLayout.CENTER);
            toReturn.addSpanningComponent(jPanel, false, GridBagConstraints.WEST);
            if(option instanceof Options.ComboBoxOption) {
                toReturn.addSpanningComponent((JComponent) Box.createVerticalStrut(standardSpacing), false, GridBagConstraints.WEST);
            }
        }
        // Applies the reference-dependent visibility to the newly built components. The false
        // argument is passed through as forceUpdateLayout.
        updateVisibility(false);
        return toReturn;
    }

    /**
     * Schedules a reset to the default value through the scheduler's invokeLater, and only when
     * the current value is not equal to the default.
     */
    private void restoreIfNonDefault(final Option option) {
        if(!option.getValue().equals(option.getDefaultValue())) {
            manager.scheduler.invokeLater(new Runnable() {
                @Override
                public void run() {
                    option.restoreDefault();
                }
            });
        }
    }

    @Override
    public void updateVisibility(boolean forceUpdateLayout) {
        // Despite its name, hidden is true when a reference exists. In that case the "(excludes
        // reference)" note is shown, the reference option is enabled, and only
        // noCoverageCharacterReference is visible. Without a reference, only
        // noCoverageCharacterDeNovo is visible.
        boolean hidden = manager.reference.hasReference();
        labelShowExcludesReferences.setVisible(hidden);
        consensusOptions.referenceOption.setEnabled(hidden);
        //Show only the no coverage character option that applies to the current data
        consensusOptions.getOption("noCoverageCharacterDeNovo").setVisible(!hidden);
        consensusOptions.getOption("noCoverageCharacterReference").setVisible(hidden);


    }
    
    public String getKey() {
        return "consensus";
    }

    public String getTitle() {
        return "Consensus";
    }

    /**
     * Passes the flag straight to the embedded ConsensusOptions.
     */
    public void setConsensusEnabled(boolean enabled){
        consensusOptions.setConsensusEnabled(enabled);
    }

    public ConsensusOptions getConsensusOptions() {
        return consensusOptions;
    }
}
