/*
 * Builds one sequence list document from a selection of sequence and sequence list documents.
 * getOptions runs first: it counts the selected sequences to suggest a list name. performOperation
 * then sums sequence counts, approximate sizes and the longest sequence length to choose between
 * an on-disk builder and an in-memory list, and names the single result from that option. Both
 * build paths walk the selection in order and split sequences into nucleotide and protein groups.
 * They copy standalone sequences before adding them and stop with a cancel exception when the
 * progress listener is cancelled.
 */
package com.nordedex.plugins.groupSequences;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Plugin operation for adding selected sequences to a new sequence list document.
 */
public class GroupSequencesDocumentOperation extends DocumentOperation {

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Group Sequences into a List...", "Groups a set of sequences together into a single sequence list document")
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.42)
                .setInPopupMenu(true);
    }

    @Override
    public String getHelp() {
        return "Select two or more sequence documents or sequence list documents to group them into a single sequence list document";
    }

    /**
     * Accepts three selection shapes: two or more sequences, one or more lists, or a mix of at
     * least one list and at least one sequence. A single lone sequence matches none of them.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        DocumentSelectionSignature.DocumentSelectionSignatureAtom lists = new DocumentSelectionSignature.DocumentSelectionSignatureAtom(
                SequenceListDocument.class, 1, Integer.MAX_VALUE);
        DocumentSelectionSignature allLists = new DocumentSelectionSignature(SequenceListDocument.class, 1, Integer.MAX_VALUE);

        DocumentSelectionSignature.DocumentSelectionSignatureAtom sequences = new DocumentSelectionSignature.DocumentSelectionSignatureAtom(
                SequenceDocument.class, 1, Integer.MAX_VALUE);
        DocumentSelectionSignature manySequences = new DocumentSelectionSignature(SequenceDocument.class, 2, Integer.MAX_VALUE);
        DocumentSelectionSignature mixed = new DocumentSelectionSignature(new DocumentSelectionSignature.DocumentSelectionSignatureAtom[] {
                lists,
                sequences
        });  
        return new DocumentSelectionSignature[] {
                manySequences,
                allLists,
                mixed
        };
    }

    /**
     * Suggests a default list name from the selection and holds the name field that
     * performOperation reads once the dialog closes.
     */
    private static class GroupSequencesOptions extends Options {

        /**
         * Read directly by performOperation to name the result document.
         */
        private StringOption nameOption;

        private GroupSequencesOptions(AnnotatedPluginDocument[] documents) throws DocumentOperationException  {
            int numSequences = 0;
            int numLists = 0;
            String nameFromSingleList = null;
            for (AnnotatedPluginDocument document : documents) {
                // Any document that is not a sequence is counted as a list, which the selection
                // signatures ensure.
                if(DocumentType.isSequence(document)) {
                    numSequences++;
                } else {
                    numLists++;
                    int listSize = 0;
                    // List size is the sum of the nucleotide and protein count fields, and a
                    // missing field adds zero.
                    Integer nucCount = (Integer) document.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
                    if(nucCount != null) {
                        listSize += nucCount;
                    }
                    Integer proteinCount = (Integer) document.getFieldValue(DocumentField.PROTEIN_SEQUENCE_COUNT);
                    if(proteinCount != null) {
                        listSize += proteinCount;
                    }
                    String listSizeDescription = formatSequenceCount(listSize);

                    // A list named only by its count label, such as "12 Sequences", gives no
                    // reusable name. Otherwise a trailing " (N Sequences)" is stripped, so a list
                    // "Reads (1,200 Sequences)" holding 1,200 sequences gives "Reads". A name that
                    // does not contain the exact current count is kept whole.
                    if(!listSizeDescription.equals(document.getName())) {
                        nameFromSingleList = document.getName();
                        int expectedCountStringIndex = nameFromSingleList.indexOf(" (" + listSizeDescription + ")");
                        if(expectedCountStringIndex > 0) {
                            nameFromSingleList = nameFromSingleList.substring(0, expectedCountStringIndex);
                        }
                    }

                    numSequences += listSize;
                }

            }
            // One list "Reads" with 1,200 sequences plus 3 single sequences gives "Reads (1,203
            // Sequences)". With two or more lists, the name falls back to plain "1,203 Sequences".
            // When several lists are selected, nameFromSingleList holds only the last one's name
            // and is not used.
            String defaultName = formatSequenceCount(numSequences);
            if(numLists == 1 && nameFromSingleList != null) {
                defaultName = nameFromSingleList + " (" + defaultName + ")";
            }
            addLabel("<html><font color=gray><i>Warning: Notes and modified column values will not be stored in the list</i></font></html>", false, true);
            addLabel(" ");
            this.nameOption = addStringOption("name", "Sequence List Name:", defaultName);
            nameOption.setValue(defaultName);
        }

        private static String formatSequenceCount(int numSequences) {
            // The comma flag adds the default locale's grouping separator, so 1234 becomes "1,234
            // Sequences" in an English locale. The name stripping above depends on this exact
            // format.
            return String.format("%,d Sequences", numSequences);
        }
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        return new GroupSequencesOptions(annotatedDocuments);
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        final GroupSequencesOptions groupSequencesOptions = (GroupSequencesOptions) options;
        AnnotatedPluginDocument result;
        long count = 0;
        long size = 0;
        int maxSeqLength = 0;
        // First pass reads only document fields, without loading any sequences, to estimate how
        // big the result will be.
        for (AnnotatedPluginDocument doc : annotatedDocuments) {
            boolean isSequenceList = DocumentType.isSequenceList(doc);
            // Lists report their longest member and single sequences report their own length. A
            // value that is absent or not an Integer is ignored.
            Object seqLengthObj = doc.getFieldValue(isSequenceList ? DocumentField.MAXIMUM_SEQUENCE_LENGTH : DocumentField.SEQUENCE_LENGTH);
            if (seqLengthObj instanceof Integer) {
                maxSeqLength = Math.max(maxSeqLength, (Integer)seqLengthObj);
            }
            if (isSequenceList) {
                // A list contributes its stored sequence count, and a single sequence counts as
                // one.
                count += (Integer) doc.getFieldValue(DocumentField.SEQUENCE_COUNT);
            } else {
                count++;
            }
            // Adds 1000 per document on top of its reported size.
            size += doc.getSize() + 1000;
        }
        // 1,500 sequences at most 500 long go on disk, and so do 10 documents totalling 2,000,000
        // bytes. Any sequence of 100,000 or more residues keeps the list in memory, whatever the
        // count or size.
        boolean onDisk = maxSeqLength < 100000 && (count >= 1000 || size > 1000000);

        result = DocumentUtilities.createAnnotatedPluginDocument(
                onDisk ? createOnDiskList(annotatedDocuments, progressListener) : createInMemoryList(annotatedDocuments, progressListener)
        );
        // The name comes from the option, not from the built list.
        result.setName(groupSequencesOptions.nameOption.getValue());
        return Collections.singletonList(result);
    }
    
    private DefaultSequenceListDocument createOnDiskList(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener) throws DocumentOperationException{
        // Each selected document gets one progress subtask.
        CompositeProgressListener composite = new CompositeProgressListener(progressListener, annotatedDocuments.length);
        // Nucleotide and protein sequences go to separate builders, one per alphabet, and are
        // joined only at the end.
        SequenceListOnDisk.Builder nucListBuilder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
        SequenceListOnDisk.Builder proteinListBuilder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.PROTEIN, false);
        for(AnnotatedPluginDocument adoc : annotatedDocuments) {
            composite.beginSubtask();
            if (composite.isCanceled()) throw new DocumentOperationException.Canceled();
            if(DocumentType.isSequenceList(adoc)) {
                // Three subtasks: loading the list, adding its nucleotides, then adding its
                // proteins.
                CompositeProgressListener sublistProgress = new CompositeProgressListener(composite, 3);
                SequenceListDocument doc = (SequenceListDocument) adoc.getDocumentOrThrow(true, sublistProgress, DocumentOperationException.class);
                // Checked again because loading a large list can take long.
                if (composite.isCanceled()) throw new DocumentOperationException.Canceled();
                sublistProgress.beginNextSubtask();
                List<NucleotideSequenceDocument> nucList = doc.getNucleotideSequences();
                for (int i = 0; i < nucList.size(); i++) {
                    // Progress is reported only every 1000 sequences. A true return from
                    // setProgress means cancelled, so the build stops.
                    if ( (i % 1000 == 0) && sublistProgress.setProgress(i, nucList.size())) {
                        throw new DocumentOperationException.Canceled();
                    }
                    nucListBuilder.addSequence(nucList.get(i), ProgressListener.EMPTY);
                }
                sublistProgress.beginNextSubtask();
                List<AminoAcidSequenceDocument> proteinList = doc.getAminoAcidSequences();
                for (int i = 0; i < proteinList.size(); i++) {
                    if ( (i % 1000 == 0) && sublistProgress.setProgress(i, proteinList.size())) {
                        throw new DocumentOperationException.Canceled();
                    }
                    proteinListBuilder.addSequence(proteinList.get(i), ProgressListener.EMPTY);
                }
            } else {
                // A standalone sequence is copied before it is added. Anything that is not
                // nucleotide goes to the protein builder.
                SequenceDocument sequence = (SequenceDocument)adoc.getDocument();
                sequence = SequenceUtilities.createSequenceCopy(sequence);
                if(sequence instanceof NucleotideSequenceDocument) {
                    nucListBuilder.addSequence(sequence, ProgressListener.EMPTY);
                } else {
                    proteinListBuilder.addSequence(sequence, ProgressListener.EMPTY);
                }
            }
        }
        // A builder that received no sequences yields an empty list instead of building one.
        List<NucleotideSequenceDocument> nucList = nucListBuilder.getNumberOfSequences() > 0 ? nucListBuilder.toSequenceList(ProgressListener.EMPTY) : Collections.<NucleotideSequenceDocument>emptyList();
        List<AminoAcidSequenceDocument> proteinList = proteinListBuilder.getNumberOfSequences() > 0 ? proteinListBuilder.toSequenceList(ProgressListener.EMPTY) : Collections.<AminoAcidSequenceDocument>emptyList();
        // Combines both groups into one document, with nucleotides and proteins kept in separate
        // lists.
        return DefaultSequenceListDocument.forBothSequenceTypes(nucList, proteinList);
    }
    
    private DefaultSequenceListDocument createInMemoryList(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener)  throws DocumentOperationException{
        CompositeProgressListener composite = new CompositeProgressListener(progressListener, annotatedDocuments.length);
        // Starts from empty mutable lists so that the add calls below can grow them.
        DefaultSequenceListDocument result = DefaultSequenceListDocument.forBothSequenceTypes(new ArrayList<NucleotideSequenceDocument>(), new ArrayList<AminoAcidSequenceDocument>());
        for(AnnotatedPluginDocument adoc : annotatedDocuments) {
            composite.beginSubtask();
            if (composite.isCanceled()) throw new DocumentOperationException.Canceled();
            if(DocumentType.isSequenceList(adoc)) {
                // Progress for loading the list goes to the shared composite, which here has no
                // further subtasks.
                SequenceListDocument doc = (SequenceListDocument) adoc.getDocumentOrThrow(true, composite, DocumentOperationException.class);
                List<NucleotideSequenceDocument> nucList = doc.getNucleotideSequences();
                List<AminoAcidSequenceDocument> proteinList = doc.getAminoAcidSequences();
                // List members are added as returned by the list, while standalone sequences are
                // copied first.
                for(NucleotideSequenceDocument nuc : nucList) {
                    result.addNucleotideSequence(nuc);
                }
                for(AminoAcidSequenceDocument protein : proteinList) {
                    result.addAminoAcidSequence(protein);
                }
            } else {
                SequenceDocument sequence = (SequenceDocument)adoc.getDocument();
                sequence = SequenceUtilities.createSequenceCopy(sequence);
                if(sequence instanceof NucleotideSequenceDocument) {
                    result.addNucleotideSequence((NucleotideSequenceDocument)sequence);
                } else {
                    // Non-nucleotide sequences are cast to amino acid, so any other sequence type
                    // would fail this cast.
                    result.addAminoAcidSequence((AminoAcidSequenceDocument)sequence);
                }
            }
        }
        return result;
    }
}
