/*
 * Builds the actions of a sequence viewer and hands them to the host through actionProvider:
 * clipboard, undo and redo, history navigation, editing, annotation, extraction, translation, a
 * Tools drop-down and a right-click popup menu. Each action reads the shared manager (editor,
 * annotations, history, layout) and the selection only when it fires, so the actions can be
 * created before the constructor body runs. updateActionStates works out every enabled flag again
 * from the selection and editor state. It runs before the provider returns the save action or the
 * other actions, and before each popup is built. The Extract, Reverse Complement and Translate
 * actions all go through extract. That method either extracts the annotation under the cursor or
 * the selected block of rows and columns, possibly as a new alignment, and registers the results
 * as generated documents. The Tools drop-down and the circular action are each built once, on
 * first use, and cached.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.components.Dialogs;
import com.nordedex.components.Dialogs.DialogOptions;
import com.nordedex.components.GCheckBox;
import com.nordedex.components.OptionsPanel;
import com.nordedex.components.ProOnly$Menu;
import com.nordedex.components.ProOnly$MenuItem;
import com.nordedex.geneious.common.SequenceUtilities;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.plugins.PopupAction;
import com.nordedex.geneious.plugins.PopupActionOptions;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions.MenuLocation;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Mutable;
import com.nordedex.utilities.Utils;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jebl.evolution.sequences.GeneticCode;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Field initializers run before the constructor body, so manager is still null while the action
 * fields are being created. The anonymous actions avoid any problem by reading manager only inside
 * their action methods.
 */
public final class SequenceViewerActions {

    private SequenceViewerManager manager;
    /**
     * Used directly for cursor, range and clipboard-text queries. Some actions go through
     * manager.selection instead.
     */
    private SequenceViewerSelection selection;
    /**
     * Created from the manager in the constructor. Its generators fill the first part of the Tools
     * drop-down built by getToolsAction.
     */
    public SequenceViewerAnnotationGenerators annotationGenerators;

    public SequenceViewerActions(SequenceViewerManager manager, SequenceViewerSelection selection) {
        this.manager = manager;
        this.selection = selection;
        annotationGenerators = new SequenceViewerAnnotationGenerators(manager);
    }

    public void update() {
    }

    public ActionProvider getActionProvider() {
        return actionProvider;
    }

    /**
     * Maps the host's standard commands to this class's action fields. Those fields are read when
     * a getter is called, not when this object is created, which is why they can be declared
     * further down.
     */
    public ActionProvider actionProvider = new ActionProvider() {

        public GeneiousAction getCopyAction() {
            return copyAction;
        }

        public GeneiousAction getSelectAllAction() {
            return selectAllAction;
        }

        public GeneiousAction getPasteAction() {
            return pasteAction;
        }

        public GeneiousAction getCutAction() {
            return cutAction;
        }

        public GeneiousAction getDeleteAction() {
            return deleteAction;
        }

        public GeneiousAction getUndoAction() {
            return undoAction;
        }

        public GeneiousAction getRedoAction() {
            return redoAction;
        }

        public GeneiousAction getBackAction() {
            return backAction;
        }

        public GeneiousAction getForwardAction() {
            return forwardAction;
        }

        public GeneiousAction getSaveAction() {
            // Enabled flags are worked out again first, so the returned action reflects
            // editor.canSave at the moment the host asks for it.
            updateActionStates();
            return saveAction;
        }

        // A new list is built on every call: extract, reverse complement and translate, then an
        // action built from options (true, 0) whose actionDone does nothing, then edit, annotation
        // and the cached Tools drop-down.
        public List getOtherActions() {
            List list = new ArrayList();
            list.add(extractAction);
            list.add(reverseComplementAction);
            list.add(translateAction);
            list.add(new NordedexAction(new NordedexActionOptions(true, 0)){
                public void actionDone(ActionEvent event) {
                    //not used
                }
            });
            list.add(editAction);
            list.add(annotationAction);
            list.add(getToolsAction());
            // Keeps the Edit toggle in step with whether the editor is currently editable, each
            // time the list is fetched.
            editAction.setSelected(manager.editor.isEditable());
            updateActionStates();

            return list;
        }

        // Listeners are kept in the shared actionsChangedListeners manager declared further down.
        public void addActionsChangedListener(SimpleListener sl) {
            actionsChangedListeners.add(sl);
        }

        public void removeActionsChangedListener(SimpleListener sl) {
            actionsChangedListeners.remove(sl);
        }
    };

    /**
     * Passes the clipboard text to the editor as it is. updateActionStates enables this action
     * only while the editor is editable.
     */
    private GeneiousAction pasteAction = new GeneiousAction("Paste residues") {

        public void actionPerformed(ActionEvent ev) {
            String selectedChars = Utils.getClipboardText();
            manager.editor.paste(selectedChars);
        }
    };

    private GeneiousAction undoAction = new GeneiousAction("Undo") {

        public void actionPerformed(ActionEvent ev) {
            manager.editor.undo();
        }
    };

    private GeneiousAction redoAction = new GeneiousAction("Redo") {

        public void actionPerformed(ActionEvent ev) {
            manager.editor.redo();
        }
    };

