/*
 * Builds the sequence viewer's highlighting options: an on/off checkbox, a choice of what to
 * highlight and whether to compare against the consensus or the reference sequence, previous/next
 * navigation buttons with a filter for where to stop, and a "Use dots" toggle. The constructor
 * lays these out in three horizontally aligned rows and attaches listeners that call applyChanges
 * so the viewer redraws. The navigation buttons read goToNextCombo and the modifier keys of the
 * click, then hand the resulting flags to manager.findable.goToNext. Which reference-based entries
 * are usable depends on manager.referenceSequence.isSet(), and propagateDisplayFlag and
 * updateGoToEnabled re-check it.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.actions.GoToNextAgreement;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

public class SequenceViewerHighlightingOptions extends AbstractSequenceViewerOptions {
    public final BooleanOption highlightingEnabled;
    public final ComboBoxOption<HighlightWhat> highlightWhat;
    public final ComboBoxOption<OptionValue> compareTo;
    public final BooleanOption useDots;

    /**
     * Static and so shared by every instance; this class never changes its enabled state, unlike
     * referenceValue, which is per instance because it is enabled or disabled from this viewer's
     * own reference sequence.
     */
    private static final OptionValue consensusValue = new OptionValue("consensus", "Consensus", "Highlights by comparing with the consensus sequence");
    private final OptionValue referenceValue = new OptionValue("reference", "Reference", "Highlights by comparing with the reference sequence which can be set by right clicking on a sequence");

    /**
     * Entries of goToNextCombo; navigate matches the selected one against these fields with equals
     * to pick a single restriction flag.
     */
    private final OptionValue anySequenceValue = new OptionValue("inAnySequence", "in any sequence", "");
    private final OptionValue currentSequenceValue = new OptionValue("inCurrentSequence", "in current sequence", "");
    private final OptionValue differentColumnValue = new OptionValue("inDifferentColumn", "in different column", "");
    private final OptionValue consensusOrReferenceValue = new OptionValue("inConsensusOrReference", "in ref/consensus", "in reference or consensus sequence");
    private final OptionValue notConsensusOrReferenceValue = new OptionValue("notInConsensusOrReference", "not in ref/consensus", "not in reference or consensus sequence");

    private final ComboBoxOption<OptionValue> goToNextCombo;
    private final Option helpOption;

    public SequenceViewerHighlightingOptions(final SequenceDocumentInfo documentInfo, final SequenceViewerManager manager, final SequenceViewerColorOptions colorOptions) {
        super(documentInfo, manager);
        highlightingEnabled = addBooleanOption("showHighlighting", "Highlighting", documentInfo.isContig || documentInfo.isAlignment);
        highlightingEnabled.setDescription("<html>Highlights " + this.manager.getUnitsPlural() + " by comparing them with the consensus or reference sequence using the specified comparison method.<br>Highlighting is not functional when zoomed out far enough such that there are over approximately "
                + this.manager.painterController.consensusBuilder.visibleSequenceLimit + " visible sequences.</html>");
        highlightingEnabled.setDisabledValue(false);
        highlightingEnabled.setEnabled(documentInfo.isAlignment);
        // applyChanges runs first; only when highlighting has just been turned on are the colour
        // options notified and the colours refreshed.
        highlightingEnabled.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                SequenceViewerHighlightingOptions.this.applyChanges();
                if (highlightingEnabled.getValue()) {
                    colorOptions.onHighlightingEnabled();
                    SequenceViewerHighlightingOptions.this.manager.colors.refresh();
                }
            }
        });
        // Protein documents get five entries; other documents also get the two nucleotide entries,
        // for seven in all.
        List<HighlightWhat> options = new ArrayList<HighlightWhat>();
        options.add(HighlightWhat.PROTEIN_DEFAULT);
        options.add(HighlightWhat.REFERENCE_DEFAULT);
        options.add(HighlightWhat.ALIGNMENT_DEFAULT);
        options.add(HighlightWhat.GENERAL_OPTION);
        options.add(HighlightWhat.OTHER_GENERAL_OPTION);
        if (!documentInfo.isProtein) {
            options.add(HighlightWhat.NUCLEOTIDE_OPTION);
            options.add(HighlightWhat.OTHER_NUCLEOTIDE_OPTION);
        }
        // First row: a 15-pixel spacer, the highlightWhat combo, the label "to", the compareTo
        // combo and a 3-pixel spacer.
        beginAlignHorizontally(null, false);
        addCustomComponent(new GetPanel() {
            public JPanel getPanel() {
                return createSpacer(15);
            }
        });

        // The initial value comes from highlightWhatFor, so it depends on whether the document is
        // protein, reference or neither.
        highlightWhat = addComboBoxOption("highlightWhat", "", options, highlightWhatFor(documentInfo));
        highlightWhat.setPrototypeDisplayValue(HighlightWhat.PROTEIN_DEFAULT);
        highlightWhat.setFillHorizontalSpace(true);

        // Both actions are created here so that the navigation tooltips can be applied after the
        // first row; their buttons are only placed in the second row. The boolean passed to
        // navigate means backwards.
        final GeneiousAction previousAction = new GeneiousAction("", "", StandardIcons.leftPointer.getIcons()) {
            public void actionPerformed(ActionEvent e) {
                navigate(e, true);
            }
        };
        final GeneiousAction nextAction = new GeneiousAction("", "", StandardIcons.rightPointer.getIcons()) {
            public void actionPerformed(ActionEvent e) {
                navigate(e, false);
            }
        };

        final GButton previousButton = new GButton(previousAction);
        previousButton.setIcon(previousAction.getIcon16());
        previousButton.setSmall(true);
        final GButton nextButton = new GButton(nextAction);
        nextButton.setIcon(nextAction.getIcon16());
        nextButton.setSmall(true);

        // The listener uses compareTo, which is assigned only further down, so it must not fire
        // before that assignment. When a nucleotide entry is picked while the consensus builder is
        // not ignoring gaps, a status note is shown. compareTo is enabled only for modes that
        // compare to a sequence.
        highlightWhat.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                if (!SequenceViewerHighlightingOptions.this.manager.consensusBuilder.getOptions().isIgnoringGaps()
                        && (highlightWhat.getValue() == HighlightWhat.NUCLEOTIDE_OPTION || highlightWhat.getValue() == HighlightWhat.OTHER_NUCLEOTIDE_OPTION)) {
                    SequenceViewerHighlightingOptions.this.manager.showStatus("Note: When highlighting " + highlightWhat.getValue().toString().toLowerCase() + ", it is recommended you ignore gaps or some residues may be wrongly highlighted.");
                }
                compareTo.setEnabled(highlightWhat.getValue().comparesToSequence());
                updateGoToEnabled();
                applyChanges();
            }
        });

        addLabel("to");
        // Starts on consensus. If a reference sequence already exists, reference becomes both the
        // value and the default. Otherwise the reference entry is disabled so it cannot be chosen.
        compareTo = addComboBoxOption("compareTo", "", new OptionValue[]{consensusValue, referenceValue}, consensusValue);
        if (this.manager.referenceSequence.isSet()) {
            compareTo.setValue(referenceValue);
            compareTo.setDefaultValue(referenceValue);
        } else {
            referenceValue.setEnabled(false);
        }
        compareTo.setEnabled(highlightWhat.getValue().comparesToSequence());
        compareTo.addChangeListener(changeListener);
        compareTo.setPrototypeDisplayValue(consensusValue);

        addCustomComponent(new GetPanel() {
            public JPanel getPanel() {
                return createSpacer(3);
            }
        });
        endAlignHorizontally();

        // updateGoToEnabled can only run now, because it reads both highlightWhat and
        // consensusOrReferenceValue.
        applyNavigationDescription(previousAction, previousButton, true);
        applyNavigationDescription(nextAction, nextButton, false);
        updateGoToEnabled();

        // Go to previous/next stuff
        beginAlignHorizontally(null, false);
        addCustomComponent(new GetPanel() {
            public JPanel getPanel() {
                return createSpacer(15);
            }
        });
        addLabel("Go:");
        addCustomComponent(new GetPanel() {
            public JPanel getPanel() {
                JPanel p = new GPanel(new BorderLayout());
                p.add(previousButton, BorderLayout.WEST);
                p.add(nextButton, BorderLayout.CENTER);
                return p;
            }
        });

        // Defaults to "in any sequence", which applies no restriction when navigating.
        goToNextCombo = addComboBoxOption("goToNextCombo", "", new OptionValue[]{anySequenceValue, currentSequenceValue, differentColumnValue, consensusOrReferenceValue, notConsensusOrReferenceValue}, anySequenceValue);
        goToNextCombo.setPrototypeDisplayValue(anySequenceValue);
        goToNextCombo.setFillHorizontalSpace(true);

        String helpText = getNavigationHelp();
        helpOption = addHelpButtonOption("Go to Previous/Next", helpText);

        addCustomComponent(new GetPanel() {
            public JPanel getPanel() {
                return createSpacer(3);
            }
        });
        endAlignHorizontally();

        // Third row: a 10-pixel spacer followed by the "Use dots" checkbox.
        beginAlignHorizontally(null, false);
        addCustomComponent(new GetPanel() {
            public JPanel getPanel() {
                return createSpacer(10);
            }
        });
        useDots = addBooleanOption("highlightUsingDots", "Use dots", false);
        useDots.setDescription("Displays non-highlighted characters as dots instead of fading their color.");
        useDots.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                applyChanges();
            }
        });

        endAlignHorizontally();

        // Ties useDots to highlightingEnabled, so the dots option only applies while highlighting
        // is on.
        highlightingEnabled.addDependent(useDots, true);
    }

    /**
     * Each listed shortcut comes from GoToNextAgreement.getDefaultShortcut, where the first
     * argument selects previous and the second limits the search to the consensus or reference
     * sequence. The four calls cover all four combinations.
     */
    private String getNavigationHelp() {
        return "<html>Allows navigating forwards or backwards between highlighted features. Where there are more than two consecutive highlights within a sequence the selection will only stop on the first and last of these.<br><br>" +
                "These actions may be accessed directly, without changing the selected value, using specific shortcuts which can be configured from <i>Tools -&gt; Preferences -&gt; Keyboard</i>.<br><br>" +
                "Default Shortcuts:<br><br>" +
                GuiUtilities.getStringForKeyStroke(GoToNextAgreement.getDefaultShortcut(false, false)) + ": Go to next highlighted feature<br>" +
                GuiUtilities.getStringForKeyStroke(GoToNextAgreement.getDefaultShortcut(true, false)) + ": Go to previous highlighted feature<br>" +
                GuiUtilities.getStringForKeyStroke(GoToNextAgreement.getDefaultShortcut(false, true)) + ": Go to next highlighted feature in consensus or reference sequence only<br>" +
                GuiUtilities.getStringForKeyStroke(GoToNextAgreement.getDefaultShortcut(true, true)) + ": Go to previous highlighted feature in consensus or reference sequence only<br></html>";
    }

    /**
     * The "in ref/consensus" entry is usable when a reference is set, or when the mode does not
     * compare to a sequence. For example, with no reference and a comparing mode, the entry is
     * disabled.
     */
    private void updateGoToEnabled() {
        consensusOrReferenceValue.setEnabled(manager.referenceSequence.isSet() || !highlightWhat.getValue().comparesToSequence());
    }

    /**
     * Returns an empty panel with a preferred width of the given pixels and a height of 1, used as
     * fixed gaps of 15, 10 and 3 pixels between controls.
     */
    private static GPanel createSpacer(final int width) {
        return new GPanel() {
            public Dimension getPreferredSize() {
                return new Dimension(width, 1);
            }
        };
    }

    /**
     * Without modifiers, the combo selection sets at most one flag: "any sequence" sets none, and
     * any unrecognised value throws IllegalStateException. With alt and/or the menu key held, the
     * combo is ignored. Alt alone means matching ref/consensus, menu alone means not matching, and
     * both mean the current sequence only. onlyDifferentColumn can only be set from the combo.
     */
    private void navigate(ActionEvent e, boolean backwards) {
        OptionValue whatToGoTo = goToNextCombo.getValue();
        boolean onlyAlignThatMatchRefOrConsensus = false;
        boolean onlyAlignThatDontMatchRefOrConsensus = false;
        boolean onlyCurrentSequence = false;
        boolean onlyDifferentColumn = false;

        // Each modifier is detected by masking the event's modifier bits; a non-zero result means
        // the key was held during the click.
        boolean alt = (e.getModifiers() & ActionEvent.ALT_MASK) > 0;
        boolean menu = (e.getModifiers() & GuiUtilities.MENU_MASK) > 0;

        if (!(alt || menu)) {
            if (whatToGoTo.equals(consensusOrReferenceValue)) {
                onlyAlignThatMatchRefOrConsensus = true;
            } else if (whatToGoTo.equals(notConsensusOrReferenceValue)) {
                onlyAlignThatDontMatchRefOrConsensus = true;
            } else if (whatToGoTo.equals(currentSequenceValue)) {
                onlyCurrentSequence = true;
            } else if (whatToGoTo.equals(differentColumnValue)) {
                onlyDifferentColumn = true;
            } else if (!whatToGoTo.equals(anySequenceValue)) {
                throw new IllegalStateException();
            }
        } else { // alt or menu down or both
            if (alt && !menu) {
                onlyAlignThatMatchRefOrConsensus = true;
            }
            if (menu && !alt) {
                onlyAlignThatDontMatchRefOrConsensus = true;
            }
            if (alt && menu) {
                onlyCurrentSequence = true;
            }
        }
        // goToNext takes a forward flag, so backwards is negated here.
        manager.findable.goToNext(!backwards, onlyAlignThatMatchRefOrConsensus, onlyAlignThatDontMatchRefOrConsensus, onlyCurrentSequence, onlyDifferentColumn);
    }

    /**
     * Makes the checkbox label bold and, outside macOS, draws the help button's border only on
     * mouse-over. This is done before the superclass builds and returns the panel.
     */
    protected JPanel createPanel() {
        ((JCheckBox) highlightingEnabled.getComponent()).setFont(((JCheckBox) highlightingEnabled.getComponent()).getFont().deriveFont(Font.BOLD));
        if (!SystemUtilities.isMac()) {
            ((GButton)helpOption.getComponent()).setPaintBorderOnlyOnMouseOver(true);
        }
        return super.createPanel();
    }

    /**
     * The protein check comes first: a protein document that is also a reference gets
     * PROTEIN_DEFAULT. A non-protein reference gets REFERENCE_DEFAULT, and everything else gets
     * ALIGNMENT_DEFAULT.
     */
    public HighlightWhat highlightWhatFor(SequenceDocumentInfo documentInfo) {
        return documentInfo.isProtein ? HighlightWhat.PROTEIN_DEFAULT : documentInfo.isReference ? HighlightWhat.REFERENCE_DEFAULT : HighlightWhat.ALIGNMENT_DEFAULT;
    }

    /**
     * The same HTML text becomes both the action's description and the button's tooltip. It names
     * the command key on macOS and ctrl elsewhere.
     */
    private static void applyNavigationDescription(GeneiousAction action, AbstractButton button, boolean backwards) {
        String what = backwards ? "previous" : "next";
        String modifier = SystemUtilities.isMac() ? "command" : "ctrl";
        String description = "<html>Go to the " + what + " highlight, but only stopping on the first and last highlight when there are more than<br>two consecutive highlights within a sequence.<br><br>" +
                "When clicking this button:<br>" +
                " - Hold down alt to find matches in the consensus or reference sequence only.<br>" +
                " - Hold down " + modifier + " to find matches that aren't in the consensus or reference sequence. (*)<br>" +
                " - Hold down " + modifier + " and alt to find matches that are only in the currently selected sequence. (*)<br><br>" +
                "When a modifier key is held down, the selected option in the drop down box on the right is ignored.<br><br>" +
                "Entries with a * do not have default shortcut keys when not clicking this button. Shortcuts for these<br>can be configured from <i>Tools -&gt; Preferences -&gt; Keyboard</i>.</html>";
        action.setDescription(description);
        button.setToolTipText(description);
    }

    /**
     * Re-checks whether a reference is set. When the options are displayed and a reference exists,
     * it switches the comparison to the reference and turns highlighting on. It then refreshes the
     * go-to entry state.
     */
    @Override
    public void propagateDisplayFlag(boolean display) {
        referenceValue.setEnabled(manager.referenceSequence.isSet());
        if (display && manager.referenceSequence.isSet()) {
            compareTo.setValue(referenceValue);
            highlightingEnabled.setValue(true);
        }
        updateGoToEnabled();
    }

    @Override
    public String getIconName() {
        return "highlighting";
    }

    @Override
    public String getTooltip() {
        return "Highlighting";
    }

    /**
     * True only when the selected compareTo entry equals this instance's referenceValue; false for
     * consensus.
     */
    public boolean isCompareToReference() {
        return compareTo.getValue().equals(referenceValue);
    }
}
