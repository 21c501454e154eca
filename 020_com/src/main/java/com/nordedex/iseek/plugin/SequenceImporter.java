/*
 * Prepares imported sequences and alignments by removing gaps and whitespace (space, tab, newline,
 * carriage return), then handling any invalid residues with the action the user picks in a dialog,
 * or with a remembered decision. importDocument loads an annotated document and routes it to
 * importSequence or importAlignment. importSequence runs cleanSequence and then validateAndFix,
 * and each step gets an editable form through toEditable before it changes residues. Outcomes
 * travel in ImportResult, which is a document pair, an error message or the shared discarded
 * marker. The cachedDecision field is shared across calls on one importer, so one "Apply to all"
 * answer covers every later invalid sequence it handles.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DefaultDocumentFields;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ByteBackedCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

public class SequenceImporter {
    /**
     * Decision returned without prompting for every later sequence with invalid residues; null
     * means the user is asked each time. It is set by the constructor, or by checkValidity when
     * the user ticks apply to all.
     */
    private ValidityDecision cachedDecision;

    public SequenceImporter(ValidityDecision decision) {
        // Under tests with no decision given, invalid residues are replaced with ambiguities and
        // checkValidity never shows a dialog; otherwise the given decision, possibly null, is
        // kept.
        cachedDecision = TestGeneious.isRunningTest() && (decision == null) ?
                new ValidityDecision(true, ImportUtilities.ActionWhenInvalid.ReplaceInvalidBases) : decision;
    }

    /**
     * With tryToPreserveDocumentType true, each step that changes residues first swaps in the
     * document obtained from the annotated document before editing it. Returns an error result,
     * the discarded marker, or the possibly replaced document pair, and throws Canceled if the
     * user declines the dialog.
     */
    public ImportResult<? extends SequenceDocument> importSequence(
            AnnotatedPluginDocument document,SequenceDocument originalDocument, boolean tryToPreserveDocumentType) throws DocumentImportException {
        ImportResult<? extends SequenceDocument> result = new ImportResult<SequenceDocument>(document, originalDocument);

        // Cleaning runs first, so the validity check sees residues with the gaps and whitespace
        // already removed.
        result = cleanSequence(result, tryToPreserveDocumentType);
        result = validateAndFix(result, tryToPreserveDocumentType);
        return result;
    }

    /**
     * If a '-' is present the residues go through SequenceUtilities.removeGaps, and the flag
     * records that they changed, so finding no whitespace afterwards still counts as an edit.
     */
    @SuppressWarnings({"unchecked"})
    private ImportResult<? extends SequenceDocument> cleanSequence(ImportResult<? extends SequenceDocument> result, boolean tryToPreserveDocumentType) {
        SequenceDocument sourceDocument = result.getSequenceDocument();
        CharSequence newSequence;
        boolean removedGapsSuccessfully;

        if(CharSequenceUtilities.contains(sourceDocument.getCharSequence(), '-')) {
            newSequence = SequenceUtilities.removeGaps(sourceDocument.getCharSequence());
            removedGapsSuccessfully = true;
        } else {
            newSequence  = sourceDocument.getCharSequence();
            removedGapsSuccessfully = false;
        }

        CharSequence strippedSequence = stripWhitespaceChars(newSequence);
        // stripWhitespaceChars returns null when there is no whitespace; if no gaps were removed
        // either, nothing changed and the input result is returned without making an editable
        // form.
        if(strippedSequence != null) {
            newSequence = strippedSequence;
        }
        else if(!removedGapsSuccessfully) {
            return result;
        }

        // The sequence document is obtained again from the annotated document before editing; a
        // load failure becomes an error result instead of an exception.
        if(tryToPreserveDocumentType) {

            AnnotatedPluginDocument document = result.getDocument();
            try {
                result = new ImportResult<SequenceDocument>(document,
                                                    (SequenceDocument)document.getDocumentOrThrow(false, ProgressListener.EMPTY, DocumentOperationException.class));
            } catch (DocumentOperationException e) {
                return new ImportResult(ErrorReporter.getErrorMessage(e));
            }
        }

        // Edits go to an editable document, and a conversion happens only when the current one is
        // not already editable.
        ImportResult<EditableSequenceDocument> importResult = toEditable(result);

        setSequence(importResult, newSequence);

        return importResult;
    }

    /**
     * The four characters treated as whitespace; every other character, including other Unicode
     * spaces, is kept.
     */
    private static String whitespaceChars = " \t\n\r";

    /**
     * Returns null rather than an empty sequence when there is nothing to strip, so callers read
     * null as unchanged. Example: "AC G\nT" becomes the four bytes of "ACGT".
     */
    private static CharSequence stripWhitespaceChars(CharSequence originalSequence) {
        if(!containsWhitespace(originalSequence)) return null;

        byte[] asciiBytes = toAsciiBytes(originalSequence);

        return new ByteBackedCharSequence(asciiBytes);
    }

    // Copies the non-whitespace characters as bytes; characters outside ASCII become '!'.
    private static byte[] toAsciiBytes(CharSequence charSequence) {
        // The array is sized by a first pass so that the second pass fills it exactly; both passes
        // must skip the same characters, or j would overrun the array or leave trailing zero
        // bytes.
        byte[] sequence = new byte[countNonWhitespace(charSequence)];
        int j = 0;
        for(int i = 0; i < charSequence.length(); i++) {
            char c = charSequence.charAt(i);
            if(whitespaceChars.indexOf(c) != -1) continue;
            sequence[j++] = (byte)((c >= 0 && c <= 127) ? c : '!');
        }
        return sequence;
    }

    private static int countNonWhitespace(CharSequence charSequence) {
        int count = 0;
        for(int i = 0; i < charSequence.length(); i++) {
            if(whitespaceChars.indexOf(charSequence.charAt(i)) != -1) continue;
            count++;
        }
        return count;
    }

    /**
     * Scans the sequence once for each whitespace character and stops at the first one found.
     */
    private static boolean containsWhitespace(CharSequence originalSequence) {
        for(char whitespaceChar : whitespaceChars.toCharArray()) {
            if(CharSequenceUtilities.contains(originalSequence, whitespaceChar)) return true;
        }
        return false;
    }

    /**
     * Gets an action from checkValidity, which may show the dialog, and applies it. Discard
     * returns the shared discarded marker, the three replacing actions return an editable document
     * with corrected residues, and importing as is returns the input untouched.
     */
    private ImportResult validateAndFix(ImportResult<? extends SequenceDocument> result, boolean tryToPreserveDocumentType) throws DocumentImportException {
        ValidityDecision decision = checkValidity(result.getSequenceDocument(), false);

        ImportUtilities.ActionWhenInvalid action = decision.action;
        if(action == ImportUtilities.ActionWhenInvalid.DiscardSequence) {
            return ImportResult.discarded;
        }

        if(decision.requiresReplacement()) {
            if(tryToPreserveDocumentType) {
                final AnnotatedPluginDocument document = result.getDocument();
                try {
                    result =  new ImportResult<SequenceDocument>(document,
                                                (SequenceDocument)document.getDocumentOrThrow(false, ProgressListener.EMPTY, DocumentOperationException.class));
                } catch (DocumentOperationException e) {
                    return new ImportResult(ErrorReporter.getErrorMessage(e));
                }
            }
            ImportResult<EditableSequenceDocument> anotherResult = toEditable(result);

            // Corrected residues are computed from the editable document, so any edits made by
            // cleanSequence are the input here.
            setSequence(anotherResult, getValidSequence(decision, anotherResult.getSequenceDocument(), false));

            return anotherResult;
        }

        return result;
    }

    /**
     * Replaces the residues and passes the document's own current annotations back in, so the
     * annotation set is kept rather than cleared.
     */
    private static void setSequence(final ImportResult<EditableSequenceDocument> anotherResult, final CharSequence sequence) {
        final EditableSequenceDocument editableSequenceDocument = anotherResult.getSequenceDocument();
        editableSequenceDocument.setSequenceAndAnnotations(sequence, editableSequenceDocument.getSequenceAnnotations());
    }

    /**
     * Handles three cases. An editable document is wrapped as is. A result with no annotated
     * document has only its sequence converted, and the document stays null. Otherwise the
     * annotated document is converted and its loaded document, from getDocumentOrNull, becomes the
     * sequence document.
     */
    @SuppressWarnings({"unchecked"})
    ImportResult<EditableSequenceDocument> toEditable(final ImportResult<? extends SequenceDocument> result) {
        if (result.getSequenceDocument() instanceof EditableSequenceDocument) {
            return new ImportResult<EditableSequenceDocument>(result.getDocument(), (EditableSequenceDocument) result.getSequenceDocument());
        }
        if(result.document == null) {
            return new ImportResult<EditableSequenceDocument>(null, com.nordedex.geneious.common.EditableDocuments.toEditableSequence(result.getSequenceDocument()));
        }
        AnnotatedPluginDocument document = com.nordedex.geneious.common.EditableDocuments.toEditableSequenceDocument(result.document);
        return new ImportResult<EditableSequenceDocument>(document, (EditableSequenceDocument) document.getDocumentOrNull());
    }

    /**
     * Walks the alignment's rows by index, strips whitespace from each and then resolves invalid
     * residues, editing rows in place on an editable alignment. Unlike importSequence, it removes
     * no gaps. The alignment is validated at the end and, if any row changed and an annotated
     * document exists, saved.
     */
    public ImportResult<SequenceAlignmentDocument> importAlignment(
            AnnotatedPluginDocument document, SequenceAlignmentDocument originalDocument, boolean tryToPreserveType)
            throws DocumentImportException {

        SequenceAlignmentDocument importedAlignment = originalDocument;
        boolean needsSave = false;
        // The size is read again on every pass because discarded rows are removed during the loop.
        for(int i = 0; i < importedAlignment.getSequences().size(); i++) {
            SequenceDocument sequence = importedAlignment.getSequences().get(i);
            boolean madeChanges = false;
            CharSequence strippedSequence = stripWhitespaceChars(sequence.getCharSequence());
            if(strippedSequence != null) {
                madeChanges = true;

                // Once we have modified the alignment (by editing one of the sequences) we must set
                // tryToPreserveType = false otherwise reloading would lose the earlier edits.
                if(tryToPreserveType) {
                    try {
                        importedAlignment = (SequenceAlignmentDocument)document.getDocumentOrThrow(false, ProgressListener.EMPTY, DocumentOperationException.class);
                        tryToPreserveType = false;
                    } catch (DocumentOperationException e) {
                        return new ImportResult<SequenceAlignmentDocument>(ErrorReporter.getErrorMessage(e));
                    }
                }

                // Row i is replaced by the stripped residues with its annotations and any
                // nucleotide graph data kept; sequence is then re-read so the validity check sees
                // the stripped row.
                importedAlignment.updateSequence(
                        i,
                        strippedSequence,
                        sequence.getSequenceAnnotations(),
                        asNucleotideGraph(sequence),
                        false
                );

                sequence = importedAlignment.getSequence(i);
            }

            // checkValidity returns the shared IMPORT_AS_IS instance when the row has no invalid
            // residues, so this reference comparison detects the no-change case.
            ValidityDecision action = checkValidity(sequence, true);
            if(action != ValidityDecision.IMPORT_AS_IS) {
                madeChanges = true;
                //Check if we have an editable document. If we don't we must create one
                if(!importedAlignment.isEditable()) {
                    tryToPreserveType = false; //If we are re-creating the document we must set this to false
                    // Without an annotated document only the alignment is converted; otherwise the
                    // annotated document is replaced by an editable one, and that new document is
                    // the one validated, saved and returned.
                    if(document == null) {
                        importedAlignment = com.nordedex.geneious.common.EditableDocuments.toEditableAlignment(importedAlignment);
                    } else if(!importedAlignment.isEditable()) {
                        document = com.nordedex.geneious.common.EditableDocuments.toEditableAlignmentDocument(document);
                        importedAlignment = (SequenceAlignmentDocument)document.getDocumentOrNull();

                    }
                }
                //Once we are sure that we have an editable document we can create the plugin document if
                //required
                if(tryToPreserveType) {
                    try {
                        importedAlignment = (SequenceAlignmentDocument)document.getDocumentOrThrow(false, ProgressListener.EMPTY, DocumentOperationException.class);
                        tryToPreserveType = false;
                    } catch (DocumentOperationException e) {
                        return new ImportResult<SequenceAlignmentDocument>(ErrorReporter.getErrorMessage(e));
                    }
                }

                if(action.action == ImportUtilities.ActionWhenInvalid.DiscardSequence) {
                    importedAlignment.removeSequence(i);
                    i--; //because we just removed this sequence from the list. If we don't decrement i then
                         //it will actually skip the next sequence
                } else {
                    // Other actions rebuild the row's residues using alignment rules (isAlignment
                    // true).
                    importedAlignment.updateSequence(i,
                                                    getValidSequence(action, sequence, true),
                                                    sequence.getSequenceAnnotations(),
                                                    asNucleotideGraph(sequence),
                                                    false);
                }
            }

            needsSave |= madeChanges;
        }

        final String validationError;
        // With no annotated document the alignment itself is checked; a non-null message becomes
        // an error result and nothing is saved.
        if(document == null) {
            validationError = DefaultDocumentFields.confirmDocumentValid(importedAlignment);
        } else {
            validationError = document.confirmDocumentValid();
        }
        if(validationError != null) return new ImportResult<SequenceAlignmentDocument>(validationError);

        // Saving happens only after validation passes, and only when at least one row changed.
        if(needsSave && document != null) {
            saveWithoutModifiedSuffix(document);
        }

        return new ImportResult<SequenceAlignmentDocument>(document, importedAlignment);
    }

    /**
     * Saves the document, then drops a trailing " (modified)" from its name; for example, "Reads
     * (modified)" becomes "Reads", while a name without that exact suffix is left alone.
     */
    private static void saveWithoutModifiedSuffix(AnnotatedPluginDocument document) {
        document.saveDocument();
        final String modifiedSuffix = " (modified)";
        String documentName = document.getName();
        if(documentName.endsWith(modifiedSuffix)) {
            document.setName(documentName.substring(0, documentName.length() - modifiedSuffix.length()));
        }
    }

    /**
     * ReplaceInvalidBases and ReplaceInvalidBasesWithGaps both go through
     * SequenceUtilities.getValidSequence, with the gap flag true only for the latter. Any other
     * action reaching here is expected to be RemoveInvalidBases, which the assert checks when
     * assertions are enabled, so the caller must deal with DiscardSequence and
     * ImportWithInvalidBases first.
     */
    private static CharSequence getValidSequence(ValidityDecision action, SequenceDocument sequence, boolean isAlignment) throws DocumentImportException {
        try {
            if(action.action == ImportUtilities.ActionWhenInvalid.ReplaceInvalidBases ||
               action.action == ImportUtilities.ActionWhenInvalid.ReplaceInvalidBasesWithGaps) {
                return SequenceUtilities.getValidSequence(sequence,
                        isAlignment, action.action == ImportUtilities.ActionWhenInvalid.ReplaceInvalidBasesWithGaps);
            }
            else {
                assert action.action == ImportUtilities.ActionWhenInvalid.RemoveInvalidBases;
                return SequenceUtilities.removeInvalidResidues(
                        sequence.getCharSequence(), SequenceUtilities.getSequenceType(sequence), isAlignment);
            }
        } catch (OutOfMemoryError e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    /**
     * Holds one import outcome in one of three forms: the discarded marker with every field null,
     * an error with only a message, or a success holding an annotated document, which may be null,
     * and its plugin document.
     */
    public static class ImportResult<T extends PluginDocument> {
        private final String errorMessage;
        private final AnnotatedPluginDocument document;
        private final T sequenceDocument;

        /**
         * Shared marker for a dropped sequence. hasNoError is true for it too, so callers must
         * compare against it by reference, as importDocument does.
         */
        public static final ImportResult discarded = new ImportResult();

        private ImportResult() {
            this.errorMessage = null;
            this.document = null;
            this.sequenceDocument = null;
        }

        ImportResult(String errorMessage) {
            this.errorMessage = errorMessage;
            this.document = null;
            this.sequenceDocument = null;
        }

        ImportResult(AnnotatedPluginDocument document, T sequenceDocument) {
            this.errorMessage = null;
            this.document = document;
            this.sequenceDocument = sequenceDocument;
        }

        String getErrorMessage() {
            return errorMessage;
        }

        public AnnotatedPluginDocument getDocument() {
            return document;
        }

        public T getSequenceDocument() {
            return sequenceDocument;
        }

        boolean hasNoError() {
            return errorMessage == null;
        }
    }

    /**
     * Loads the document through AnnotatedDocumentImplementation, so the argument must be of that
     * class. Sequences and alignments are cleaned and validated, and other documents are only
     * validated. A successful result carries the possibly replaced annotated document and a null
     * plugin document.
     */
    @SuppressWarnings({"unchecked"})
    public ImportResult importDocument(AnnotatedPluginDocument importDocument) throws DocumentImportException {
        ImportResult importResult = null;
        AnnotatedDocumentImplementation implementation = (AnnotatedDocumentImplementation)importDocument;

        boolean isAlignment = false;
        final PluginDocument document;
        try {
            document = implementation.loadDocumentOrThrow(false, ProgressListener.EMPTY, DocumentOperationException.class);
        } catch (DocumentOperationException e) {
            return new ImportResult(ErrorReporter.getErrorMessage(e));
        }

        if(DocumentType.isSequence(document)) {
            importResult = importSequence(importDocument, (SequenceDocument)document, true);
        }
        else if(DocumentType.isAlignment(document)) {
            importResult = importAlignment(importDocument, (SequenceAlignmentDocument)document, true);
            isAlignment = true;
        }

        // Errors and the discarded marker are returned unchanged; otherwise later steps use the
        // annotated document the import produced, which can be an editable replacement.
        if(importResult != null) {
            if(!importResult.hasNoError() || importResult == ImportResult.discarded) {
                return importResult;
            }
            importDocument = importResult.getDocument();
        }

        // Alignments were already validated inside importAlignment, so only sequences and other
        // documents are checked here.
        if(!isAlignment) {
            String validationError = importDocument.confirmDocumentValid();
            if(validationError != null) return new ImportResult(validationError);
        }

        if(importResult == null) return new ImportResult(importDocument, null);

        return new ImportResult(importResult.getDocument(), null);

    }

    /**
     * Returns the sequence as nucleotide graph data for updateSequence when it is one, otherwise
     * null.
     */
    private static NucleotideGraphSequenceDocument asNucleotideGraph(SequenceDocument sequence) {
        return (sequence instanceof NucleotideGraphSequenceDocument) ? (NucleotideGraphSequenceDocument)sequence : null;
    }

    /**
     * A chosen action, plus whether checkValidity should remember it for later sequences.
     */
    public static class ValidityDecision {
        public ValidityDecision(boolean applyToAll, ImportUtilities.ActionWhenInvalid action) {
            this.applyToAll = applyToAll;
            this.action = action;
        }
        static ValidityDecision IMPORT_AS_IS = new ValidityDecision(false, ImportUtilities.ActionWhenInvalid.ImportWithInvalidBases);

        final private boolean applyToAll;
        final private ImportUtilities.ActionWhenInvalid action;

        /**
         * True for the three actions that rewrite residues; discarding and importing as is need no
         * new sequence.
         */
        boolean requiresReplacement() {
            return action == ImportUtilities.ActionWhenInvalid.ReplaceInvalidBases ||
                   action == ImportUtilities.ActionWhenInvalid.RemoveInvalidBases ||
                   action == ImportUtilities.ActionWhenInvalid.ReplaceInvalidBasesWithGaps;
        }
    }

    /**
     * Only sequences with invalid residues consult cachedDecision or prompt the user, and the
     * dialog says "bases" for nucleotides and "residues" otherwise. A decision with applyToAll set
     * is stored, so later calls return it without a dialog.
     */
    private ValidityDecision checkValidity(final SequenceDocument sequence, boolean isAlignment) throws DocumentImportException.Canceled {
        if(SequenceUtilities.containsInvalidResidues(sequence, isAlignment, true) != null) {
            if(cachedDecision != null) return cachedDecision;
            DocumentValidationOptions options = new DocumentValidationOptions(sequence, isAlignment);
            String termToUse = SequenceUtilities.getSequenceType(sequence) == SequenceType.NUCLEOTIDE ? "bases" : "residues";
            showValidityDialog(options, termToUse);
            ValidityDecision decision = options.toDecision();
            if(decision.applyToAll) {
                cachedDecision = decision;
            }
            return decision;
        }
        return ValidityDecision.IMPORT_AS_IS;
    }

    /**
     * Shows the modal dialog on the Swing event thread and waits for it, so this must be called
     * from another thread, because invokeAndWait refuses the event thread. Closing without
     * accepting throws Canceled, which ends the import; other failures while waiting are rethrown
     * unchecked.
     */
    private static void showValidityDialog(final DocumentValidationOptions options, final String termToUse) throws DocumentImportException.Canceled {
        final AtomicBoolean accepted = new AtomicBoolean();
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    accepted.set(Dialogs.showOptionsDialog(options, "Invalid " + termToUse + " found", true));
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        if(!accepted.get()) throw new DocumentImportException.Canceled();
    }

    /**
     * Dialog content: a label naming the sequence, a vertical radio group of actions, and an
     * apply-to-all checkbox.
     */
    private static class DocumentValidationOptions extends Options {

        private final RadioOption<ValidityCheckOptionValue> actionOption;
        private final BooleanOption applyToAllOption;

        @SuppressWarnings({"unchecked"})
        DocumentValidationOptions(SequenceDocument queryDocument, boolean isAlignment) {
            String termToUse = SequenceUtilities.getSequenceType(queryDocument) == SequenceType.NUCLEOTIDE ? "bases" : "residues";

            String invalidCharsTerm = "invalid " + termToUse;

            List<ValidityCheckOptionValue> options = new ArrayList<ValidityCheckOptionValue>();

            options.add(new ValidityCheckOptionValue("discard", "Discard this sequence", ImportUtilities.ActionWhenInvalid.DiscardSequence));
            options.add(new ValidityCheckOptionValue("replace", "Replace " + invalidCharsTerm + " with ambiguities", ImportUtilities.ActionWhenInvalid.ReplaceInvalidBases));
            // Removal is offered only for standalone sequences and gap replacement only for
            // alignments, so every dialog shows three choices.
            if(!isAlignment) {
                options.add(new ValidityCheckOptionValue("remove", "Remove " + invalidCharsTerm, ImportUtilities.ActionWhenInvalid.RemoveInvalidBases));
            }
            else {
                options.add(new ValidityCheckOptionValue("gap", "Replace " + invalidCharsTerm + " with gaps", ImportUtilities.ActionWhenInvalid.ReplaceInvalidBasesWithGaps));
            }

            String label = queryDocument.getName() + " contains " + invalidCharsTerm + ". What do you want to do?";
            addLabel(label);
            // Index 1, replacing with ambiguities, is preselected.
            actionOption = addRadioOption("validityAction", "", options, options.get(1), Alignment.VERTICAL_ALIGN);

            // Unticked by default, so a decision is remembered only when the user asks for it.
            applyToAllOption = addBooleanOption("applyToAll", "Apply to all", false);
        }

        ValidityDecision toDecision() {
            return new ValidityDecision(applyToAllOption.getValue(), actionOption.getValue().getAction());
        }
    }

    /**
     * A radio choice that carries the action it stands for, read back by toDecision.
     */
    private static class ValidityCheckOptionValue extends Options.OptionValue {

        private final ImportUtilities.ActionWhenInvalid action;

        public ValidityCheckOptionValue(String name, String label, ImportUtilities.ActionWhenInvalid action) {
            super(name, label);
            this.action = action;
        }

        @SuppressWarnings({"deprecation"})
        ImportUtilities.ActionWhenInvalid getAction() {
            return action;
        }
    }
}
