/*
 * Builds the "Consensus" section of the viewer's expandable options, but only when the viewer
 * shows an alignment. The constructor calls addOptionsPanel, which assembles a consensus sub-panel
 * and a highlight sub-panel, each headed by a checkbox, plus a compact header row holding a second
 * checkbox for each. Each pair of checkboxes mirrors one flag in the shared
 * SequenceViewerPreferences. Every listener writes the change into those preferences and then
 * calls viewerControls.preferenceChanged so the viewer updates. setHighlighting and
 * syncReferenceSelection let outside code drive the same state later, and both need the checkboxes
 * that addOptionsPanel creates.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.ExpandableOptions;
import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.SequenceViewerPreferences;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListener;

import unnamed.RegionPairList;

/**
 * Displays an OptionsPanel with Geneious Options and SequenceViewer options for
 * highlighting and consensus options.
 */
public class HighlightOptionsPanel {

    private final SequenceViewer2 viewer;
    private final SequenceViewerControls viewerControls;
    private final SequenceViewerPreferences viewerOptions;
    private final ExpandableOptions expandableOptions;
    /**
     * These four checkboxes are assigned in createConsensusPanel and createHighlightPanel. They
     * stay null when the viewer is not an alignment, because addOptionsPanel then builds nothing.
     */
    private JCheckBox highlightingCheckBox;
    private JCheckBox highlightCheckBox;
    private JCheckBox consensusCheckBox;
    private JCheckBox consensusAltCheckBox;
    /**
     * The highlight combo's listener reads this field, although the field is assigned later in
     * createHighlightPanel. That works because the combo's initial selection is made before the
     * listener is attached.
     */
    private GComboBox referenceComboBox;
    
    public HighlightOptionsPanel(SequenceViewer2 viewer, SequenceViewerControls viewerControls, SequenceViewerPreferences viewerOptions, ExpandableOptions expandableOptions) {
        this.viewer = viewer;
        this.viewerControls = viewerControls;
        this.viewerOptions = viewerOptions;
        this.expandableOptions = expandableOptions;
        // This call comes last because addOptionsPanel reads the viewer, the preferences and the
        // expandable options assigned above.
        addOptionsPanel();
    }


