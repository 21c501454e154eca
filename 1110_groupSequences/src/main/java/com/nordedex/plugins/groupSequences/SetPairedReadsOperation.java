/*
 * Links nucleotide reads as mate pairs, using one of several modes picked from the options. The
 * modes are: sorting every read by name and pairing neighbours, interlacing two lists whose names
 * differ at one position, pairing adjacent reads, re-applying distance and orientation to existing
 * links, cutting reads at a linker or in half, or just attaching a paired-read manager. Each mode
 * loads its input lists itself and hands finished documents to the operation callback. A single
 * PairingState per run carries the options, the callback and the user's answers to name dialogs,
 * so each question is asked at most once per run. Output lists are built through on-disk builders
 * and then given a paired-read manager.
 */
package com.nordedex.plugins.groupSequences;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ExternalSort;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectInputStream;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectOutputStream;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.PairedReadManager;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.SequenceSearcher;
import unnamed.Stopwatch;

/**
 * Menu operation whose performOperation picks exactly one pairing mode from the options and runs
 * it over the selected sequence lists.
 */
public class SetPairedReadsOperation extends DocumentOperation {

    /**
     * Places the action in the Sequence main menu at position 0.41 and marks it pro-only.
     */
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Set Paired Reads...", "Select 2 or more sequences or sets of sequences to group them together as paired end reads.")
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.41).setProOnly(true);
    }

    public String getHelp() {
        return "Select one or more sequence list documents to link their reads as paired end reads.";
    }

    /**
     * Accepts any number of sequence list documents, from one upward, so modes that need an even
     * count or a matching partner must check that themselves.
     */
    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(SequenceListDocument.class, 1, Integer.MAX_VALUE),
        };
    }

    /**
     * The options object receives the selected documents, so it can offer choices that depend on
     * the selection.
     */
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new SetPairedReadsOptions(Arrays.asList(documents));
    }

    @Override
    public void performOperation(final AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options, SequenceSelection selection, OperationCallback callback) throws DocumentOperationException {
        final SetPairedReadsOptions actualOptions = (SetPairedReadsOptions)options;
        // A fresh state per run means remembered dialog answers and the mismatch-warned flag never
        // carry over between runs.
        PairingState state = new PairingState(callback, actualOptions);
        
        // The flags are tested in this fixed order and only the first true one runs, so
        // overlapping option states resolve to the earliest mode listed.
        if(actualOptions.isPairReadsByName()) {
            pairReadsByName(documents, progressListener, state);
        } else if(actualOptions.isPairBySequenceListName()) {
            pairBySequenceListName(documents, progressListener, state);            
        } else if(actualOptions.isMarkDocumentsAsPaired()) {
            markDocumentsAsPaired(documents, progressListener, state);
        } else if(actualOptions.isPairAdjacent()) {
            pairAdjacentInDocuments(documents, progressListener, state);
        } else if(actualOptions.isApplyPairing()) {
            applyPairingToDocuments(documents, progressListener, state);
        } else if(actualOptions.isPairByLinker()) {
            pairByLinker(documents, progressListener, state);
        } else if(actualOptions.isSplitIntoHalves()) {
            splitIntoHalves(documents, progressListener, state);
        } else if(actualOptions.isDoNothing()) {
            // nothing to do for this option
        } else {
            // Reached when no mode flag is set; the message includes the options' own description
            // and state.
            throw new IllegalStateException("Unknown option values " + actualOptions.getDescriptionAndState());
        }
    }

    /**
     * While this is true, the first pair of identically named reads prompts the user; when false,
     * identical names are paired without asking until a differently named pair has been seen.
     */
    static boolean allowIdenticalNamePairing = true;
    
    /**
     * Sorts every read from all selected lists by name through an external sort, then walks the
     * sorted stream once, pairing neighbours whose names are pairable. Each read ends in exactly
     * one of three outputs: paired, unpaired, or duplicates. Groups of three or more mutually
     * pairable names go to duplicates, as do identical-name pairs the user declined.
     */
    private void pairReadsByName(AnnotatedPluginDocument[] documents, ProgressListener pl, final PairingState state) throws DocumentOperationException {
        // Lets the external sort write sequences out and read them back when it spills to disk.
        ExternalSort.Serializer<NucleotideSequenceDocument> serializer = new ExternalSort.Serializer<NucleotideSequenceDocument>() {
            public void write(GeneiousObjectOutputStream out, NucleotideSequenceDocument nucleotideSequenceDocument) throws IOException {
                out.writeSequence(nucleotideSequenceDocument, ProgressListener.EMPTY);
            }

            public NucleotideSequenceDocument read(GeneiousObjectInputStream in) throws IOException {
                return (NucleotideSequenceDocument)in.readSequence();
            }
        };

        // Sorts on the raw name, so reads whose stripped names pair up end up next to each other
        // as long as their suffixes sort alike.
        final Comparator<NucleotideSequenceDocument> comparer = new Comparator<NucleotideSequenceDocument>() {
            public int compare(NucleotideSequenceDocument o1, NucleotideSequenceDocument o2) {
                return o1.getName().compareTo(o2.getName());
            }
        };

        // Counted up front because it serves as the sort's capacity, the exact number of reads
        // drained from the sort, and the total the final consistency check compares against.
        long totalCount = SequenceUtilities.getNumberOfSequences(Arrays.asList(documents), SequenceDocument.Alphabet.NUCLEOTIDE);
        // Six equal progress shares: sorting, collecting reads, pairing, and one each for writing
        // the paired, unpaired and duplicate outputs.
        List<ProgressListener> subtasks = ProgressListener.createSplitProgress(pl, 6);
        ExternalSort<NucleotideSequenceDocument> sort = new ExternalSort<NucleotideSequenceDocument>(serializer, comparer, subtasks.get(0), (int)totalCount);
        ProgressListener sequenceFindingListener = subtasks.get(1);
        ProgressListener pairingProgressListener = subtasks.get(2);
        ProgressListener pairedListener = subtasks.get(3);
        ProgressListener unpairedListener = subtasks.get(4);
        ProgressListener duplicateListener = subtasks.get(5);
        
        int sequenceCount = 0;
        try {
            for(AnnotatedPluginDocument apd : documents) {
                SequenceListDocument sl = (SequenceListDocument)apd.getDocument();
                for(NucleotideSequenceDocument nuc : sl.getNucleotideSequences()) {
                    // Each read is added with an estimated byte size taken from
                    // estimateDocumentSize.
                    sort.add(nuc, estimateDocumentSize(nuc));
                    sequenceCount++;
                    // Progress and cancellation are checked only every 1000 reads; setProgress
                    // returning true means the user cancelled.
                    if(sequenceCount % 1000 == 0) {
                        if(sequenceFindingListener.setProgress(sequenceCount, totalCount)) {
                            throw new DocumentOperationException.Canceled();
                        }
                        sequenceFindingListener.setMessage(String.format("Found %,d of %,d sequences", sequenceCount, totalCount));
                    }
                }
            }

            // Three on-disk builders receive the reads as they are classified; together they must
            // hold every input read.
            SequenceListOnDisk.Builder<NucleotideSequenceDocument> paired = new SequenceListOnDisk.Builder<NucleotideSequenceDocument>(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
            SequenceListOnDisk.Builder<NucleotideSequenceDocument> unpaired = new SequenceListOnDisk.Builder<NucleotideSequenceDocument>(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
            SequenceListOnDisk.Builder<NucleotideSequenceDocument> duplicates = new SequenceListOnDisk.Builder<NucleotideSequenceDocument>(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);

            // Pairing state machine: previous is a lone read waiting for a mate; possiblePair is a
            // tentative pair held until the next read shows it is not part of a larger group;
            // previousPairedName names a group already sent to duplicates.
            NucleotideSequenceDocument previous = null;
            PairedReadManager.Orientation o = state.options.getOrientation();
            // Only forward/reverse and reverse/forward count as opposite strands.
            boolean isOppositeStrands = o == PairedReadManager.Orientation.ForwardReverse || o == PairedReadManager.Orientation.ReverseForward;

            boolean warned = false;
            boolean hasDuplicateNames = false;
            boolean assumePairedBasedOnDuplicateNames = false;
            Pair<NucleotideSequenceDocument, NucleotideSequenceDocument> possiblePair = null;
            String previousPairedName = null;
            for(int i=0; i<totalCount; i++) {
                NucleotideSequenceDocument nuc = sort.get();
                // Invariant: a tentative pair and a lone waiting read never exist at the same
                // time.
                if (possiblePair != null && previous != null) {
                    throw new IllegalStateException();
                }
                // Comparing stripped names lets " length=..." and " (reversed)" suffixes differ
                // between mates without blocking pairing.
                String iName = stripLengthSuffix(nuc.getName());

                // Once a duplicate group has started, any following read pairable with the group's
                // recorded name joins it, together with any pending pair or lone read.
                if(previousPairedName != null && namesArePairable(iName, previousPairedName)) {
                    if(possiblePair != null) {
                        duplicates.addSequence(possiblePair.getItemA(), ProgressListener.EMPTY);
                        duplicates.addSequence(possiblePair.getItemB(), ProgressListener.EMPTY);
                        possiblePair = null;
                    }
                    if(previous != null) {
                        duplicates.addSequence(previous, ProgressListener.EMPTY);
                        previous = null;
                    }
                    duplicates.addSequence(nuc, ProgressListener.EMPTY);
                } else {
                    previousPairedName = null;
                    if (possiblePair != null) {
                        NucleotideSequenceDocument p1 = possiblePair.getItemA();
                        NucleotideSequenceDocument p2 = possiblePair.getItemB();
                        String p2Name = stripLengthSuffix(p2.getName());
                        // A third read pairable with either tentative mate turns the group into
                        // duplicates. For example, sorted names x0, x1, x2: x0 and x1 form a
                        // tentative pair, x2 pairs with x1, so all three go to duplicates and x2
                        // becomes the group name.
                        if(namesArePairable(iName, stripLengthSuffix(p1.getName())) || namesArePairable(iName, p2Name)) {
                            duplicates.addSequence(p1, ProgressListener.EMPTY);
                            duplicates.addSequence(p2, ProgressListener.EMPTY);
                            possiblePair = null;
                            duplicates.addSequence(nuc, ProgressListener.EMPTY);
                            previousPairedName = iName;
                            continue;
                        }
                        // The new read does not extend the tentative pair, so that pair is final.
                        paired.addSequence(p1, ProgressListener.EMPTY);
                        paired.addSequence(p2, ProgressListener.EMPTY);
                        possiblePair = null;
                    }
                    if (previous != null) {
                        String previousName = stripLengthSuffix(previous.getName());
                        String iName1 = stripLengthSuffix(nuc.getName());

                        // Here no pair is pending, so the new read is tested only against the lone
                        // waiting read.
                        if(namesArePairable(previousName, iName1)) {
                            boolean sameName = previousName.equals(iName1);
                            if(sameName) {
                                // With allowIdenticalNamePairing false and no differently named
                                // pair seen yet, identical names are accepted without a dialog.
                                if(!allowIdenticalNamePairing && !hasDuplicateNames) {
                                    assumePairedBasedOnDuplicateNames = true;
                                } else if(!warned && !hasDuplicateNames) {
                                    warned = true;
                                    Object result = Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.YES_NO_CANCEL, "Reads with identical names"), "Reads were found with identical names. Should these be paired?");
                                    // Cancel aborts the whole operation; Yes accepts identical
                                    // names as mates for the rest of the run.
                                    if(result == Dialogs.CANCEL) {
                                        throw new DocumentOperationException.Canceled();
                                    }
                                    assumePairedBasedOnDuplicateNames = (result == Dialogs.YES);
                                    if(!isOppositeStrands && hasDuplicateNames) {
                                        throw new DocumentOperationException("Reads with identical names can't be paired by name when using forward/forward or reverse/reverse orientation since we don't know the relative order of the reads. Found 2 reads named " + previousName);
                                    }
                                }
                            } else {
                                // The flag is set by the first pairable pair whose names differ,
                                // and it stops the identical-name dialog from appearing later.
                                hasDuplicateNames = true;
                            }
                            // Differing names always form a tentative pair; identical names do so
                            // only when accepted above.
                            if(!sameName || (sameName && assumePairedBasedOnDuplicateNames)) {
                                possiblePair = new Pair<NucleotideSequenceDocument, NucleotideSequenceDocument>(previous, nuc);
                                previous = null;
                            } else {
                                // Declined identical names go to duplicates, and the recorded name
                                // pulls any further read with that name into the same group.
                                duplicates.addSequence(previous, ProgressListener.EMPTY);
                                duplicates.addSequence(nuc, ProgressListener.EMPTY);
                                previousPairedName = previousName;
                                previous = null;
                            }
                        } else {
                            // The lone read found no mate among its sorted neighbours, so it
                            // becomes unpaired and the new read waits in its place.
                            if(previous != null) {
                                unpaired.addSequence(previous, ProgressListener.EMPTY);
                            }
                            previous = nuc;
                        }
                    } else {
                        previous = nuc;
                    }
                    // Progress is updated only on this branch, so reads that join a duplicate
                    // group skip the update.
                    if(i % 1000 == 0) {
                        if(pairingProgressListener.setProgress(i, totalCount)) {
                            throw new DocumentOperationException.Canceled();
                        }
                        pairingProgressListener.setMessage(String.format("Found %,d paired and %,d unpaired of %,d sequences", paired.getNumberOfSequences(), unpaired.getNumberOfSequences(), totalCount));
                    }
                }
            }

            // After the last read, a pending tentative pair is final and a waiting lone read has
            // no mate.
            if(possiblePair != null) {
                paired.addSequence(possiblePair.getItemA(), ProgressListener.EMPTY);
                paired.addSequence(possiblePair.getItemB(), ProgressListener.EMPTY);
            }

            if(previous != null) {
                unpaired.addSequence(previous, ProgressListener.EMPTY);
            }

            // With a single input, the outputs are named after it; with several, generic names are
            // used.
            String prefix = documents.length == 1 ? documents[0].getName() : null;
            
            if(paired.getNumberOfSequences() > 0) {
                // The paired builder holds mates as consecutive reads, matching the layout that
                // createPairedReadManager's setInterlaced call describes.
                DefaultSequenceListDocument sequenceList = buildPairedDocument(state, paired, ProgressListener.EMPTY);
                addPairedDocument(state, pairedListener, sequenceList, prefix != null ? prefix + " (paired)" : "Paired Reads", "Reads paired by name");
            }
            if(unpaired.getNumberOfSequences() > 0) {
                DefaultSequenceListDocument sequenceList = buildSequenceListDocument(unpaired, ProgressListener.EMPTY);
                addPairedDocument(state, unpairedListener, sequenceList, prefix != null ? prefix + " (unpaired)" : "Unpaired Reads", "Reads without mates when pairing by name");
            }
            if(duplicates.getNumberOfSequences() > 0) {
                DefaultSequenceListDocument sequenceList = buildSequenceListDocument(duplicates, ProgressListener.EMPTY);
                addPairedDocument(state, duplicateListener, sequenceList, prefix != null ? prefix + " (duplicates)" : "Duplicate Reads", "Reads that have 3 or more names that look like they pair together or duplicate reads that were not paired");
            }

            // Every read must land in exactly one output. For example, sorted a/1, a/2, b/1 gives
            // paired 2, unpaired 1 and duplicates 0, for a total of 3.
            int totalOutputReads = duplicates.getNumberOfSequences() + unpaired.getNumberOfSequences() + paired.getNumberOfSequences();
            if(totalOutputReads != totalCount) {
                throw new IllegalStateException("expected total=" + totalCount + " but got " + totalOutputReads);
            }
        } catch (IOException e) {
            // I/O failures from the sort or the on-disk builders are reported as operation
            // failures.
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Mutable state shared by every step of one run, created in performOperation.
     */
    private static class PairingState {
        /**
         * Set once the user has chosen to continue past a name mismatch; after that, later name
         * checks in the run are skipped.
         */
        boolean nameMismatchWarned = false;
        /**
         * Null until the duplicate-name dialog is answered in interactive mode, and it stays null
         * in non-interactive runs. pairTwoDocuments treats null as false.
         */
        Boolean makeNamesUnique;

        SetPairedReadsOptions options;
        private OperationCallback callback;

        private PairingState(OperationCallback callback, SetPairedReadsOptions options) {
            this.options = options;
            this.callback = callback;
        }
    }

    /**
     * Estimates a read's size in bytes for the external sort. Immutable sequences cost 4 bytes per
     * storage integer plus 36, so 250 integers give 1036. Other sequences cost 1000, plus 2 per
     * internal character, plus 10000 per annotation and per track. For example, 150 characters
     * with one annotation and no tracks give 11300.
     */
    private int estimateDocumentSize(SequenceDocument doc) {
        if(doc instanceof ImmutableSequence) {
            int storageSize = ((ImmutableSequence)doc).getNumberOfIntegersOfStorage();
            return 4*storageSize + 32 + 4;   
        }
        int estimate = 1000;
        estimate += doc.getCharSequence().getInternalSequenceLength()*2;
        estimate += doc.getSequenceAnnotations().size()*10000;

        estimate += countTracks(doc)*10000;

        return estimate;
    }

    /**
     * A sequence without a track manager counts as having zero tracks.
     */
    private static int countTracks(SequenceDocument doc) {
        SequenceTrack.Manager manager = SequenceTrack.getTrackManager(doc);
        return manager != null ?  manager.getTracks().size() : 0;
    }

    /**
     * Gives each document an equal progress share and checks for cancellation before starting each
     * one.
     */
    private void applyPairingToDocuments(AnnotatedPluginDocument[] documents, ProgressListener progressListener, PairingState state) throws DocumentOperationException {
        CompositeProgressListener mainProgress = new CompositeProgressListener(progressListener, documents.length);
        for (AnnotatedPluginDocument document : documents) {
            mainProgress.beginSubtask();
            if (mainProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            applyPairing(state, mainProgress, document);
        }
    }

    /**
     * Rebuilds the paired-read manager of a list that already has mates, applying the current
     * distance and orientation options. The list must implement PairedReads. Interlaced lists are
     * reset as a whole, while other lists are rewritten link by link. Default lists are changed
     * and saved in place; other list types are copied into a new document.
     */
    private void applyPairing(PairingState state, ProgressListener progress, AnnotatedPluginDocument document) throws DocumentOperationException {
        CompositeProgressListener mainProgress = new CompositeProgressListener(progress, 3);

        SequenceListDocument sl = getSequenceListDocument(document, mainProgress);
        PairedReads pairedReads= (PairedReads)sl;
        mainProgress.beginNextSubtask();
        List<NucleotideSequenceDocument> sequences = sl.getNucleotideSequences();
        int sequenceCount = sequences.size();
        PairedReadManager newManager = pairedReads.getImmutablePairedReadManager();
        // A list without an existing manager starts from an empty one sized to its read count.
        if(newManager == null) {
            newManager = new PairedReadManager(sequenceCount);
        }
        PairedReadManager.Orientation interlacedOrientation = newManager.getInterlacedOrientation();

        // For an interlaced list only the distance changes; the orientation stays as it was when
        // keepOrientation is set and otherwise comes from the options.
        if(interlacedOrientation != null) {
            newManager = newManager.setInterlaced(state.options.getExpectedDistance(), state.options.isKeepOrientation() ? interlacedOrientation : state.options.getOrientation());
        } else if(state.options.isKeepOrientation()) {
            int expectedDistance = state.options.getExpectedDistance();
            for(int sequenceIndex=0; sequenceIndex<sequenceCount; sequenceIndex++) {
                checkCancelAndReport(mainProgress, sequenceIndex, sequenceCount);
                int mateIndex = pairedReads.getMateIndex(sequenceIndex);
                if(mateIndex >= 0) {
                    checkPairNames(sequences, sequenceIndex, mateIndex, state);
                    // Each link keeps the sign of its old expected distance. For example, an old
                    // -300 with an option distance of 500 becomes -500, which preserves the
                    // orientation.
                    int newInterval = pairedReads.getMateExpectedDistance(sequenceIndex) < 0 ? -expectedDistance : expectedDistance;
                    newManager = newManager.setMates(sequenceIndex, mateIndex, newInterval);
                }
            }
        } else {
            int defaultMate1Interval = state.options.getMate1Interval();
            int defaultMate2Interval = state.options.getMate2Interval();
            for(int sequenceIndex=0; sequenceIndex<sequenceCount; sequenceIndex++) {
                checkCancelAndReport(mainProgress, sequenceIndex, sequenceCount);
                int mateIndex = pairedReads.getMateIndex(sequenceIndex);
                if(mateIndex >= 0) {
                    // Each pair is handled once, from its lower index. The lower read gets the
                    // mate 1 interval and the higher read the mate 2 interval, set in both
                    // directions.
                    if(mateIndex > sequenceIndex) {
                        newManager = newManager.setMates(sequenceIndex, mateIndex, defaultMate1Interval).setMates(mateIndex, sequenceIndex, defaultMate2Interval);
                    }
                }
            }
        }

        // Returns the list itself when it is already a default list, so the manager is then set on
        // the loaded document directly.
        DefaultSequenceListDocument result = toDefaultSequenceListDocument(sl);

        result.setPairedReadsManager(newManager);

        // Null here means the change was made in place, so the original document is saved and
        // re-added instead of a new one being created.
        DefaultSequenceListDocument newDocument = result != sl ? result : null;

        mainProgress.beginNextSubtask();

        if(newDocument != null) {
            AnnotatedPluginDocument newAnnotated = DocumentUtilities.createAnnotatedPluginDocument(newDocument, mainProgress);
            // A null result from creating the document is treated as cancellation.
            if(newAnnotated == null) {
                throw new DocumentOperationException.Canceled();
            }
            state.callback.addDocument(newAnnotated, false, ProgressListener.EMPTY);
        } else {
            document.saveDocument();
            state.callback.addDocument(document, false, ProgressListener.EMPTY);
        }
        // keeps a reference to the loaded document until the result has been added
        sl.hashCode();
    }

    /**
     * Copies the nucleotide sequences and the name into a new default list only when the input is
     * not already one.
     */
    private static DefaultSequenceListDocument toDefaultSequenceListDocument(SequenceListDocument sl) {
        if(sl instanceof DefaultSequenceListDocument) {
            return (DefaultSequenceListDocument)sl;
        }
        DefaultSequenceListDocument result = DefaultSequenceListDocument.forNucleotideSequences(sl.getNucleotideSequences());
        copyName(sl, result);
        return result;
    }

    /**
     * Only lists that are also plugin documents carry a name to copy; otherwise the result keeps
     * its default name.
     */
    private static void copyName(SequenceListDocument sl, DefaultSequenceListDocument result) {
        if(sl instanceof PluginDocument) {
            result.setName(((PluginDocument)sl).getName());
        }
    }

    /**
     * Reports fractional progress and checks for cancellation every 1024 indices, including index
     * 0. For example, index 2048 of 4096 reports 0.5.
     */
    private static void checkCancelAndReport(ProgressListener mainProgress, int sequenceIndex, int sequenceCount) throws DocumentOperationException.Canceled {
        if(sequenceIndex % 1024 == 0) {
            if(mainProgress.setProgress(sequenceIndex/(double)sequenceCount)) {
                throw new DocumentOperationException.Canceled();
            }
        }
    }

    /**
     * Gives each document an equal progress share and checks for cancellation before starting each
     * one.
     */
    private void pairAdjacentInDocuments(AnnotatedPluginDocument[] documents, ProgressListener progressListener, PairingState state) throws DocumentOperationException {
        CompositeProgressListener mainProgress = new CompositeProgressListener(progressListener, documents.length);
        for (AnnotatedPluginDocument document : documents) {
            mainProgress.beginSubtask();
            if (mainProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            pairAdjacentInDocument(state, mainProgress, document);            
        }
    }

    /**
     * Treats reads 0 and 1, 2 and 3, and so on as mates by attaching a manager built by
     * createPairedReadManager. The list must hold an even number of reads; seven reads, for
     * example, raise an error naming the document.
     */
    private void pairAdjacentInDocument(PairingState state, ProgressListener progressListener, AnnotatedPluginDocument document) throws DocumentOperationException {
        CompositeProgressListener mainProgress = new CompositeProgressListener(progressListener, 3);
        SequenceListDocument sl = getSequenceListDocument(document, mainProgress);
        mainProgress.beginNextSubtask();
        int sequenceCount = sl.getNucleotideSequences().size();
        if(sequenceCount % 2 != 0) {
            throw new DocumentOperationException("The number of sequences must be even, but is " + sequenceCount + " in " + document.getName());
        }
        int mateOneIndex = 0;
        int mateTwoIndex = 1;

        PairedReadManager manager = createPairedReadManager(state, sequenceCount);

        DefaultSequenceListDocument result = toDefaultSequenceListDocument(sl);
        boolean isNewDocument = result != sl;
        List<NucleotideSequenceDocument> sequences = result.getNucleotideSequences();
        // Only the first 1000 reads, at most 500 pairs, are name-checked, so the cost of the check
        // stays bounded on large lists.
        for(int i=0; i < Math.min(1000, sequenceCount); i+=2) {
            checkPairNames(sequences, i + mateOneIndex, i + mateTwoIndex, state);
        }
        // Lists already backed by disk storage are left as they are.
        if (!(sequences instanceof SequenceListOnDisk)) {
            ImmutableSequence.compactNucleotideSequences(sequences, mainProgress);
        }

        mainProgress.beginNextSubtask();

        result.setPairedReadsManager(manager);
        // A copied list becomes a new document; a default list changed in place is saved and
        // re-added.
        if(isNewDocument) {
            AnnotatedPluginDocument newDocument = DocumentUtilities.createAnnotatedPluginDocument(result, mainProgress);
            if(newDocument == null) {
                throw new DocumentOperationException.Canceled();
            }
            state.callback.addDocument(newDocument, false, ProgressListener.EMPTY);
        } else {
            document.saveDocument();
            result.getName();
            state.callback.addDocument(document, false, ProgressListener.EMPTY);
        }
    }

    private PairedReadManager createPairedReadManager(PairingState state, int sequenceCount) {
        PairedReadManager manager = new PairedReadManager(sequenceCount);
        manager.setInterlaced(state.options.getExpectedDistance(), state.options.getOrientation());
        return manager;
    }

    /**
     * Attaches a fresh manager sized to the read count, with no links set here, to each default
     * list and saves it in place. Other list types are copied into a new default list with the
     * same name. Each document gets two progress subtasks: one for loading and one for the change.
     */
    private void markDocumentsAsPaired(AnnotatedPluginDocument[] documents, ProgressListener progressListener, PairingState state) throws DocumentOperationException {
        CompositeProgressListener mainProgress = new CompositeProgressListener(progressListener, documents.length*2);
        for(AnnotatedPluginDocument document : documents){
            mainProgress.beginSubtask();
            if(mainProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            SequenceListDocument sl = getSequenceListDocument(document, mainProgress);
            mainProgress.beginSubtask();

            PairedReadManager prm = new PairedReadManager(sl.getNucleotideSequences().size());
            if(sl instanceof DefaultSequenceListDocument) {
                DefaultSequenceListDocument dsld = (DefaultSequenceListDocument)sl;
                dsld.setPairedReadsManager(prm);
                document.saveDocument();
                // Keeps the loaded document referenced until it has been saved and added, as in
                // applyPairing.
                dsld.hashCode();
                state.callback.addDocument(document, false, ProgressListener.EMPTY);
            } else {
                DefaultSequenceListDocument dsld = DefaultSequenceListDocument.forNucleotideSequences(sl.getNucleotideSequences());
                copyName(sl, dsld);
                AnnotatedPluginDocument apd = DocumentUtilities.createAnnotatedPluginDocument(dsld, mainProgress);
                if(apd == null) {
                    throw new DocumentOperationException.Canceled();
                }
                state.callback.addDocument(apd, false, ProgressListener.EMPTY);
            }

        }

    }

    /**
     * Cuts every read into two equal halves that become mates, with "/1" on the first half and
     * "/2" on the second. For example, a read of length 10 splits at 5. Any read of odd length
     * aborts the run with its name and length.
     */
    private void splitIntoHalves(AnnotatedPluginDocument[] documents, ProgressListener progressListener, PairingState state) throws DocumentOperationException {
        CompositeProgressListener mainProgress = new CompositeProgressListener(progressListener, documents.length);
        for (AnnotatedPluginDocument document : documents) {
            if (mainProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            CompositeProgressListener progress = new CompositeProgressListener(mainProgress, 3);

            List<NucleotideSequenceDocument> sequences = ((SequenceListDocument) document.getDocument()).getNucleotideSequences();
            SequenceListOnDisk.Builder<NucleotideSequenceDocument> builder = new SequenceListOnDisk.Builder<NucleotideSequenceDocument>(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
            for (int i = 0; i < sequences.size(); i++) {
                // Each read is added as two consecutive halves, the mate layout the paired manager
                // expects.
                checkCancelAndReport(progress, i, sequences.size());
                NucleotideSequenceDocument document1 = sequences.get(i);
                if (document1.getSequenceLength() % 2 != 0) {
                    throw new DocumentOperationException("Sequence lengths must be even numbers but sequence " + document1.getName() + " has length " + document1.getSequenceLength());
                }
                NucleotideSequenceDocument sub1 = Subsequences.extract(document1, new Interval(0, document1.getSequenceLength() / 2), "/1");
                NucleotideSequenceDocument sub2 = Subsequences.extract(document1, new Interval(document1.getSequenceLength() / 2, document1.getSequenceLength()), "/2");
                builder.addSequence(sub1, ProgressListener.EMPTY);
                builder.addSequence(sub2, ProgressListener.EMPTY);
            }
            progress.beginNextSubtask();
            DefaultSequenceListDocument pairedSequenceList = buildPairedDocument(state, builder, progress);

            progress.beginNextSubtask();
            addPairedDocument(state, progress, pairedSequenceList, document.getName() + " Paired Reads", "Paired reads created from " + document.getName() + " by linker");
        }
    }

    /**
     * Searches each read for the linker, allowing up to the configured number of mismatches. A
     * read is split around the linker into mates only when at least minimumLength bases lie on
     * each side. A linker too close to either end leaves one single read. Reads without the linker
     * are kept apart unchanged.
     */
    private void pairByLinker(AnnotatedPluginDocument[] documents, ProgressListener progressListener, PairingState state) throws DocumentOperationException {
        final CompositeProgressListener mainProgress = new CompositeProgressListener(progressListener, documents.length);
        String linker = state.options.getLinker().toUpperCase();
        int asMask = state.options.getLinkerMismatches();

        List<String> docsWithoutLinker = new ArrayList<String>();
        // These counters are declared outside the document loop, so progress messages show running
        // totals across all documents.
        int foundLinker = 0;
        int foundAtEnd = 0;
        int foundNoLinker = 0;
        final int minimumLength = state.options.getMinimumLengthOption().getValue();
        SequenceSearcher linkerHelper = new SequenceSearcher(linker, asMask, true, true);
        outerLoop: for (AnnotatedPluginDocument document : documents) {
            mainProgress.beginSubtask();

            SequenceListOnDisk.Builder<NucleotideSequenceDocument> readsWithLinker = new SequenceListOnDisk.Builder<NucleotideSequenceDocument>(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
            SequenceListOnDisk.Builder<NucleotideSequenceDocument> readsWithoutLinker = new SequenceListOnDisk.Builder<NucleotideSequenceDocument>(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
            SequenceListOnDisk.Builder<NucleotideSequenceDocument> linkerAtEndOfRead = new SequenceListOnDisk.Builder<NucleotideSequenceDocument>(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);

            if(mainProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            // Seven weighted progress shares: the linker search takes 14 parts and each save step
            // takes 1.
            CompositeProgressListener findLinkersProgress = new CompositeProgressListener(mainProgress, new double[] {14, 1, 1, 1, 1, 1, 1});

            List<NucleotideSequenceDocument> sequences = ((SequenceListDocument) document.getDocument()).getNucleotideSequences();
            long time = Stopwatch.now();
            for (int i = 0; i < sequences.size(); i++) {
                if(i % 100 == 0) {
                    if(findLinkersProgress.setProgress(i, sequences.size())) {
                        throw new DocumentOperationException.Canceled();
                    }
                    findLinkersProgress.setMessage(String.format("Linker: Found in %,d sequences. Found at end of %,d sequences. Not found in %,d sequences", foundLinker, foundAtEnd, foundNoLinker));
                }
                NucleotideSequenceDocument read = sequences.get(i);
                SequenceSearcher.Match hit = linkerHelper.search(read.getCharSequence());
                if (hit == null) {
                    readsWithoutLinker.addSequence(read, ProgressListener.EMPTY);
                    foundNoLinker++;
                } else {
                    Interval interval = hit.interval;
                    // For example, with minimumLength 20 and a read of length 100: a linker at
                    // [10,22) starts before 20, so only the bases after it, [22,100), are kept as
                    // a single read.
                    if(interval.getMin() < minimumLength) {
                        NucleotideSequenceDocument subsequence = Subsequences.extract(read, new Interval(interval.getMaxExclusive(), read.getSequenceLength()), "");
                        linkerAtEndOfRead.addSequence(subsequence, ProgressListener.EMPTY);
                        foundAtEnd++;
                    } else if(interval.getMaxExclusive() > read.getSequenceLength() - minimumLength) {
                        NucleotideSequenceDocument subsequence = Subsequences.extract(read, new Interval(0, interval.getMin()), "");
                        linkerAtEndOfRead.addSequence(subsequence, ProgressListener.EMPTY);
                        foundAtEnd++;
                    } else {
                        NucleotideSequenceDocument subsequence1 = Subsequences.extract(read, new Interval(0, interval.getMin()), "/1");
                        NucleotideSequenceDocument subsequence2 = Subsequences.extract(read, new Interval(interval.getMaxExclusive(), read.getSequenceLength()), "/2");
                        readsWithLinker.addSequence(subsequence1, ProgressListener.EMPTY);
                        readsWithLinker.addSequence(subsequence2, ProgressListener.EMPTY);
                        foundLinker++;
                    }
                }
            }

            Stopwatch.report(time, 0, "find linkers");

            findLinkersProgress.beginNextSubtask();

            // A document with neither split nor single reads is skipped and reported after the
            // loop, so outputs for the other documents have already been added by then.
            if(readsWithLinker.getNumberOfSequences() == 0 && linkerAtEndOfRead.getNumberOfSequences() == 0) {
                docsWithoutLinker.add(document.getName());
                continue outerLoop;
            }

            if(readsWithLinker.getNumberOfSequences() != 0) {
                findLinkersProgress.setMessage(String.format("Saving. Linker: Found in %,d sequences. Found at end of %,d sequences. Not found in %,d sequences", foundLinker, foundAtEnd, foundNoLinker));

                DefaultSequenceListDocument withLinker = buildPairedDocument(state, readsWithLinker, ProgressListener.EMPTY);
                addPairedDocument(state, findLinkersProgress, withLinker, document.getName() + " Paired Reads", "Paired reads created from " + document.getName() + " by linker");
            }
            findLinkersProgress.beginNextSubtask();
            if(linkerAtEndOfRead.getNumberOfSequences() != 0) {
                DefaultSequenceListDocument withoutLinker = buildSequenceListDocument(linkerAtEndOfRead, ProgressListener.EMPTY);
                addPairedDocument(state, findLinkersProgress, withoutLinker, document.getName() + " Single Reads", "Reads from " + document.getName() + " which contained linker at one end of the sequence.");
            } else {
                // When an output is skipped, the extra step advances progress past that output's
                // share.
                findLinkersProgress.beginNextSubtask();
            }
            findLinkersProgress.beginNextSubtask();
            if(readsWithoutLinker.getNumberOfSequences() != 0) {
                DefaultSequenceListDocument withoutLinker = buildSequenceListDocument(readsWithoutLinker, ProgressListener.EMPTY);
                addPairedDocument(state, findLinkersProgress, withoutLinker, document.getName() + " Without Linker", "Reads from " + document.getName() + " which didn't contain linker");
            } else {
                findLinkersProgress.beginNextSubtask();
            }
        }

        // The error lists the documents without a linker, or gives a general message when no
        // document had one.
        if(!docsWithoutLinker.isEmpty()) {
            if(docsWithoutLinker.size() == documents.length) {
                throw new DocumentOperationException("The linker was not found in any of the sequences");
            }
            throw new DocumentOperationException("The linker was not found in documents " + StringUtilities.humanJoin(docsWithoutLinker));
        }
    }

    /**
     * Names the list, wraps it as a document on the first half of the progress, attaches the
     * description, and adds it through the callback on the second half. A null document means
     * cancellation.
     */
    private void addPairedDocument(PairingState state, ProgressListener progress, DefaultSequenceListDocument pairedSequenceList, String name, String description) throws DocumentOperationException {
        pairedSequenceList.setName(name);
        CompositeProgressListener p = new CompositeProgressListener(progress, 2);
        AnnotatedPluginDocument apd = DocumentUtilities.createAnnotatedPluginDocument(pairedSequenceList, p);
        if(apd == null) {
            throw new DocumentOperationException.Canceled();
        }
        apd.setFieldValue(DocumentField.DESCRIPTION_FIELD, description);
        p.beginNextSubtask();
        state.callback.addDocument(apd, false, p);
    }

    /**
     * Turns the builder's reads into a list and attaches a manager from createPairedReadManager
     * sized to the list, so the reads must already be in consecutive mate order.
     */
    private DefaultSequenceListDocument buildPairedDocument(PairingState state, SequenceListOnDisk.Builder<NucleotideSequenceDocument> readsWithoutLinker, ProgressListener progress) throws DocumentOperationException {
        DefaultSequenceListDocument withoutLinker = readsWithoutLinker.toSequenceListDocument(progress);
        withoutLinker.setPairedReadsManager(createPairedReadManager(state, withoutLinker.getNucleotideSequences().size()));
        return withoutLinker;
    }

    private DefaultSequenceListDocument buildSequenceListDocument(SequenceListOnDisk.Builder<NucleotideSequenceDocument> readsWithoutLinker, ProgressListener progress) throws DocumentOperationException {
        return readsWithoutLinker.toSequenceListDocument(progress);
    }

    /**
     * Two documents are paired directly, whatever their names. With any other count, the names
     * must differ in exactly two characters at one position and form complete pairs. For example,
     * at position 5 (shown to users as 6), "lib_R1" matches "lib_R2". An odd count always leaves
     * one name without a match and raises an error.
     */
    private void pairBySequenceListName(AnnotatedPluginDocument[] documents, ProgressListener progressListener, final PairingState state) throws DocumentOperationException {
        if(documents.length == 2) {
            pairTwoDocuments(documents[0], documents[1], progressListener, state);
        } else {
            int position = state.options.getNamePosition();
            CompositeProgressListener mainProgress = new CompositeProgressListener(progressListener, documents.length/2);
            Map<String, AnnotatedPluginDocument> nameToDocument = new TreeMap<String, AnnotatedPluginDocument>();

            Character char1 = null, char2 = null;
            for (AnnotatedPluginDocument document : documents) {
                String name = document.getName();
                // Every name must extend past the position; a name exactly position characters
                // long fails too.
                if(name.length() <= position) {
                    throw new DocumentOperationException("Sequence list " + name + " is not long enough to pair reads by sequence list name at position " + (position+1));
                }
                char pos = name.charAt(position);
                if(char1 == null) {
                    char1 = pos;
                } else if(char1 != pos) {
                    if(char2 == null) {
                        char2 = pos;
                    } else {
                        if(pos != char2) {
                            throw new DocumentOperationException("There are more than 2 different characters in sequence list names at position " + (position+1) + " Characters are " + char1 + "," + char2 + "," + pos);
                        }
                    }
                }
                if(nameToDocument.containsKey(name)) {
                    throw new DocumentOperationException("There are 2 different sequence lists called " + name);
                }
                nameToDocument.put(name, document);
            }
            // This also fails when every name has the same character at the position.
            if(char1 == null || char2 == null) {
                throw new DocumentOperationException("There are not 2 different characters in the sequence list names at position " + (position+1));
            }
            while(!nameToDocument.isEmpty()) {
                // The tree map returns the smallest remaining name, so pairs are processed in name
                // order.
                String name1 = nameToDocument.keySet().iterator().next();
                char char3 = name1.charAt(position);
                // Builds the partner's name by swapping in the other of the two characters at the
                // position.
                String name2 = name1.substring(0, position) + (char3 == char1 ? char2 : char1) + name1.substring(position+1);
                AnnotatedPluginDocument document1 = nameToDocument.get(name1);
                AnnotatedPluginDocument document2 = nameToDocument.get(name2);
                if(document2 == null) {
                    throw new DocumentOperationException("There is no matching sequence list for " + name1 + ". Can't find " + name2);
                }
                nameToDocument.remove(name1);
                nameToDocument.remove(name2);

                mainProgress.beginSubtask();
                pairTwoDocuments(document1, document2, mainProgress, state);
            }
        }
    }

    /**
     * Loads the document with progress reporting; load failures surface as
     * DocumentOperationException.
     */
    private static SequenceListDocument getSequenceListDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DocumentOperationException {
        return (SequenceListDocument)document.getDocumentOrThrow(false, progressListener, DocumentOperationException.class);
    }

    /**
     * Interlaces two lists of equal size so read i of the first and read i of the second become
     * mates. The list whose name sorts first supplies mate 1.
     */
    private void pairTwoDocuments(AnnotatedPluginDocument document1, AnnotatedPluginDocument document2, ProgressListener progressListener, PairingState state) throws DocumentOperationException {
        if(document1.getName().compareTo(document2.getName()) > 0) {
            AnnotatedPluginDocument temp = document1;
            document1 = document2;
            document2 = temp;
        }

        // Six weighted progress shares; the interlacing loop gets 20 parts.
        CompositeProgressListener mainProgress = new CompositeProgressListener(progressListener, new double[]{1, 1, 20, 1, 1, 1});
        SequenceListDocument list1 = getSequenceListDocument(document1, mainProgress);
        mainProgress.beginNextSubtask();
        SequenceListDocument list2 = getSequenceListDocument(document2, mainProgress);
        mainProgress.beginNextSubtask();
        List<NucleotideSequenceDocument> sequences1 = list1.getNucleotideSequences();
        List<NucleotideSequenceDocument> sequences2 = list2.getNucleotideSequences();

        // Both lists must be disk-backed for the direct interlacing shortcut below.
        boolean usingStorage = sequences1 instanceof SequenceListOnDisk && sequences2 instanceof SequenceListOnDisk;

        if(sequences1.size() != sequences2.size()) {
            throw new DocumentOperationException(document1.getName() + " and " + document2.getName() + " have different numbers of sequences so can't be paired");
        }

        SequenceListOnDisk.Builder<NucleotideSequenceDocument> builder = new SequenceListOnDisk.Builder<NucleotideSequenceDocument>(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);

        for (int i = 0, sequences1Size = sequences1.size(); i < sequences1Size; i++) {
            checkCancelAndReport(mainProgress, i, sequences1Size);
            List<NucleotideSequenceDocument> pair = new ArrayList<NucleotideSequenceDocument>(2);
            pair.add(sequences1.get(i));
            pair.add(sequences2.get(i));
            // Names are checked, and suffixes applied, only for the first 1000 pairs unless the
            // user chose to make names unique.
            if(i < 1000) {
                checkPairNames(pair, 0, 1, state);
            }
            boolean makeNamesUnique = Boolean.TRUE.equals(state.makeNamesUnique);
            if(i < 1000 || makeNamesUnique) {
                applyMateSuffixes(pair, 0, 1, state, true);
            }
            builder.addSequence(pair.get(0), ProgressListener.EMPTY);
            builder.addSequence(pair.get(1), ProgressListener.EMPTY);
            // With disk-backed inputs and no renaming past the first 1000 pairs, the builder is
            // dropped. The output then comes straight from the two source lists, so the copies
            // made so far, renamed ones included, are not used.
            if(usingStorage && i >= 1000 && !makeNamesUnique) {
                builder = null;
                break;
            }
        }

        // The manager covers both lists, so its size is twice the read count of one list.
        PairedReadManager manager = createPairedReadManager(state, sequences1.size() * 2);
        mainProgress.beginNextSubtask();
        DefaultSequenceListDocument sl;
        if(builder != null) {
            sl = buildSequenceListDocument(builder, mainProgress);
        } else {
            sl = DefaultSequenceListDocument.forBothSequenceTypes(SequenceListOnDisk.createInterlaced((SequenceListOnDisk)sequences1, (SequenceListOnDisk)sequences2, ProgressListener.EMPTY), ProgressListener.EMPTY);
        }
        sl.setPairedReadsManager(manager);
        mainProgress.beginNextSubtask();

        sl.setPairedReadsManager(manager);
        sl.setName(commonPairedName(document1, document2));
        AnnotatedPluginDocument newAnnotated = DocumentUtilities.createAnnotatedPluginDocument(sl, mainProgress);
        if(newAnnotated == null) {
            throw new DocumentOperationException.Canceled();
        }

        newAnnotated.setFieldValue(DocumentField.DESCRIPTION_FIELD, "Paired reads created from " + document1.getName() + " and " + document2.getName());

        mainProgress.beginNextSubtask();

        state.callback.addDocument(newAnnotated, false, mainProgress);
    }

    /**
     * Chooses the output name. For names of equal length, if at most one position differs, the
     * name without that character is used, so "sample_1" and "sample_2" give "sample_". Otherwise
     * the longest common prefix is used when it has at least 3 characters; for example,
     * "run_a.fastq" and "run_bb.fastq" give "run_". Failing both, the name is "Paired Reads".
     */
    private static String commonPairedName(AnnotatedPluginDocument doc1, AnnotatedPluginDocument doc2) {
        String name1 = doc1.getName();
        String name2 = doc2.getName();
        String commonPrefix = "Paired Reads";
        if(name1.length() == name2.length()) {
            StringBuilder nameBuilder = new StringBuilder();
            for(int i=0; i<name1.length(); i++) {
                if(name1.charAt(i) == name2.charAt(i)) {
                    nameBuilder.append(name1.charAt(i));
                }
            }
            String maybePrefix = nameBuilder.toString();
            if(maybePrefix.length() >= name1.length()-1) {
                return maybePrefix;
            }
        }

        StringBuilder nameBuilder = new StringBuilder();
        for(int i=0; i<name1.length() && i < name2.length(); i++) {
            if(name1.charAt(i) == name2.charAt(i)) {
                nameBuilder.append(name1.charAt(i));
            } else {
                break;
            }
        }
        if(nameBuilder.length() >= 3) {
            return nameBuilder.toString();
        }
        return commonPrefix;
    }

    /**
     * Compares the mates' stripped names and warns on a mismatch. It does nothing when name
     * checking is off or the user has already chosen to continue past a mismatch in this run.
     */
    private void checkPairNames(List<NucleotideSequenceDocument> nucleotideSequenceDocuments, int mate1Index, int mate2Index, PairingState state) throws DocumentOperationException {
        if(!state.options.isCheckNames()) {
            return;
        }
        if(state.nameMismatchWarned) {
            return;
        }
        NucleotideSequenceDocument mate1 = nucleotideSequenceDocuments.get(mate1Index);
        NucleotideSequenceDocument mate2 = nucleotideSequenceDocuments.get(mate2Index);
        String originalName1 = mate1.getName();
        String originalName2 = mate2.getName();
        String name1 = stripLengthSuffix(originalName1);
        String name2 = stripLengthSuffix(originalName2);
        if(!namesArePairable(name1, name2)) {
            warnNameMismatch(originalName1, originalName2, state);
        }
    }

    /**
     * Identical names always pair. Otherwise the names must have the same length of at least 2,
     * agree on everything but the last character, and end in 1 and 2 or 0 and 1, in either order.
     * So "x/1" with "x/2" and "x0" with "x1" pair, while "x0" with "x2" does not.
     */
    private static boolean namesArePairable(String name1, String name2) {
        if(name1.equals(name2)) {
            return true;
        }
        if(name1.length() != name2.length()) {
            return false;
        }
        if(name1.length() < 2) {
            return false;
        }
        if(!name1.regionMatches(0, name2, 0, name1.length()-1)) {
            return false;
        }
        char last1 = name1.charAt(name1.length()-1);
        char last2 = name2.charAt(name2.length()-1);
        if(last1 == '1' && last2 == '2') {
            return true;
        }
        if(last1 == '2' && last2 == '1') {
            return true;
        }
        if(last1 == '0' && last2 == '1') {
            return true;
        }
        if(last1 == '1' && last2 == '0') {
            return true;
        }
        return false;
    }

    /**
     * In non-interactive runs a mismatch fails the operation. Interactively the user is asked once
     * per run, and a null result is treated like Continue.
     */
    private void warnNameMismatch(String name1, String name2, PairingState state) throws DocumentOperationException {
        if(state.nameMismatchWarned) {
            return;
        }
        String message = "'" + name1 + "' does not have a name that looks like it should be paired with '" + name2 + "'.";
        if(!state.options.isInteractive()) {
            throw new DocumentOperationException(message);
        }

        // Set before the dialog, so no later mismatch in this run asks again.
        state.nameMismatchWarned = true;
        message += "<br><br>Do you want to continue to pair these sequences anyway?";

        Object result = Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(new String[] { "Continue", "Cancel" }, "Sequence Names Don't Match"),
                message, "PairReadsSequenceNamesDontMatch", "Don't show this again");
        if(result == null || "Continue".equals(result)) {
            return;
        }
        throw new DocumentOperationException.Canceled();
    }

    /**
     * Appends "/1" and "/2" to mates whose stripped names are identical, when the option is on.
     * Interactively the user is asked once per run whether to do this; non-interactive runs rename
     * without asking. Renamed copies are written back into the list at the mates' indexes.
     */
    private void applyMateSuffixes(List<NucleotideSequenceDocument> sequences, int mate1Index, int mate2Index, PairingState state, boolean immutableAllowed) {
        if(!state.options.isAppendSuffixToDuplicateNames()) {
            return;
        }
        NucleotideSequenceDocument mate1 = sequences.get(mate1Index);
        NucleotideSequenceDocument mate2 = sequences.get(mate2Index);
        String name1 = mate1.getName();
        String name2 = mate2.getName();

        if(!stripLengthSuffix(name1).equals(stripLengthSuffix(name2))) {
            return;
        }

        if(state.options.isInteractive()) {
            if(state.makeNamesUnique == null) {
                String buttonLabel = "Make names unique";
                Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[] { buttonLabel, "Leave as duplicates" }, "Duplicate Names");
                String message = "Sequences being paired have identical names ('" + name1 + "' and '" + name2 + "').<br><br>";
                message += "Would you like to append /1 and /2 to all duplicate names in order to make them unique?";
                state.makeNamesUnique = buttonLabel.equals(Dialogs.showDialogWithRememberMyPreference(options, message, "appendNameSuffixIfMateNamesAreNotUnique", "Remember my preference"));
            }
            if(!state.makeNamesUnique) {
                return;
            }
        }
        // Copies are always made when immutableAllowed is set; otherwise they are made only when
        // either mate cannot be renamed in place.
        boolean needToCopy = immutableAllowed || (!(mate1 instanceof Renamable) || !(mate2 instanceof Renamable));

        if(needToCopy) {
            mate1 = (NucleotideSequenceDocument)SequenceUtilities.createSequenceCopy(mate1);
            mate2 = (NucleotideSequenceDocument)SequenceUtilities.createSequenceCopy(mate2);
        }

        NucleotideSequenceDocument newMate1 = withNameSuffix(mate1, "/1");
        NucleotideSequenceDocument newMate2 = withNameSuffix(mate2, "/2");

        if(needToCopy) {
            sequences.set(mate1Index, newMate1);
            sequences.set(mate2Index, newMate2);
        }
    }

    /**
     * Immutable sequences return a renamed copy. Other sequences are renamed in place: the length
     * suffix is dropped and " (reversed)" is put back after the new suffix. For example, "read7
     * length=150 (reversed)" with "/1" becomes "read7/1 (reversed)".
     */
    private static NucleotideSequenceDocument withNameSuffix(NucleotideSequenceDocument document, String suffix) {
        if(document instanceof ImmutableSequence) {
            return (NucleotideSequenceDocument)((ImmutableSequence)document).createCopyWithNameSuffix(suffix);
        }
        String name = document.getName();
        String baseName = stripLengthSuffix(name);
        String newName = baseName + suffix;
        if(name.endsWith(" (reversed)")) {
            newName += " (reversed)";
        }
        ((Renamable)document).setName(newName);
        return document;
    }

    /**
     * Removes a trailing " (reversed)" and then everything from the first " length=", or failing
     * that from "length=". So "r1 length=150" and "r1length=150" both give "r1". A name that
     * starts with "length=" is left as is, because a match at index 0 is ignored.
     */
    private static String stripLengthSuffix(String name) {
        if(name.endsWith(" (reversed)")) {
            name = name.substring(0, name.length()-" (reversed)".length());
        }
        int lengthIndex = name.indexOf(" length=");
        if(lengthIndex > 0) {
            return name.substring(0, lengthIndex);
        }
        lengthIndex = name.indexOf("length=");
        if(lengthIndex > 0) {
            return name.substring(0, lengthIndex);
        }
        return name;
    }

    @Override
    public boolean loadDocumentsBeforeRunningOperation() {
        return false;
    }
}
