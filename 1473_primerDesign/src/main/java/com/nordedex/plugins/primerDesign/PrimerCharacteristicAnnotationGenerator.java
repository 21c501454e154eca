/*
 * Annotates short nucleotide sequences, or residue selections within them, with primer
 * characteristics computed under the chosen oligo type and salt settings. getOptions validates the
 * input first. With no residue selection, every whole document must be a non-empty nucleotide
 * sequence of at most 150 bp; otherwise each selected interval is measured. generateAnnotations
 * then takes one of two paths. A real selection is annotated in place and the annotations are
 * returned. Whole documents are instead rebuilt as new oligo documents carrying the annotations,
 * added as generated documents, and the originals are removed when all were added. Both methods
 * read the linked selection ranges through flattenSelections.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

public class PrimerCharacteristicAnnotationGenerator extends PrimerAnnotationGenerator {

    public PrimerCharacteristicAnnotationGenerator(GeneiousActionOptions actionOptions) {
        super(actionOptions);
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Nests the entry under the shared parent action given to the constructor; its popup
        // weight 0.46 sits next to the 0.44 and 0.45 used by the design and test generators.
        return GeneiousActionOptions.createSubmenuActionOptions(actionOptions, new GeneiousActionOptions("Characteristics for Selection...",
                "Determine the primer characteristics of your current selection", IconUtilities.getIcons("primerStats16.png")).
                setInPopupMenu(true, 0.46).setProOnly(true));
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents, final SequenceAnnotationGenerator.SelectionRange selectionRange)
            throws DocumentOperationException{
        // An absent selection and a selection whose ranges cover no residues are treated the same,
        // so in either case the whole documents are checked.
        List<SequenceAnnotationGenerator.SelectionRange> flattenedSelectionRanges = flattenSelections(selectionRange);
        if (flattenedSelectionRanges.isEmpty() || isEmptySelection(flattenedSelectionRanges)) {
            for(AnnotatedPluginDocument document : documents) {
                PluginDocument documentClass = document.getDocument();
                // Any non-nucleotide document aborts the whole operation, even if the other
                // documents are valid.
                if(!(documentClass instanceof NucleotideSequenceDocument)) {
                    throw new DocumentOperationException("Only nucleotide sequences can be used as primers");
                } else {
                    NucleotideSequenceDocument sequence = (NucleotideSequenceDocument) document.getDocument();
                    int length = sequence.getSequenceLength();
                    // The limit is inclusive here: a 150 bp sequence passes, while 151 bp fails
                    // with the message for whole sequences.
                    if(length > 150) {
                        throw new DocumentOperationException(getLengthLimitMessage(false));
                    } else if(length == 0) {
                        throw new DocumentOperationException("Primer characteristics cannot be determined on an empty sequence");
                    }
                }
            }
        } else if(!isWithinLengthLimit(documents, flattenedSelectionRanges)) {
            throw new DocumentOperationException(getLengthLimitMessage(true));
        }
        return new PrimerCharacteristicsOptions(this.getClass());
    }

    /**
     * @param selections the flattened selection ranges
     * @return true if no range in <code>selections</code> covers any residues
     */
    private static boolean isEmptySelection(List<SequenceAnnotationGenerator.SelectionRange> selections) {
        for (SelectionRange selection : selections) {
            // Residue positions are inclusive, so first 9 and last 28 give 20 residues; only a
            // range whose last residue is one before its first gives 0.
            int length = (int) Math.abs(selection.getLastSelectedResidue() - selection.getFirstSelectedResidue() + 1);
            if (length > 0) {
                return false;
            }
        }
        return true;
    }

    protected String getLengthLimitMessage(boolean selection) {
        // Builds both messages from one stem: true yields "...on selections of 150 bp or less" and
        // false yields "...on sequences of 150 bp or less".
        return "Primer characteristics can only be determined on se" + (selection ? "lection" : "quence") + "s of " + 150 + " bp or less";
    }

    private boolean isWithinLengthLimit(AnnotatedPluginDocument[] documents, List<SequenceAnnotationGenerator.SelectionRange> flattenedSelectionRanges) throws DocumentOperationException {
        for (SelectionRange range : flattenedSelectionRanges) {
            // Each sequence row the range spans is checked; index -1 is the consensus row and
            // aborts with an explanatory error instead of a length failure.
            for (int sequenceIndex = range.getFirstSelectedSequence(); sequenceIndex <= range.getLastSelectedSequence(); sequenceIndex++) {
                if (sequenceIndex == -1) {
                    throw new DocumentOperationException("Cannot determine primer characteristics on the consensus sequence.  Extract it to a separate sequence to determine primer characteristics.");
                }
                SequenceAnnotationInterval interval = SelectionIntervals.getIntervalForDocument(documents, sequenceIndex, range);
                // A row with no interval, or one of 150 residues or more, makes the whole check
                // fail at once, and the caller then reports the selection length message.
                if (interval == null || interval.getLength() >= 150) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public List<List<SequenceAnnotation>> generateAnnotations(AnnotatedPluginDocument[] documents, SequenceAnnotationGenerator.SelectionRange selectionRange,
                                                              ProgressListener progressListener, Options options) throws DocumentOperationException {
        // A null first element is treated as a flag: isSelected turns false and the array is
        // rebuilt without it, so {null, a, b} becomes {a, b} before anything else reads it.
        final boolean isSelected = documents[0] != null;
        if(documents[0] == null) {
            AnnotatedPluginDocument[] newDocuments = new AnnotatedPluginDocument[documents.length - 1];
            System.arraycopy(documents, 1, newDocuments, 0, newDocuments.length);
            documents = newDocuments;
        }

        // The cast relies on options coming from getOptions above, which returns a
        // PrimerCharacteristicsOptions whenever it does not throw.
        PrimerCharacteristicsOptions primerCharacteristicsOptions = (PrimerCharacteristicsOptions) options;
        List<SelectionRange> flattenedSelectionRanges = flattenSelections(selectionRange);

        // Selection path: the original documents are annotated over the flattened ranges and the
        // result goes straight back to the caller. Because the ranges are non-empty here,
        // shouldTestAsPair is always false, so the chosen oligo type is passed rather than null.
        if (!flattenedSelectionRanges.isEmpty() && !isEmptySelection(flattenedSelectionRanges)) {
            List<DocumentWrapper> wrappedDocuments = wrapDocuments(documents);
            Primer3Options primer3Options = new Primer3Options(PrimerCharacteristicAnnotationGenerator.class, null, wrappedDocuments, true);
            boolean testPair = shouldTestAsPair(documents, flattenedSelectionRanges, isSelected);
            // The salt settings must be applied to primer3Options before its salt options are read
            // on the next line.
            primerCharacteristicsOptions.getSaltConcentrationOptions().applyTo(primer3Options);
            return new PrimerPairAnnotator(primer3Options.getSaltOptions(), progressListener, wrappedDocuments, flattenedSelectionRanges, testPair ? null : PrimerAnnotationGenerator.getOligoTypeValue(primerCharacteristicsOptions.getOligoType())).annotateSequences(isSelected);
        }

        // Whole-document path: with no usable selection, each document is wrapped and mapped to
        // its index in documents.
        Map<DocumentWrapper, Integer> wrappedDocs = mapSelectionsToDocuments(selectionRange, documents);
        // The label lets the first existing primer_bind, primer_bind_reverse or DNA probe bind
        // annotation in any document end both loops, so at most one warning dialog appears. Cancel
        // aborts with Canceled; Continue goes on, and the old primer annotations are dropped later
        // in buildPrimerDocuments.
        A:for (DocumentWrapper doc : wrappedDocs.keySet()) {
            for (SequenceAnnotation annotation : doc.getAnnotations()) {
                if (annotation.getType().equals("primer_bind") || annotation.getType().equals("primer_bind_reverse") || annotation.getType().equals("DNA probe bind")) {
                    String replace = "Continue";
                    String dontReplace = "Cancel";
                    Object choice = Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(new String[]{replace, dontReplace}, "Replace Existing Annotations", null, Dialogs.DialogIcon.INFORMATION), "<html><b>" + (wrappedDocs.size() > 1 ? "Some of the selected sequences are already annotated as primers." : "The selected sequence is already annotated as a primer.") + "</b><br><br>The existing primer annotations will be replaced if you continue.", "OverwriteExistingPrimers", "Don't show again");
                    // The choice is compared by identity with the button string passed in the
                    // dialog options.
                    if(choice == dontReplace) {
                        throw new DocumentOperationException.Canceled();
                    }
                    break A;
                }
            }
        }
        List<DocumentWrapper> sequencesToTest = new ArrayList<DocumentWrapper>(wrappedDocs.keySet());
        Primer3Options primer3Options = new Primer3Options(PrimerCharacteristicAnnotationGenerator.class, null, sequencesToTest, true);
        // Unlike the selection path, this call can yield a pair test: that needs exactly two
        // documents and no ranges, and the user is asked only when isSelected is true and the
        // session is interactive. A pair test passes null instead of an oligo type.
        boolean testPair = shouldTestAsPair(documents, flattenedSelectionRanges, isSelected);
        primerCharacteristicsOptions.getSaltConcentrationOptions().applyTo(primer3Options);
        // Null ranges make the annotator work on the whole wrapped sequences; the results come
        // back as one list per entry of sequencesToTest.
        List<List<SequenceAnnotation>> annotations = new PrimerPairAnnotator(primer3Options.getSaltOptions(), progressListener, sequencesToTest, null, testPair ? null : PrimerAnnotationGenerator.getOligoTypeValue(primerCharacteristicsOptions.getOligoType())).annotateSequences(isSelected);
        // Each annotation in list i is renamed after documents[i].
        for(int i = 0; i < sequencesToTest.size(); i++) {
            List<SequenceAnnotation> anns = annotations.get(i);
            for (SequenceAnnotation ann : anns) {
                ann.setName(documents[i].getName());
            }
        }


        // The computed annotations end up in new documents. The originals are deleted only when
        // every new document was added, so a partial add keeps all the originals.
        List<AnnotatedPluginDocument> docs = buildPrimerDocuments(documents, wrappedDocs, annotations);
        List<AnnotatedPluginDocument> addedDocuments = DocumentUtilities.addAndReturnGeneratedDocuments(docs, true, Collections.<AnnotatedPluginDocument>emptyList());
        if (addedDocuments.size() == documents.length) {
            removeDocuments(documents);
        }
        // One empty list per input document is returned, since the results already live in the new
        // documents.
        List<List<SequenceAnnotation>> returnedAnnotations = new ArrayList<List<SequenceAnnotation>>();
        for(int i = 0; i < documents.length; i++) {
            returnedAnnotations.add(Collections.<SequenceAnnotation>emptyList());
        }
        return returnedAnnotations;
    }

    /**
     * Deletes each document whose database is writable; documents with no database, or with a
     * database that is not writable, stay in place.
     */
    private void removeDocuments(AnnotatedPluginDocument[] docs) {
        for(AnnotatedPluginDocument doc : docs) {
            DatabaseService databaseService = doc.getDatabase();
            if(databaseService != null && databaseService instanceof WritableDatabaseService) {
                try {
                    ((WritableDatabaseService)databaseService).removeDocument(doc, ProgressListener.EMPTY);
                } catch (DatabaseServiceException e) {
                    // the original document is left in place
                }
            }
        }
    }

    /**
     * Builds one new oligo document per map entry, in map order, from the wrapped sequence. Its
     * non-primer annotations are kept, the computed ones are appended, and the notes of the source
     * document at the mapped index are carried over.
     */
    private List<AnnotatedPluginDocument> buildPrimerDocuments(AnnotatedPluginDocument[] documents, Map<DocumentWrapper, Integer> wrappedDocs, List<List<SequenceAnnotation>> annotations) {
        List<AnnotatedPluginDocument> primerDocuments = new ArrayList<AnnotatedPluginDocument>();
        int count = 0;
        DocumentNoteType primerInfo = DocumentNoteUtilities.getNoteType("primerInfo");
        for (Map.Entry<DocumentWrapper, Integer> entry : wrappedDocs.entrySet()) {
            OligoSequenceDocument doc = new OligoSequenceDocument(entry.getKey().getDocument());

            List<SequenceAnnotation> documentAnnotations = new ArrayList<SequenceAnnotation>();
            for (SequenceAnnotation annotation : SequenceUtilities.getSequenceAndTrackAnnotations(doc)) {
                // Old primer and probe bind annotations are dropped, so the fresh ones replace
                // them rather than duplicate them.
                if (!annotation.getType().equals("primer_bind") && !annotation.getType().equals("primer_bind_reverse") && !annotation.getType().equals("DNA probe bind")) {
                    documentAnnotations.add(annotation);
                }
            }
            // count pairs the n-th map entry with annotation list n. This lines up because
            // sequencesToTest was built from the keySet of the same LinkedHashMap, which iterates
            // in the same order.
            documentAnnotations.addAll(annotations.get(count++));
            doc.setAnnotations(documentAnnotations);
            // Notes are read from the original document, not from the wrapper, using the index
            // stored as the map value.
            AnnotatedPluginDocument.DocumentNotes oldNotes = documents[entry.getValue()].getDocumentNotes(false);
            final AnnotatedPluginDocument apd = DocumentUtilities.createAnnotatedPluginDocument(doc);
            AnnotatedPluginDocument.DocumentNotes newNote = apd.getDocumentNotes(true);
            // The primerInfo note is added only when that note type is registered.
            if (primerInfo != null) {
                newNote.setNote(primerInfo.createDocumentNote());
            }
            for(DocumentNote note : oldNotes.getAllNotes()) {
                newNote.setNote(note);
            }
            // The notes set above are committed in one saveNotes call after all of them are
            // collected.
            newNote.saveNotes();
            primerDocuments.add(apd);
        }



        return primerDocuments;
    }


    /**
     * Maps each document to test onto the index of its source in documents, keeping insertion
     * order. Without a usable selection, every document maps to its own index. Otherwise each
     * valid range and sequence pair yields a temporary extracted document: a range over sequences
     * 0 to 1 and residues 9 to 28 gives two 20 bp documents mapped to 0 and 1.
     */
    static Map<DocumentWrapper, Integer> mapSelectionsToDocuments(SequenceAnnotationGenerator.SelectionRange selectionRange, AnnotatedPluginDocument[] documents) throws DocumentOperationException {

        List<SelectionRange> flattenedSelectionRanges = flattenSelections(selectionRange);

        Map<DocumentWrapper, Integer> wrappedDocs = new LinkedHashMap<DocumentWrapper, Integer>();


        if (flattenedSelectionRanges.isEmpty() || isEmptySelection(flattenedSelectionRanges)) {
            // No selection specified, return each document
            int documentIndex = 0;
            for (DocumentWrapper wrapped : wrapDocuments(documents)) {
                wrappedDocs.put(wrapped, documentIndex++);
            }
            return wrappedDocs;
        }

        // Create a temp document for each selection
        List<AnnotatedPluginDocument> temporaryDocuments = new ArrayList<AnnotatedPluginDocument>();
        List<Integer> documentIndexes = new ArrayList<Integer>();
        for (SelectionRange range : flattenedSelectionRanges) {
            for (int documentIndex = range.getFirstSelectedSequence(); documentIndex <= range.getLastSelectedSequence(); documentIndex++) {
                // Invalid pairs yield null and are skipped, so documentIndexes stays parallel to
                // temporaryDocuments.
                AnnotatedPluginDocument primerDoc = extractPrimerDocument(documents, range, documentIndex);
                if (primerDoc != null) {
                    temporaryDocuments.add(primerDoc);
                    documentIndexes.add(documentIndex);
                }
            }
        }
        // A selection where every pair is invalid raises an IllegalStateException, not a
        // DocumentOperationException.
        if(temporaryDocuments.isEmpty()) {
            throw new IllegalStateException("All selections were invalid");
        }
        List<DocumentWrapper> primerDocuments = wrapDocuments(temporaryDocuments.toArray(new AnnotatedPluginDocument[temporaryDocuments.size()]));

        // Wrapper i is paired with entry i of documentIndexes.
        for(int i = 0; i < documentIndexes.size(); i++) {
            wrappedDocs.put(primerDocuments.get(i), documentIndexes.get(i));
        }
        return wrappedDocs;
    }

    /**
     * Creates a document for the given <code>selectionRange</code>
     *
     * @param documents      all documents
     * @param selectionRange the sub-selection within one of <code>documents</code>
     * @param selectedSeqNum the index of the selected documents within <code>documents</code>
     * @return an {@link AnnotatedPluginDocument} for the <code>selectionRange</code>, or null if the index or the selection is out of range.
     */
    private static AnnotatedPluginDocument extractPrimerDocument(AnnotatedPluginDocument[] documents, SequenceAnnotationGenerator.SelectionRange selectionRange, int selectedSeqNum) {
        // Rejects indices outside documents, including -1.
        if (selectedSeqNum < 0 || selectedSeqNum >= documents.length) {
            return null;
        }
        final SequenceDocument nsd = (SequenceDocument) documents[selectedSeqNum].getDocumentOrNull();
        // Selection residues are 0-based while intervals are 1-based, so residues 9 to 28 become
        // interval 10 to 29; both ends must lie between 1 and the sequence length.
        final int selectionStart = selectionRange.getFirstSelectedResidue() + 1;
        final int selectionEnd = selectionRange.getLastSelectedResidue() + 1;

        if (selectionStart < 1 || selectionEnd < 1 || selectionStart > nsd.getSequenceLength() || selectionEnd > nsd.getSequenceLength()) {
            return null;
        }

        final SequenceAnnotationInterval interval = new SequenceAnnotationInterval(selectionStart, selectionEnd);
        // Only the selected interval is copied into a new sequence document, which is named after
        // its source.
        final SequenceDocument primerSequence = SequenceExtractionUtilities.extractIntervals(nsd, new SequenceAnnotationInterval[]{interval});
        AnnotatedPluginDocument apd = DocumentUtilities.createAnnotatedPluginDocument(primerSequence);
        apd.setName("Primer from " + nsd.getName());
        return apd;
    }

    /**
     * Turns the chain of ranges linked by getNext into a list in chain order; null gives an
     * immutable empty list, which callers only read.
     */
    private static List<SelectionRange> flattenSelections(SequenceAnnotationGenerator.SelectionRange selectionRange) {
        if (selectionRange == null) {
            return Collections.emptyList();
        }
        List<SelectionRange> flattenedSelectionRanges = new ArrayList<SelectionRange>();
        SelectionRange tempSelectionRange = selectionRange;
        while (tempSelectionRange != null) {
            flattenedSelectionRanges.add(tempSelectionRange);
            tempSelectionRange = tempSelectionRange.getNext();
        }
        return flattenedSelectionRanges;
    }

    /**
     * Pair testing needs exactly two documents and no selection ranges. When confirm is false it
     * is granted without asking; when confirm is true it is granted in non-interactive mode, and
     * otherwise only if the user answers yes. The dialog is shown only when the first two
     * conditions hold.
     */
    boolean shouldTestAsPair(AnnotatedPluginDocument[] selectedDocs, List<SequenceAnnotationGenerator.SelectionRange> flattenedSelectionRanges, boolean confirm) {
        return selectedDocs.length == 2 && flattenedSelectionRanges.isEmpty() && (!confirm || PrivateApiUtilities.isNonInteractive() || this.confirmTestAsPair());

    }

    private boolean confirmTestAsPair() {
        String message = "Would you like to test the two selected primers as a pair?";
        return Dialogs.showYesNoDialog(message, "Test as Pair", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.QUESTION);
    }

    @Override
    public String getHelp() {
        return "Select one or more short region of DNA sequence in the Sequence View (less than 150 bp) to annotate with primer characteristics (melting point etc.)";
    }
}
