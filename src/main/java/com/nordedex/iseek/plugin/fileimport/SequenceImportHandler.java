/*
 * Cleans up imported sequences and alignments before they are kept. Stray dashes and whitespace
 * are normalised first. Invalid residues are then handled by a ValidityPolicy, either one chosen
 * earlier with 'Apply to all' or one asked from the user in a dialog on the UI thread.
 * importDocument is the entry point for an annotated document and dispatches to importSequence or
 * importAlignment, each of which reloads the inner document when told to save immediately, makes
 * it editable when it must change, and reports through an ImportOutcome holding a document, an
 * error message or the DISCARD marker. appliedPolicy and fallbackPolicy persist across calls, so
 * answers given once are reused for later documents handled by the same instance.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DocumentFieldHelper;
import com.nordedex.geneious.common.EditableDocuments;
import com.nordedex.geneious.common.ExceptionMessages;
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
import com.nordedex.geneious.publicapi.utilities.ImportUtilities.ActionWhenInvalid;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

/**
 * This class handles things like removing invalid characters and re-saving the sequence to disk.
 */
public class SequenceImportHandler {
    /**
     * First policy the user picked with 'Apply to all'; reused for later sequences with invalid
     * residues, except that a gap-replacement policy is only used inside alignments.
     */
    private ValidityPolicy appliedPolicy;
    /**
     * Second 'Apply to all' choice, used for standalone sequences when appliedPolicy is gap
     * replacement, which resolveValidity does not apply outside an alignment.
     */
    private ValidityPolicy fallbackPolicy;

    /**
     * Under tests a null policy becomes 'replace invalid bases, apply to all', so invalid residues
     * never open a dialog there.
     */
    public SequenceImportHandler(ValidityPolicy optionsToApplyToAll) {

        if (TestGeneious.isRunningTest() && optionsToApplyToAll == null) {
            optionsToApplyToAll = new ValidityPolicy(true, ActionWhenInvalid.ReplaceInvalidBases);
        }

        this.appliedPolicy = optionsToApplyToAll;
    }

    /**
     * Normalisation runs first so residue validation sees the normalised characters; each pass
     * returns a possibly new outcome that the next one works on.
     */
    public ImportOutcome<? extends SequenceDocument> importSequence(AnnotatedPluginDocument annotatedDocument, SequenceDocument sequence, boolean saveImmediately) throws DocumentImportException {
        ImportOutcome<? extends SequenceDocument> outcome;
        outcome = new ImportOutcome<SequenceDocument>(annotatedDocument, sequence);
        outcome = fixInvalidBases(outcome, saveImmediately);
        outcome = resolveInvalidBases(outcome, saveImmediately);
        return outcome;
    }

    /**
     * Returns null when nothing needs changing, otherwise the replacement characters. Graph
     * sequences keep their length by turning dashes and whitespace into '?', while other sequences
     * have gaps and whitespace removed. For a graph sequence 'AC-G T', the dash step gives 'AC?G
     * T' and the whitespace step gives 'AC?G?T'.
     */
    static CharSequence normalizeSequence(CharSequence seq, boolean isGraph) {
        boolean containsDash = CharSequenceUtilities.contains(seq, '-');
        if (containsDash) {
            //the '-' characters probably indicate gaps but that doesn't really make sense.
            //we make it unambiguous to Geneious that this is unknown sequence
            if(isGraph) {
                seq = seq.toString().replace("-", "?");
            }
            else {
                seq = SequenceUtilities.removeGaps(seq);
            }
        }

        CharSequence noWhitespaceOutcome = stripWhitespace(seq);
        if(noWhitespaceOutcome == null) {
            return containsDash ? seq : null;
        }

        if(isGraph) {
            // Uses seq rather than the stripped copy, so whitespace is replaced instead of dropped
            // and the length stays the same.
            return seq.toString().replaceAll("[" + whitespaceChars + "]", "?");
        }
        else {
            return noWhitespaceOutcome;
        }
    }

