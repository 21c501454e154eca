/*
 * Counts how many sequences in the selected documents have each length, shows the counts as a bar
 * graph, and offers an Extract action that copies sequences within a chosen length range into new
 * sequence lists. The constructor fills lengthFrequencies and sequenceCount once. createPanel
 * reads them to draw the graph and title. The extraction options take their bounds from the same
 * sorted map. Extraction runs on its own thread and filters each document by length. Paired reads
 * are kept or dropped as a pair according to the chosen action. Results are collected into either
 * one list or one list per input document.
 */
package com.nordedex.plugins.sequenceLengthsGraph;

import com.nordedex.components.ContiguousBarGraphPanel;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.documents.sequence.ValueAndFrequencyDistribution;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.JPanel;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

public class SequenceLengthsGraphViewer extends DocumentViewer {
    /** The alphabet of the documents being analysed. */
    SequenceDocument.Alphabet alphabet;
    // lengthFrequencies maps from sequence length to the frequency of sequences of that length.
    TreeMap<Integer, Integer> lengthFrequencies;

    private AnnotatedPluginDocument[] documents;

    private GeneiousAction extractAction;

    public SequenceLengthsGraphViewer(SequenceDocument.Alphabet alphabet, AnnotatedPluginDocument[] sequences) {
        this.alphabet = alphabet;
        this.documents = sequences;
        // Counts are built in a hash map and copied into the sorted TreeMap once at the end of the
        // constructor.
        HashMap<Integer, Integer> lengthFrequencies = new HashMap<Integer, Integer>();
        for(AnnotatedPluginDocument document : sequences) {
            if(DocumentType.isSequenceList(document)) {
                SequenceListDocument seqList = (SequenceListDocument)document.getDocumentOrCrash();
                List<? extends SequenceDocument> seqDocs;
                switch(alphabet) {
                    case NUCLEOTIDE:
                        seqDocs = seqList.getNucleotideSequences();
                        break;
                    case PROTEIN:
                        seqDocs = seqList.getAminoAcidSequences();
                        break;
                    default:
                        throw new RuntimeException("Unknown type of SequenceListDocument");
                }
                // A precomputed summary supplies the gap-free length distribution directly, so the
                // individual sequences are not loaded or walked.
                if(seqDocs instanceof SequenceListSummary.Provider) {
                    SequenceListSummary stats = ((SequenceListSummary.Provider)seqDocs).getSummary();
                    addSummary(lengthFrequencies, stats);
                } else {
                    for(SequenceDocument seqDoc : seqDocs) {
                        addFrequency(lengthFrequencies, seqDoc.getSequenceLength(), 1);
                        // The sequenceCount field is declared further down, but its initializer
                        // runs before the constructor body, so it starts at zero here.
                        sequenceCount++;
                    }
                }
            } else if(DocumentType.isAlignment(document)) {
                SequenceAlignmentDocument seqDocument = (SequenceAlignmentDocument)document.getDocumentOrCrash();
                SequenceListSummary stats = null;
                if(seqDocument instanceof SequenceListSummary.Provider) {
                    stats = ((SequenceListSummary.Provider)seqDocument).getSummary();
                }
                // The factory only lets contigs through, so getContigReferenceSequenceIndex below
                // is expected to be meaningful.
                assert seqDocument.isContig();
                if(stats != null) {
                    addSummary(lengthFrequencies, stats);
                } else {
                    // The reference sequence is left out of the counts; only the sequences aligned
                    // to it are graphed.
                    int referenceIndex = seqDocument.getContigReferenceSequenceIndex();
                    List<SequenceDocument> seqDocs = seqDocument.getSequences();
                    for (int j = 0; j < seqDocs.size(); j++) {
                        if (j != referenceIndex) {
                            SequenceDocument seqDoc = seqDocs.get(j);
                            assert (SequenceUtilities.getSequenceType(seqDoc) == SequenceUtilities.getSequenceType(alphabet));
                            SequenceCharSequence chars = seqDoc.getCharSequence();
                            // Length is measured without alignment gaps; for example "AC--GT" has
                            // 6 characters and 2 gaps, so it is counted at length 4.
                            int gaps = chars.count('-');
                            int nonGapLength = chars.length() - gaps;
                            addFrequency(lengthFrequencies, nonGapLength, 1);
                            sequenceCount++;
                        }
                    }
                }
            } else {
                // A single sequence document contributes its stored sequence_length field rather
                // than a loaded sequence.
                addFrequency(lengthFrequencies, (Integer)document.getFieldValue("sequence_length"), 1);
                sequenceCount++;
            }
        }
        this.lengthFrequencies = new TreeMap<Integer, Integer>(lengthFrequencies);
    }

