/*
 * Builds the highlighting section of the sequence viewer options: a master Highlighting checkbox,
 * a row choosing what to highlight and what to compare against, a navigation row with
 * previous/next buttons and a scope combo, and a Use dots checkbox. Each option's listener calls
 * onOptionsChanged so the viewer reacts to edits. The navigation buttons turn held modifier keys,
 * or else the scope combo, into flags for manager.findable.navigate. Whether reference-based
 * choices can be picked follows manager.referenceSequence.hasReference(), checked at construction,
 * when the highlight type changes and in setChildrenEnabled.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.actions.GoToNextAgreement;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

/**
 * Contains highlighting options
 */
public class SequenceViewerHighlightingOptions extends AbstractSequenceViewerOptions {

  public final BooleanOption highlightingOption;
  public final Options.ComboBoxOption<HighlightWhat> highlightWhatOption;
  public final Options.ComboBoxOption<OptionValue> compareToOption;
  public final BooleanOption useDotsOption;
  private static final OptionValue consensusValue = new OptionValue("consensus", "Consensus", "Highlights by comparing with the consensus sequence");
  /**
   * Disabled in the constructor when the manager has no reference sequence; setChildrenEnabled
   * sets its enabled state again from hasReference().
   */
  private final OptionValue referenceValue = new OptionValue("reference", "Reference", "Highlights by comparing with the reference sequence which can be set by right clicking on a sequence");
  private final OptionValue anySequenceValue = new OptionValue("inAnySequence", "in any sequence", "");
  private final OptionValue currentSequenceValue = new OptionValue("inCurrentSequence", "in current sequence", "");
  private final OptionValue differentColumnValue = new OptionValue("inDifferentColumn", "in different column", "");
  /**
   * Its enabled state is set only by updateConsensusOrReferenceEnabled.
   */
  private final OptionValue consensusOrReferenceValue = new OptionValue("inConsensusOrReference", "in ref/consensus", "in reference or consensus sequence");
  private final OptionValue notConsensusOrReferenceValue = new OptionValue("notInConsensusOrReference", "not in ref/consensus", "not in reference or consensus sequence");
  /**
   * Scope for previous/next navigation; navigate reads it only when no alt or ctrl/command key is
   * held.
   */
  private final ComboBoxOption<OptionValue> goToNextOption;