    /**
     * The characters every whitespace helper here tests against; the graph branch above wraps them
     * in a regex character class.
     */
    private static String whitespaceChars = " \t\n\r";
    /**
     * When normalisation changes anything, the sequence is reloaded from the annotated document if
     * immediateSave is set, made editable and given the new characters with its annotations kept.
     * A reload failure becomes an error outcome.
     */
    private ImportOutcome<? extends SequenceDocument> fixInvalidBases(ImportOutcome<? extends SequenceDocument> outcome, boolean immediateSave) {
        SequenceDocument sequence = outcome.getSequence();
        CharSequence normalizedSequence = normalizeSequence(sequence.getCharSequence(), sequence instanceof NucleotideGraphSequenceDocument);
        if(normalizedSequence == null) {
            return outcome;
        }
        else {
            if(immediateSave) {
                AnnotatedPluginDocument document = outcome.getDocument();
                try {
                    outcome = new ImportOutcome<SequenceDocument>(document, (SequenceDocument) document.getDocumentOrThrow(false, ProgressListener.EMPTY, DocumentOperationException.class));
                } catch (DocumentOperationException e) {
                    return new ImportOutcome<SequenceDocument>(ExceptionMessages.describe(e));
                }
            }

            ImportOutcome<EditableSequenceDocument> editable = toEditable(outcome);
            setSequence(editable, normalizedSequence);
            return editable;
        }
    }

    /**
     * Null signals that the input had no whitespace, letting callers skip any rewrite.
     */
    private static CharSequence stripWhitespace(CharSequence seq) {
        if(!containsWhitespace(seq)) {
            return null;
        }
        return new ByteBackedCharSequence(toBytesWithoutWhitespace(seq));
    }

    /**
     * The array is sized by countNonWhitespace, so both passes must use the same whitespace test
     * or the write index and array length disagree. Characters above 127 become '!' so each fits
     * one byte: 'a é b' gives 'a', '!', 'b'.
     */
    private static byte[] toBytesWithoutWhitespace(CharSequence seq) {
        byte[] bytes = new byte[countNonWhitespace(seq)];
        int byteIndex = 0;
        for (int i = 0; i < seq.length(); i++) {
            char c = seq.charAt(i);
            if(whitespaceChars.indexOf(c) != -1) {
                continue;
            }
            if(c < 0 || c > 127) {
                c = '!';
            }
            bytes[byteIndex++] = (byte)c;
        }
        return bytes;
    }

    private static int countNonWhitespace(CharSequence seq) {
        int count = 0;
        for (int i = 0; i < seq.length(); i++) {
            if(whitespaceChars.indexOf(seq.charAt(i)) == -1) {
                count++;
            }
        }
        return count;
    }