    /**
     * Adds one summary's gap-free length distribution to the counts; the number of values it
     * reports is added to sequenceCount, and each value and frequency pair is cast to int.
     */
    private void addSummary(HashMap<Integer, Integer> lengthFrequencies, SequenceListSummary stats) {
        sequenceCount += (int)stats.getSequenceLengthsExcludingGaps().getNumberOfValues();
        for(ValueAndFrequencyDistribution.ValueAndFrequency vf : stats.getSequenceLengthsExcludingGaps().getValues()) {
            addFrequency(lengthFrequencies, (int)vf.getValue(), (int)vf.getFrequency());
        }
    }

    int sequenceCount=0;

    /**
     * Adds amountToIncrement to the count for length, with an absent length treated as zero; for
     * example, with {100=2}, adding 3 at length 100 gives {100=5}, and adding 1 at length 150 adds
     * 150=1.
     */
    private static void addFrequency(AbstractMap<Integer, Integer> lengthFrequencies, int length, int amountToIncrement) {
        Integer frequency;
        frequency = lengthFrequencies.get(length);
        if(frequency==null) {
            frequency = 0;
        }
        lengthFrequencies.put(length, frequency + amountToIncrement);
    }

    public JPanel createPanel() {
        // The enum name is shown in sentence case, so NUCLEOTIDE becomes "Nucleotide" in the
        // title.
        String alphabetName = alphabet.toString().toLowerCase();
        alphabetName = Character.toUpperCase(alphabetName.charAt(0))+alphabetName.substring(1);
        String formattedNum = StringUtilities.commaFormat(sequenceCount);
        String title = "Sequence Lengths for "+formattedNum + " " + alphabetName + " Sequences";

        final ContiguousBarGraphPanel seqLengthsGraph = new ContiguousBarGraphPanel(lengthFrequencies, title, "Sequence Length", "Number of Sequences");
        // Nucleotide bars are orange and protein bars are blue; any other alphabet keeps the
        // panel's default colours.
        switch(alphabet) {
            case NUCLEOTIDE:
                seqLengthsGraph.barFillColor = new Color(0xff, 0x7f, 0x3f);
                seqLengthsGraph.barOutlineColor = new Color(0x7f, 0x3f, 0x1f);
                break;
            case PROTEIN:
                seqLengthsGraph.barFillColor = new Color(0x3f, 0x7f, 0xff);
                seqLengthsGraph.barOutlineColor = new Color(0x1f, 0x3f, 0x7f);
                break;
        }

        return seqLengthsGraph;
    }

    public ActionProvider getActionProvider() {
        return new ActionProvider() {
            // Each call makes a new Extract action and stores it in extractAction, replacing the
            // one from any earlier call.
            public List<GeneiousAction> getOtherActions() {
                extractAction = new GeneiousAction("Extract", "Extracts all sequences with length in a specified range", IconUtilities.getIcons("extract16.png")) {
                    public void actionPerformed(ActionEvent e) {
                        runExtraction();
                    }
                };
                extractAction.setEnabled(true);
                return Arrays.asList(extractAction);
            }
        };
    }

