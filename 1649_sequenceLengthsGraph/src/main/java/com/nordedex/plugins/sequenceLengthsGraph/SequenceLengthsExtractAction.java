/*
 * Lets the user pull the sequences whose length falls in a chosen range out of the selected
 * documents and save them as new sequence lists. The action first shows an options dialog built
 * from the sorted length counts. It then runs extractSequences on a background thread under a
 * progress frame and adds the results as generated documents. extractSequences walks each input,
 * filtering alignments, sequence lists and single sequences by length. Matches go into an on-disk
 * list builder that is either shared by all inputs or turned into a separate list after each
 * document. Paired reads are decided pair by pair, so a read's mate is kept, dropped or split off
 * according to the chosen mismatch action.
 */
package com.nordedex.plugins.sequenceLengthsGraph;

import com.nordedex.geneious.common.r;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

public class SequenceLengthsExtractAction extends GeneiousAction{
    public final SequenceDocument.Alphabet typeOfSequences;
    /**
     * Sorted map from sequence length to count. Its first and last keys give the bounds and
     * defaults of the length options, so it must not be empty, since firstKey on an empty TreeMap
     * throws NoSuchElementException.
     */
    public final TreeMap<Integer, Integer> lengthCountsSorted;
    public final AnnotatedPluginDocument[] documents;

    public SequenceLengthsExtractAction(AnnotatedPluginDocument[] documents, SequenceDocument.Alphabet typeOfSequences, TreeMap<Integer, Integer> lengthCountsSorted) {
        super("Extract", "Extracts all sequences with length in a specified range", IconUtilities.getIcons("extract16.png"));
        this.documents = documents;
        this.typeOfSequences = typeOfSequences;
        this.lengthCountsSorted = lengthCountsSorted;
        setEnabled(true);
    }

