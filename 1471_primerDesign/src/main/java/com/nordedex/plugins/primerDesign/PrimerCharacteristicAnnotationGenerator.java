/*
 * Annotates primer characteristics such as melting point on short nucleotide sequences or on short
 * selected regions. getOptions rejects input that is too long, empty or not nucleotide before
 * returning the characteristics options. generateAnnotations then builds Primer3Options with the
 * chosen salt concentrations and runs PrimerResultBuilder. For a region selection, the annotations
 * are returned for the selected regions. Otherwise each whole sequence becomes a new oligo
 * document carrying its old notes plus the results, and a list of empty annotation lists is
 * returned.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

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
        return GeneiousActionOptions.createSubmenuActionOptions(actionOptions, new GeneiousActionOptions("Primer Characteristics", "Determine the characteristics of existing primers", IconUtilities.getIcons("primerStats16.png")).setInPopupMenu(true, 0.46).setProOnly(true));}

    @Override
    public Options getOptions(AnnotatedPluginDocument[] selectedAnnotatedDocuments, SelectionRange selectionRange) throws DocumentOperationException {
        // A non-empty range list with at least one range of non-zero computed length is treated as
        // a region selection, and each region must be shorter than 150 residues. Otherwise every
        // whole document must be nucleotide and between 1 and 150 bp inclusive.
        List<SelectionRange> selectionRangeList = getSelectionRangeList(selectionRange);
        if(!selectionRangeList.isEmpty() && !invertAnnotations(selectionRangeList)) {
            if(!allSelectionsShort(selectedAnnotatedDocuments, selectionRangeList)) {
                // findPrimer3Executable only supplies the length-limit message used as the
                // exception text.
                throw new DocumentOperationException(findPrimer3Executable());
            }
        }else {
            for (AnnotatedPluginDocument doc : selectedAnnotatedDocuments) {
                if(!(doc.getDocument() instanceof NucleotideSequenceDocument)) {
                    throw new DocumentOperationException("Only nucleotide sequences can be used as primers");
                }
                int seqLen = ((NucleotideSequenceDocument) doc.getDocument()).getSequenceLength();
                if (seqLen > 150) {
                    throw new DocumentOperationException(findPrimer3Executable());
                } else if(seqLen == 0) {
                    throw new DocumentOperationException("Primer characteristics cannot be determined on an empty sequence");
                }

            }
        }
        return new PrimerCharacteristicsOptions(this.getClass());
    }

    /**
     * Returns true when every range computes to length zero, and also for an empty list. The
     * length is |last - first + 1|, which is zero only when the last residue is one before the
     * first. For example, first 5 and last 24 gives 20, so this returns false.
     */
    private static boolean invertAnnotations(List<SelectionRange> selectionRangeList) {
        for (SelectionRange result : selectionRangeList) {
            int selectionLen =  Math.abs(result.getLastSelectedResidue() - result.getFirstSelectedResidue() + 1);
            if(selectionLen > 0) {
                return false;
            }
        }
        return true;
    }

    private String findPrimer3Executable() {
        return "Primer characteristics can only be determined on sequences of 150 bp or less";
    }

    /**
     * Checks every sequence index from first to last in each range. Index -1 is the consensus row
     * and throws. Returns false as soon as an interval is null or 150 residues or longer.
     */
    private boolean allSelectionsShort(AnnotatedPluginDocument[] selectedAnnotatedDocuments, List<SelectionRange> selectionRangeList) throws DocumentOperationException {
        for (SelectionRange result : selectionRangeList) {
            for(int selectedAnnotDocIndex = result.getFirstSelectedSequence();
                    selectedAnnotDocIndex <= result.getLastSelectedSequence();
                    selectedAnnotDocIndex++) {
                if(selectedAnnotDocIndex == -1) {
                    throw new DocumentOperationException("Cannot determine primer characteristics on the consensus sequence.  Extract it to a separate sequence to determine primer characteristics.");
                }
                SequenceAnnotationInterval interval = SelectionIntervals.getSelectionInterval(selectedAnnotatedDocuments, selectedAnnotDocIndex, result);
                if(interval == null || interval.getLength() >= 150) {
                    return false;
                }

            }

        }
        return true;
    }

    @Override
    public List<List<SequenceAnnotation>> generateAnnotations(AnnotatedPluginDocument[] selectedAnnotatedDocuments, SelectionRange selectionRange, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // A null first entry marks the input as unsorted and is dropped. For example, [null, A, B]
        // becomes [A, B] with sorted set to false. Unsorted input later skips the test-as-pair
        // question.
        boolean sorted = true;

        if (selectedAnnotatedDocuments[0] == null) {
            sorted = false;
            AnnotatedPluginDocument[] temp = new AnnotatedPluginDocument[selectedAnnotatedDocuments.length - 1];
            System.arraycopy(selectedAnnotatedDocuments, 1, temp, 0, temp.length);
            selectedAnnotatedDocuments = temp;
        }

        List<SelectionRange> selectionRangeList = getSelectionRangeList(selectionRange);
        if(!selectionRangeList.isEmpty() && !invertAnnotations(selectionRangeList)) {
            ArrayList<SequenceDocumentWrapper> wrapped = wrapDocuments(selectedAnnotatedDocuments);
            Primer3Options p3Options = new Primer3Options(PrimerCharacteristicAnnotationGenerator.class, null, wrapped, true);
            // In this branch the range list is non-empty, so shouldTestAsPair always returns false
            // here.
            p3Options.setValue("TEST_PAIR_ON_GENERATED_SEQUENCE", shouldTestAsPair(selectedAnnotatedDocuments, selectionRangeList, sorted));
            PrimerCharacteristicsOptions pOptions = (PrimerCharacteristicsOptions)options;
            pOptions.getSaltConcentrationOptions().copyValuesTo(p3Options);
            PrimerResultBuilder generator = new PrimerResultBuilder(p3Options, progressListener, wrapped, selectionRangeList,  pOptions.getType());
            return generator.generateAnnotations(sorted);
        } else { //no selection or full inverted selection
            // Here the ranges are empty or all of zero length, so mapOligosToDocumentIndex wraps
            // every document with its position 0..n-1, in order.
            Map<SequenceDocumentWrapper, Integer> wrappedToIndex = mapOligosToDocumentIndex(selectionRange, selectedAnnotatedDocuments);
            ArrayList<SequenceDocumentWrapper> wrapped = new ArrayList<SequenceDocumentWrapper>(wrappedToIndex.keySet());
            Primer3Options p3Options = new Primer3Options(PrimerCharacteristicAnnotationGenerator.class, null, wrapped, true);
            p3Options.setValue("TEST_PAIR_ON_GENERATED_SEQUENCE", shouldTestAsPair(selectedAnnotatedDocuments, selectionRangeList, sorted));
            PrimerCharacteristicsOptions pOptions = (PrimerCharacteristicsOptions)options;
            pOptions.getSaltConcentrationOptions().copyValuesTo(p3Options);
            PrimerResultBuilder generator = new PrimerResultBuilder(p3Options, progressListener, wrapped, null,  pOptions.getType());
            // The builder's lists are matched to documents by position. This agrees with wrapped,
            // which was built from the same LinkedHashMap key order that createAnnotatedDocuments
            // iterates.
            List<List<SequenceAnnotation>> annotations = generator.generateAnnotations(sorted);
            List<AnnotatedPluginDocument> docs = createAnnotatedDocuments(selectedAnnotatedDocuments, wrappedToIndex, annotations);
            docs = DocumentUtilities.addAndReturnGeneratedDocuments(docs, true, Collections.<AnnotatedPluginDocument>emptyList());
            // The originals are removed only when the number of added documents equals the number
            // selected; a partial result keeps them.
            if(docs.size() == selectedAnnotatedDocuments.length) {
                //all documents created properly.  Delete document from the database.
                deleteFromDatabase(selectedAnnotatedDocuments);
            }
            // One empty list per selected document, because the results now live in the newly
            // created documents.
            List<List<SequenceAnnotation>> returnValue = new ArrayList<List<SequenceAnnotation>>();
            for (int i = 0; i < selectedAnnotatedDocuments.length; i++) {
                returnValue.add(Collections.<SequenceAnnotation>emptyList());
            }
            return returnValue;
        }
    }

    /**
     * Documents with no database, or in a database that is not writable, are skipped. A
     * DatabaseServiceException on one document moves on to the next.
     */
    private void deleteFromDatabase(AnnotatedPluginDocument[] selectedAnnotatedDocuments) {
        for (AnnotatedPluginDocument doc : selectedAnnotatedDocuments) {
            DatabaseService service = doc.getDatabase();
            if(service != null && service instanceof WritableDatabaseService) {
                   try {
                       ((WritableDatabaseService)service).removeDocument(doc, ProgressListener.EMPTY);
                   }catch(DatabaseServiceException e) {

                   }
               }
            }
    }

    /**
     * Walks the map in insertion order, pairing the i-th entry with annotations.get(i). Each new
     * oligo keeps its own annotations plus the generated ones, and receives every note of the
     * source document at the entry's index.
     */
    private List<AnnotatedPluginDocument> createAnnotatedDocuments(AnnotatedPluginDocument[] selectedAnnotatedDocuments, Map<SequenceDocumentWrapper, Integer> wrappedToIndex, List<List<SequenceAnnotation>> annotations) {
        List<AnnotatedPluginDocument> returnValue = new ArrayList<AnnotatedPluginDocument>();
        int index = 0;
        for (Map.Entry<SequenceDocumentWrapper,Integer> entry : wrappedToIndex.entrySet()) {
            OligoSequenceDocument oligoDoc = new OligoSequenceDocument(entry.getKey().getSequenceDocument());
            List<SequenceAnnotation> annotationResults = new ArrayList<SequenceAnnotation>(oligoDoc.getSequenceAnnotations());
            annotationResults.addAll(annotations.get(index++));
            oligoDoc.setAnnotations(annotationResults);
            AnnotatedPluginDocument.DocumentNotes oldNotes = selectedAnnotatedDocuments[entry.getValue()].getDocumentNotes(false);
            AnnotatedPluginDocument newAnnotDoc = DocumentUtilities.createAnnotatedPluginDocument(oligoDoc);
            AnnotatedPluginDocument.DocumentNotes newNotes = newAnnotDoc.getDocumentNotes(true);
            for (DocumentNote oldNote : oldNotes.getAllNotes()) {
                newNotes.setNote(oldNote);
            }
            // Notes set in the loop are saved once, after all of them are copied.
            newNotes.saveNotes();
            returnValue.add(newAnnotDoc);
        }
        return returnValue;
    }

    ///the int in the map is the index of the document the SequenceDocumentWrapper came from
    static Map<SequenceDocumentWrapper, Integer> mapOligosToDocumentIndex(SelectionRange selectionRange, AnnotatedPluginDocument[] selectedAnnotatedDocuments) throws DocumentOperationException {
        List<SelectionRange> selectionRangeList = getSelectionRangeList(selectionRange);
        Map<SequenceDocumentWrapper, Integer> returnValue = new LinkedHashMap<SequenceDocumentWrapper, Integer>();
        if(!selectionRangeList.isEmpty() && !invertAnnotations(selectionRangeList)) {
            List<AnnotatedPluginDocument> primers = new ArrayList<AnnotatedPluginDocument>();
            List<Integer> indices = new ArrayList<Integer>();
            for (SelectionRange result : selectionRangeList) {
                for(int selectedAnnotDocIndex = result.getFirstSelectedSequence(); selectedAnnotDocIndex <= result.getLastSelectedSequence(); selectedAnnotDocIndex++) {
                    AnnotatedPluginDocument newDoc = extractSelectedPrimer(selectedAnnotatedDocuments,  result, selectedAnnotDocIndex);
                    if(newDoc != null) {
                        primers.add(newDoc);
                        indices.add(selectedAnnotDocIndex);
                    }
                }
            }
            if(primers.isEmpty()) {
                throw new IllegalStateException("All selections were invalid");
            }
            // primers and indices are filled together, so wrapped.get(i) pairs with
            // indices.get(i), as long as wrapDocuments keeps one wrapper per input and in order.
            List<SequenceDocumentWrapper> wrapped = wrapDocuments(primers.toArray(new AnnotatedPluginDocument[primers.size()]));
            for(int i = 0; i < indices.size(); i++) {
                returnValue.put(wrapped.get(i), indices.get(i));
            }
        } else {
            int index = 0;
            for (SequenceDocumentWrapper wrapper : wrapDocuments(selectedAnnotatedDocuments)) {
                returnValue.put(wrapper, index++);
            }

        }
        return returnValue;
    }

    /**
     * Returns null for an index outside the array, including the -1 consensus row. Selected
     * residues are converted to a 1-based interval by adding 1, so residues 0..19 become the
     * interval 1..20. Both ends must lie within the sequence, or null is returned. The extracted
     * document is given a unique name based on "Primer from" plus the source name.
     */
    private static AnnotatedPluginDocument extractSelectedPrimer(AnnotatedPluginDocument[] selectedAnnotatedDocuments, SelectionRange selectionRange, int selectedAnnotatedDocIndex) {
            if(selectedAnnotatedDocIndex < 0 || selectedAnnotatedDocIndex >= selectedAnnotatedDocuments.length) {
                return null;
            }
            SequenceDocument doc = (SequenceDocument)selectedAnnotatedDocuments[selectedAnnotatedDocIndex].getDocumentOrNull();
            int from = selectionRange.getFirstSelectedResidue() + 1;
            int to = selectionRange.getLastSelectedResidue() + 1;
            if(from >= 1 && to >= 1 && from <= doc.getSequenceLength() && to <= doc.getSequenceLength()) {
                SequenceAnnotationInterval interval = new SequenceAnnotationInterval(from, to);
                AnnotatedPluginDocument newDocument = DocumentUtilities.createAnnotatedPluginDocument(SequenceExtractionUtilities.extractIntervals(doc, interval));
                newDocument.setName(DocumentUtilities.getUniqueNameForDocument("Primer from " + doc.getName()));
                return newDocument;
            }
            return null;
    }

    /**
     * Follows the getNext chain, keeping its order. A null range yields an empty list rather than
     * null, so callers can test isEmpty.
     */
    private static List<SelectionRange> getSelectionRangeList(SelectionRange selectionRange) {
        if(selectionRange == null) {
            return Collections.emptyList();
        }
                List<SelectionRange> selectionRangeList = new ArrayList<SelectionRange>();
                SelectionRange current = selectionRange;
                while(current != null) {
                    selectionRangeList.add(current);
                    current = current.getNext();
                }
        return selectionRangeList;
    }

    /**
     * True only for exactly two documents with no selection ranges. Unsorted input and script runs
     * test as a pair without asking, and otherwise the user is asked. Because of short-circuiting,
     * the dialog appears only when all the earlier conditions hold.
     */
    private boolean shouldTestAsPair(AnnotatedPluginDocument[] selectedAnnotatedDocuments, List<SelectionRange> selectionRangeList, boolean sorted) {
        return  selectedAnnotatedDocuments.length == 2 && selectionRangeList.isEmpty() &&
                (!sorted || PrivateApiUtilities.isRunningFromScript() || confirmTestAsPair());
    }

    private boolean confirmTestAsPair() {
        String question = "Would you like to test the two selected primers as a pair?";
        String title = "Test as Pair";
        return Dialogs.showYesNoDialog(question, title, GuiUtilities.getMainFrame(), Dialogs.DialogIcon.QUESTION);
    }

    @Override
    public String getHelp() {
        return "Select one or more short nucleotide sequences (less than 150 bp) to annotate primer characteristics " +
               "(melting point etc.)\n" +
               "Or select a single nucleotide sequence with a short section (less than 150 bp) selected to annotate " +
               "primer characteristics on that section.";
    }
}