    private static boolean containsWhitespace(CharSequence seq) {
        char[] whitespaceChars1 = whitespaceChars.toCharArray();

        for (char whitespaceChar : whitespaceChars1) {
            if (CharSequenceUtilities.contains(seq, whitespaceChar)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses standalone-sequence rules. Discard returns the shared DISCARD marker. A repairing
     * action reloads the document if saveImmediately is set, makes it editable, rewrites the
     * characters and saves the annotated document when there is one. Importing as is returns the
     * outcome unchanged.
     */
    private ImportOutcome resolveInvalidBases(ImportOutcome<? extends SequenceDocument> outcome, boolean saveImmediately) throws DocumentImportException {
        ValidityPolicy validityPolicy = resolveValidity(outcome.getSequence(), false);

        if (validityPolicy.action == ActionWhenInvalid.DiscardSequence) {
            return ImportOutcome.DISCARD;
        }

        if(validityPolicy.requiresRepair()) {
            if(saveImmediately) {
                AnnotatedPluginDocument document = outcome.getDocument();
                try {
                    outcome = new ImportOutcome<SequenceDocument>(document, (SequenceDocument) document.getDocumentOrThrow(false, ProgressListener.EMPTY, DocumentOperationException.class));
                } catch (DocumentOperationException e) {
                    return new ImportOutcome<SequenceDocument>(ExceptionMessages.describe(e));
                }
            }
            ImportOutcome<EditableSequenceDocument> editable = toEditable(outcome);
            setSequence(editable, getValidatedSequence(validityPolicy, editable.getSequence(), false));
            // An outcome built without an annotated document has nothing to save.
            if (editable.document != null) {
                editable.document.saveDocument();
            }
            return editable;
        }
        return outcome;
    }

    /**
     * Swaps the residues while passing the existing annotations back unchanged.
     */
    private static void setSequence(ImportOutcome<EditableSequenceDocument> outcome, CharSequence chars) {
        EditableSequenceDocument seq = outcome.getSequence();
        seq.setSequenceAndAnnotations(chars, seq.getSequenceAnnotations());
    }

    /**
     * Already-editable sequences are rewrapped as they are. Without an annotated document only the
     * inner sequence is converted; otherwise a new editable annotated document is made and its
     * inner document becomes the sequence, so callers must continue with the returned document.
     */
    ImportOutcome<EditableSequenceDocument> toEditable(ImportOutcome<? extends SequenceDocument> outcome) {
        if(outcome.getSequence() instanceof EditableSequenceDocument) {
            //noinspection unchecked
            return new ImportOutcome(outcome.getDocument(), outcome.getSequence());
        }

        if (outcome.document == null) {
            return new ImportOutcome<EditableSequenceDocument>(null, EditableDocuments.makeEditable(outcome.getSequence()));
        }
        
        AnnotatedPluginDocument newDoc = EditableDocuments.makeEditableDocument(outcome.document);
        return new ImportOutcome<EditableSequenceDocument>(newDoc, (EditableSequenceDocument) newDoc.getDocumentOrNull());
    }


    /**
     * Walks the alignment by row index, first stripping whitespace from each row, then resolving
     * invalid residues with alignment rules, where gap replacement is offered. doImmediateSave is
     * cleared after the first reload or editable conversion, so the alignment is fetched at most
     * once and later edits go to the same object. A final validity check can still turn the result
     * into an error outcome.
     */
    public ImportOutcome<SequenceAlignmentDocument> importAlignment(AnnotatedPluginDocument annotatedDocument, SequenceAlignmentDocument alignment, boolean doImmediateSave) throws DocumentImportException {
        boolean madeChanges = false;
        // The size is re-read each pass because discarding a row shrinks the alignment.
        for(int i=0; i < alignment.getSequences().size(); i++) {
            SequenceDocument sequence = alignment.getSequences().get(i);
            CharSequence strippedSequence = stripWhitespace(sequence.getCharSequence());
            if(strippedSequence != null) {
                if(doImmediateSave) {
                    try {
                        alignment = (SequenceAlignmentDocument)annotatedDocument.getDocumentOrThrow(
                                false, ProgressListener.EMPTY, DocumentOperationException.class);
                        doImmediateSave = false;
                    } catch (DocumentOperationException e) {
                        return new ImportOutcome<SequenceAlignmentDocument>(ExceptionMessages.describe(e));
                    }
                }
                alignment.updateSequence(i, strippedSequence, sequence.getSequenceAnnotations(), asNucleotideGraph(sequence), false);
                // Re-reads the row so validation sees the stripped characters.
                sequence = alignment.getSequence(i);
                madeChanges = true;
            }
            ValidityPolicy validity = resolveValidity(sequence, true);
            // Identity check: only the shared IMPORT_AS_IS, returned when no invalid residues
            // exist, skips this block.
            if(validity != ValidityPolicy.IMPORT_AS_IS) {
                if(!alignment.isEditable()) {
                    // A converted alignment is a new object, so the reload below is no longer
                    // needed.
                    doImmediateSave = false;
                    if(annotatedDocument == null) {
                        alignment = EditableDocuments.makeEditableAlignment(alignment);
                    }
                    else{
                        if(!alignment.isEditable()) {
                            annotatedDocument = EditableDocuments.makeEditableAlignmentDocument(annotatedDocument);
                            alignment = (SequenceAlignmentDocument)annotatedDocument.getDocumentOrNull();
                        }
                    }
                }
                if(doImmediateSave) {
                    try {
                        alignment = (SequenceAlignmentDocument)annotatedDocument.getDocumentOrThrow(
                                false, ProgressListener.EMPTY, DocumentOperationException.class);
                        doImmediateSave = false;   //we have a copy of the document so don't need to worry about this again
                    } catch (DocumentOperationException e) {
                        return new ImportOutcome<SequenceAlignmentDocument>(ExceptionMessages.describe(e));
                    }
                }
                if(validity.action == ActionWhenInvalid.DiscardSequence) {
                    alignment.removeSequence(i);
                    // Stepping back makes the loop revisit this index, which now holds the next
                    // row: with rows 0 to 2 and row 1 discarded, i drops to 0 and the next pass is
                    // at 1, the former row 2.
                    i--;
                }
                else {
                    CharSequence newSequence = getValidatedSequence(validity, sequence, true);
                    alignment.updateSequence(i, newSequence, sequence.getSequenceAnnotations(), asNucleotideGraph(sequence), false);
                }
                madeChanges = true;
            }
        }
        // Without an annotated document the alignment itself is checked.
        String message = annotatedDocument == null ? DocumentFieldHelper.validateDocument(alignment) : annotatedDocument.confirmDocumentValid();
        if(message != null) {
            return new ImportOutcome<SequenceAlignmentDocument>(message);
        }
        if(madeChanges && annotatedDocument != null) {
            saveWithoutModifiedSuffix(annotatedDocument);
        }
        return new ImportOutcome<SequenceAlignmentDocument>(annotatedDocument, alignment);
    }

    /**
     * Saves first, then trims a trailing ' (modified)' from the name, so 'Reads (modified)'
     * becomes 'Reads'.
     */
    private static void saveWithoutModifiedSuffix(AnnotatedPluginDocument doc) {
        //we don't want to show "(modified)" suffix on imported docs.
        doc.saveDocument();
        String modifiedSuffix = " (modified)";
        String name = doc.getName();
        if(name.endsWith(modifiedSuffix)) {
            doc.setName(name.substring(0, name.length() - modifiedSuffix.length()));
        }
    }

    /**
     * Both replace actions go through getValidSequence, with the gaps flag set only for gap
     * replacement; any other action reaching here is expected to be removal. Running out of memory
     * is reported as an import failure instead of propagating as an Error.
     */
    private static CharSequence getValidatedSequence(ValidityPolicy policy, SequenceDocument sequence, boolean isPartOfAlignment) throws DocumentImportException {
        try {
            if (policy.action == ActionWhenInvalid.ReplaceInvalidBases || policy.action == ActionWhenInvalid.ReplaceInvalidBasesWithGaps) {
                return SequenceUtilities.getValidSequence(sequence, isPartOfAlignment, policy.action == ActionWhenInvalid.ReplaceInvalidBasesWithGaps);
            }
            else {
                assert policy.action == ActionWhenInvalid.RemoveInvalidBases;
                return SequenceUtilities.removeInvalidResidues(sequence.getCharSequence(), SequenceUtilities.getSequenceType(sequence), isPartOfAlignment);
            }
        } catch (OutOfMemoryError e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    /**
     * Takes one of three shapes: an error with only a message, a result with a document and/or
     * sequence, or the DISCARD marker with every field null. DISCARD counts as successful because
     * it has no error message, so callers must test for it by identity, as importDocument does.
     */
    public static class ImportOutcome<T extends PluginDocument> {
        private final String errorMessage;
        private final AnnotatedPluginDocument document;
        private final T sequence;

        public static final ImportOutcome DISCARD = new ImportOutcome();

        private ImportOutcome() {
            errorMessage = null;
            document = null;
            sequence = null;
        }

        ImportOutcome(String errorMessage) {
            this.errorMessage = errorMessage;
            this.document = null;
            this.sequence = null;
        }

        /**
         * document may be null when a sequence was handled without an annotated document.
         */
        ImportOutcome(AnnotatedPluginDocument document, T sequence) {
            this.errorMessage = null;
            this.document = document;
            this.sequence = sequence;
        }

        String getErrorMessage() {
            return errorMessage;
        }

        public AnnotatedPluginDocument getDocument() {
            return document;
        }

        public T getSequence() {
            return sequence;
        }

        boolean isSuccessful() {
            return errorMessage == null;
        }
    }

    /**
     * Used to make handler actions (eg replace, discard, etc) apply to the rest of the documents in the import if desired
     */
    public static class ValidityPolicy {
        /**
         * Returned when a sequence has no invalid residues; importAlignment compares against it by
         * identity, so it must stay a single shared instance.
         */
        static ValidityPolicy IMPORT_AS_IS = new ValidityPolicy(false ,ActionWhenInvalid.ImportWithInvalidBases);
        private final boolean applyToAll;
        private final ActionWhenInvalid action;

        public ValidityPolicy(boolean applyToAll, ActionWhenInvalid action) {
            this.applyToAll = applyToAll;
            this.action = action;
        }

        /**
         * Discarding or importing with invalid bases leaves the characters alone, so only the
         * three rewriting actions need a repair.
         */
        boolean requiresRepair() {
            return action == ActionWhenInvalid.ReplaceInvalidBases || action == ActionWhenInvalid.RemoveInvalidBases || action == ActionWhenInvalid.ReplaceInvalidBasesWithGaps;
        }
    }


    /**
     * Loads the inner document, which requires the argument to be an
     * AnnotatedDocumentImplementation because of the cast. Sequences and alignments go through
     * their handlers with immediate saving, returning early on an error or DISCARD. Anything not
     * an alignment is then checked with confirmDocumentValid on the possibly replaced document.
     * The returned outcome carries only the document; its sequence is null.
     */
    public ImportOutcome importDocument(AnnotatedPluginDocument document) throws DocumentImportException {
        PluginDocument innerDoc;
        try {
            innerDoc = ((AnnotatedDocumentImplementation) document).getDocumentOrThrow(false, ProgressListener.EMPTY, DocumentOperationException.class);
        } catch (DocumentOperationException e) {
            return new ImportOutcome<PluginDocument>(ExceptionMessages.describe(e));
        }

        ImportOutcome result = null;
        // alignments are already checked with confirmDocumentValid by importAlignment
        boolean isValid = false;
        String invalidSequenceMessage = null;

        if (DocumentType.isSequence(innerDoc)) {
            result = importSequence(document, (SequenceDocument) innerDoc, true);
        }
        else if(DocumentType.isAlignment(innerDoc)) {
            result = importAlignment(document, (SequenceAlignmentDocument)innerDoc, true);
            isValid = true;
        }
        if (result != null) {
            if (!result.isSuccessful() || result == ImportOutcome.DISCARD) {
                return result;
            }
            // The handler may have swapped in a new editable document, so the later checks use
            // that one.
            document = result.getDocument();
        }

        if (!isValid) {
            invalidSequenceMessage = document.confirmDocumentValid();
            if (invalidSequenceMessage != null) {
                return new ImportOutcome<PluginDocument>(invalidSequenceMessage);
            }
        }

        if (result == null) {
            return new ImportOutcome<PluginDocument>(document, null);
        }
        return new ImportOutcome<PluginDocument>(result.getDocument(), null);
    }

    private static NucleotideGraphSequenceDocument asNucleotideGraph(SequenceDocument doc) {
        return doc instanceof NucleotideGraphSequenceDocument ? (NucleotideGraphSequenceDocument)doc : null;
    }

    /**
     * Returns IMPORT_AS_IS when no invalid residues are found. Otherwise a stored policy is
     * reused, but a gap-replacement appliedPolicy is passed over for standalone sequences in
     * favour of fallbackPolicy. When neither fits, the dialog asks, and an 'Apply to all' answer
     * fills appliedPolicy first and fallbackPolicy after. Example: choosing gaps with Apply to all
     * in an alignment, then meeting a plain sequence, shows the dialog again without the gap
     * option; picking replace there with Apply to all stores it as fallbackPolicy.
     */
    private ValidityPolicy resolveValidity(SequenceDocument sequence, boolean isPartOfAlignment) throws DocumentImportException {
        if (DocumentFieldHelper.findInvalidResidues(sequence, isPartOfAlignment) != null) {
            if(appliedPolicy != null) {
                checkRemovalAllowed(sequence, appliedPolicy.action);
                if(isPartOfAlignment || appliedPolicy.action != ActionWhenInvalid.ReplaceInvalidBasesWithGaps) {
                    return appliedPolicy;
                }
                else if(fallbackPolicy != null) {
                    checkRemovalAllowed(sequence, fallbackPolicy.action);
                    return fallbackPolicy;
                }
            }
            DocumentValidationOptions options = new DocumentValidationOptions(sequence, isPartOfAlignment);
            showValidityDialog(options, SequenceUtilities.getSequenceType(sequence) == SequenceType.NUCLEOTIDE ? "bases" : "residues");
            ValidityPolicy validityPolicy = options.buildPolicy();
            if(validityPolicy.applyToAll) {
                if(appliedPolicy == null) {
                    appliedPolicy = validityPolicy;
                }
                else {
                    fallbackPolicy = validityPolicy;
                }
            }
            return validityPolicy;
        }
        return ValidityPolicy.IMPORT_AS_IS;
    }

    /**
     * The dialog never offers removal for graph sequences, but a stored remove policy chosen on a
     * plain sequence can still reach one, so this throws instead.
     */
    private void checkRemovalAllowed(SequenceDocument sequence, ActionWhenInvalid action) throws DocumentImportException {
        if(sequence instanceof NucleotideGraphSequenceDocument && action == ActionWhenInvalid.RemoveInvalidBases) {
            throw new DocumentImportException(
                    "You have chosen to remove invalid bases from sequences. However, invalid bases " +
                            "have been found in a sequence with quality and/or traces." +
                            "The import cannot proceed.");
        }
    }

    /**
     * Shows the options dialog on the UI thread and blocks until it closes, with the AtomicBoolean
     * carrying the answer back to this thread. A false result throws Canceled; failures of
     * invokeAndWait are rethrown unchecked.
     */
    protected void showValidityDialog(final DocumentValidationOptions options, final String residueOrBase) throws DocumentImportException.Canceled {
        final AtomicBoolean result = new AtomicBoolean();
        try {
            ThreadUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    result.set(Dialogs.showOptionsDialog(options, "Invalid " + residueOrBase + " found", true));
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        if(!result.get()) {
            throw new DocumentImportException.Canceled();
        }
    }

    /**
     * The current Apply-to-all policy, null until one is chosen outside tests.
     */
    ValidityPolicy getAppliedPolicy() {
        return appliedPolicy;
    }

    protected static class DocumentValidationOptions extends Options {
        private final RadioOption<ValidityCheckOptionValue> validityOption;
        private final BooleanOption applyToAllOption;
        private final boolean gapMode;

        DocumentValidationOptions(SequenceDocument sequence, boolean isPartOfAlignment) {

            gapMode = isPartOfAlignment;

            String residueOrBase = SequenceUtilities.getSequenceType(sequence) == SequenceType.NUCLEOTIDE ? "bases" : "residues";
            String message = "invalid " + residueOrBase;

            // Discard and replace-with-ambiguities are always offered; removal only for standalone
            // non-graph sequences, gap replacement only for alignment rows.
            List<ValidityCheckOptionValue> options = new ArrayList<ValidityCheckOptionValue>();
            options.add(new ValidityCheckOptionValue("discard", "Discard this sequence", ActionWhenInvalid.DiscardSequence));

            String replaceWithAmbiguitiesOptionString = "Replace " + message + " with ambiguities";
            options.add(new ValidityCheckOptionValue("replace", replaceWithAmbiguitiesOptionString, ActionWhenInvalid.ReplaceInvalidBases));

            if(!isPartOfAlignment) {
                if (!(sequence instanceof NucleotideGraphSequenceDocument)) {
                    String removeOptionString = "Remove " + message;
                    options.add(new ValidityCheckOptionValue("remove", removeOptionString, ActionWhenInvalid.RemoveInvalidBases));
                }
            }
            else {
                options.add(new ValidityCheckOptionValue("gap", "Replace " + message + " with gaps", ActionWhenInvalid.ReplaceInvalidBasesWithGaps));
            }

            addLabel(sequence.getName() + " contains " + message + ". What do you want to do?");
            // Index 1, replace with ambiguities, is preselected, and Apply to all starts unticked.
            validityOption = addRadioOption("validityAction", "", options, options.get(1), Alignment.VERTICAL_ALIGN);
            applyToAllOption = addBooleanOption("applyToAll", "Apply to all", false);
        }

        /**
         * Reads the selections as they stand, so it is meant to run after the dialog has closed.
         */
        ValidityPolicy buildPolicy() {
            return new ValidityPolicy(applyToAllOption.getValue(), validityOption.getValue().getAction());
        }

        boolean isGapMode() {
            return gapMode;
        }
    }

    /**
     * Radio value carrying the ActionWhenInvalid for its choice, so buildPolicy can map the
     * selection straight to a policy.
     */
    private static class ValidityCheckOptionValue extends Options.OptionValue {
        private final ActionWhenInvalid action;

        public ValidityCheckOptionValue(String name, String displayString, ActionWhenInvalid action) {
            super(name, displayString);
            this.action = action;
        }

        ActionWhenInvalid getAction() {
            return action;
        }
    }
}
