/*
 * Builds a Swing form for editing one primer annotation: a binding-site range selector, a primer
 * sequence text field, an extension option and an HTML characteristics pane. It keeps the range
 * and the text in step in both directions. Moving the range rewrites the text from the underlying
 * sequence, while typing, deleting, undoing or redoing in the text moves the range ends. Volatile
 * flags mark which side started a change so the two listeners don't echo each other. Text edits,
 * extension, type and Tm option changes request a background characteristics calculation, whose
 * text and qualifiers are written back through ThreadUtilities.invokeNowOrWait. Subclasses supply
 * sequence access, direction, type and the paired primer.
 */
package com.nordedex.plugins.sequenceviewer.annotations.primereditingpanel;

import com.nordedex.geneious.publicapi.components.BubbleToolTip;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.options.Range;
import com.nordedex.options.RangeOptionPanel;
import com.nordedex.plugins.primerDesign.TmOptions;
import com.nordedex.plugins.primerDesign.extension.ExtensionButtonOption;
import com.nordedex.plugins.sequenceviewer.annotations.TrackedAnnotation;
import com.nordedex.utilities.QualifierNames;
import com.nordedex.utilities.ThreadCheck;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import org.virion.jam.util.SimpleListener;

import unnamed.DebugLog;

/*
 * Panel for editing a primer
 */
public abstract class PrimerEditingPanel extends OptionsPanel {

    /**
     * Range selector bounded to 1..maxEnd; its value is the binding site, 1-based and inclusive.
     */
    private final RangeOptionPanel rangeOptionPanel;
    /**
     * Holds the primer text; for a right-to-left primer this is the reverse complement of the
     * range's bases, so its first character sits at the range maximum.
     */
    private final GTextField bindingSequenceField;
    /**
     * Largest position the range may reach; range moves are clamped to it and text edits that
     * would pass it are refused.
     */
    private final int maxEnd;
    /**
     * Range as last seen by the range listener, compared with each new value to tell a jump from
     * an overlap; updated on every listener call, including those the flags skip.
     */
    private Range currentRange = null;
    /**
     * Direction at the last setBindingSequence call; directionMayHaveChanged compares against it.
     */
    private SequenceAnnotationInterval.Direction currentDirection;
    /**
     * True while adjustRange pushes a text-driven range into the selector, so the range listener
     * doesn't rewrite the text the change came from.
     */
    private volatile boolean settingBindingIntervalFromPrimerSequenceListener = false;
    /**
     * True while the range listener rewrites the text, so adjustRange accepts the resulting
     * document edits without moving the range again.
     */
    private volatile boolean settingBindingSequenceFromRangeListener = false;
    /**
     * allow setting binding range from
     * {@link #setBindingSequence(CharSequence, com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval)}
     * without touching rangeChangeListener
     */
    private volatile boolean settingBindingIntervalFromOutsidePrimerPanel = false;
    /**
     * Extension choice; its length is added to the reference length and to the primer binding
     * site.
     */
    private final ExtensionButtonOption extensionButtonOption;
    /**
     * HTML pane showing the latest characteristics or status message; activating its hyperlink
     * opens the Tm options dialog.
     */
    final GTextPane characteristicsPane;
    /**
     * Tm settings passed to every characteristics task, edited through the pane's hyperlink.
     */
    private final TmOptions tmOptions;

    /**
     * Qualifiers for this primer: the existing annotation's at construction, then each calculated
     * result.
     */
    private List<SequenceAnnotationQualifier> characteristicQualifiers = Collections.emptyList();
    /**
     * Qualifiers for the paired primer; null when there is no pair and no result yet.
     */
    private List<SequenceAnnotationQualifier> pairCharacteristicQualifiers = null;
    /**
     * Undo history for the primer text field; cleared whenever the text is set programmatically.
     */
    final EditGettingUndoManager undo = new EditGettingUndoManager();