    /**
     * Does nothing when the selection cannot be edited. The residues are copied to the clipboard
     * before deleteSelection runs, because they can no longer be read once they are deleted.
     */
    private GeneiousAction cutAction = new GeneiousAction("Cut residues") {

        public void actionPerformed(ActionEvent ev) {
            if (!manager.selection.canEditSelection()) {
                return;
            }
            String selectedChars = selection.getSelectedResidues(false, true);
            Utils.setClipboardText(selectedChars);
            manager.editor.deleteSelection();
        }
    };

    /**
     * Uses the same canEditSelection guard as cut, but leaves the clipboard alone.
     */
    private GeneiousAction deleteAction = new GeneiousAction("Delete residues") {

        public void actionPerformed(ActionEvent ev) {
            if (!manager.selection.canEditSelection()) {
                return;
            }
            manager.editor.deleteSelection();
        }
    };

    /**
     * When the cursor sits on a cell (both coordinates 0 or more), the text of the annotation
     * wrapper at that cell is copied, for example the wrapper at row 2, column 15. Otherwise the
     * selected residues are copied.
     */
    private GeneiousAction copyAction = new GeneiousAction("Copy residues") {

        public void actionPerformed(ActionEvent ev) {
            final int column = selection.getCursorColumn();
            final int row = selection.getCursorRow();
            final String sequenceString;
            if (column >= 0 && row >= 0) {
                final SequenceAnnotationWrapper wrapper = manager.annotations.getWrapper(row, column);
                sequenceString = SequenceViewerUtilities.extractSequenceString(manager.getSequenceDocument(row), wrapper);
            } else {
                sequenceString = selection.getSelectedResidues(false, true);
            }

            Utils.setClipboardText(sequenceString);
        }
    };

    /**
     * Appears only in the popup menu, and only when the viewer holds more than one sequence. It
     * differs from copyAction only in the first flag passed to getSelectedResidues.
     */
    private Action copyNamesAction = new AbstractAction("Copy Names and Residues") {

        public void actionPerformed(ActionEvent ev) {
            Utils.setClipboardText(selection.getSelectedResidues(true, true));
        }
    };

    /**
     * Not placed in any menu (MenuLocation.NotPresent). The host reaches it through getSaveAction,
     * and its enabled state follows editor.canSave.
     */
    private GeneiousAction saveAction = new GeneiousAction("Save", "Save changes made to the sequences to disk", GuiUtils.getIcons("save"), null, MenuLocation.NotPresent, false, true, null) {

        public void actionPerformed(ActionEvent ev) {
            manager.editor.save();
        }
    };

    /**
     * Toggle for edit mode. If beginEditing refuses, the toggle is cleared and nothing else
     * changes. Otherwise editing is set to the toggle's new state, the enabled flags are worked
     * out again, focus returns to the viewer component so keystrokes reach it, and the editing
     * display is refreshed.
     */
    private NordedexAction editAction = new NordedexAction(new NordedexActionOptions("Edit", "Edit sequences or alignment", GuiUtils.getIcons("edit"), null, MenuLocation.NotPresent, false, true, null, true, 0, true)) {
        public void actionDone(ActionEvent actionEvent) {
            if (!manager.editor.beginEditing()) {
                editAction.setSelected(false);
                return;
            }
            manager.editor.setEditing(editAction.isSelected());
            updateActionStates();

            manager.parentComponent.requestFocusInWindow();
            manager.refreshEditing();
        }
    };

    /**
     * Edits the selected annotation when there is one. Otherwise it adds a new annotation, which
     * updateActionStates allows only when there is a selection and the document can be edited.
     */
    private NordedexAction annotationAction = new NordedexAction(new NordedexActionOptions("Annotation", "Select a region to add an annotation or select an existing annotation to edit it", GuiUtils.getIcons("annotate16.png"), null, MenuLocation.NotPresent, false, true, null, true, 0)) {
        public void actionDone(ActionEvent actionEvent) {
            SequenceAnnotationWrapper sar = manager.selection.getSelectedAnnotation();
            if (sar != null) {
                manager.annotationEditor.edit(sar);
            } else {
                manager.annotationEditor.add();
            }
        }   
    };


    /**
     * Popup-only counterpart of annotationAction. The popup offers it only when an annotation is
     * selected, so edit receives a non-null wrapper.
     */
    private NordedexAction editAnnotationAction = new NordedexAction(new NordedexActionOptions("Edit Annotation", "", GuiUtils.getIcons("annotate16.png"), null, MenuLocation.NotPresent, false, true, null, true, 0)) {
        public void actionDone(ActionEvent actionEvent) {
            SequenceAnnotationWrapper currentSelection = manager.selection.getSelectedAnnotation();
            manager.annotationEditor.edit(currentSelection);
        }
    };

    /**
     * Popup-only. The popup shows it in place of Edit Annotation when no annotation is selected.
     */
    private NordedexAction addAnnotationAction = new NordedexAction(new NordedexActionOptions("Add Annotation", "", GuiUtils.getIcons("annotate16.png"), null, MenuLocation.NotPresent, false, true, null, true, 0)) {
        public void actionDone(ActionEvent actionEvent) {
            manager.annotationEditor.add();
        }
    };