    /**
     * Filters every sequence in the documents to the chosen inclusive length range and returns the
     * new documents; setting progress returns true on cancel, and this throws
     * DocumentOperationException.Canceled.
     */
    static List<AnnotatedPluginDocument> extractSequences(ProgressListener p, AnnotatedPluginDocument[] documents, SequenceDocument.Alphabet alphabet, ExtractSequencesOptions options) throws DocumentOperationException {
        // Progress has one part per input document plus one final part, which builds the combined
        // list when everything goes into a single list.
        CompositeProgressListener progressListener = new CompositeProgressListener(p, documents.length+1);
        List<AnnotatedPluginDocument> extractedDocuments = new ArrayList<AnnotatedPluginDocument>();

        int minLength = options.minLengthOption.getValue();
        int maxLength = options.maxLengthOption.getValue();
        ExtractSequencesOptions.PairedReadMismatchAction action = ExtractSequencesOptions.PairedReadMismatchAction.getActionFromOptionValue(
                options.pairedReadActionOption.getValue());
        boolean includeAllInSingleList = !options.separateListsOption.getValue();

        // One on-disk builder gathers matches; in per-document mode it is replaced by a fresh one
        // after each document.
        SequenceListOnDisk.Builder sequenceListBuilder = new SequenceListOnDisk.Builder(false, alphabet, false);
        boolean anyPairedReadsFound = false;
        for(AnnotatedPluginDocument document : documents) {
            progressListener.beginSubtask();

            // Each document's share of progress is split 70/30 between filtering and building its
            // own list.
            CompositeProgressListener subProgressListener = new CompositeProgressListener(progressListener, new double[] {0.7, 0.3});
            subProgressListener.beginSubtask("Filtering sequences...");
            boolean pairedReadsFoundThisDocument = false;
            if(DocumentType.isAlignment(document) || DocumentType.isSequenceList(document)) {
                List<? extends SequenceDocument> seqDocs;
                // Only an alignment adds to this list, and it adds its reference sequence index,
                // so the reference is never extracted.
                List<Integer> indicesToSkip = new LinkedList<Integer>();
                if(DocumentType.isAlignment(document)) {
                    SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)document.getDocumentOrCrash();
                    seqDocs = alignment.getSequences();
                    indicesToSkip.add(alignment.getContigReferenceSequenceIndex());
                } else {
                    SequenceListDocument seqList = (SequenceListDocument)document.getDocumentOrCrash();
                    seqDocs = (alphabet == SequenceDocument.Alphabet.NUCLEOTIDE) ? seqList.getNucleotideSequences() : seqList.getAminoAcidSequences();
                }
                for(int i=0; i<seqDocs.size(); i++) {
                    if(subProgressListener.setProgress(i, seqDocs.size())) {
                        throw new DocumentOperationException.Canceled();
                    }
                    if(indicesToSkip.contains(i)) {
                        continue;   // Alignment reference sequence -- should not be extracted
                    }
                    // For a paired-reads document each index goes through addPairedSequences, so
                    // mates stay together. The same builder is passed for both unpaired and paired
                    // reads, so they end up in one list.
                    if(document.getDocument() instanceof PairedReads) {
                        pairedReadsFoundThisDocument = true;
                        addPairedSequences(i, seqDocs, (PairedReads)document.getDocument(), minLength, maxLength, action, sequenceListBuilder, sequenceListBuilder);
                    } else if(isLengthInRange((SequenceDocument)seqDocs.get(i), minLength, maxLength)) {
                        sequenceListBuilder.addSequence((SequenceDocument)seqDocs.get(i), ProgressListener.EMPTY);
                    }
                }
            } else if(DocumentType.isSequence(document)) {
                // Outside single-list mode, a matching standalone sequence is returned as a
                // duplicate of its own document and is not put into a list.
                if(isLengthInRange((SequenceDocument)document.getDocument(), minLength, maxLength)) {
                    if (includeAllInSingleList) {
                        sequenceListBuilder.addSequence((SequenceDocument)document.getDocumentOrCrash(), ProgressListener.EMPTY);
                    } else {
                        extractedDocuments.add(DocumentUtilities.duplicateDocument(document, false));
                    }
                }
            }
            anyPairedReadsFound |= pairedReadsFoundThisDocument;
            // In per-document mode a list is made only if this document gave at least one
            // sequence. It is named after the source document, and the builder is then reset so
            // the next document starts empty.
            if(!includeAllInSingleList) {
                subProgressListener.beginSubtask();
                if(sequenceListBuilder.getNumberOfSequences() > 0) {
                    CompositeProgressListener creationProgress = new CompositeProgressListener(subProgressListener, 0.5, 0.5);
                    creationProgress.beginSubtask("Building sequence list");
                    DefaultSequenceListDocument sequenceListDocument = sequenceListBuilder.toSequenceListDocument(creationProgress);
                    creationProgress.beginSubtask("Creating sequence apd");
                    AnnotatedPluginDocument newDoc = DocumentUtilities.createAnnotatedPluginDocument(sequenceListDocument, creationProgress);
                    setExtractedDocumentName(newDoc, pairedReadsFoundThisDocument, document, options);
                    extractedDocuments.add(newDoc);
                }
                sequenceListBuilder = new SequenceListOnDisk.Builder(false, alphabet, false);
            }

            subProgressListener.setComplete();
        }