    /**
     * Reads the existing and paired qualifiers first, then adds the range selector, primer field,
     * extension option and characteristics pane top to bottom; currentRange starts as the given
     * range.
     */
    public PrimerEditingPanel(Range intervalShouldBeNullToStartAt,
                              ChangeListener rangeChangeListener,
                              int maxEnd, DefaultNucleotideSequence sequence, final TrackedAnnotation existing) {
        this.maxEnd = maxEnd;
        this.currentRange = intervalShouldBeNullToStartAt;
        this.characteristicQualifiers = existing == null ? Collections.<SequenceAnnotationQualifier>emptyList()
                : PrimerCharacteristicsTask.getQualifiers(existing);
        TrackedAnnotation pair = getPair();
        pairCharacteristicQualifiers = pair == null ? null : PrimerCharacteristicsTask.getQualifiers(pair);

        // Page-axis stacking, so the components appear in the order they are added below.
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        rangeOptionPanel = addRangeOptionPanel(intervalShouldBeNullToStartAt, rangeChangeListener, maxEnd);
        bindingSequenceField = addBindingSequencePane();
        extensionButtonOption = addExtensionButtonOption(sequence);
        tmOptions = TmOptions.create();
        characteristicsPane = addCharacteristicsPane();
    }

    /**
     * Adds the extension control; any change to the chosen extension re-runs the characteristics,
     * since its length feeds the reference length and binding site.
     */
    private ExtensionButtonOption addExtensionButtonOption(final DefaultNucleotideSequence sequence) {
        final ExtensionButtonOption option = new ExtensionButtonOption("extension", "Primer Extension,", "", sequence);
        addComponentWithLabel("Extension: ", option.getComponent(), false);
        option.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                updateCharacteristics();
            }
        });
        return option;
    }

    /**
     * Registers two listeners in order: the first forwards to the caller's listener except during
     * setBindingSequence(CharSequence, SequenceAnnotationInterval); the second rewrites the primer
     * text to match the new range.
     */
    private RangeOptionPanel addRangeOptionPanel(final Range range, final ChangeListener userChangeListener, int maxEnd) {
        RangeOptionPanel rangeOptionPanel = new RangeOptionPanel("", " to ", "", new Range(1, maxEnd), range, false, false);
        rangeOptionPanel.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if(!settingBindingIntervalFromOutsidePrimerPanel) {
                    userChangeListener.stateChanged(e);
                }
            }
        });
        rangeOptionPanel.addChangeListener(getRangeChangeListener());
        addComponentWithLabel("Binding site:", rangeOptionPanel, false);
        return rangeOptionPanel;
    }

    /**
     * Builds the primer field backed by BindingSequenceDocument, which filters, upper-cases and
     * range-checks each edit, then adds undo support.
     */
    private GTextField addBindingSequencePane() {
        GPanel bindingSequencesHolder = new GPanel();
        GTextField bindingSequenceField = new GTextField();
        bindingSequenceField.setColumns(30);

        // Must precede addUndoSupport, which attaches its listener to whatever document the field
        // has at that moment; a document set later would not feed the undo history.
        bindingSequenceField.setDocument(new BindingSequenceDocument());
        addUndoSupport(bindingSequenceField);

        bindingSequencesHolder.add(new GLabel("Primer Sequence: "));
        bindingSequencesHolder.add(bindingSequenceField);
        addComponentWithLabel("Primer Sequence:", bindingSequenceField, true);
        return bindingSequenceField;
    }

    /**
     * Wraps the HTML pane in a bordered group; activating any link opens the Tm options dialog and
     * recalculates only if the dialog returns true.
     */
    private GTextPane addCharacteristicsPane() {
        GTextPane characteristicsPane = GTextPane.createHtmlPane("");
        OptionsPanel charContainer = new OptionsPanel();
        charContainer.beginBorderedGroup("Characteristics", false);
        charContainer.addSpanningComponent(characteristicsPane);
        charContainer.endBorderedGroup();
        characteristicsPane.addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent e) {
                if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    if(Dialogs.showOptionsDialog(tmOptions, "Tm Options", true)) {
                        updateCharacteristics();
                    }
                }
            }
        });
        addSpanningComponent(charContainer);
        return characteristicsPane;
    }

    /** Blocks until the pending characteristics calculation has finished */
    public void blockUntilCharacteristicsCalculated() {
        characteristicsUpdater.waitForPending();
    }

    /**
     * Exposes UndoManager's protected editToBeUndone/editToBeRedone so the range can be moved
     * before the edit is applied; the recorded edits are the field document's own change events,
     * which the casts rely on.
     */
    private static class EditGettingUndoManager extends UndoManager{
        AbstractDocument.DefaultDocumentEvent getEditToBeUndone(){
            return (AbstractDocument.DefaultDocumentEvent) editToBeUndone();
        }
        public AbstractDocument.DefaultDocumentEvent getEditToBeRedone(){
            return (AbstractDocument.DefaultDocumentEvent)editToBeRedone();
        }
    }

    /**
     * Records every document edit and binds Undo and Redo in the field's action map. Each action
     * first moves the range to match the pending edit through _adjustRange and applies the edit
     * only if that succeeds, then recalculates; undo or redo exceptions are shown in a dialog.
     */
    private void addUndoSupport(JTextComponent component){//Undo support is tricky because ranges need to be adjusted too
        component.getDocument().addUndoableEditListener(new UndoableEditListener() {
            public void undoableEditHappened(UndoableEditEvent e) {
                undo.addEdit(e.getEdit());
            }
        });
        component.getActionMap().put("Undo", new AbstractAction("Undo") {
            public void actionPerformed(ActionEvent e) {
                ThreadCheck.check();
                try {
                    if(undo.canUndo()){
                        AbstractDocument.DefaultDocumentEvent editToBeUndone = undo.getEditToBeUndone();
                        // The range is moved before undo.undo() because _adjustRange works from
                        // the text as it is before the edit is reversed.
                        if (_adjustRange(editToBeUndone, true)) {
                            undo.undo();
                            updateCharacteristics();
                        } else assert false;
                    }
                } catch (CannotUndoException e1) {
                    Dialogs.showMessageDialog("Cannot undo:\n" + e1.getMessage());
                }
            }
        });
        component.getActionMap().put("Redo", new AbstractAction("Redo"){
            public void actionPerformed(ActionEvent e) {
                ThreadCheck.check();
                try{
                    if(undo.canRedo()){
                        AbstractDocument.DefaultDocumentEvent editToBeRedone = undo.getEditToBeRedone();
                        if(_adjustRange(editToBeRedone, false)) {
                            undo.redo();
                            updateCharacteristics();
                        } else assert false;
                    }
                } catch(CannotRedoException e1) {
                    Dialogs.showMessageDialog("Cannot redo:\n" +e1.getMessage());
                }
            }
        });
    }
    /**
     * Sign is negative when undoing an insert or redoing a delete (text shrinks), positive
     * otherwise. The added offset is 1 when redoing a delete, 0 when undoing one, and twice the
     * edit length for either insert case. Examples: undoing a 3-char insert at offset 2 calls
     * adjustRange(8, -3); redoing a 2-char delete at offset 4 calls adjustRange(5, -2); undoing
     * that delete calls adjustRange(4, 2).
     */
    private boolean _adjustRange(AbstractDocument.DefaultDocumentEvent edit, boolean undo) {//this method adjusts the range per the edit for the undo or redo, but note that the edit hadn't yet been done to the text when it is called
        boolean deleteEvent = edit.getType() == DocumentEvent.EventType.REMOVE;
        int sign;
        if(deleteEvent != undo) {//undo an insert or redo a delete - the text gets shorter
            sign = -1;
        } else {
            sign = 1;
        }
        int offset;
        if(deleteEvent) {
            offset = !undo ? 1 : 0;
        } else {
            offset = 2*edit.getLength();
        }
        return adjustRange(edit.getOffset() + offset, sign * edit.getLength());
    }

    /**
     * Clamps the range to 1..maxEnd, reads its bases with a 0-based start and the inclusive
     * maximum as end, reverse-complements them for right-to-left primers, then sets range and
     * text. Example: 0..25 with maxEnd 20 becomes 1..20, fetched as getSubsequence(0, 20).
     */
    private void setRangeAndFetchBindingSequence(Range range) {
        if(range.getMinimum() < 1) {
            range = new Range(1, range.getMaximum());
        }
        if(range.getMaximum() > maxEnd) {
            range = new Range(range.getMinimum(), maxEnd);
        }
        CharSequence subsequence = getSubsequence(range.getMinimum() - 1, range.getMaximum());
        if(getDirection()== SequenceAnnotationInterval.Direction.rightToLeft) {
            subsequence = SequenceUtilities.reverseComplement(subsequence);
        }
        setRange(range);
        setBindingSequence(subsequence);
    }

    /**
     * Returns the listener that rewrites the primer text when the user moves the range; the
     * rewrite is skipped when the range change came from a text edit or an outside
     * setBindingSequence.
     */
    private ChangeListener getRangeChangeListener() {
        return new ChangeListener() {
            public void stateChanged(final ChangeEvent e) {
                ThreadCheck.check();
                Range range = rangeOptionPanel.getRange();
                if (!settingBindingIntervalFromPrimerSequenceListener && !settingBindingIntervalFromOutsidePrimerPanel) {
                    // Tells adjustRange to accept the coming text edits without moving the range.
                    settingBindingSequenceFromRangeListener = true;
                    // New range wholly after the old one: treated as a move, keeping the old
                    // length from the new minimum. Example: current 10..29 (length 20), new 40..45
                    // becomes 40..59.
                    if (range.getMinimum() > currentRange.getMaximum()) {
                        range = new Range(range.getMinimum(), range.getMinimum() + currentRange.getLength() - 1);
                        setRangeAndFetchBindingSequence(range);
                    } else if (range.getMaximum() < currentRange.getMinimum()) {
                        range = new Range(range.getMaximum() - currentRange.getLength() + 1, range.getMaximum());
                        setRangeAndFetchBindingSequence(range);
                    } else {//If they intersect, extend the binding sequence
                        int markForStartChangeInBindingSequence = currentRange.getMinimum() - range.getMinimum();
                        int markForEndChangeInBindingSequence = range.getMaximum() - currentRange.getMaximum();
                        String bindingSequence = bindingSequenceField.getText();
                        boolean isRightToLeftBindingSite = getDirection() == SequenceAnnotationInterval.Direction.rightToLeft;
                        if (markForStartChangeInBindingSequence < 0) {
                            // The trim count is the length getSubsequence returns for the dropped
                            // positions, taken from the end of the text for right-to-left primers.
                            bindingSequence = trimBindingText(isRightToLeftBindingSite, getSubsequence(currentRange
                                    .getMinimum() - 1, range.getMinimum() - 1).length(), bindingSequence);
                        } else if (markForStartChangeInBindingSequence > 0) {
                            CharSequence toAdd = getSubsequence(range.getMinimum() - 1, currentRange.getMinimum() - 1);
                            if (isRightToLeftBindingSite) {
                                bindingSequence = bindingSequence + SequenceUtilities.reverseComplement(toAdd);
                            } else {
                                bindingSequence = toAdd + bindingSequence;
                            }
                        }
                        // The end side mirrors the start side with the text ends swapped. Example,
                        // forward 10..29 moved to 8..31: getSubsequence(7, 9) is prepended and
                        // getSubsequence(29, 31) appended, giving 24 bases if each call returns
                        // two.
                        if (markForEndChangeInBindingSequence < 0) {
                            bindingSequence = trimBindingText(!isRightToLeftBindingSite, getSubsequence(range.getMaximum(), currentRange.getMaximum()).length(), bindingSequence);
                        } else if (markForEndChangeInBindingSequence > 0) {
                            CharSequence toAdd = getSubsequence(currentRange.getMaximum(), range.getMaximum());
                            if (isRightToLeftBindingSite) {
                                bindingSequence = SequenceUtilities.reverseComplement(toAdd) + bindingSequence;
                            } else {
                                bindingSequence = bindingSequence + toAdd;
                            }
                        }
                        // setBindingSequence also clears the undo history and records the
                        // direction.
                        setBindingSequence(bindingSequence);
                    }
                    settingBindingSequenceFromRangeListener = false;
                }
                // Recorded even when the flags skipped the rewrite, so the next user move is
                // compared with the range actually shown.
                currentRange = range;
            }

            // Removes n characters from the end of the text when trimFromEnd is true, otherwise
            // from the start.
            private String trimBindingText(boolean trimFromEnd, int markForChangeInBindingSequence, String bindingSequence) {
                if(trimFromEnd) {
                    bindingSequence = bindingSequence.substring(0, bindingSequence.length() - markForChangeInBindingSequence);
                } else {
                    bindingSequence = bindingSequence.substring(markForChangeInBindingSequence);
                }
                return bindingSequence;
            }
        };
    }

    /**
     * Listener for the owner to fire when the annotation type changes; getType decides whether the
     * task runs in probe mode.
     */
    public SimpleListener getTypeChangeListener() {
        return new SimpleListener(){
            @Override
            public void objectChanged(){
                updateCharacteristics();
            }
        };
    }

    /**
     * Single calculator shared by every update request; its overrides send results to the pane and
     * qualifier lists, report the calculation as skipped whenever getPair() returns a pair, and
     * supply the current qualifiers.
     */
    private final PrimerInfoCalculator characteristicsUpdater = new PrimerInfoCalculator(){

        @Override
        protected void showResults(
                String text,
                List<SequenceAnnotationQualifier> characteristicQualifiers,
                List<SequenceAnnotationQualifier> pairCharacteristicQualifiers
        ) {
            setCharacteristicsTextAndQualifiers(text, characteristicQualifiers, pairCharacteristicQualifiers);
        }

        @Override
        protected void showMessage(String message) {
            setCharacteristicsText(message);
        }

        @Override
        protected boolean isCalculationSkipped() {
            return getPair() != null;
        }

        @Override
        protected List<SequenceAnnotationQualifier> computeQualifiers() {
            return characteristicQualifiers;
        }
    };

    /**
     * Snapshots the current text, range, extension and pair into a task and hands it to the
     * calculator.
     */
    private void updateCharacteristics() {
        characteristicsUpdater.requestUpdate(getCharacteristicsOptions());
    }

    /**
     * Returns a FailedCharacteristicsTask carrying a message when either primer is over 36 bases
     * or the pair's position is rejected; otherwise a PrimerCharacteristicsTask.
     */
    private CharacteristicsTask getCharacteristicsOptions() {
        CharSequence primerSequence = getBindingSequence();
        TrackedAnnotation pair = getPair();
        BindingSite pairSequence = getPairSequence(pair);
        // Reference length is text plus extension, e.g. a 20-base primer with a 5-base extension
        // gives 25.
        int refLength = primerSequence.length() + getExtensionLength();
        if(primerSequence.length() > 36 || (pairSequence != null && pairSequence.getLength() > 36)) {
            return new FailedCharacteristicsTask("Primer3 could not calculate characteristics. Primer is over 36bp in length.", refLength);
        }
        SequenceAnnotationInterval interval = new SequenceAnnotationInterval(getRange().getMinimum(), getRange().getMaximum());
        // Reversed for left-directed primers so the interval's direction matches the primer's,
        // which the pair checks below test.
        if(getDirection().isDirectedLeft()) {
            interval = interval.getReverse();
        }
        // Stays -1 when there is no pair.
        int paddingSize = -1;
        if(pairSequence != null) {
            // Only the pair's first interval is used.
            SequenceAnnotationInterval pairInterval = pair.getIntervals().get(0);
            if(interval.getDirection().isDirectedLeft()) {
                // On a circular sequence a pair across the origin is shifted by the whole sequence
                // length so the intervals compare linearly. Example: length 1000, forward primer
                // 950..970, pair 20..40: 950 > 20, so the pair interval is offset by 1000.
                if(isCircular() && interval.getFrom() < pairInterval.getFrom()) {
                    pairInterval = pairInterval.offsetBy(-sequenceLength());
                } else if(interval.getTo() <= pairInterval.getTo()) {
                    return new FailedCharacteristicsTask("Invalid primer pair. Forward and reverse primer must point towards" +
                            " each other and not overlap.", refLength);
                }
            } else {
                if(isCircular() && interval.getFrom() > pairInterval.getFrom()) {
                    pairInterval = pairInterval.offsetBy(sequenceLength());
                } else if(interval.getTo() >= pairInterval.getTo()) {
                    return new FailedCharacteristicsTask("Invalid primer pair. Forward and reverse primer must point towards" +
                            " each other and not overlap.", refLength);
                }
                
            }
            // Padding is measured against the possibly shifted pair interval.
            paddingSize = getPaddingSize(interval, pairInterval);
        }

        // Binding site built from the text, the reference bases under the interval
        // (reverse-complemented when left-directed) and the extension length.
        BindingSite primerBindingSite = BindingSite.createFixedTail(primerSequence, getSequenceFromInterval(interval), getExtensionLength());
        // Probe mode is chosen only for that exact type string.
        boolean proberBindSite = "DNA probe bind".equals(getType());
        
        return new PrimerCharacteristicsTask(proberBindSite, primerBindingSite, pairSequence, paddingSize, tmOptions);
    }

    private int getExtensionLength() {
        final DefaultNucleotideSequence extension = extensionButtonOption.getExtensionSequence();
        return extension == null ? 0 : extension.getSequenceLength();
    }

    /**
     * Counts the bases strictly between two intervals; argument order doesn't matter since only
     * the smaller maximum and larger minimum are used. Example: 10..29 and 100..119 give
     * getSubsequence(29, 99), positions 30..99, 70 bases if ungapped.
     */
    private int getPaddingSize(SequenceAnnotationInterval otherInterval, SequenceAnnotationInterval interval) {
        return getSubsequence(Math.min(otherInterval.getMaximumIndex(), interval.getMaximumIndex()), Math.max(otherInterval.getMinimumIndex(), interval.getMinimumIndex()) - 1).length();
    }

    /**
     * Returns the pair's binding site, or null without a pair. The stored primer qualifier is
     * preferred; when its length differs from the bases under the pair's first interval, a warning
     * is shown and the stored primer is used for both.
     */
    private BindingSite getPairSequence(TrackedAnnotation pair) {
        if(pair == null) {
            return null;
        }
        CharSequence sequence = getSequenceFromInterval(pair.getIntervals().get(0));
        CharSequence pairPrimer = pair.getQualifierValue(QualifierNames.PRIMER_SEQUENCE);
        // An empty stored primer falls back to the bases under the pair's first interval.
        if("".equals(pairPrimer)) {
            pairPrimer = sequence;
        }
        if(pairPrimer.length() != sequence.length()) {
            // The warning appears at most once per panel, as this flag is only ever set.
            if(!warnedAboutInvalidPairForThisEdit) {
                warnedAboutInvalidPairForThisEdit = true;
                String message = "<html>The primer sequence stored in the pair's annotation (" + pairPrimer + ") has a different length to the" +
                        " sequence covered by the pair's annotation (" + sequence +"). ";

                message += "This may have been caused by transferring the primer pair between sequences in an alignment" +
                        " over a gappy region.";
                message += "<br><br>If you edit this annotation, the primer characteristics calculated will use the stored " +
                        "pair's primer sequence (" + pairPrimer + ") which may be wrong.";
                DebugLog.warn(message);
                Dialogs.showMessageDialog(message);
            }
            sequence = pairPrimer;
        }
        return BindingSite.createExtended(pairPrimer, sequence, pair);
    }

    /**
     * Set after the first mismatched-pair warning so later recalculations don't repeat the dialog.
     */
    private boolean warnedAboutInvalidPairForThisEdit = false;

    /**
     * Reads the bases under a 1-based inclusive interval, e.g. 10..29 as getSubsequence(9, 29),
     * reverse-complemented for left-directed intervals.
     */
    private CharSequence getSequenceFromInterval(SequenceAnnotationInterval interval) {
        CharSequence sequence = getSubsequence(interval.getMinimumIndex() - 1, interval.getMaximumIndex());
        if(interval.asInterval().isDirectedLeft()) {
            sequence = SequenceUtilities.reverseComplement(sequence);
        }
        return sequence;
    }

    /**
     * Stores both lists and the text in one runnable, so the getters and the pane change in the
     * same step.
     */
    private void setCharacteristicsTextAndQualifiers(final String text, final List<SequenceAnnotationQualifier> qualifiers, final List<SequenceAnnotationQualifier> pairQualifiers) {
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                characteristicQualifiers = qualifiers;
                pairCharacteristicQualifiers = pairQualifiers;
                setCharacteristicsText(text);
            }
        });
    }

    /**
     * Renders the text in the pane wrapped with the shared HTML head.
     */
    private void setCharacteristicsText(final String text) {
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                String actualText = text;
                // While "Calculating..." is shown the pane is pinned to its current preferred size
                // so it doesn't shrink; any other text clears the pin so size follows content.
                if ("Calculating...".equals(text)) {
                    Dimension size = PrimerEditingPanel.this.characteristicsPane.getPreferredSize();
                    PrimerEditingPanel.this.characteristicsPane.setPreferredSize(size);
                } else {
                    PrimerEditingPanel.this.characteristicsPane.setPreferredSize(null);
                }
                PrimerEditingPanel.this.characteristicsPane.setText("<html>" + GuiUtilities.getHtmlHead() + actualText + "</html>");
                // Only when the panel is in a window: revalidates, then packs the window to fit
                // the new content, deferred with invokeLater.
                final Container topAncestor = PrimerEditingPanel.this.getTopLevelAncestor();
                if (topAncestor != null) {
                    PrimerEditingPanel.this.revalidate();
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            ((Window)topAncestor).pack();
                        }
                    });
                }
            }
        });
    }

    /**
     * The existing annotation's qualifiers until the first result arrives.
     */
    public List<SequenceAnnotationQualifier> getCharacteristicsQualifiers() {
        return characteristicQualifiers;
    }

    /**
     * Null when there was no pair at construction and no result has arrived.
     */
    public List<SequenceAnnotationQualifier> getPairCharacteristicsQualifiers() {
        return pairCharacteristicQualifiers;
    }

    /**
     * Compared with "DNA probe bind" to choose probe mode.
     */
    protected abstract String getType();
    /**
     * Called with a 0-based start and an end equal to the 1-based inclusive maximum, e.g. range
     * 10..29 as (9, 29).
     */
    protected abstract CharSequence getSubsequence(int start0, int end);
    protected abstract int getAdjustedGappedPosition(int position0, int lengthChange, boolean inserting);

    /**
     * rightToLeft means the primer text is the reverse complement of the range's bases.
     */
    protected abstract SequenceAnnotationInterval.Direction getDirection();
    public abstract TrackedAnnotation getPair();
    protected abstract boolean isCircular();
    protected abstract int sequenceLength();
    /**
     * Reverse-complements the text when the direction differs from the one at the last
     * setBindingSequence; that call records the new direction, so repeated calls without a change
     * do nothing.
     */
    public void directionMayHaveChanged() {
        if(getDirection() != currentDirection) {
            setBindingSequence(SequenceUtilities.reverseComplement(getBindingSequence()));
        }
    }

    /**
     * Which end of the binding range a text edit touches, in range terms rather than text terms.
     */
    private enum Position {
        Start,
        Middle,
        End
    }

    /**
     * Offset 0 is Start for forward primers but End for right-to-left ones, whose text runs
     * backwards. The text-end test uses the length before the edit: deleting the last 3 of 20
     * chars (offset 17, length -3) gives 20-3=17, End; appending one char at offset 20 gives
     * 20-0=20, End. Anything else is Middle.
     */
    Position getPosition(int offset, int length) {
        if(offset == 0) {
            return getDirection() == SequenceAnnotationInterval.Direction.rightToLeft ? Position.End : Position.Start;
        } else if(offset == bindingSequenceField.getText().length() - (length < 0 ? -length : length-1)) { // ... - 1 if inserting
            return getDirection() == SequenceAnnotationInterval.Direction.rightToLeft ? Position.Start : Position.End;
        } else {
            return Position.Middle;
        }
    }

    public Range getRange() {
        return rangeOptionPanel.getRange();
    }

    private void setRange(Range range) {
        rangeOptionPanel.setRange(range);
    }

    /**
     * The flag stays set for the whole call, so the caller's range listener isn't notified, the
     * range listener doesn't rewrite the text, and adjustRange accepts the edits unchanged.
     */
    public void setBindingSequence(CharSequence bindingSequence, SequenceAnnotationInterval bindingInterval) {
        settingBindingIntervalFromOutsidePrimerPanel = true;
        setRange(new Range(bindingInterval.getMinimumIndex(), bindingInterval.getMaximumIndex()));
        setBindingSequence(bindingSequence);
        settingBindingIntervalFromOutsidePrimerPanel = false;
    }

    /**
     * Clears the undo history, since earlier edits no longer map onto the range, and records the
     * direction for directionMayHaveChanged.
     */
    private void setBindingSequence(CharSequence bindingSequence) {
        bindingSequenceField.setText(bindingSequence.toString());
        undo.discardAllEdits();
        currentDirection = getDirection();
    }

    public String getBindingSequence() {
        return bindingSequenceField.getText();
    }

    public DefaultNucleotideSequence getExtension() {
        return extensionButtonOption.getExtensionSequence();
    }

    /**
     * True only during a replace that both removes and inserts; the nested remove and insertString
     * then skip their own range adjustment and recalculation, because replace does each once.
     */
    private boolean replacing = false;
    /**
     * Current warning bubble, or null when none is shown.
     */
    private BubbleToolTip warningMessageToolTip;
    /**
     * Rejects non-nucleotide input, upper-cases accepted text and moves the range with each edit;
     * an edit is dropped without error when adjustRange returns false.
     */
    private class BindingSequenceDocument extends PlainDocument  {

        @Override
        public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
            ThreadCheck.check();
            // Range is checked before super.insertString, so getPosition sees the length before
            // the insert.
            if(replacing || adjustRange(offs, str.length())) {
                String upperCaseStr = basesToUpperCase(str);
                if(upperCaseStr != null) {
                    super.insertString(offs, upperCaseStr, a);
                    DebugLog.debug("Inserted: " + getBindingSequence());
                    if(!replacing) {
                        updateCharacteristics();
                    }
                }
            }
        }

        @Override
        public void replace(int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
            ThreadCheck.check();
            replacing = length != 0 && text.length() != 0;
            String upperCaseText = basesToUpperCase(text);
            if(upperCaseText!=null){
                // The net length change is passed, e.g. replacing 2 chars with 5 at offset 3 calls
                // adjustRange(3, 3). Pure inserts or deletes skip this and are adjusted in
                // insertString or remove when super.replace calls them; invalid text blocks the
                // whole replace, removal included.
                if(!replacing || adjustRange(offset, upperCaseText.length() - length)) {
                    super.replace(offset, length, upperCaseText, attrs);
                }
                if(replacing) {
                    updateCharacteristics();
                }
            }
            // Reset so later plain edits adjust the range themselves.
            replacing = false;
        }

        @Override
        public void remove(int offs, int len) throws BadLocationException {
            ThreadCheck.check();
            // Deletions pass a negative length.
            if(replacing || adjustRange(offs, -len)) {
                super.remove(offs, len);
                DebugLog.debug("Removed: " + getBindingSequence());
                if(!replacing) {
                    updateCharacteristics();
                }
            }
        }

        /**
         * Returns upper-cased text, or null with a warning when containsInvalidResidues reports
         * characters; valid input clears any earlier warning.
         */
        private String basesToUpperCase(String text){
            String invalidCharacters = SequenceUtilities.containsInvalidResidues(text, SequenceDocument.Alphabet.NUCLEOTIDE, false, false);
            if(invalidCharacters==null){
                setWarningMessage(null);
                return text.toUpperCase();
            }else {
                setWarningMessage("\""+text+"\" is not valid DNA");
                return null;
            }
        }
    }

    /**
     * Returns whether a document edit may proceed. Programmatic edits pass untouched; otherwise
     * the new range is refused with a warning if reversed or outside 1..maxEnd, and applied if
     * not. A null new range is accepted without moving the range.
     */
    private boolean adjustRange(int offset, int length) {
        if(settingBindingSequenceFromRangeListener || settingBindingIntervalFromOutsidePrimerPanel) {
            return true;
        }
        Range newRange = calculateNewRange(length, getRange(), offset);

        if(newRange != null) {
            if(newRange.getMaximum() < newRange.getMinimum()) {
                setWarningMessage("Binding interval cannot be of negative length");
                return false;
            } else if(newRange.getMinimum() <= 0 || newRange.getMaximum() > maxEnd){
                setWarningMessage("Binding interval must be within bounds of sequence");
                return false;
            } else {
                // Set while the range is applied so the range listener leaves the text alone.
                settingBindingIntervalFromPrimerSequenceListener = true;
                DebugLog.debug("Setting range: " + newRange);
                setRange(newRange);
                DebugLog.debug("Set range: " + getRange());
                settingBindingIntervalFromPrimerSequenceListener = false;
            }
        }
        // Clears any earlier warning once the edit is accepted.
        setWarningMessage(null);
        return true;
    }

    /**
     * Start, or Middle on a left-directed primer, moves the minimum; End, or Middle on a
     * right-directed primer, moves the maximum; any other case returns null. The minimum side
     * passes the negated length with the 0-based minimum, e.g. inserting 2 bases passes -2; the
     * maximum side passes the length with the 0-based maximum.
     */
    private Range calculateNewRange(int length, Range currentRange, int offset) {
        Position position = getPosition(offset, length);
        boolean inserting = length > 0;
        if (position == Position.Start || (position == Position.Middle && getDirection().isDirectedLeft())) {
            return new Range(getAdjustedGappedPosition(currentRange.getMinimum() - 1, -length, inserting) + 1, currentRange.getMaximum());
        } else if (position == Position.End || (position == Position.Middle && getDirection().isDirectedRight())) {
            return new Range(currentRange.getMinimum(), getAdjustedGappedPosition(currentRange.getMaximum() - 1, length, inserting) + 1);
        } else {
            return null;
        }
    }

    /**
     * Replaces any current bubble; null only hides it. The bubble is visible only while the panel
     * is showing, and is hidden when its window is deactivated.
     */
    private void setWarningMessage(String message) {
        hideWarningMessage();
        if (message == null) return;

        warningMessageToolTip = new BubbleToolTip(message, bindingSequenceField, new Icons(Dialogs.DialogIcon.WARNING.getIcon()));
        showOrHideWarningMessageTooltip();
        ((Window)getTopLevelAncestor()).addWindowListener(new WindowAdapter() {
            @Override
            public void windowDeactivated(WindowEvent e) {
                hideWarningMessage();
            }
        });
    }

    private void hideWarningMessage() {
        if (warningMessageToolTip != null)
            warningMessageToolTip.setVisible(false);
        warningMessageToolTip = null;
    }

    /**
     * Visibility follows whether the panel is currently on screen.
     */
    private void showOrHideWarningMessageTooltip() {
        if (warningMessageToolTip != null)
            warningMessageToolTip.setVisible(isShowing());
    }
}