    private NordedexAction deleteAnnotationAction = new NordedexAction(new NordedexActionOptions("Delete Annotation", "", null, null, MenuLocation.NotPresent, false, true, null, true, 0)) {
        public void actionDone(ActionEvent actionEvent) {
            manager.editor.deleteAnnotation();
        }
    };
    /**
     * The popup renames this action after the selected annotation's type, so its label may differ
     * from the name it is created with.
     */
    private NordedexAction deleteAnnotationsOfTypeAction = new NordedexAction(new NordedexActionOptions("Delete Annotations of this Type", "", null, null, MenuLocation.NotPresent, false, true, null, true, 0)) {
        public void actionDone(ActionEvent actionEvent) {
            manager.editor.deleteAnnotationsOfType();
        }
    };

    /**
     * Plain extraction: no translation and no forced reverse complement.
     */
    private GeneiousAction extractAction = new GeneiousAction("Extract", "Extract selection to new sequence(s)", GuiUtils.getIcons("extract16.png"), null, MenuLocation.NotPresent, false, true, null) {

        public void actionPerformed(ActionEvent ev) {
            extract(false, false);
        }
    };

    /**
     * Has an empty label and a tooltip only. updateActionStates enables it from history.canGoBack.
     */
    private GeneiousAction backAction = new GeneiousAction("", "Go back", null, null, MenuLocation.NotPresent, false, true, null) {

        public void actionPerformed(ActionEvent ev) {
            manager.history.goBack();
        }
    };

    /**
     * Mirrors backAction, with its enabled state taken from history.canGoForward.
     */
    private GeneiousAction forwardAction = new GeneiousAction("", "Go forward", null, null, MenuLocation.NotPresent, false, true, null) {

        public void actionPerformed(ActionEvent ev) {
            manager.history.goForward();
        }
    };

    /**
     * Runs the extraction with reverseComplement set, so an annotation extraction may use reversed
     * intervals and selected regions use right-to-left intervals.
     */
    private GeneiousAction reverseComplementAction = new GeneiousAction("Reverse Complement", "Reverse complement selected residues", GuiUtils.getIcons("reverse16.png"), null, MenuLocation.NotPresent, false, true, null) {

        public void actionPerformed(ActionEvent ev) {
            extract(false, true);
        }
    };

    /**
     * Translates through extract. The dialog shown there lets the user pick the genetic code, the
     * reading frame and whether to use the reverse complement.
     */
    private GeneiousAction translateAction = new GeneiousAction("Translate", "Translate selected residues", GuiUtils.getIcons("translate16.png"), null, MenuLocation.NotPresent, false, true, null) {

        public void actionPerformed(ActionEvent ev) {
            extract(true, false);
        }
    };

    private GeneiousAction selectAllAction = new GeneiousAction("Select All") {

        public void actionPerformed(ActionEvent ev) {
            Logs.debug("select all sequence viewer");
            selection.selectAll();
        }
    };

    /**
     * Copies the text returned by selection.getAnnotationProperties. It is enabled only while an
     * annotation is selected.
     */
    private Action copyAnnotationPropertiesAction = new AbstractAction("Copy Annotation Properties") {

        public void actionPerformed(ActionEvent ev) {
            Utils.setClipboardText(selection.getAnnotationProperties());
        }
    };

    /**
     * Created on first use by getCircularAction and shared by the popup menu and the Tools
     * drop-down, so both show the same checked state.
     */
    private NordedexActionWithCheckEnabled circularAction = null;