        // In single-list mode one list is built from all documents' matches in the last progress
        // part; its name mentions paired reads if any document held them, and names no source
        // document.
        if(includeAllInSingleList) {
            progressListener.beginSubtask();
            if(sequenceListBuilder.getNumberOfSequences() > 0) {
                AnnotatedPluginDocument listDoc = DocumentUtilities.createAnnotatedPluginDocument(
                        sequenceListBuilder.toSequenceListDocument(progressListener));
                setExtractedDocumentName(listDoc, anyPairedReadsFound, null, options);
                extractedDocuments.add(listDoc);
            }
        }
        progressListener.setComplete();

        return extractedDocuments;
    }

    /**
     * Names a result list from its sequence count, the optional source document and the chosen
     * range; for example, 12 matches from "Reads" with range 100 to 200 give "12 sequences from
     * Reads between 100 and 200 BP".
     */
    static void setExtractedDocumentName(AnnotatedPluginDocument listDoc, boolean pairedReadsFoundThisDocument, AnnotatedPluginDocument doc, ExtractSequencesOptions options) throws DocumentOperationException {
        SequenceListDocument list = (SequenceListDocument) listDoc.getDocument();
        StringBuilder builder = new StringBuilder();
        // The amino acid and nucleotide sequence counts are added together, so the count is right
        // whichever alphabet the list holds.
        int sequenceCount = (list.getAminoAcidSequences().size() + list.getNucleotideSequences().size());
        builder.append(StringUtilities.commaFormat(sequenceCount)).append(' ');
        builder.append("sequences").append(' ');
        if(doc != null) {
            builder.append("from ").append(doc.getName()).append(' ');
        }
        builder.append(options.describeRange(pairedReadsFoundThisDocument));
        listDoc.setName(builder.toString());
    }

    /**
     * Handles one read index of a paired-reads document. Both reads are measured with gaps
     * removed. A pair is only processed from its lower index (mateIndex > i), so it is added once.
     * When the loop reaches the higher index, nothing happens.
     */
    private static void addPairedSequences(int i, List<? extends SequenceDocument> seqDocs, PairedReads pairedReads, int minLength, int maxLength, ExtractSequencesOptions.PairedReadMismatchAction action, SequenceListOnDisk.Builder notPairedSequenceList, SequenceListOnDisk.Builder pairedSequenceList) throws DocumentOperationException {
        NucleotideSequenceDocument doc1 = (NucleotideSequenceDocument)SequenceExtractionUtilities.removeGaps(seqDocs.get(i), false);
        boolean doc1Match = isLengthInRange(doc1, minLength, maxLength);
        int mateIndex = pairedReads.getMateIndex(i);
        if(mateIndex >= 0 && mateIndex > i) {
            NucleotideSequenceDocument doc2 = (NucleotideSequenceDocument)SequenceExtractionUtilities.removeGaps(seqDocs.get(mateIndex), false);
            boolean doc2Match = isLengthInRange(doc2, minLength, maxLength);
            int expectedDistance1 = pairedReads.getMateExpectedDistance(i);
            int expectedDistance2 = pairedReads.getMateExpectedDistance(mateIndex);
            // When both reads are in range, the pair is kept with its expected mate distances
            // whatever the chosen action is.
            if(doc1Match && doc2Match) {
                pairedSequenceList.addSequenceWithMate(doc1, doc2, expectedDistance1, expectedDistance2, ProgressListener.EMPTY);
            } else if(action == ExtractSequencesOptions.PairedReadMismatchAction.ADD_BOTH) {
                if(doc1Match || doc2Match) {
                    pairedSequenceList.addSequenceWithMate(doc1, doc2, expectedDistance1, expectedDistance2, ProgressListener.EMPTY);
                }
            } else if(action == ExtractSequencesOptions.PairedReadMismatchAction.ADD_MATCHING_ONLY) {
                if(doc1Match) {
                    pairedSequenceList.addSequence(doc1, ProgressListener.EMPTY);
                } else if(doc2Match) {
                    pairedSequenceList.addSequence(doc2, ProgressListener.EMPTY);
                }
            } else if(action != ExtractSequencesOptions.PairedReadMismatchAction.IGNORE_BOTH) {
                throw new IllegalStateException("Unexpected PairedReadActions action: "+action);
            }
        } else if(mateIndex < 0) {
            if(doc1Match) {
                notPairedSequenceList.addSequence(doc1, ProgressListener.EMPTY);
            }
        }
    }

    /**
     * Both bounds are inclusive; with 100 to 200, lengths 100 and 200 match and 201 does not.
     */
    private static boolean isLengthInRange(SequenceDocument seqDoc, int minLength, int maxLength) {
        return seqDoc.getSequenceLength() >= minLength && seqDoc.getSequenceLength() <= maxLength;
    }

    /**
     * Options take their length bounds from the graphed lengths, and the document count decides
     * whether the separate-lists choice is shown.
     */
    ExtractSequencesOptions createOptions() {
        return new ExtractSequencesOptions(lengthFrequencies, documents.length);
    }

    private void runExtraction() {
        final ExtractSequencesOptions options = createOptions();
        // Closing or cancelling the dialog returns without extracting anything.
        if(!Dialogs.showOptionsDialog(options, "Extract Sequences", true)) {
            return;
        }
        final ProgressFrame progress = new ProgressFrame("Extracting Sequences", "");
        // Extraction runs off the calling thread and reports progress to the ProgressFrame. If the
        // user cancelled, the resulting exception is not shown as an error. The frame is always
        // marked complete.
        Thread extractThread = new Thread(new Runnable() {
            public void run() {
                try {
                    List<AnnotatedPluginDocument> docs = extractSequences(progress, documents, alphabet, options);
                    DocumentUtilities.addGeneratedDocuments(docs, true);
                } catch (DocumentOperationException e) {
                    if(!progress.isCanceled()) {
                        ErrorUtilities.handleException(e);
                    }
                } finally {
                    progress.setComplete();
                }
            }
        }, "ExtractingSequencesOfLength");
        extractThread.start();
    }

    public JComponent getComponent() {
        // A new graph panel is built on every call from the counts gathered in the constructor.
        return createPanel();
    }

    static class ExtractSequencesOptions extends Options {
        Options.IntegerOption maxLengthOption;
        Options.IntegerOption minLengthOption;

        BooleanOption separateListsOption;
        ComboBoxOption<OptionValue> pairedReadActionOption;

        /**
         * Says what to do with a pair when only one of its reads is in the length range; each
         * constant carries the combo box value shown for it.
         */
        static enum PairedReadMismatchAction {
            IGNORE_BOTH("removeBothOptionValue", "Extract Neither"),
            ADD_BOTH("preserveBothOptionValue", "Extract Both"),
            ADD_MATCHING_ONLY("preserveMatchingOnlyOptionValue", "Extract the matching read only");

            private OptionValue optionValue;

            PairedReadMismatchAction(String name, String label) {
                optionValue = new OptionValue(name, label);
            }

            public OptionValue getOptionValue() {
                return optionValue;
            }

            /**
             * Matches by option value name only; returns null when no constant has that name.
             */
            static PairedReadMismatchAction getActionFromOptionValue(OptionValue value) {
                for(PairedReadMismatchAction action : PairedReadMismatchAction.values()) {
                    if(action.getOptionValue().getName().equals(value.getName())) {
                        return action;
                    }
                }
                return null;
            }
        }

        /**
         * Both length options are bounded by the smallest and largest keys of map, so the map
         * needs at least one entry; min starts at the smallest key and max at the largest.
         */
        ExtractSequencesOptions(TreeMap<Integer, Integer> map, int documentCount) {
            beginAlignHorizontally("Extract sequences with minimum length", false);
            minLengthOption = addIntegerOption("minLength", "", map.firstKey(), map.firstKey(), map.lastKey());
            endAlignHorizontally();

            beginAlignHorizontally("                   and maximum length", false);
            maxLengthOption = addIntegerOption("maxLength", "", map.lastKey(), map.firstKey(), map.lastKey());
            endAlignHorizontally();

            // Keeps min no greater than max; for example, with max at 300, typing 350 for min sets
            // min back to 300.
            minLengthOption.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    if(minLengthOption.getValue() > maxLengthOption.getValue()) {
                        minLengthOption.setValue(maxLengthOption.getValue());
                    }
                }
            });
            // The mirror rule: lowering max below min raises max back to min.
            maxLengthOption.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    if(maxLengthOption.getValue() < minLengthOption.getValue()) {
                        maxLengthOption.setValue(minLengthOption.getValue());
                    }
                }
            });

            List<OptionValue> pairedReadActions = Lists.transform(
                    Arrays.asList(PairedReadMismatchAction.values()),
                    new Function<PairedReadMismatchAction, OptionValue>() {
                        public OptionValue apply(PairedReadMismatchAction from) {
                            return from.getOptionValue();
                        }
                    }
            );
            // The combo box lists the actions in enum order and defaults to the first one,
            // IGNORE_BOTH ("Extract Neither").
            pairedReadActionOption = addComboBoxOption("actionToTakeForOneUnmatchedReadInPair", "Action when only one read of a pair matches:", pairedReadActions, pairedReadActions.get(0));
            pairedReadActionOption.setDescription("When only one read of a pair matches, you can choose to include both, include neither, or only the one that matches (which will lose the paired information for that pair).");

            separateListsOption = addBooleanOption("extractIntoSeparateListsPerDocument", "One List Per Document", false);
            separateListsOption.setDescription("If checked, will create one Sequence List document per input document. Otherwise, will put all results into one document.");
            // With at most one input document the separate-lists choice is hidden and disabled,
            // and its disabled value is set to true.
            if(documentCount <= 1) {
                separateListsOption.setDisabledValue(true);
                separateListsOption.setEnabled(false);
                separateListsOption.setVisible(false);
            }
        }

        /**
         * Gives text such as "between 50 and 300 BP", followed by ", ADD_BOTH when only 1 read
         * matches" when paired reads were involved.
         */
        public String describeRange(boolean withPairedRead) {
            return "between "+ minLengthOption.getValue()+" and "+maxLengthOption.getValue()+" BP"+
            (!withPairedRead ? "" : ", "+PairedReadMismatchAction.getActionFromOptionValue(pairedReadActionOption.getValue()).name()+" when only 1 read matches");
        }
    }
}