    /**
     * Lays out each consensus option's component on its own full-width row. It also creates the
     * two consensus checkboxes and wires them to keep the showConsensus flag and each other in
     * step.
     */
    private JPanel createConsensusPanel() {
        final ConsensusOptions consensusOptions = viewer.nameProvider.getConsensusOptions();

        // Saved values are restored before any listener is added, so the restore cannot trigger
        // the save or refresh listeners below.
        consensusOptions.restorePreferences();
        consensusOptions.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                consensusOptions.savePreferences();
            }
        });
        OptionsPanel consensusOptionsPanel = new OptionsPanel(false, false);
        consensusOptionsPanel.setVerticalSpacing(2, 0);
        for(Options.Option option :consensusOptions.getOptions()) {
            JComponent component = option.getComponent();
            consensusOptionsPanel.addSpanningComponent(component, false, GridBagConstraints.WEST);
        }

        // The "Consensus  &" box goes into the compact header row, and the "Consensus" box heads
        // the rounded panel. Both start from viewerOptions.showConsensus.
        consensusAltCheckBox = new ProOnlyComponents.CheckBox("Consensus  &", ProOnlyComponents.CheckBox.ProOnlySuffix.NONE);
        consensusCheckBox = new ProOnlyComponents.CheckBox("Consensus");

        ExpandableOptions.setForegroundToBlue(consensusCheckBox);

        consensusCheckBox.setSelected(viewerOptions.showConsensus);
        consensusAltCheckBox.setSelected(viewerOptions.showConsensus);

        // The options are editable only while viewer.settings.isSandboxed() is true.
        // applyConsensusOptions re-evaluates this on every toggle.
        consensusOptions.setEnabled(viewer.settings.isSandboxed());
        // Any option change recomputes the consensus, saves the options and tells the controls to
        // redraw. Together with the listener above, preferences are saved twice per change.
        consensusOptions.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                viewer.nameProvider.refreshConsensus();
                consensusOptions.savePreferences();
                viewerControls.preferenceChanged();
            }
        } );

        // setSelected on the other box does not fire its ActionListener, so mirroring the state
        // cannot bounce back and forth between the two boxes.
        consensusCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                viewerOptions.showConsensus = consensusCheckBox.isSelected();
                applyConsensusOptions(consensusOptions);
                consensusAltCheckBox.setSelected(viewerOptions.showConsensus);
            }
        });

        consensusAltCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                viewerOptions.showConsensus = consensusAltCheckBox.isSelected();
                applyConsensusOptions(consensusOptions);
                consensusCheckBox.setSelected(viewerOptions.showConsensus);
            }
        });

        return consensusOptionsPanel;
    }

    /**
     * Notifies observer code that the consensus options have changed.
     * If the selection changes when re-applied to the viewer, the new selection is stored.
     * @param consensusOptions the consensus options which have changed.
     */
    private void applyConsensusOptions(ConsensusOptions consensusOptions) {
        // Re-applies a copy of the current selection after the consensus toggle. If the viewer's
        // selection differs from that copy afterwards, the copy is written back as the selection
        // state.
        consensusOptions.setEnabled(viewer.settings.isSandboxed());
        viewerControls.preferenceChanged();
        RegionPairList gsp = viewer.historyManager.copySelection();
        gsp.applyTo(viewer);
        if(!gsp.equals(viewer.historyManager.copySelection())){
            viewer.historyManager.setSelectionState(gsp);
        }
    }

    /**
     * Get a panel for controlling highlighting options.
     * @return the panel
     */
    private JPanel createHighlightPanel() {
        
        //Checkbox
        highlightingCheckBox = new ProOnlyComponents.CheckBox("Highlighting", ProOnlyComponents.CheckBox.ProOnlySuffix.PRO);
        // highlightingCheckBox sits in the compact header row, and highlightCheckBox heads the
        // highlight panel. Both mirror consensusShowOnlyDifferentResidues.
        highlightCheckBox = new ProOnlyComponents.CheckBox("Highlight", ProOnlyComponents.CheckBox.ProOnlySuffix.PRO_ONLY);
        // Combo
        final List<SequenceViewerPreferences.HighlightWhat> choices = new ArrayList<SequenceViewerPreferences.HighlightWhat>();

        choices.add(SequenceViewerPreferences.HighlightWhat.Agreements);
        choices.add(SequenceViewerPreferences.HighlightWhat.Disagreements);
        choices.add(SequenceViewerPreferences.HighlightWhat.Ambiguities);
        choices.add(SequenceViewerPreferences.HighlightWhat.Gaps);
        // Transitions and Transversions are offered only for nucleotide viewers.
        if(viewer.isNucleotide()) {
            choices.add(SequenceViewerPreferences.HighlightWhat.Transitions);
            choices.add(SequenceViewerPreferences.HighlightWhat.Transversions);
        }
        SequenceViewerPreferences.HighlightWhat defaultWhat = viewer.settings.highlightWhat;
        // A stored choice missing from the list, such as Transitions in a protein viewer, is
        // replaced by getHighlightWhat() and written back, so the settings match what the combo
        // shows.
        if(! choices.contains(defaultWhat)) {
            defaultWhat = viewer.settings.getHighlightWhat();
            viewer.settings.highlightWhat = defaultWhat;
        }
        final GComboBox highlightCombo = new ProOnlyComponents.ComboBox(choices.toArray(new SequenceViewerPreferences.HighlightWhat[choices.size()]));

        VerticalLayoutPanel verticalLayoutPanel = new VerticalLayoutPanel();

        // This runs before the item listener is attached, so the initial selection fires nothing.
        highlightCombo.setSelectedItem(defaultWhat);

        // Both calls read and possibly reset the same flag, so the second checkbox sees the result
        // of the first call.
        configureHighlightCheckBox(highlightCheckBox);
        configureHighlightCheckBox(highlightingCheckBox);

        ExpandableOptions.setForegroundToBlue(highlightCheckBox);

        //noinspection serial
        GeneiousAction goToAction = new GeneiousAction("Go to next " + viewerOptions.highlightWhat.getSingularText()) {
            // Shift reverses the direction: a plain press calls goToNextMatch(true, false), and a
            // shift press calls goToNextMatch(false, false). Alt sets the second argument to true.
            public void actionPerformed(ActionEvent e) {
                final boolean down = (e.getModifiers() & ActionEvent.SHIFT_MASK) > 0;
                final boolean consensusOnly = (e.getModifiers() & ActionEvent.ALT_MASK) > 0;
                viewer.selectionState.goToNextMatch(!down, consensusOnly);
            }
        };
        ProOnlyComponents.Button goToCustomDifferencesButton = new ProOnlyComponents.Button(goToAction);
        // Sets the label for the current mode now. The combo listener refreshes it whenever the
        // mode changes.
        updateGoToButton(goToAction, goToCustomDifferencesButton, viewerOptions.highlightWhat);

        // Mac gets "to" with no spaces, and other platforms get " to ".
        String composition = SystemUtilities.isMac() ? "to" : " to ";
        final JLabel comparingLabel = new ProOnlyComponents.Label(composition, false);

        highlightCombo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // The listener fires on every item state change. Each time, it stores the new
                // mode, updates the button and the redraw, and recomputes whether the reference
                // controls are enabled.
                viewerOptions.highlightWhat = (SequenceViewerPreferences.HighlightWhat) highlightCombo.getSelectedItem();
                // The status warning appears only when gaps are not ignored and the mode is
                // Transitions or Transversions.
                if(!viewer.nameProvider.getConsensusOptions().isIgnoreGaps()
                        && (viewerOptions.highlightWhat == SequenceViewerPreferences.HighlightWhat.Transitions
                        || viewerOptions.highlightWhat == SequenceViewerPreferences.HighlightWhat.Transversions)) {
                    String warning = "Note: When highlighting "
                            + viewerOptions.highlightWhat.toString().toLowerCase()
                            + ", it is recommended you ignore gaps or some residues may be wrongly highlighted.";
                    viewer.setStatusText(warning);
                }
                updateGoToButton(goToAction, goToCustomDifferencesButton, viewerOptions.highlightWhat);
                viewerControls.preferenceChanged();
                // This reads viewer.settings.highlightWhat, not viewerOptions, to decide whether
                // the consensus/reference choice applies to the chosen mode.
                referenceComboBox.setEnabled(viewer.settings.highlightWhat.isComparative());
                comparingLabel.setEnabled(viewer.settings.highlightWhat.isComparative());
            }
        });
        // Index 0 means consensus and index 1 means reference. The listener below turns index 1
        // into setHighlightComparedToReference(true).
        referenceComboBox = new ProOnlyComponents.ComboBox(new Object[] {new ConsensusDescriptionProvider(), new ReferenceDescriptionProvider()});
        // Reference is preselected only when one exists and the settings already ask to compare
        // against it. Otherwise consensus is preselected.
        referenceComboBox.setSelectedIndex(viewer.referenceTracker.hasReference() && viewer.settings.getHighlightComparedToReference() ? 1 : 0);
        referenceComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                viewerOptions.setHighlightComparedToReference(referenceComboBox.getSelectedIndex() == 1);
                viewerControls.preferenceChanged();
            }
        });
        referenceComboBox.setEnabled(viewer.settings.highlightWhat.isComparative());
        comparingLabel.setEnabled(viewer.settings.highlightWhat.isComparative());

        // The blank label keeps the column aligned with the header. The rigid area adds 5 pixels
        // before the go-to button.
        verticalLayoutPanel.addComponents(new JLabel(" "), highlightCombo, comparingLabel, referenceComboBox);
        verticalLayoutPanel.addComponent(Box.createRigidArea(new Dimension(1, 5)));
        GPanel goToCustomDifferencesPanel = new GPanel(new BorderLayout());
        goToCustomDifferencesPanel.add(goToCustomDifferencesButton, BorderLayout.WEST);
        verticalLayoutPanel.addComponents(goToCustomDifferencesPanel);
        return verticalLayoutPanel;
    }

    /**
     * Configures the given checkbox to enable and disable highlighting when the checkbox is activated.
     * @param checkbox the checkbox to enable and disable highlighting
     */
    private void configureHighlightCheckBox(final JCheckBox checkbox) {
       // If the colour scheme is inactive, highlighting is forced off before the checkbox copies
       // the flag.
       if(!viewer.colorScheme.isActive()) {
            viewerOptions.consensusShowOnlyDifferentResidues = false;
       }

        checkbox.setSelected(viewerOptions.consensusShowOnlyDifferentResidues);

        checkbox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setHighlighting(checkbox.isSelected());
            }
        });
        checkbox.setToolTipText("Highlights "
                + viewer.getUnitsPlural()
                + " by comparing them with the consensus using the specified comparison method.");
    }

    /**
     * Activates or disables highlighting and updates the viewer.
     * @param enable True to enable highlighting and disable otherwise
     */
    public void setHighlighting(boolean enable) {
        // Precondition: both highlight checkboxes exist. Only the flag and the two checkboxes are
        // updated. The colour scheme is refreshed only when highlighting is turned on.
        viewerOptions.consensusShowOnlyDifferentResidues = enable;
        viewerControls.preferenceChanged();
        highlightingCheckBox.setSelected(viewerOptions.consensusShowOnlyDifferentResidues);
        highlightCheckBox.setSelected(viewerOptions.consensusShowOnlyDifferentResidues);
        if (enable) {
            viewer.colorScheme.refresh();
        }
    }


    /**
     * Adds a Highlights options panel to the expandable options when viewing an alignment.
     */
    private void addOptionsPanel() {
        // For non-alignment viewers no section is added and every checkbox field stays null.
        if (viewer.isAlignment()) {

            OptionsPanel consensusOptionPanel = new OptionsPanel(false, false);
            consensusOptionPanel.setHorizontallyCompact(true);
            SequenceViewerControls.setBorderOutsideRoundedBoxes(consensusOptionPanel);
            consensusOptionPanel.setVerticalSpacing(2, 0);

            JPanel consensusPanel = createConsensusPanel();
            // createConsensusPanel must run before this line, because that is where
            // consensusCheckBox is created.
            consensusOptionPanel.addSpanningComponent( new RoundedBorderPanelWithCheckboxHeader(consensusCheckBox, consensusPanel));

            JPanel highlightPanel = createHighlightPanel();

            consensusOptionPanel.addSpanningComponent(new RoundedBorderPanelWithCheckboxHeader(highlightCheckBox, highlightPanel),
                    true,
                    GridBagConstraints.WEST
            );
            // A transparent, gap-free, left-aligned row holding the two compact checkboxes. It is
            // passed to addOption together with the full panel.
            final JPanel active = new JPanel();
            FlowLayout fl = new FlowLayout(FlowLayout.LEFT);
            fl.setHgap(0);
            fl.setVgap(0);
            active.setLayout(fl);
            active.setOpaque(false);
            active.add(consensusAltCheckBox);
            active.add(highlightingCheckBox);
            active.setBorder(new EmptyBorder(0, 0, 0, 0));

            expandableOptions.addOption("consensus_options", "Consensus", consensusOptionPanel, active, false);
        }
    }

    /**
     * Updates text in the GoToButton and Action
     * @param goToCustomDifferencesAction GeneiousAction
     * @param goToCustomDifferencesButton Button
     * @param toFindOptions type to find
     */
    private static void updateGoToButton(GeneiousAction goToCustomDifferencesAction,
                                  GButton goToCustomDifferencesButton,
                                  SequenceViewerPreferences.HighlightWhat toFindOptions) {
        // The shortcut is shown as ⌘D on Mac and Ctrl+D elsewhere. For example, on Windows the
        // name becomes "Go to next " + singular text + " (Ctrl+D)".
        String modifierKey = SystemUtilities.isMac() ?  "\u2318" : "Ctrl+";
        String name = "Go to next " + toFindOptions.getSingularText() + " (" + modifierKey + "D" + ")";
        String description = "Go to the next " + toFindOptions.getSingularText() +
                ". Short cut key is "+ modifierKey + "D" + ". Hold down shift to go " +
                        "to the previous "+ toFindOptions.getSingularText() +
                        ". Hold down alt to find matches in the consensus or reference " +
                "sequence only.";
        goToCustomDifferencesAction.setName(name);
        goToCustomDifferencesAction.setDescription(description);
        goToCustomDifferencesButton.setText(name);
        goToCustomDifferencesButton.setToolTipText(description);
    }

    /**
     * Synchronizes the reference sequence from various locations in the model
     * to the combo box used to select between consensus and reference.
     */
    public void syncReferenceSelection() {
        // With no reference, the combo falls back to consensus only if it was on reference. With a
        // reference, comparison against it is forced and highlighting is turned on in the settings
        // and in both boxes, and then preferences are saved. Selecting index 1 fires the combo's
        // item listener. The checkbox updates do not call setHighlighting, so the colour scheme is
        // not refreshed here.
        if(!viewer.referenceTracker.hasReference()) {
            if(referenceComboBox.getSelectedIndex() == 1) {
                referenceComboBox.setSelectedIndex(0);
            }
        }else {
            viewer.settings.setHighlightComparedToReference(true);
            referenceComboBox.setSelectedIndex(1);
            viewer.settings.consensusShowOnlyDifferentResidues = true;
            highlightCheckBox.setSelected(true);
            highlightingCheckBox.setSelected(true);
            viewer.settings.savePreferences();
        }
    }

    /**
     * The combo shows the toString text as the entry's label.
     */
    private class ConsensusDescriptionProvider implements GComboBox.DescriptionProvider {
        @Override
        public String toString() {
            return "Consensus";
        }

        public String getDescription() {
            return "Highlights by comparing with the consensus sequence";
        }
    };
    /**
     * This entry reports itself enabled only while the viewer has a reference sequence.
     */
    private class ReferenceDescriptionProvider implements GComboBox.DescriptionProvider, GComboBox.EnabledStateProvider {

        @Override
        public String toString() {
            return "Reference";
        }

        public String getDescription() {
            return "Highlights by comparing with the reference sequence which can be set by right clicking on a sequence";
        }

        @Override
        public boolean isEnabled() {
            return viewer.referenceTracker.hasReference();
        }
    };
}