    public void actionPerformed(ActionEvent e) {
        // The document count decides whether the one-list-per-document choice is offered.
        final ExtractSequencesOptions options = new ExtractSequencesOptions(lengthCountsSorted, documents.length);
        // A cancelled dialog returns false, and nothing is extracted.
        if (!Dialogs.showOptionsDialog(options, "Extract Sequences", true)) {
            return;
        }
        final ProgressFrame progressFrame = new ProgressFrame("Extracting Sequences", "");
        // Extraction reads every sequence and may build lists on disk, so it runs off the calling
        // thread. The finally block marks the progress frame complete whether the work succeeds,
        // fails or is cancelled.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    List<AnnotatedPluginDocument> extractedSequences = extractSequences(progressFrame, documents, typeOfSequences, options);
                    DocumentUtilities.addGeneratedDocuments(extractedSequences, true);
                }
                catch (DocumentOperationException ex) {
                    // Cancelling makes extractSequences throw DocumentOperationException.Canceled;
                    // that case is passed over here, so only failures that happen without a cancel
                    // are reported.
                    if (!progressFrame.isCanceled()) {
                        r.a(ex, false);
                    }
                }
                finally {
                    progressFrame.setComplete();
                }
            }
        }, "ExtractingSequencesOfLength");
        thread.start();
    }

    /**
     * @param progressFrame A frame for controlling the process
     * @param documents want to extract sequences from
     * @param typeToExtract type to extract
     * @param options options for extracting the sequences
     * @return a list of documents which have been extracted
     */
    static List<AnnotatedPluginDocument> extractSequences(
            ProgressListener progressFrame,
            AnnotatedPluginDocument[] documents, final SequenceDocument.Alphabet typeToExtract,
            ExtractSequencesOptions options)
            throws DocumentOperationException {
        // There is one subtask per input document, plus a final one used to build the combined
        // list when all results go into one list.
        CompositeProgressListener listener = new CompositeProgressListener(progressFrame, documents.length + 1);

        List<AnnotatedPluginDocument> extractedDocuments = new ArrayList<AnnotatedPluginDocument>();

        int minLength = (Integer) options.minLengthOption.getValue();
        int maxLength = (Integer) options.maxLengthOption.getValue();
        // Maps the combo box selection back to its enum constant by comparing option value names.
        ExtractSequencesOptions.PairedReadMismatchAction readMismatchAction = ExtractSequencesOptions.PairedReadMismatchAction.getActionFromOptionValue(options.unmatchedReadActionOption.getValue());
        // The option asks for separate lists, so its negation means every match is gathered into
        // the shared builder.
        boolean allInOneList = !(Boolean) options.separateListsOption.getValue();
        // In single-list mode this builder collects matches from every document; in per-document
        // mode it is replaced after each document.
        SequenceListOnDisk.Builder sequenceList = new SequenceListOnDisk.Builder(false, typeToExtract, false);
        boolean hasPairedReads = false;
        for (AnnotatedPluginDocument document : documents) {
            listener.beginSubtask();
            // Each document's share of progress is split 70% for filtering and 30% for building
            // its own list.
            CompositeProgressListener progressListenerSubTasks = new CompositeProgressListener(listener, new double[] {0.7, 0.3});
            progressListenerSubTasks.beginSubtask("Filtering sequences...");

            boolean documentHasPairedReads = false;
            if (DocumentType.isAlignment(document) || DocumentType.isSequenceList(document)) {
                List<? extends SequenceDocument> docSequences;
                // Indices skipped during filtering. For an alignment this holds the contig
                // reference sequence index, so only the reads are extracted.
                List<Integer> ignoreThese = new LinkedList<Integer>();
                if (DocumentType.isAlignment(document)) {
                    SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) document.getDocumentOrCrash();
                    docSequences = alignment.getSequences();
                    ignoreThese.add(alignment.getContigReferenceSequenceIndex());
                } else {
                    SequenceListDocument sequenceListDocument = (SequenceListDocument) document.getDocumentOrCrash();
                    // Only sequences of the requested alphabet are read from the list.
                    docSequences = typeToExtract == SequenceDocument.Alphabet.NUCLEOTIDE
                            ? sequenceListDocument.getNucleotideSequences()
                            : sequenceListDocument.getAminoAcidSequences();
                }
                for (int i = 0, docSequencesSize = docSequences.size(); i < docSequencesSize; i++) {
                    // setProgress returns true once the user cancels, which aborts the whole
                    // extraction.
                    if (progressListenerSubTasks.setProgress(i, docSequences.size())) {
                        throw new DocumentOperationException.Canceled();
                    }
                    if (!ignoreThese.contains(i)) {
                        // Reads are handled as pairs only for nucleotide extraction from a
                        // PairedReads document; otherwise each sequence is judged alone.
                        if (document.getDocument() instanceof PairedReads && typeToExtract == SequenceDocument.Alphabet.NUCLEOTIDE) {
                            documentHasPairedReads = true;
                            // The same builder is passed for both list arguments, so mated and
                            // unmated reads end up in one list.
                            addPairedReadsToLists(i, docSequences, (PairedReads)document.getDocument(), minLength, maxLength, readMismatchAction, sequenceList, sequenceList);
                        } else {
                            SequenceDocument sequence = docSequences.get(i);
                            // Each sequence's getSequenceLength is tested against the inclusive
                            // min..max range.
                            if(matchesLengthRequirements(sequence, minLength, maxLength)) {
                                sequenceList.addSequence(docSequences.get(i), ProgressListener.EMPTY);
                            }
                        }
                    }
                }
            } else if (DocumentType.isSequence(document)){
                    // A matching standalone sequence goes into the shared builder in single-list
                    // mode, or is duplicated as its own result document in per-document mode.
                    if(matchesLengthRequirements((SequenceDocument)document.getDocument(), minLength, maxLength)){
                        if(allInOneList) {
                            sequenceList.addSequence((SequenceDocument)document.getDocumentOrCrash(), ProgressListener.EMPTY);
                        } else {
                            extractedDocuments.add(DocumentUtilities.duplicateDocument(document, false));
                        }
                    }
            }


            // Kept across documents so that the combined list's description names the paired-read
            // action when any input had pairs.
            hasPairedReads |= documentHasPairedReads;
            // Per-document mode: whatever this document put into the builder becomes its own list,
            // named after the document, and a fresh builder is started so the next document's
            // sequences do not mix in. A document that contributed nothing produces no list.
            if (!allInOneList) {
                progressListenerSubTasks.beginSubtask();
                if(sequenceList.getNumberOfSequences() > 0) {
                    CompositeProgressListener sublistener = new CompositeProgressListener(progressListenerSubTasks, new double[] {.5,.5});
                    sublistener.beginSubtask("Building sequence list");
                    DefaultSequenceListDocument sequenceListDocument = sequenceList.toSequenceListDocument(sublistener);
                    sublistener.beginSubtask("Creating sequence apd");
                    AnnotatedPluginDocument seqListDoc = DocumentUtilities.createAnnotatedPluginDocument(sequenceListDocument, sublistener);
                    setNameDescriptionEtcForResult(seqListDoc, documentHasPairedReads, document, options);
                    extractedDocuments.add(seqListDoc);
                }
                sequenceList = new SequenceListOnDisk.Builder(false, typeToExtract, false);
            }
            progressListenerSubTasks.setComplete();
        }
        // Single-list mode: the last progress subtask builds one list from all inputs, and no
        // document is produced if nothing matched.
        if (allInOneList) {
            listener.beginSubtask();
            if(sequenceList.getNumberOfSequences() > 0) {
                AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(sequenceList.toSequenceListDocument(listener));
                // Passing null as the original leaves the name and description without a source
                // document.
                setNameDescriptionEtcForResult(document, hasPairedReads, null, options);
                extractedDocuments.add(document);
            }
        }
        listener.setComplete();

    return extractedDocuments;
    }

    /**
     * Writes the result's name and description. With min 100, max 500 and an original named Reads,
     * the name becomes "Reads - Sequences between 100 and 500 BP". The description starts with the
     * commaFormat count, then "sequences from Reads between 100 and 500 BP", followed by the
     * paired-read action only when hasPairedReads is true.
     */
    private static void setNameDescriptionEtcForResult(AnnotatedPluginDocument document, boolean hasPairedReads, AnnotatedPluginDocument original, ExtractSequencesOptions options) throws DocumentOperationException {
        SequenceListDocument seqListDoc = (SequenceListDocument) document.getDocument();
        StringBuilder description = new StringBuilder();
        StringBuilder name = new StringBuilder();
        // Sums amino acid and nucleotide sequences, so the count is right whichever alphabet was
        // extracted.
        description.append(StringUtilities.commaFormat(seqListDoc.getAminoAcidSequences().size() + seqListDoc.getNucleotideSequences().size())).append(' ');
        description.append("sequences").append(' ');
        if (original != null) {
            description.append("from ").append(original.getName()).append(' ');
            name.append(original.getName()).append(" - ");
        }
        name.append("Sequences ").append(options.describe(false));
        description.append(options.describe(hasPairedReads));
        document.setFieldValue(DocumentField.DESCRIPTION_FIELD, description.toString());
        document.setName(name.toString());
    }

    /**
     * Decides read i of a paired document, removing gaps before the length test. A pair is decided
     * only when its lower index is visited (mateIndex > i), so each pair is added at most once; a
     * read with no mate (mateIndex < 0) is added alone if it matches.
     */
    private static void addPairedReadsToLists(int i, List<? extends SequenceDocument> list, PairedReads original, int minLength, int maxLength, ExtractSequencesOptions.PairedReadMismatchAction unmatchedReadAction, SequenceListOnDisk.Builder sequenceList, SequenceListOnDisk.Builder pairedSequenceList) throws DocumentOperationException {
        NucleotideSequenceDocument sequence = (NucleotideSequenceDocument) SequenceExtractionUtilities.removeGaps(list.get(i), false);
        boolean i_matches = matchesLengthRequirements(sequence, minLength, maxLength);
        int mateIndex = original.getMateIndex(i);
        // For example, if reads 4 and 5 are mates, at i=4 the pair is decided from both lengths.
        // At i=5 mateIndex is 4, so the else branch runs and adds nothing, because mateIndex is
        // not negative.
        if (mateIndex >= 0 && mateIndex > i) {
            NucleotideSequenceDocument mateSequence = (NucleotideSequenceDocument)SequenceExtractionUtilities.removeGaps(list.get(mateIndex), false);
            boolean mate_matches = matchesLengthRequirements(mateSequence, minLength, maxLength);
            // Both reads' expected distances are passed so that the pairing is kept in the
            // builder.
            int distanceFromI = original.getMateExpectedDistance(i);
            int distanceFromMate = original.getMateExpectedDistance(mateIndex);
            // When both reads are in range, the pair is kept whatever the mismatch action.
            if (i_matches && mate_matches) {
                pairedSequenceList.addSequenceWithMate(sequence, mateSequence, distanceFromI, distanceFromMate, ProgressListener.EMPTY);
            }else if(unmatchedReadAction == ExtractSequencesOptions.PairedReadMismatchAction.ADD_BOTH) {
                // ADD_BOTH keeps the whole pair if either read is in range.
                if(i_matches || mate_matches){
                    pairedSequenceList.addSequenceWithMate(sequence, mateSequence, distanceFromI, distanceFromMate, ProgressListener.EMPTY);
                }
            } else if(unmatchedReadAction == ExtractSequencesOptions.PairedReadMismatchAction.ADD_MATCHING_ONLY) {
                // Keeps only the read that is in range, added without its mate, so that pair's
                // link is lost.
                if(i_matches) {
                    pairedSequenceList.addSequence(sequence,ProgressListener.EMPTY);
                }else if(mate_matches) {
                    pairedSequenceList.addSequence(mateSequence, ProgressListener.EMPTY);
                }
            } else if(unmatchedReadAction == ExtractSequencesOptions.PairedReadMismatchAction.IGNORE_BOTH) {
                // neither read of the pair is extracted
            } else {
                // Reached when the option value matched no enum constant, which makes the action
                // null.
                throw new IllegalStateException("Unexpected PairedReadActions action: " + unmatchedReadAction);
            }
        } else {
            if(mateIndex < 0 && i_matches){
                sequenceList.addSequence(sequence, ProgressListener.EMPTY);
            }
        }
    }

    /**
     * Inclusive at both ends: with min 100 and max 500, lengths 100 and 500 pass, while 99 and 501
     * do not.
     */
    private static boolean matchesLengthRequirements(SequenceDocument sequence, int minLength, int maxLength) {
        return sequence.getSequenceLength() >= minLength && sequence.getSequenceLength() <= maxLength;
    }

    /**
     * Dialog options for the extraction. extractSequences reads the four fields directly once the
     * dialog has been accepted.
     */
    static class  ExtractSequencesOptions extends Options {
        ComboBoxOption<OptionValue> unmatchedReadActionOption;
        Options.IntegerOption minLengthOption;
        Options.IntegerOption maxLengthOption;
        BooleanOption separateListsOption;

        /**
         * Choices for a pair where only one read is in range. Each constant owns the OptionValue
         * shown in the combo box, and lookup back to the constant is by that value's name.
         */
        static enum PairedReadMismatchAction {
            IGNORE_BOTH("removeBothOptionValue", "Extract Neither"),
            ADD_BOTH("preserveBothOptionValue", "Extract Both"),
            ADD_MATCHING_ONLY("preserveMatchingOnlyOptionValue", "Extract the matching read only");

            private OptionValue optionValue;

            PairedReadMismatchAction(String name, String label) {
                this.optionValue = new OptionValue(name, label);
            }

            public OptionValue getOptionValue() {
                return optionValue;
            }

            /**
             * Linear search by name that returns null when no constant matches.
             */
            static PairedReadMismatchAction getActionFromOptionValue(Options.OptionValue optionValue) {
                for (PairedReadMismatchAction action : values()) {
                    if(action.getOptionValue().getName().equals(optionValue.getName())){
                        return action;
                    }
                }
                return null;
            }
        }

        ExtractSequencesOptions(TreeMap<Integer, Integer> lengthCountsSorted, int numDocuments) {
            beginAlignHorizontally("Extract sequences with minimum length", false);
            // Both bounds are limited to the lengths actually present, with min starting at the
            // shortest length and max at the longest.
            minLengthOption = addIntegerOption("minLength", "", lengthCountsSorted.firstKey(), lengthCountsSorted.firstKey(), lengthCountsSorted.lastKey());
            endAlignHorizontally();
            beginAlignHorizontally("                   and maximum length", false);
            maxLengthOption = addIntegerOption("maxLength", "", lengthCountsSorted.lastKey(), lengthCountsSorted.firstKey(), lengthCountsSorted.lastKey());
            endAlignHorizontally();
            // Each listener clamps its own option so that min never exceeds max. Setting min to
            // 600 while max is 500 snaps min back to 500, and lowering max below min raises it
            // back to min.
            minLengthOption.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    if (minLengthOption.getValue() > (Integer) maxLengthOption.getValue()) {
                        minLengthOption.setValue(maxLengthOption.getValue());
                    }
                }
            });
            maxLengthOption.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    if (maxLengthOption.getValue() < (Integer) minLengthOption.getValue()) {
                        maxLengthOption.setValue(minLengthOption.getValue());
                    }
                }
            });
            // A view of the enum values in declaration order, so the default, its first element,
            // is IGNORE_BOTH.
            List<OptionValue> pairedReadActionOptions = Lists.transform(Arrays.asList(PairedReadMismatchAction.values()), new Function<PairedReadMismatchAction, OptionValue>() {
                public OptionValue apply(PairedReadMismatchAction pairedReadMismatchAction) {
                    return pairedReadMismatchAction.getOptionValue();
                }
            });
            unmatchedReadActionOption = addComboBoxOption("actionToTakeForOneUnmatchedReadInPair", "Action when only one read of a pair matches:", pairedReadActionOptions, pairedReadActionOptions.get(0));
            unmatchedReadActionOption.setDescription("When only one read of a pair matches, you can choose to include both, include neither, or only the one that matches (which will lose the paired information for that pair).");
            separateListsOption = addBooleanOption("extractIntoSeparateListsPerDocument", "One List Per Document", false);
            separateListsOption.setDescription("If checked, will create one Sequence List document per input document. Otherwise, will put all results into one document.");
            // With at most one input document the checkbox is hidden and disabled, and its
            // disabled value is set to true.
            if(numDocuments <= 1){
                separateListsOption.setDisabledValue(true);
                separateListsOption.setEnabled(false);
                separateListsOption.setVisible(false);
            }
        }

        /**
         * Builds the range text used in result names and descriptions, such as "between 100 and
         * 500 BP". With the flag set it appends the enum constant's name, giving for example ",
         * ADD_BOTH when only 1 read matches".
         */
        public String describe(boolean includePairedReadAction) {
            StringBuilder sb = new StringBuilder();
            sb.append("between ").append(minLengthOption.getValue());
            sb.append(" and ").append(maxLengthOption.getValue()).append(" BP");
            if(includePairedReadAction) {
                sb.append(", ").append(PairedReadMismatchAction.getActionFromOptionValue(unmatchedReadActionOption.getValue()).name()).append(" when only 1 read matches");
            }
            return sb.toString();
        }
    }
}