    /**
     * Extracts either the annotation under the cursor, if there is one, or the selected rows and
     * columns. translate brings up the genetic code dialog first, and reverseComplement is the
     * starting value of the reverse flag.
     */
    private void extract(boolean translate, boolean reverseComplement) {
        // Wrapped in a Mutable so the checkbox listener below, which can only capture effectively
        // final locals, and the later reverse-direction question can both change it.
        final Mutable<Boolean> reverse = new Mutable<Boolean>(reverseComplement);

        // find the annotation that we are over (if any)
        final int row = selection.getCursorRow();
        final int column = selection.getCursorColumn();
        SequenceAnnotation annotation = null;
        // The annotation stays null when either cursor coordinate is negative, and the selection
        // branch further down is taken.
        if (row >= 0 && column >= 0) {
            annotation = manager.annotations.getWrapper(row, column).toAnnotation();
        }

        GeneticCode geneticCode = null;
        int readingFrame = 0;
        if (translate) {
            // The code list starts on the annotation's genetic code, or on UNIVERSAL when
            // getGeneticCode returns null, for example when no annotation is under the cursor.
            final GeneticCode selectedCode = SequenceExtractionUtilities.getGeneticCode(annotation);
            geneticCode = selectedCode != null ? selectedCode : GeneticCode.UNIVERSAL;

            // get user input for the genetic code and reading frame
            final OptionsPanel options = new OptionsPanel(false);

            final GComboBox geneticCodes = new GComboBox(GeneticCode.GENETIC_CODES);
            geneticCodes.setSelectedItem(geneticCode);

            // Offers frames 0, 1 and 2, with 0 selected.
            Integer[] readingFrames = new Integer[]{0, 1, 2};
            final GComboBox frames = new GComboBox(readingFrames) ;
            frames.setSelectedItem(0);


            options.addComponentWithLabel("Genetic code:", geneticCodes, true);
            options.addComponentWithLabel("Translation frame:", frames, true);

            final JCheckBox reverseBox = new GCheckBox("Translate reverse complement", reverse.get(), false);
            reverseBox.addChangeListener( new ChangeListener() {
               public void stateChanged(ChangeEvent e) {
                 reverse.set(reverseBox.isSelected());
               }
             });

            options.addComponent(reverseBox, true);

            // Cancelling ends the extraction here, and no documents are generated.
            if (!Dialogs.showOkCancelDialog(options, "Genetic code", manager.parentComponent)) {
                return;
            }

            // The chosen code and frame are read back after OK. The reverse flag has already been
            // updated by the checkbox listener.
            geneticCode = (GeneticCode) geneticCodes.getSelectedItem();
            readingFrame = ((Integer)frames.getSelectedItem()).intValue();
        }

        // if we are over an annotation, extract it
        if (annotation != null) {

            List<SequenceAnnotationInterval> intervals = annotation.getIntervals();

            // Walks the intervals from last to first, collecting each one's reverse(). Because
            // reversed is overwritten on each pass, it ends up describing intervals.get(0). For
            // example, with [A 10→20, B 40→30], B sets it to true and then A sets it to false.
            boolean reversed = false;
            List<SequenceAnnotationInterval> reversedIntervals = new ArrayList<SequenceAnnotationInterval>();
            for (int i = intervals.size() - 1; i >= 0; i--) {
                   SequenceAnnotationInterval interval = intervals.get(i);
                reversed = interval.getFrom() > interval.getTo();
                    reversedIntervals.add(interval.reverse());
            }

            // The reversed list replaces the original only when a reverse complement is wanted and
            // the first interval runs forward.
            if (reverse.get() && !reversed) {
                intervals = reversedIntervals;
            }

            // ask if user wants reverse complement
            if (!translate && reversed && !reverseComplement) {
                reverse.set( Dialogs.showQuestionDialog(manager.parentComponent, "autoReverseExtraction", "The selected annotation is in the reverse direction.\nDo you wish to reverse complement?", "Reverse Complement"));
            }

            // Uses the document on the cursor's row, with the code and frame chosen above, which
            // are null and 0 when not translating.
            SequenceDocument extractedSequence =
                    SequenceExtractionUtilities.extractIntervals(manager.getSequenceDocument(row),
                            geneticCode,
                            readingFrame,
                            false,
                            intervals,
                            reverse.get(),
                            true);
            AnnotatedPluginDocument annotatedDocument = DocumentUtilities.createAnnotatedPluginDocument(extractedSequence);
            // The annotation branch always produces exactly one new document.
            DocumentUtilities.addGeneratedDocuments(Arrays.asList(annotatedDocument), true);
        }
        // Otherwise extract selected (text selection box)
        else {
            
            // Documents to add as new results, original documents that were replaced, and the
            // per-row alignment strings and sequences used if an alignment is built.
            List<AnnotatedPluginDocument> extractedDocuments = new ArrayList<AnnotatedPluginDocument>();
            List<AnnotatedPluginDocument> oldDocuments = new ArrayList<AnnotatedPluginDocument>();
            List<String> extractedAlignmentSequences = new ArrayList<String>();
            List<SequenceDocument> extractedAlignmentDocuments = new ArrayList<SequenceDocument>();

            int firstRow = selection.getFirstSelectedRow();
            int lastRow = selection.getLastSelectedRow();
            int start = selection.getSelectionStart();
            int end = selection.getSelectionEnd();
            int lastCol;
            // If either selected row lies before the first sequence, the range widens to every row
            // from getFirstSequence to getSequenceCount() - 1.
            if (lastRow < manager.getFirstSequence() || firstRow < manager.getFirstSequence()) {
                lastRow = manager.getSequenceCount() - 1;
                firstRow = manager.getFirstSequence();
            }

            // An end before the start is treated as having no column range, so the whole alignment
            // is used. For example, length 500 gives columns 0 to 499.
            if (end < start) {
                start = 0;
                lastCol = manager.getAlignmentLength(); // length of alignment
                end=lastCol-1;
            }

            // firstRow is clamped at 0 for the count, so rows below 0 are not counted. For
            // example, firstRow -1 and lastRow 3 give 3 - 0 + 1 = 4.
            int totalSequencesExtracted = lastRow -  Math.max(firstRow, 0) + 1;
            boolean onlyExtractSequences = false;
            boolean onlyExtractAlignment = false;

            // The choice is offered only when not translating, with more than one row, and only
            // for an alignment. Any answer other than the two named options, Cancel included,
            // leaves both flags false.
            if (geneticCode == null && totalSequencesExtracted > 1 && manager.isAlignment()) {

                String alignmentPrompt = "Would you like to extract the alignment or the sequences?";
                String alignmentOption = "Alignment";
                String sequencesOption = "Sequences";

                Object[] options = { alignmentOption, sequencesOption, "Cancel" };

                Object answer = Dialogs.showDialog(new DialogOptions(options, "Extraction", 3), alignmentPrompt);

                if (answer.equals(alignmentOption)) {
                    onlyExtractAlignment = true;
                    onlyExtractSequences = false;
                }

                if (answer.equals(sequencesOption)) {
                    onlyExtractSequences = true;
                    onlyExtractAlignment = false;
                }
            } else {
                onlyExtractSequences = true;
            }

            // gapOnlyCount counts rows whose selected span is all gaps. annotationTransferred
            // records that an original document was replaced, so the views get refreshed.
            int gapOnlyCount = 0;
            boolean annotationTransferred = false;

            for (int sequenceNumber = firstRow; sequenceNumber <= lastRow; sequenceNumber++) {
                // Negative row numbers are skipped when extracting an alignment, and whenever the
                // manager has no referenced sequences.
                if ((!onlyExtractAlignment || sequenceNumber >= 0) && (manager.hasReferencedSequences() || sequenceNumber >= 0) ) {
                    // Extract part of sequence selected
                    int sequenceLength = manager.layout.getLength(sequenceNumber);
                    // only if within bounds
                    if (start < sequenceLength) {
                        SequenceAnnotationInterval.Direction dir =
                                reverse.get() ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight;

                        // Converts 0-based columns to a 1-based inclusive interval clipped to the
                        // row. For example, start 4, end 9 and length 7 give 5 to 7.
                        SequenceAnnotationInterval interval =
                            new SequenceAnnotationInterval(start + 1, Math.min(end + 1, sequenceLength), dir);
                        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
                        // Spans the whole row left to right. Comparing against it below detects a
                        // full-row extraction, and a right-to-left interval never equals it.
                        SequenceAnnotationInterval whole = new SequenceAnnotationInterval(1, sequenceLength, SequenceAnnotationInterval.Direction.leftToRight);

                        intervals.add(interval);
                        SequenceDocument seq = manager.getSequenceDocument(sequenceNumber);
                        // A gap-only span is counted instead of extracted.
                        if (!isGapOnly(seq, intervals)) {

                            SequenceDocument extractedSequence =
                                SequenceExtractionUtilities.extractIntervals(seq,
                                                                             geneticCode,
                                                                             readingFrame,
                                                                             false,
                                                                             intervals,
                                                                             reverse.get(),
                                                                             true);
                        if (onlyExtractSequences) {
                            AnnotatedPluginDocument sequenceDocument =
                                DocumentUtilities.createAnnotatedPluginDocument(extractedSequence);

                            extractedDocuments.add(sequenceDocument);

                            // A full-row plain extraction inside a parent viewer, for a row with
                            // no referenced document, tries to replace the original document. On
                            // success the new document moves from the new-results list to
                            // oldDocuments.
                            if (!translate && !onlyExtractAlignment && interval.equals(whole)) {

                                if (manager.getParentViewer() != null && manager.getReferencedDocument(sequenceNumber) == null) {
                                    if (sequenceNumber >= 0) {
                                        // replace the original document with the extracted whole sequence
                                        AnnotatedPluginDocument apd = SequenceViewerManager.toAnnotatedDocument(sequenceDocument, false);
                                        if (apd != null && manager.replaceDocument(sequenceNumber, apd)) {
                                            annotationTransferred = true;
                                            oldDocuments.add(apd);
                                            extractedDocuments.remove(sequenceDocument);
                                        }
                                    }
                                }
                            }
                        }
                        // The alignment string is extracted separately from the document above,
                        // with the name argument "xxx" and the final flag false, and is collected
                        // for each non-gap row.
                        extractedAlignmentSequences.add(SequenceExtractionUtilities.extractIntervals(seq,
                                                                                           "xxx",
                                                                                           geneticCode,
                                                                                           readingFrame,
                                                                                           false,
                                                                                           intervals,
                                                                                           reverse.get(),
                                                                                           false).getSequenceString());
                            extractedAlignmentDocuments.add(extractedSequence);
                        } else {
                            gapOnlyCount++;
                        }
                    }
                }
            }

            // When every counted row is gap-only, only an error is shown. For example, one row
            // gives "Sequence could not be extracted because it consisted entirely of gaps."
            if (totalSequencesExtracted != 0 && gapOnlyCount == totalSequencesExtracted) {
                String title = "Sequence" + (totalSequencesExtracted == 1 ? "" : "s") + " could not be extracted";
                String message = title +
                                 " because " +
                                 (totalSequencesExtracted == 1 ? "it" : "they") +
                                 " consisted entirely of gaps.";

                Dialogs.showMessageDialog(GuiUtils.getMainFrame(), message, title, 2);
            }
            else {
                if (gapOnlyCount > 0) {
                    String title;
                    String message;
                    // The alignment-specific message applies when an alignment was requested and
                    // exactly one row with residues is left.
                    if (onlyExtractAlignment &&
                        totalSequencesExtracted - gapOnlyCount == 1 &&
                        manager.isAlignment()) {
                        title = "Could not build alignment";
                        message = title + " because all sequences but one consisted entirely of gaps";
                    }
                    else {
                        title = "Some sequences could not be extracted";
                        message = title + " because they consisted entirely of gaps.";
                    }

                    Dialogs.showMessageDialog(GuiUtils.getMainFrame(), message, title, 2);
                }
                // The alignment is built only in alignment mode with at least two rows that are
                // not all gaps, from the strings and sequences collected in the loop.
                if (onlyExtractAlignment && totalSequencesExtracted - gapOnlyCount > 1 && manager.isAlignment()) {
                    String[] newAlignmentSequenceStrings = extractedAlignmentSequences.toArray(new String[0]);

                    AnnotatedPluginDocument[] newAlignmentDocuments = extractedDocuments.toArray(new AnnotatedPluginDocument[0]);
                    SequenceDocument[] newAlignmentSequenceDocs = extractedAlignmentDocuments.toArray(new SequenceDocument[0]);

                    DefaultAlignmentDocument newAlignment = new DefaultAlignmentDocument(newAlignmentSequenceDocs,
                            onlyExtractSequences ? newAlignmentDocuments : null,
                            newAlignmentSequenceStrings,
                            "",
                            null,
                            "extracted alignment");

                    AnnotatedPluginDocument annotatedDocument = DocumentUtilities.createAnnotatedPluginDocument(newAlignment);

                    extractedDocuments.add(annotatedDocument);
                }
            }
            // After an original document has been replaced, the views are refreshed so they show
            // the replacement.
            if (annotationTransferred) {
                manager.updateViews();
            }

            // Adds the new documents, with the documents that replaced originals passed as the
            // third argument. The list may be empty, for example when every row was all gaps.
            DocumentUtilities.addGeneratedDocuments(extractedDocuments, true, oldDocuments);
        }
    }