  public SequenceViewerHighlightingOptions(final SequenceViewerDescriptor descriptor, final SequenceViewerManager manager, final SequenceViewerColorOptions colorOptions) {
    super(descriptor, manager);

    // For example, an alignment of 3 sequences turns highlighting on by default, while a
    // 2-sequence alignment does so only if the descriptor is a contig.
    final boolean largeAlignment = descriptor.alignment && descriptor.sequenceCount > 2;
    highlightingOption = addBooleanOption("showHighlighting", "Highlighting", descriptor.contig || largeAlignment);
    highlightingOption.setDescription("<html>Highlights " + manager.getUnitsPlural() + " by comparing them "
            + "with the consensus or reference sequence using the specified comparison method.<br>"
            + "Highlighting is not functional when zoomed out far enough such that there are over approximately " + manager.painterState.actions.maxVisibleSequences + " visible sequences.</html>");
    highlightingOption.setDisabledValue(false);
    highlightingOption.setEnabled(descriptor.alignment);
    // Every change notifies the viewer, but colours are refreshed only when highlighting is turned
    // on, after onOptionsChanged.
    highlightingOption.addChangeListener(new SimpleListener() {
      public void objectChanged() {
        onOptionsChanged();
        if (highlightingOption.getValue()) {
          colorOptions.update();
          manager.colors.update();
        }
      }
    });

    List<HighlightWhat> list = new ArrayList<HighlightWhat>();
    list.add(HighlightWhat.AGREEMENT);
    list.add(HighlightWhat.SOME_DISAGREEMENT);
    list.add(HighlightWhat.ALL_DISAGREEMENTS);
    list.add(HighlightWhat.AMBIGUITY);
    list.add(HighlightWhat.GAP);
    // Transition and transversion choices are offered only for non-protein documents.
    if (!descriptor.protein) {
      list.add(HighlightWhat.TRANSITION);
      list.add(HighlightWhat.TRANSVERSION);
    }

    // First row: spacer, highlight-type combo, the "to" label, the compare-to combo, and a
    // trailing spacer.
    beginAlignHorizontally(null, false);
    addCustomComponent(createSpacer(15));
    highlightWhatOption = addComboBoxOption("highlightWhat", "", list, defaultHighlightWhat(descriptor));
    ((JComboBox)highlightWhatOption.getComponent()).setPrototypeDisplayValue(HighlightWhat.AGREEMENT.getLabel());
    highlightWhatOption.setFillHorizontalSpace(true);

    // Both actions share navigate: the previous-icon action passes true and the next-icon action
    // false, and navigate inverts this before calling findable.navigate.
    GeneiousAction navigate1 = new GeneiousAction("", "", IconUtilities.getIcons("prevAnnotation16.png")) {

      @Override
      public void actionPerformed(ActionEvent e) {
        navigate(e, true);
      }
    };
    GeneiousAction navigate2 = new GeneiousAction("", "", IconUtilities.getIcons("nextAnnotation16.png")) {

      @Override
      public void actionPerformed(ActionEvent e) {
        navigate(e, false);
      }
    };

    final GButton prev = new GButton(navigate1);
    prev.setIcon(navigate1.getIcon16());
    prev.setSmall(true);
    final GButton next = new GButton(navigate2);
    next.setIcon(navigate2.getIcon16());
    next.setSmall(true);

    // When the highlight type changes, shows the gap note only for transition/transversion with
    // non-empty consensus statistics, then re-evaluates compare-to and ref/consensus availability.
    highlightWhatOption.addChangeListener(new SimpleListener() {
      public void objectChanged() {

        if (!manager.consensus.getStatistics().isEmpty()) {
          if (highlightWhatOption.getValue() == HighlightWhat.TRANSITION || highlightWhatOption.getValue() == HighlightWhat.TRANSVERSION) {
            manager.setStatus("Note: When highlighting " + highlightWhatOption.getValue().toString().toLowerCase() + ", it is recommended you ignore gaps or some residues may be wrongly highlighted.");
          }
        }
        
        // Compare-to is enabled only when the chosen highlight type compares against another
        // sequence.
        compareToOption.setEnabled(highlightWhatOption.getValue().isComparative());

        updateConsensusOrReferenceEnabled();
        onOptionsChanged();
      }
    });

    addLabel("to");
    // Defaults to consensus; with a reference present the value and the default both become
    // reference, otherwise the reference entry is disabled.
    compareToOption = addComboBoxOption("compareTo", "", new OptionValue[] {consensusValue, referenceValue}, consensusValue);
    if (manager.referenceSequence.hasReference()) {
      compareToOption.setValue(referenceValue);
      compareToOption.setDefaultValue(referenceValue);
    } else {
      referenceValue.setEnabled(false);
    }
    compareToOption.setEnabled(highlightWhatOption.getValue().isComparative());
    compareToOption.addChangeListener(changeListener);

    ((JComboBox)compareToOption.getComponent()).setPrototypeDisplayValue(consensusValue.getLabel());

    addCustomComponent(createSpacer(3));
    endAlignHorizontally();

    // Gives the previous and next actions and their buttons the same modifier-key help text.
    setNavigationDescriptions(navigate1, prev, true);
    setNavigationDescriptions(navigate2, next, false);

    // Sets the initial enabled state of the ref/consensus scope entry now that both combos exist.
    updateConsensusOrReferenceEnabled();

    JPanel navPanel = new GPanel(new BorderLayout());
    navPanel.add(prev, BorderLayout.WEST);
    navPanel.add(next, BorderLayout.CENTER);

    beginAlignHorizontally(null, false);
    addCustomComponent(createSpacer(15));
    addLabel("Go:");
    addCustomComponent(navPanel);

    // Defaults to "in any sequence", which makes navigate pass all-false scope flags.
    goToNextOption = addComboBoxOption("goToNextCombo", "", new OptionValue[] {anySequenceValue, currentSequenceValue, differentColumnValue, consensusOrReferenceValue, notConsensusOrReferenceValue}, anySequenceValue);
    ((JComboBox)goToNextOption.getComponent()).setPrototypeDisplayValue(anySequenceValue.getLabel());
    goToNextOption.setFillHorizontalSpace(true);

    addHelpButton("Go to Previous/Next", getNavigationHelp());

    addCustomComponent(createSpacer(3));
    endAlignHorizontally();

    beginAlignHorizontally(null, false);
    addCustomComponent(createSpacer(10));
    useDotsOption = addBooleanOption("highlightUsingDots", "Use dots", false);
    useDotsOption.setDescription("Displays non-highlighted characters as dots instead of fading their color.");
    useDotsOption.addChangeListener(new SimpleListener() {
      public void objectChanged() {
        onOptionsChanged();
      }
    });
    endAlignHorizontally();
    // Makes Use dots a dependent of the Highlighting checkbox.
    highlightingOption.addDependent(useDotsOption, true);
  }

