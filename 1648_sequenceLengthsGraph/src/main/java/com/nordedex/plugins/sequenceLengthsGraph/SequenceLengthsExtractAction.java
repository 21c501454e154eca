/*
 * Lets the user pick an inclusive length range for the sequences in the selected documents, and
 * copies every sequence in that range into new documents. actionPerformed shows the
 * ExtractSequencesOptions dialog, whose bounds come from the lowest and highest keys of
 * lengthCountsSorted. It then runs extractSequences on a background thread. extractSequences walks
 * each input with a SequenceListOnDisk.Builder and passes paired reads through
 * addPairedReadsToLists. It either keeps one builder for all inputs or flushes and replaces the
 * builder after each input. Each built list is named and described by
 * setNameDescriptionEtcForResult from the chosen options.
 */
package com.nordedex.plugins.sequenceLengthsGraph;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.L;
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

public class SequenceLengthsExtractAction extends GeneiousAction {

    public final AnnotatedPluginDocument[] documents;
    public final SequenceDocument.Alphabet typeOfSequences;
    /**
     * Only the first and last keys of this map are read; they become the default values and the
     * bounds of the two length options.
     */
    public final TreeMap<Integer, Integer> lengthCountsSorted;

    /**
     * The caller supplies the documents, the alphabet that decides which sequences are read from
     * sequence lists, and the length map that bounds the dialog.
     */
    public SequenceLengthsExtractAction(AnnotatedPluginDocument[] documents, SequenceDocument.Alphabet typeOfSequences,
                                 final TreeMap<Integer, Integer> lengthCountsSorted) {
        super("Extract", "Extracts all sequences with length in a specified range", IconUtilities.getIcons(
                "extract16.png",
                "extract24.png",
                "extract32.png",
                "extract48.png",
                "extract64.png"
        ));
        this.documents = documents;
        this.typeOfSequences = typeOfSequences;
        this.lengthCountsSorted = lengthCountsSorted;
        setEnabled(true);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The document count is passed so the dialog can hide the per-document option when there
        // is nothing to split.
        final ExtractSequencesOptions options = new ExtractSequencesOptions(lengthCountsSorted, documents.length);
        // A cancelled dialog ends the action before any thread or progress frame is created.
        if (!Dialogs.showOptionsDialog(options, "Extract Sequences", true)) {
            return;
        }
        final ProgressFrame progressFrame = new ProgressFrame("Extracting Sequences", "");
        // Extraction can be long, so it runs on its own thread while the progress frame reports
        // progress and takes cancellation.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DocumentUtilities.addGeneratedDocuments(extractSequences(progressFrame, documents, typeOfSequences, options), true);
                } catch (DocumentOperationException e1) {
                    // A cancel surfaces as a DocumentOperationException too, so it is only
                    // reported when the frame was not cancelled.
                    if (!progressFrame.isCanceled()) {
                        ErrorUtilities.g(e1);
                    }
                } finally {
                    // The frame is completed on success, failure and cancel alike.
                    progressFrame.setComplete();
                }
            }
        }, "ExtractingSequencesOfLength").start();
    }

    static List<AnnotatedPluginDocument> extractSequences(ProgressListener progress, AnnotatedPluginDocument[] outputApds, SequenceDocument.Alphabet typeOfSequences, ExtractSequencesOptions options) throws DocumentOperationException {
        // There is one subtask per input, plus one final subtask for building the combined list
        // when all results go into a single document.
        CompositeProgressListener topProgress = new CompositeProgressListener(progress, outputApds.length + 1);

        List<AnnotatedPluginDocument> resultDocuments = new ArrayList<AnnotatedPluginDocument>();

        int minLength = (Integer) options.minLengthOption.getValue();
        int maxLength = (Integer) options.maxLengthOption.getValue();
        ExtractSequencesOptions.PairedReadMismatchAction actionToTakeForOneUnmatchedReadInPair = ExtractSequencesOptions.PairedReadMismatchAction.getActionFromOptionValue((Options.OptionValue)options.pairedReadMismatchOption.getValue());
        // When createOneApdPerInput is true, every input shares the same builder and one result
        // list is built after the loop. When it is false, the builder is flushed into its own
        // result after each input.
        boolean createOneApdPerInput = !((Boolean) options.extractIntoSeparateLists.getValue());

        // This flag collects whether any input held paired reads, so that the combined result's
        // description mentions the mismatch action.
        boolean anyDocumentHadPairedReads = false;

        SequenceListOnDisk.Builder currentBuilder = new SequenceListOnDisk.Builder(false, typeOfSequences, false);
        for (AnnotatedPluginDocument doc : outputApds) {
            topProgress.beginSubtask();
            // 70% of each input's share goes to filtering and 30% to building its own list.
            CompositeProgressListener docProgress = new CompositeProgressListener(topProgress, new double[]{0.7, 0.3});
            docProgress.beginSubtask("Filtering sequences...");

            boolean currentDocumentHadPairedReads = false;
            if(DocumentType.isAlignment(doc) || DocumentType.isSequenceList(doc)) {
                List<? extends SequenceDocument> sequenceList;
                List<Integer> ignorable = new LinkedList<Integer>();
                if (DocumentType.isAlignment(doc)) {
                    SequenceAlignmentDocument alignment = doc.getDocumentOrCrash();
                    sequenceList = alignment.getSequences();
                    // Only the index reported as the contig reference is skipped; every other row
                    // of the alignment is filtered.
                    ignorable.add(alignment.getContigReferenceSequenceIndex());
                } else {
                    SequenceListDocument listDocument = doc.getDocumentOrCrash();
                    sequenceList = typeOfSequences == SequenceDocument.Alphabet.NUCLEOTIDE ? listDocument.getNucleotideSequences() : listDocument.getAminoAcidSequences();
                }

                int currentSequenceIndex = 0;
                for (SequenceDocument sequenceDocument : sequenceList) {
                    // The counter is increased first, so currentSequenceIndex - 1 is the
                    // zero-based position of sequenceDocument in sequenceList.
                    currentSequenceIndex++;
                    // A true return from setProgress means the user cancelled, and the whole
                    // extraction stops by throwing.
                    if(docProgress.setProgress(currentSequenceIndex - 1, sequenceList.size())) {
                        throw new DocumentOperationException.Canceled();
                    }
                    if(ignorable.contains(currentSequenceIndex - 1)) { // We ignore the reference sequence in an alignment since it is not a part of the actual aligned reads.
                        continue;
                    }
                    if(doc.getDocument() instanceof PairedReads && typeOfSequences == SequenceDocument.Alphabet.NUCLEOTIDE) {
                        currentDocumentHadPairedReads = true;
                        // The same builder is passed as both the single-read and the paired-read
                        // target, so mates and unpaired reads end up in one list.
                        addPairedReadsToLists(currentSequenceIndex - 1, sequenceList, (PairedReads)doc.getDocument(), minLength, maxLength, actionToTakeForOneUnmatchedReadInPair, currentBuilder, currentBuilder);
                    }
                    else {
                        if(matchesLengthRequirements(sequenceDocument, minLength, maxLength)) {
                            currentBuilder.addSequence(sequenceDocument, ProgressListener.EMPTY);
                        }
                    }
                }
            }
            else if (DocumentType.isSequence(doc)) {
                // A lone sequence never goes into the builder when results are separate. It is
                // instead duplicated as its own result, and the builder stays empty for the flush
                // below.
                SequenceDocument sequenceDocument = (SequenceDocument)doc.getDocument();
                if(matchesLengthRequirements(sequenceDocument, minLength, maxLength)) {
                    if(createOneApdPerInput) {
                        currentBuilder.addSequence(doc.getDocumentOrCrash(), ProgressListener.EMPTY);
                    }
                    else {
                        resultDocuments.add(DocumentUtilities.duplicateDocument(doc, false));
                    }
                }
            }
            anyDocumentHadPairedReads |= currentDocumentHadPairedReads;
            if(!createOneApdPerInput) {
                // This starts the 30% building share of this input's progress.
                docProgress.beginSubtask();
                // An input with no sequence in range produces no list, but the builder is still
                // replaced.
                if(currentBuilder.getNumberOfSequences() > 0) {
                    CompositeProgressListener currentBuilderProgress = new CompositeProgressListener(docProgress, new double[]{0.5, 0.5});
                    currentBuilderProgress.beginSubtask("Building sequence list");
                    DefaultSequenceListDocument newSequenceList = currentBuilder.toSequenceListDocument(currentBuilderProgress);
                    currentBuilderProgress.beginSubtask("Creating sequence apd");
                    AnnotatedPluginDocument resultDocument = DocumentUtilities.createAnnotatedPluginDocument(newSequenceList, currentBuilderProgress);

                    // Per-input results are named after their source document. The paired-read
                    // action is described only if this input held paired reads.
                    setNameDescriptionEtcForResult(resultDocument, currentDocumentHadPairedReads, doc, options);


                    resultDocuments.add(resultDocument);
                }
                // A fresh builder keeps each input's sequences out of the next input's list.
                currentBuilder = new SequenceListOnDisk.Builder(false, typeOfSequences, false);
            }
            docProgress.setComplete();
        }
        if(createOneApdPerInput) {
            // This starts the extra subtask reserved in topProgress. In per-input mode it is never
            // started, and setComplete below covers it.
            topProgress.beginSubtask();
            if (currentBuilder.getNumberOfSequences() > 0) {
                AnnotatedPluginDocument resultDocument = DocumentUtilities.createAnnotatedPluginDocument(currentBuilder.toSequenceListDocument(topProgress));

                // With no single source, the name holds only the length range.
                setNameDescriptionEtcForResult(resultDocument, anyDocumentHadPairedReads, null, options);


                resultDocuments.add(resultDocument);
            }
        }

        topProgress.setComplete();
        return resultDocuments;
    }

    /**
     * This builds a description such as "1,234 sequences from Reads, length 100 to 500, Extract
     * Both when only 1 read matches" and a name such as "Reads - length 100 to 500". The count
     * adds amino acid and nucleotide sequences, so it is right whichever alphabet the list holds.
     */
    private static void setNameDescriptionEtcForResult(AnnotatedPluginDocument result, boolean discussPairedReadsAction, AnnotatedPluginDocument documentFrom, ExtractSequencesOptions options) throws DocumentOperationException {
        SequenceListDocument sequenceListDocument = (SequenceListDocument) result.getDocument();
        StringBuilder description = new StringBuilder();
        StringBuilder name = new StringBuilder();
        description.append(StringUtilities.commaFormat(sequenceListDocument.getAminoAcidSequences().size() + sequenceListDocument.getNucleotideSequences().size())).append(' ');
        description.append("sequences").append(' ');
        if(documentFrom != null) {
            // L.a is called with the source and the result only when a single source document
            // exists.
            L.a(documentFrom, result);

            description.append("from ").append(documentFrom.getName()).append(", ");
            name.append(documentFrom.getName()).append(" - ");
        }
        // The name never mentions the paired-read action; only the description may.
        name.append(options.describeSelection(false));

        description.append(options.describeSelection(discussPairedReadsAction));

        result.setFieldValue(DocumentField.DESCRIPTION_FIELD, description.toString());
        result.setName(name.toString());
    }

    /**
     * Each pair is handled once, when the lower of its two indices is visited. At the higher index
     * the mate index is smaller, so neither branch runs. Lengths are measured after gaps are
     * removed. For example, with range 100 to 200 and mates 0 and 1 of lengths 150 and 250:
     * ADD_BOTH adds the pair, ADD_MATCHING_ONLY adds read 0 alone without pairing, and IGNORE_BOTH
     * adds nothing.
     */
    private static void addPairedReadsToLists(int listIndex, List<? extends SequenceDocument> listOfReads, PairedReads pairedReadsDocument, int minLength, int maxLength, ExtractSequencesOptions.PairedReadMismatchAction actionForReads, SequenceListOnDisk.Builder listBuilder, SequenceListOnDisk.Builder pairedReadBuilder) throws DocumentOperationException {
        NucleotideSequenceDocument read = (NucleotideSequenceDocument) SequenceExtractionUtilities.removeGaps(listOfReads.get(listIndex), false);
        boolean thisReadMatches = matchesLengthRequirements(read, minLength, maxLength);

        int listIndex2 = pairedReadsDocument.getMateIndex(listIndex);
        // A mate index that is not negative but not higher means this read was already handled
        // with its mate.
        if(listIndex2 >= 0 && listIndex2 > listIndex) {
            NucleotideSequenceDocument read2 = (NucleotideSequenceDocument) SequenceExtractionUtilities.removeGaps(listOfReads.get(listIndex2), false);
            boolean otherReadMatches = matchesLengthRequirements(read2, minLength, maxLength);
            // The expected mate distances of both reads are carried into the builder, so the
            // pairing survives in the output.
            int read1Length = pairedReadsDocument.getMateExpectedDistance(listIndex);
            int read2Length = pairedReadsDocument.getMateExpectedDistance(listIndex2);
            if(thisReadMatches && otherReadMatches) {
                pairedReadBuilder.addSequenceWithMate(read, read2, read1Length, read2Length, ProgressListener.EMPTY);
            }
            else {
                // Only one of them matches or neither of them matches.
                if(actionForReads == ExtractSequencesOptions.PairedReadMismatchAction.ADD_BOTH) {
                    // A pair where neither read matches is dropped even under ADD_BOTH.
                    if(thisReadMatches || otherReadMatches) {
                        pairedReadBuilder.addSequenceWithMate(read, read2, read1Length, read2Length, ProgressListener.EMPTY);
                    }
                }
                else if(actionForReads == ExtractSequencesOptions.PairedReadMismatchAction.ADD_MATCHING_ONLY) {
                    // At most one read is added here, and it goes in as a plain sequence, so its
                    // pairing is lost.
                    if(thisReadMatches) {
                        pairedReadBuilder.addSequence(read, ProgressListener.EMPTY);
                    }
                    else if(otherReadMatches) {
                        pairedReadBuilder.addSequence(read2, ProgressListener.EMPTY);
                    }
                }
                else if(actionForReads != ExtractSequencesOptions.PairedReadMismatchAction.IGNORE_BOTH){
                    throw new IllegalStateException("Unexpected PairedReadActions action: " + actionForReads);
                }
            }
        }
        else if(listIndex2 < 0){
            if(thisReadMatches) {
                listBuilder.addSequence(read, ProgressListener.EMPTY);

            }
        }
    }

    /**
     * Both bounds are inclusive. With range 100 to 200, lengths 100 and 200 pass and 201 fails.
     */
    private static boolean matchesLengthRequirements(SequenceDocument sequenceDocument, int minLength, int maxLength) {
        return sequenceDocument.getSequenceLength() >= minLength && sequenceDocument.getSequenceLength() <= maxLength;
    }

    static class ExtractSequencesOptions extends Options {

        IntegerOption maxLengthOption;
        IntegerOption minLengthOption;
        BooleanOption extractIntoSeparateLists;
        ComboBoxOption<OptionValue> pairedReadMismatchOption;

        /**
         * Each constant owns the OptionValue shown in the combo box, and the selection is mapped
         * back by comparing OptionValue names.
         */
        enum PairedReadMismatchAction {
            IGNORE_BOTH("removeBothOptionValue", "Extract Neither"),
            ADD_BOTH("preserveBothOptionValue", "Extract Both"),
            ADD_MATCHING_ONLY("preserveMatchingOnlyOptionValue", "Extract the matching read only");

            private OptionValue optionValue;

            PairedReadMismatchAction(String value, String label) {
                this.optionValue = new OptionValue(value, label);
            }

            public OptionValue getOptionValue() {
                return optionValue;
            }

            /**
             * This returns null when no constant has the given name.
             */
            static PairedReadMismatchAction getActionFromOptionValue(OptionValue optionValue) {
                for (PairedReadMismatchAction pairedReadMismatchAction : PairedReadMismatchAction.values()) {
                    if(pairedReadMismatchAction.getOptionValue().getName().equals(optionValue.getName())) {
                        return pairedReadMismatchAction;
                    }
                }
                return null;
            }
        }

        ExtractSequencesOptions(final TreeMap<Integer, Integer> lengthCountsSorted, int numberOfDocumentsSelected) {
            beginAlignHorizontally("Extract sequences with minimum length", false);
            // An empty length map would make firstKey throw, so the dialog requires at least one
            // length. The defaults cover the full range from the shortest to the longest length.
            minLengthOption = addIntegerOption("minLength", "", lengthCountsSorted.firstKey(), lengthCountsSorted.firstKey(), lengthCountsSorted.lastKey());
            endAlignHorizontally();
            beginAlignHorizontally("                   and maximum length", false);
            maxLengthOption = addIntegerOption("maxLength", "", lengthCountsSorted.lastKey(), lengthCountsSorted.firstKey(), lengthCountsSorted.lastKey());
            endAlignHorizontally();


            // Raising the minimum above the maximum pulls it back down. For example, with maximum
            // 300, entering 400 for the minimum resets it to 300.
            minLengthOption.addChangeListener(new SimpleListener() {
                @Override

                public void objectChanged() {
                    if((Integer) minLengthOption.getValue() > (Integer) maxLengthOption.getValue()) {
                        minLengthOption.setValue(maxLengthOption.getValue());
                    }
                }
            });

            // The matching guard for the maximum: lowering it below the minimum raises it back to
            // the minimum.
            maxLengthOption.addChangeListener(new SimpleListener() {
                @Override

                public void objectChanged() {
                    if((Integer) maxLengthOption.getValue() < (Integer) minLengthOption.getValue()) {
                        maxLengthOption.setValue(minLengthOption.getValue());
                    }
                }
            });

            // The combo-box entries follow the enum's declaration order.
            List<OptionValue> pairedReadTransforms = Lists.transform(Arrays.asList(PairedReadMismatchAction.values()), new Function<PairedReadMismatchAction, OptionValue>() {
                @Override
                public OptionValue apply(PairedReadMismatchAction input) {
                    return input.getOptionValue();
                }
            });
            // The first entry, IGNORE_BOTH ("Extract Neither"), is the default.
            pairedReadMismatchOption = addComboBoxOption("actionToTakeForOneUnmatchedReadInPair", "Action when only one read of a pair matches:", pairedReadTransforms, pairedReadTransforms.get(0));
            pairedReadMismatchOption.setDescription("When only one read of a pair matches, you can choose to include both, include neither, or only the one that matches (which will lose the paired information for that pair).");

            extractIntoSeparateLists = addBooleanOption("extractIntoSeparateListsPerDocument", "One List Per Document", false);
            extractIntoSeparateLists.setDescription("If checked, will create one Sequence List document per input document. Otherwise, will put all results into one document.");
            // With one document or none, the per-document option is hidden and disabled, with true
            // as its disabled value.
            if(numberOfDocumentsSelected <= 1) {
                extractIntoSeparateLists.setDisabledValue(true);
                extractIntoSeparateLists.setEnabled(false);
                extractIntoSeparateLists.setVisible(false);
            }
        }

        public String describeSelection(boolean discussPairedReadsAction) {
            // %,d groups digits, giving for example "length 1,000 to 2,500". When asked, it adds
            // the selected action's label, for example ", Extract Neither when only 1 read
            // matches".
            return String.format("length %,d to %,d", minLengthOption.getValue(), maxLengthOption.getValue()) + (!discussPairedReadsAction ? "" : ", " + PairedReadMismatchAction.getActionFromOptionValue((OptionValue) pairedReadMismatchOption.getValue()).getOptionValue().getLabel() + " when only 1 read matches");
        }
    }
}