    /**
     * Return true if the passed string is entirely made of gap characters.
     *
     * @param string
     * @return true if all characters in string are gaps
     */
    private static boolean isAllGaps(CharSequence string) {
        // Only '-' counts as a gap. An empty string returns true.
        int length = string.length();
        for (int i = 0; i < length; i++) {
            char c = string.charAt(i);
            if (c != '-') {
                return false;
            }
        }
        return true;
    }

    /**
     * Return true when extracting the sequence with the passed intervals would
     * result in an entirely gapped sequence.
     *
     * @param document - document to test
     * @param intervals - intervals to test
     * @return true if the sequence with the passed intervals only contains gaps
     */
    private static boolean isGapOnly(SequenceDocument document, List<SequenceAnnotationInterval> intervals) {
        // Intervals are 1-based and inclusive, so they map to subSequence(min - 1, max). For
        // example, 5 to 7 checks indices 4, 5 and 6. An empty interval list returns true.
        for (final SequenceAnnotationInterval interval : intervals) {
            CharSequence substring = SequenceUtilities.getCharSequence(document).subSequence(interval.getMinimumIndex() - 1,
                    interval.getMaximumIndex());
            if (!isAllGaps(substring)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Converts the screen point, hit-tests it to find the row, works out enabled flags again and
     * builds a new popup on each call. fromAnnotation only changes item labels.
     */
    public void showPopupMenu(Point point, final boolean fromAnnotation) {
        Point componentPoint = manager.coordinates.translatePoint(point); // turn into component point
        Logs.debug("showPopup menu");
        JPopupMenu popupMenu = new JPopupMenu();
        int rowNumber = manager.hitTester.hitTest(componentPoint,false,false).row;

        selection.setSelectionActive(false);

        // Enabled flags must be current before the menu items copy state from the shared actions.
        updateActionStates();

        // New menu items wrap the shared actions, so the setText calls below relabel these items
        // only and leave the actions' names alone.
        JMenuItem copyActionItem = new JMenuItem(copyAction);
        JMenuItem copyNamesActionItem = new JMenuItem(copyNamesAction);
        JMenuItem extractActionItem = new JMenuItem(extractAction);
        JMenuItem reverseActionItem = new JMenuItem(reverseComplementAction);
        JMenuItem translateActionItem = new JMenuItem(translateAction);

        if (fromAnnotation) {
            copyActionItem.setText(copyActionItem.getText() + " from this annotation");
            copyNamesActionItem.setText(copyNamesActionItem.getText() + " from this annotation");
            extractActionItem.setText(extractActionItem.getText() + " this annotation");
            reverseActionItem.setText(reverseActionItem.getText() + " this annotation");
            translateActionItem.setText(translateActionItem.getText() + " this annotation");
        }

        popupMenu.add(copyActionItem);
        if (manager.getSequenceCount() > 1) {
            popupMenu.add(copyNamesActionItem);
        }
        popupMenu.add(extractActionItem);
        popupMenu.add(reverseActionItem);
        popupMenu.add(translateActionItem);
        popupMenu.addSeparator();
        popupMenu.add(new JMenuItem(copyAnnotationPropertiesAction));


        // Read once while the popup is built. The copy-annotation handlers below use this captured
        // value when clicked.
        SequenceAnnotationWrapper selectedAnnotation = manager.selection.getSelectedAnnotation();

        editAnnotationAction.setEnabled(selectedAnnotation != null);
        deleteAnnotationAction.setEnabled(selectedAnnotation != null);
        deleteAnnotationsOfTypeAction.setEnabled(selectedAnnotation != null);
        // Adding needs a selected region, whereas editing and deleting need a selected annotation.
        addAnnotationAction.setEnabled(selection.hasSelection(false));

        if (selectedAnnotation != null) {
            popupMenu.add(new ProOnly$MenuItem(editAnnotationAction));
        } else {
            popupMenu.add(new ProOnly$MenuItem(addAnnotationAction));
        }
        popupMenu.add(new ProOnly$MenuItem(deleteAnnotationAction));

        if (selectedAnnotation != null) {
            // The shared action is renamed after the annotation's type. When nothing is selected,
            // it keeps whatever name it was given last.
            deleteAnnotationsOfTypeAction.setName("Delete all " + selectedAnnotation.getType() + " Annotations");
        }

        popupMenu.add(new ProOnly$MenuItem(deleteAnnotationsOfTypeAction));
        
        if (manager.isAlignment()) {
            JMenu copyAnnotationTo = new ProOnly$Menu("Copy Annotation to");

            // Adds one item per sequence and disables the one at the annotation's own position.
            // The target row is passed as both start and end, with -1 as the last argument.
            for (int i = 0; i < manager.getSequenceCount(); i++) {
                String name = manager.fields.getDisplayName(i);
                final int copyTo = i;
                JMenuItem menuItem = new ProOnly$MenuItem(new GeneiousAction(name) {

                    public void actionPerformed(ActionEvent ev) {
                        SequenceAnnotation annotationToCopy = new SequenceAnnotation(selectedAnnotation.toAnnotation());
                        manager.editor.copyAnnotation(annotationToCopy, copyTo, copyTo, -1);
                    }
                });
                menuItem.setEnabled(selectedAnnotation != null && selectedAnnotation.getPosition() != i);

                copyAnnotationTo.add(menuItem);
            }
            // With three or more sequences, the copy covers rows 0 to count - 1, passing the
            // annotation's own position where the single-target items pass -1.
            if (manager.getSequenceCount() > 2) {  // If there are 3 or more sequences
                copyAnnotationTo.addSeparator();
                JMenuItem menuItem= new ProOnly$MenuItem(new GeneiousAction("All other sequences") {

                    public void actionPerformed(ActionEvent ev) {
                        SequenceAnnotation annotationToCopy = new SequenceAnnotation(selectedAnnotation.toAnnotation());
                        manager.editor.copyAnnotation(annotationToCopy, 0, manager.getSequenceCount()-1, selectedAnnotation.getPosition());
                    }
                });
                menuItem.setEnabled(selectedAnnotation != null);
                copyAnnotationTo.add(menuItem);
            }

            copyAnnotationTo.setEnabled(selectedAnnotation != null);

            popupMenu.add(copyAnnotationTo);
        }

        if (manager.hasReferencedSequences()) {
            popupMenu.addSeparator();
            // The row under the click is captured, so the action goes to that row's sequence. It
            // is enabled only if that row has a referenced document.
            final int sequenceIndex = rowNumber;

            Action goToSequenceAction = new AbstractAction("Go to referenced sequence") {
                public void actionPerformed(ActionEvent e) {
                    manager.goToSequence(sequenceIndex);
                }
            };

            goToSequenceAction.setEnabled(manager.getReferencedDocument(sequenceIndex) != null);

            popupMenu.add(goToSequenceAction);
        }

        // Needs name editing turned on and a click on a row, that is, a non-negative hit-test row.
        if (manager.options.isNameEditingEnabled() && rowNumber >= 0) {
            final int rowIndex = rowNumber;

            final GComboBox.DescriptionProvider displayedField = manager.fields.getDisplayedField();

            boolean isDefaultField = displayedField == manager.fields.getDefaultField();
            
            final String name = displayedField.a();

            // When the shown field is not the default one and the viewer is an alignment, the
            // label adds " in original sequence".
            final boolean onOriginal = !isDefaultField && manager.isAlignment();
            GeneiousAction editNameAction = new GeneiousAction("Edit " + name + (onOriginal ? " in original sequence" : ""), "", GuiUtils.getIcons("addNote"), null, MenuLocation.NotPresent, true, false, null) {

                public void actionPerformed(ActionEvent ev) {
                    String showName = manager.fields.getDisplayName(rowIndex);
                    String input = (String) JOptionPane.showInputDialog(
                            null, name + ": ",
                            "Edit " + name, JOptionPane.PLAIN_MESSAGE, null, null, showName);
                    // The qualifier is written only when the user confirmed (input is not null)
                    // and changed the text. It goes under displayedField.b().
                    if (input != null && !showName.equals(input)) {
                        manager.editor.setQualifier(rowIndex, displayedField.b(), input);
                    }
                }
            };
            
            // Enabled only when the field reports itself editable and has a String value type.
            editNameAction.setEnabled(displayedField.a_2().isEditable() &&
                                      displayedField.a_2().getValueType() == String.class);
            
            popupMenu.add(editNameAction);
        }

        // circular DNA
        if (rowNumber >= 0) {
            // update() sets the check mark from the circular state of sequence 0 before the item
            // is added.
            getCircularAction().update();
            popupMenu.add((Component) GuiUtils.makeMenuItem(getCircularAction()));
        }

        // remove sequence action
        if (manager.hasReferencedSequences()) {
            popupMenu.addSeparator();
            // The fixed value -2 is passed both to getDeleteSequences, for enabling, and to
            // removeSequences, when clicked.
            final int sequenceNumber = -2;

            SequenceViewerEditing.DeleteSequences deletable = manager.editor.getDeleteSequences(sequenceNumber);
            // The label depends on how many selected rows there are. For example, rows 2 to 4 give
            // 3, hence "Remove sequences".
            int numberSelected = manager.selection.getLastSelectedRow() - manager.selection.getFirstSelectedRow() + 1;
            String removeText = "Remove sequence";
            if (numberSelected > 1) {
                removeText = "Remove sequences";
            }

            NordedexAction removeSequenceAction = new NordedexAction(new NordedexActionOptions(removeText, removeText, null, null, MenuLocation.NotPresent, false, true, null, true, 0, false)) {
                public void actionDone(ActionEvent ev) {
                    manager.editor.removeSequences(sequenceNumber);
                }
            };

            removeSequenceAction.setEnabled(deletable != SequenceViewerEditing.DeleteSequences.None);
            popupMenu.add(new ProOnly$MenuItem(removeSequenceAction));
        }

        // The popup is shown at the original point, not the translated one, relative to
        // parentComponent.
        popupMenu.show(manager.parentComponent, (int) point.getX(), (int) point.getY());
    }
    private NordedexActionWithCheckEnabled getCircularAction() {
        if (circularAction == null) {
            // Built once. The label's plural form depends on the sequence count at that time and
            // is not updated afterwards.
            circularAction = new NordedexActionWithCheckEnabled(new NordedexActionOptions("Circular sequence" + (manager.getSequenceCount() > 1 ? "s" :""), "", null, null, MenuLocation.NotPresent, true, true, null, false, 1, true)) {
                public void actionDone(ActionEvent e) {
                    // The check and the current state both come from sequence 0. When setting is
                    // not allowed, only an explanation is shown.
                    if (!manager.editor.canSetCircular(0)) {
                        Dialogs.showMessageDialog(manager.parentComponent,
                                 "You cannot change whether or not this sequence is circular.\n\n" +
                                 "Only sequences created within Geneious can have the topology property set. Sequences obtained " +
                                 "from external sources (such as NCBI) or sequence alignments have their topology pre-assigned as a " +
                                 "read-only property.",
                                 "Cannot make circular", 1 );
                        return;
                    }
                    // Flips the state based on sequence 0 and passes -1 as the target.
                    manager.editor.setCircular(-1, !manager.editor.isCircular(0));
                }

                @Override
                public void update() {
                    setSelected(manager.editor.isCircular(0));
                }
            };
        }
        return circularAction;
    }

    private SimpleListenerManager actionsChangedListeners = new SimpleListenerManager();

    /**
     * Works out every action's enabled flag from the current selection, editor, repository and
     * history state. The provider getters, the popup and the edit toggle all call it.
     */
    public void updateActionStates() {

        // Extraction needs a selection (hasSelection(true)) or a selected annotation. Cut needs an
        // editable editor and a hasSelection(false) selection.
        boolean extractEnabled =  selection.hasSelection(true) || selection.getSelectedAnnotation() != null;
        boolean annotationSelected = selection.getSelectedAnnotation() != null;
        boolean canEdit = manager.editor.isEditable() && selection.hasSelection(false);

        saveAction.setEnabled(manager.editor.canSave());
        extractAction.setEnabled(extractEnabled);
        cutAction.setEnabled(canEdit);
        // Delete is also enabled when the editor reports canDelete, even without an editable
        // selection.
        deleteAction.setEnabled(canEdit || manager.editor.canDelete());

        copyAnnotationPropertiesAction.setEnabled(annotationSelected);
        editAnnotationAction.setEnabled(annotationSelected);
        deleteAnnotationAction.setEnabled(annotationSelected);
        deleteAnnotationsOfTypeAction.setEnabled(annotationSelected);
        undoAction.setEnabled(manager.editor.canUndo());
        redoAction.setEnabled(manager.editor.canRedo());
        pasteAction.setEnabled(manager.editor.isEditable());

        
        // Whether the document for row 0 is in the local repository decides whether Edit,
        // Annotation and Tools are enabled.
        boolean isEditingEnabled = manager.getAnnotatedDocument(0, false).isInLocalRepository();
        editAction.setEnabled(isEditingEnabled);
        annotationAction.setEnabled((selection.hasSelection(false) || annotationSelected) && isEditingEnabled);
        getToolsAction().setEnabled(isEditingEnabled);

        reverseComplementAction.setEnabled(manager.canTransform());
        translateAction.setEnabled(manager.canTransform());

        backAction.setEnabled(manager.history.canGoBack());
        forwardAction.setEnabled(manager.history.canGoForward());
    }

    /**
     * Built on first use by getToolsAction and reused afterwards.
     */
    private PopupAction toolsAction = null;
    /**
     * The first call fixes the children: the annotation generators, an entry built from options
     * (true, 0.99) that does nothing, and the circular action. Later calls return that same
     * drop-down.
     */
    public GeneiousAction getToolsAction() {
        if (toolsAction != null) {
            return toolsAction;
        }

        final List<NordedexActionWithCheckEnabled> actions = new ArrayList<NordedexActionWithCheckEnabled>();
        actions.addAll(annotationGenerators.getGenerators());
        actions.add(new NordedexActionWithCheckEnabled(new NordedexActionOptions(true, 0.99)){
            @Override
            public void update() {
                //not used
            }

            public void actionDone(ActionEvent event) {
                //not used
            }
        });
        actions.add(getCircularAction());

        List<GeneiousAction> children = new ArrayList<GeneiousAction>();
        children.addAll(actions);

        toolsAction = new PopupAction(new PopupActionOptions("Tools", children, "Tools", GuiUtils.getIcons("toolsDrop"), true, true, 0.13, MenuLocation.NotPresent, false)) {
            @Override
            public void actionDone(ActionEvent event) {
                // After the base handling, each child runs update so that check marks such as
                // circular reflect the current state.
                super.actionDone(event);
                for (NordedexActionWithCheckEnabled action : actions) {
                    action.update();
                }
            }
        };
        return toolsAction;
    }
}