  /**
   * The shortcut lines call GoToNextAgreement.getDefaultShortcut with (previous,
   * consensus-or-reference only) pairs, as the text beside each shows: (false,false) is next,
   * (true,false) previous.
   */
  private String getNavigationHelp() {
    return "<html>Allows navigating forwards or backwards between highlighted features. Where there are more than two consecutive highlights within a sequence the selection will only stop on the first and last of these.<br><br>"
            + "These actions may be accessed directly, without changing the selected value, using specific shortcuts which can be configured from <i>Tools -&gt; Preferences -&gt; Keyboard</i>.<br><br>"
            + "Default Shortcuts:<br><br>"
            + GuiUtilities.getStringForKeyStroke(GoToNextAgreement.getDefaultShortcut(false, false)) + ": Go to next highlighted feature<br>"
            + GuiUtilities.getStringForKeyStroke(GoToNextAgreement.getDefaultShortcut(true, false)) + ": Go to previous highlighted feature<br>"
            + GuiUtilities.getStringForKeyStroke(GoToNextAgreement.getDefaultShortcut(false, true)) + ": Go to next highlighted feature in consensus or reference sequence only<br>"
            + GuiUtilities.getStringForKeyStroke(GoToNextAgreement.getDefaultShortcut(true, true)) + ": Go to previous highlighted feature in consensus or reference sequence only<br></html>";
  }

  /**
   * For example, with no reference and a comparative type such as ALL_DISAGREEMENTS the entry is
   * disabled; a non-comparative type enables it even without a reference.
   */
  private void updateConsensusOrReferenceEnabled() {
    consensusOrReferenceValue.setEnabled(manager.referenceSequence.hasReference() || !highlightWhatOption.getValue().isComparative());
  }

  /**
   * Blank panel that only reserves horizontal space; its height is 1 so it doesn't add to row
   * height.
   */
  private static GPanel createSpacer(final int width) {
    return new GPanel() {
      @Override
      public Dimension getPreferredSize() {
        return new Dimension(width, 1);
      }
    };
  }

