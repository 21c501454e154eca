/*
 * Builds the highlighting controls: a master Highlighting switch, a row choosing what to highlight
 * and whether to compare it to the consensus or the reference, a button that steps to the next
 * highlight, and a Use dots option. Listeners report changes through settingsChanged, keep the
 * compare-to box enabled only for comparative choices, and keep the go-to button's name and tool
 * tip in step with the chosen kind of highlight. referenceSequenceChanged switches the comparison
 * to the reference and turns highlighting on when a reference becomes set.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListener;

public class SequenceViewerHighlightingOptions extends AbstractSequenceViewerOptions {
    public final Options.BooleanOption showHighlighting;
    public final Options.ComboBoxOption<HighlightWhat> highlightWhat;
    public final Options.ComboBoxOption<Options.OptionValue> compareTo;
    public final Options.BooleanOption highlightUsingDots;

    /**
     * Consensus is one static value shared by all instances, while reference belongs to each
     * instance because its enabled state follows that viewer's reference sequence.
     */
    private static final Options.OptionValue CONSENSUS = new Options.OptionValue("consensus", "Consensus", "Highlights by comparing with the consensus sequence");
    private final Options.OptionValue reference = new Options.OptionValue("reference", "Reference", "Highlights by comparing with the reference sequence which can be set by right " +
            "clicking on a sequence");

    public SequenceViewerHighlightingOptions(final ViewerInfo info, SequenceViewerManager manager, final SequenceViewerColorOptions colorOptions) {
        super(info, manager);

        // Defaults to on for contigs, or for alignments with more than two sequences: an alignment
        // of 2 starts off, one of 3 starts on.
        boolean showHighlighting = info.contig || (info.alignment && info.sequenceCount > 2);

        this.showHighlighting = addBooleanOption("showHighlighting", "Highlighting", showHighlighting);
        this.showHighlighting.setDescription("Highlights " + this.manager.getResiduesName() + " by comparing them with the consensus or reference sequence using the specified comparison method.");
        this.showHighlighting.setDisabledValue(false);
        this.showHighlighting.setProOnly(true);
        // The switch can only be used for alignments.
        this.showHighlighting.setEnabled(info.alignment);
        // Turning highlighting on makes sure colors are set and refreshes the highlighter; turning
        // it off only reports the settings change.
        this.showHighlighting.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                settingsChanged();
                if(SequenceViewerHighlightingOptions.this.showHighlighting.getValue()) {
                    colorOptions.ensureColorsSet();
                    SequenceViewerHighlightingOptions.this.manager.highlighter.refresh();
                }
            }
        });

        // Transitions and Transversions are offered only when the data is not protein.
        final List<HighlightWhat> highlightOptions = new ArrayList<HighlightWhat>();
        highlightOptions.add(HighlightWhat.Agreements);
        highlightOptions.add(HighlightWhat.Disagreements);
        highlightOptions.add(HighlightWhat.Ambiguities);
        highlightOptions.add(HighlightWhat.Gaps);
        if(!info.protein) {
            highlightOptions.add(HighlightWhat.Transitions);
            highlightOptions.add(HighlightWhat.Transversions);
        }

        beginAlignHorizontally(null, false);

        // A fixed 20 by 1 spacer indents the highlight row.
        addCustomComponent(new GPanel(){
            @Override
            public Dimension getPreferredSize() {
                return new Dimension(20, 1);
            }
        });
        // Defaults to Agreements for protein and Disagreements otherwise.
        highlightWhat = addComboBoxOption("highlightWhat", "", highlightOptions, getDefaultHighlightWhat(info));
        highlightWhat.setProOnly(true);

        if(SystemUtilities.isMac()) {
            //noinspection ConstantConditions
            ((JComboBox)highlightWhat.getComponent()).setPrototypeDisplayValue(HighlightWhat.Agreements.getLabel());
        }

        final GeneiousAction action = new GeneiousAction("Go to next " + highlightWhat.getValue().getName()) {
              public void actionPerformed(ActionEvent e) {
                // Shift sets clockWise and goToNextHighlight gets its negation; alt is passed on
                // as is, and ctrl counts only when alt is not also held.
                int modifiers = e.getModifiers();
                boolean clockWise = (modifiers & ActionEvent.SHIFT_MASK) > 0;
                boolean altDown = (modifiers & ActionEvent.ALT_MASK) > 0;
                boolean ctrlDown = (modifiers & ActionEvent.CTRL_MASK) > 0;
                SequenceViewerHighlightingOptions.this.manager.highlightNavigator.goToNextHighlight(!clockWise, altDown, ctrlDown && !altDown);
              }
          };
        final ProOnlyComponents.Button button = new ProOnlyComponents.Button(action);
        highlightWhat.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                // Warns when Transitions or Transversions is chosen while the consensus options do
                // not ignore gaps.
                if(!SequenceViewerHighlightingOptions.this.manager.consensus.getConsensusOptions().isIgnoreGaps() &&
                        (SequenceViewerHighlightingOptions.this.highlightWhat.getValue() == HighlightWhat.Transitions ||
                        SequenceViewerHighlightingOptions.this.highlightWhat.getValue() == HighlightWhat.Transversions)) {
                    SequenceViewerHighlightingOptions.this.manager.showMessage("Note: When highlighting " + SequenceViewerHighlightingOptions.this.highlightWhat.getValue().toString().toLowerCase() +
                            ", it is recommended you ignore gaps or some residues may be wrongly highlighted.");
                }
                updateGoToActionText(action, button, SequenceViewerHighlightingOptions.this.highlightWhat.getValue());
                // Comparing to consensus or reference only matters for comparative kinds of
                // highlight, so the box is disabled for the others.
                compareTo.setEnabled(SequenceViewerHighlightingOptions.this.highlightWhat.getValue().isComparative());
                settingsChanged();
            }
        });

        addLabel("to");

        // Starts at Consensus and moves to Reference if a reference sequence is already set;
        // otherwise the Reference choice is disabled until one is set.
        compareTo = addComboBoxOption("compareTo", "", new Options.OptionValue[]{CONSENSUS, reference}, CONSENSUS);
        if(this.manager.referenceSequence.isSet()) {
            compareTo.setValue(reference);
        }
        else {
            reference.setEnabled(false);
        }

        compareTo.setProOnly(true);
        compareTo.setEnabled(SequenceViewerHighlightingOptions.this.highlightWhat.getValue().isComparative());
        compareTo.addChangeListener(basicChangeListener);
        //noinspection ConstantConditions
        ((JComboBox)compareTo.getComponent()).setPrototypeDisplayValue(CONSENSUS.getLabel());

        endAlignHorizontally();

        // The button text is set here for the starting choice; the highlightWhat listener keeps it
        // updated after that.
        updateGoToActionText(action, button, highlightWhat.getValue());
        JPanel goToPanel = new GPanel(new BorderLayout());
        goToPanel.setBorder(new EmptyBorder(0, 20, 0,20));
        goToPanel.add(button, BorderLayout.CENTER);
        addCustomComponent(goToPanel);

        beginAlignHorizontally(null, false);
        // A 15 by 1 spacer indents the Use dots row.
        addCustomComponent(new GPanel(){
            @Override
            public Dimension getPreferredSize() {
                return new Dimension(15, 1);
            }
        });
        // Off by default and registered as a dependent of the Highlighting switch.
        highlightUsingDots = addBooleanOption("highlightUsingDots", "Use dots", false);
        this.highlightUsingDots.setProOnly(true);
        this.highlightUsingDots.setDescription("Displays non-highlighted characters as dots instead of fading their color.");
        this.highlightUsingDots.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                SequenceViewerHighlightingOptions.this.settingsChanged();
            }
        });
        endAlignHorizontally();

        this.showHighlighting.addDependent(highlightUsingDots, true);
    }

    @Override
    protected JPanel createPanel() {
        ((JCheckBox)showHighlighting.getComponent()).setFont(((JCheckBox)showHighlighting.getComponent()).getFont().deriveFont(Font.BOLD));
        return super.createPanel();
    }

    public HighlightWhat getDefaultHighlightWhat(ViewerInfo info) {
        return info.protein ? HighlightWhat.Agreements : HighlightWhat.Disagreements;
    }


    private static void updateGoToActionText(GeneiousAction action, GButton button, HighlightWhat highlightWhat) {
        // The shortcut key is D, shown after a Mac symbol on Mac and after Ctrl+ elsewhere; the
        // same text goes into the action and the button so menu and button stay matched.
        String shortCut = (SystemUtilities.isMac() ? "\u2318" : "Ctrl+") + "D";
        String name = "Go to next " + highlightWhat.getName() + " (" + shortCut + ")";
        String description =
                "<html>Go to the next " + highlightWhat.getName() + ". Short cut key is " + shortCut + ".<br>" +
                "Hold down shift to go to the previous " + highlightWhat.getName() + ".<br>" +
                "Hold down alt to find matches in the consensus or reference sequence only.<br>" +
                "Hold down ctrl to find matches that aren't in the consensus or reference sequence.</html>";
        action.setName(name);
        action.setDescription(description);
        button.setText(name);
        button.setToolTipText(description);
    }

    @Override
    public void referenceSequenceChanged(boolean referenceSequenceSet) {
        // The Reference choice is enabled whenever a reference is set; the selection and the
        // highlighting switch change only when the caller reports a newly set reference and the
        // manager confirms it.
        reference.setEnabled(manager.referenceSequence.isSet());
        if(referenceSequenceSet && manager.referenceSequence.isSet()) {
            compareTo.setValue(reference);
            this.showHighlighting.setValue(true);
        }
    }

    @Override
    public String getName() {
        return "highlighting";
    }

    @Override
    public String getLabel() {
        return "Highlighting";
    }

    public boolean isHighlightComparedToReferenceInsteadOfConsensus() {
        // Compares the selected value with this instance's reference value, so Consensus or no
        // reference gives false.
        return compareTo.getValue().equals(reference);
    }
}