  /**
   * Held modifiers override the combo: alt alone gives consensus/reference only, ctrl/command
   * alone gives not-in-consensus/reference, both give current sequence only. The different-column
   * scope can only come from the combo.
   */
  private void navigate(ActionEvent e, boolean isFind) {

    OptionValue where = goToNextOption.getValue();
    boolean consensusOrReference = false;
    boolean notConsensusOrReference = false;
    boolean inCurrentSequence = false;
    boolean inDifferentColumn = false;

    // Bit tests on the event's modifier mask; MENU_MASK comes from GuiUtilities.
    boolean altDown = (e.getModifiers() & ActionEvent.ALT_MASK) > 0;
    boolean commandOrCtrlDown = (e.getModifiers() & GuiUtilities.MENU_MASK) > 0;

    if (altDown || commandOrCtrlDown) {
      if (altDown && !commandOrCtrlDown) consensusOrReference = true;
      if (commandOrCtrlDown && !altDown) notConsensusOrReference = true;
      if (altDown && commandOrCtrlDown) inCurrentSequence = true;
    } else if (where.equals(consensusOrReferenceValue)) {
      consensusOrReference = true;
    } else if (where.equals(notConsensusOrReferenceValue)) {
      notConsensusOrReference = true;
    } else if (where.equals(currentSequenceValue)) {
      inCurrentSequence = true;
    } else if (where.equals(differentColumnValue)) {
      inDifferentColumn = true;
    } else if (!where.equals(anySequenceValue)) {
      // Any combo value other than the five constructed entries fails here; "in any sequence"
      // leaves every flag false.
      throw new IllegalStateException();
    }

    // The direction argument is the inverse of isFind, so the previous button sends false and the
    // next button sends true.
    manager.findable.navigate(!isFind, consensusOrReference, notConsensusOrReference, inCurrentSequence, inDifferentColumn);
  }

  @Override
  protected JPanel createPanel() {
    ((JCheckBox)highlightingOption.getComponent()).setFont(((JCheckBox)highlightingOption.getComponent()).getFont().deriveFont(Font.BOLD));
    return super.createPanel();
  }

  /**
   * Protein gives AGREEMENT; nucleotide with a reference gives SOME_DISAGREEMENT; any other case
   * gives ALL_DISAGREEMENTS.
   */
  public HighlightWhat defaultHighlightWhat(final SequenceViewerDescriptor descriptor) {
    return descriptor.protein ? HighlightWhat.AGREEMENT :
      descriptor.reference ? HighlightWhat.SOME_DISAGREEMENT :
        HighlightWhat.ALL_DISAGREEMENTS;
  }

  private static void setNavigationDescriptions(final GeneiousAction action, final AbstractButton button, final boolean isPrevious) {

    // Mac users see "command" in the tooltip, others "ctrl", matching the MENU_MASK check in
    // navigate.
    final String ctrlOrMeta = SystemUtilities.isMac() ? "command" : "ctrl";

    String description = "<html>Go to the " + (isPrevious ? "previous" : "next") + " highlight, but only stopping on the first and last highlight when there are more than"
            + "<br>two consecutive highlights within a sequence.<br>"
            + "<br>When clicking this button:"
            + "<br> - Hold down alt to find matches in the consensus or reference sequence only."
            + "<br> - Hold down " + ctrlOrMeta + " to find matches that aren't in the consensus or reference sequence. (*)"
            + "<br> - Hold down " + ctrlOrMeta + " and alt to find matches that are only in the currently selected sequence. (*)"
            + "<br>"
            + "<br>When a modifier key is held down, the selected option in the drop down box on the right is ignored."
            + "<br>"
            + "<br>Entries with a * do not have default shortcut keys when not clicking this button. Shortcuts for these"
            + "<br>can be configured from <i>Tools -&gt; Preferences -&gt; Keyboard</i>.</html>";

    // The same HTML text serves as the action description and the button tooltip.
    action.setDescription(description);
    button.setToolTipText(description);
  }

  @Override
  public void setChildrenEnabled(boolean b) {
    // Reference availability is recomputed whatever b is. Only when enabling with a reference
    // present are compare-to switched to reference and highlighting turned on.
    referenceValue.setEnabled(manager.referenceSequence.hasReference());
    if (b && manager.referenceSequence.hasReference()) {
      compareToOption.setValue(referenceValue);
      highlightingOption.setValue(true);
    }
    updateConsensusOrReferenceEnabled();
  }

  @Override
  public String getLabel() {
    return "highlighting";
  }
  
  @Override
  public String getSubtitle() {
    return "Highlighting";
  }

  /**
   * True only when the compare-to combo currently selects the reference entry.
   */
  public boolean isReferenceComparison() {
    return compareToOption.getValue().equals(referenceValue);
  }
}
