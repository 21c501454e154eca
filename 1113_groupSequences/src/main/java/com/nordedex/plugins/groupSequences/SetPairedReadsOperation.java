/*
 * Links sequences into paired-end reads using one of several modes chosen in
 * SetPairedReadsOptions, then hands each resulting list document to the operation callback.
 * performOperation first merges loose single-sequence documents into one list and copies the
 * inputs when running automated. It then dispatches to the first mode whose option flag is set:
 * pairing by name, by a naming-scheme field, by list name, by linker, by splitting, by
 * interlacing, by updating existing mates, or by attaching a fresh pair manager. Modes that build
 * new lists add mates next to each other and give the list an interlaced PairedReadManager, so
 * read 2k pairs with read 2k+1. A PairingContext created per run carries the options, the callback
 * and the remembered answers to the name-mismatch and duplicate-name dialogs, and every output
 * document passes through its addPairedDocument.
 */
package com.nordedex.plugins.groupSequences;

import com.nordedex.blast.PrimerAndLinkerFinder;
import com.nordedex.fileimportexport.SetPairedReadOptionsDuringImport;
import com.nordedex.geneious.common.documents.tables.ListOnDisk;
import com.nordedex.geneious.common.privateapi.RuntimeMode;
import com.nordedex.geneious.common.sorting.SortingQueue;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.privateApi.readsnaming.model.NamingSchemeClassification;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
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
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.PairedReadManager;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.ProteinSupport;
import com.nordedex.utilities.ReadNames;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Plugin operation to set paired reads
 */
public class SetPairedReadsOperation extends DocumentOperation {

    /**
     * Registers the action under the Sequence main menu at position 0.4099 and marks it pro-only.
     * The five icon files supply the sizes from 16 to 64.
     */
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Set Paired Reads...",
                "Select 2 or more sequences or sets of sequences to group them together as paired end reads.",
                IconUtilities.getIcons(new String[]{"pairedReads16.png", "pairedReads24.png", "pairedReads32.png", "pairedReads48.png", "pairedReads64.png"})).setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.4099).setProOnly(true);
    }

    public String getHelp() {
        return "Select one or more sequence list documents to link their reads as paired end reads.";
    }

    /**
     * Accepts one or more nucleotide sequence documents. A protein signature with the same bounds
     * is added only when ProteinSupport reports it enabled, so protein input cannot otherwise be
     * selected.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        List<DocumentSelectionSignature> result = new ArrayList<DocumentSelectionSignature>();
        result.add(DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE));
        if(ProteinSupport.isEnabled()) {
            result.add(DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE));
        }
        return result.toArray(new DocumentSelectionSignature[0]);
    }

    /**
     * Options are built from the selected documents. getGeneralOptions below passes an empty list
     * for the case where no documents are known.
     */
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new SetPairedReadsOptions(Arrays.asList(documents));
    }

    public Options getGeneralOptions() throws DocumentOperationException {
        return new SetPairedReadsOptions(Collections.<AnnotatedPluginDocument>emptyList());
    }

    /**
     * Delegates to GroupSequencesDocumentOperation with its default options for these documents
     * and no progress reporting. The result must be exactly one document; any other count raises
     * an IllegalStateException rather than a DocumentOperationException.
     */
    private AnnotatedPluginDocument groupDocuments(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        DocumentOperation groupDocumentsOperation = new GroupSequencesDocumentOperation();
        List<AnnotatedPluginDocument> result = groupDocumentsOperation.performOperation(documents, ProgressListener.EMPTY,
                groupDocumentsOperation.getOptions(documents));
        if (result.size() != 1) throw new IllegalStateException("Group sequences did not produce 1 document.");
        return result.get(0);
    }

    /**
     * Splits the input into single-sequence documents and everything else. Non-sequence documents
     * keep their order, and the sequences, if there are any, are merged into one list named
     * "Sequences" that is appended at the end. For example, [listA, seq1, seq2] becomes [listA,
     * Sequences]. With no single sequences, the array comes back holding the same documents.
     */
    private AnnotatedPluginDocument[] groupSequenceDocuments(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        final List<AnnotatedPluginDocument> result = new ArrayList<AnnotatedPluginDocument>();
        final List<AnnotatedPluginDocument> documentsToGroup = new ArrayList<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument doc : documents) {
            if (DocumentType.isSequence(doc)) {
                documentsToGroup.add(doc);
            } else {
                result.add(doc);
            }
        }
        if (documentsToGroup.size() > 0) {
            AnnotatedPluginDocument group = groupDocuments(documentsToGroup);
            group.setName("Sequences");
            result.add(group);
        }
        return result.toArray(new AnnotatedPluginDocument[result.size()]);
    }

    public void performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener,
                    Options _options, SequenceSelection selection, OperationCallback callback)
                    throws DocumentOperationException {
        // Grouping runs before anything else so every mode below receives list documents, and the
        // automated-mode copies are made of the grouped result.
        documents = groupSequenceDocuments(documents);
        // In automated mode the inputs are replaced by duplicates. The modes that save into the
        // given document (marking, interlacing, updating mates) therefore modify the copies rather
        // than the selected documents.
        if (RuntimeMode.isAutomated()) {
            AnnotatedPluginDocument[] copies=new AnnotatedPluginDocument[documents.length];
            for (int i = 0; i < documents.length; i++) {
                AnnotatedPluginDocument document = documents[i];
                copies[i]=DocumentUtilities.duplicateDocument(document, false);
            }
            documents=copies;
        }
        // Options passed in at import time are rebuilt as SetPairedReadsOptions for the current
        // documents. Any other options object must already be a SetPairedReadsOptions, or the cast
        // below fails.
        if(_options instanceof SetPairedReadOptionsDuringImport) {
            _options = new SetPairedReadsOptions((SetPairedReadOptionsDuringImport)_options, Arrays.asList(documents));
        }
        final SetPairedReadsOptions options = (SetPairedReadsOptions)_options;
        // One context is created per call, so dialog answers and the name-mismatch warning flag
        // are remembered across all documents of this run but not between runs.
        PairingContext context = new PairingContext(callback, options);

        // Flags are tested in this fixed order and only the first true one runs. Leave-unchanged
        // returns without adding any document, and having no flag set is treated as a programming
        // error.
        if (options.isPairByName()) {
            pairByName(documents, progressListener, context);
        }
        else if(options.isPairByNameSchemeField()) {
            pairByNameSchemeField(documents, progressListener, context, NamingSchemeClassification.Identifier.getDocumentFieldName());
        } else if (options.isPairByListName()) {
            pairByListName(documents, progressListener, context);
        } else if (options.isMarkPairedReads()) {
            markPairedReads(documents, progressListener, context);
        }
        else if(options.isInterlaced()) {
            interlaceDocuments(documents, progressListener, context);
        }
        else if(options.isUpdateExistingPairs()) {
            applyMatesToDocuments(documents, progressListener, context);
        }
        else if(options.isPairByLinker()) {
            pairByLinker(documents, progressListener, context);
        }
        else if(options.isSplitInHalf()) {
            splitIntoPairs(documents, progressListener, context);
        }
        else if(options.isLeaveUnchanged()) {
            return;
        }
        else {
            throw new IllegalStateException("Unknown option values "+options.getDescriptionAndState());
        }
    }

    /**
     * Static, so it is shared by every instance and every run. When false, pairByName pairs reads
     * with identical stripped names without asking, as long as no pair with differing names has
     * been seen yet.
     */
    static boolean askForIdenticalNames = true;

    /**
     * Finds the signed, 1-based position of the character that distinguishes mates in read names.
     * Positive values count from the front (1 is the first character), negative values from the
     * back (-1 is the last), and 0 means none was found, so callers fall back to
     * ReadNames.looksLikeMates. Candidates are positions within the shortest name where exactly
     * two distinct characters occur across all stripped names. Back positions are considered only
     * when lengths differ, because with equal lengths they coincide with front positions.
     */
    private static int findNameOffset(AnnotatedPluginDocument[] documents, ProgressListener progressListener) throws DocumentOperationException {
        List<Set<Character>> frontCharacterSets = new ArrayList<Set<Character>>();
        List<Set<Character>> backCharacterSets = new ArrayList<Set<Character>>();
        SequenceDocument.Alphabet alphabet = requireAlphabet(documents);
        long progressMax = SequenceUtilities.getNumberOfSequences(Arrays.asList(documents), alphabet);
        int count = 0;
        int minLength = Integer.MAX_VALUE;
        int maxLength = Integer.MIN_VALUE;
        // Stripped names are kept in a ListOnDisk so they can be iterated again for each candidate
        // position.
        final ListOnDisk sequenceNames = new ListOnDisk();
        try {
            for (SequenceDocument sequence : SequenceUtilities.getSequences(documents, alphabet, ProgressListener.EMPTY)) {
                String name = stripReadSuffix(sequence.getName());
                sequenceNames.append(name);

                int length = name.length();

                minLength = Math.min(minLength, length);
                maxLength = Math.max(maxLength, length);

                // Index i of frontCharacterSets collects the i-th character from the start of
                // every name, and index i of backCharacterSets collects the i-th from the end. The
                // sets are created lazily, so each list grows to the length of the longest name.
                for (int i = 0; i < length; i++) {
                    if (frontCharacterSets.size() < i + 1) frontCharacterSets.add(new HashSet<Character>());
                    frontCharacterSets.get(i).add(name.charAt(i));

                    if (backCharacterSets.size() < i + 1) backCharacterSets.add(new HashSet<Character>());
                    backCharacterSets.get(i).add(name.charAt(length - 1 - i));
                }

                count++;
                // Progress is reported every 1000 names, and setProgressOrThrow is the point where
                // a cancel ends the search.
                if (count % 1000 == 0) {
                    progressListener.setProgressOrThrow(count, progressMax);
                }
            }
            sequenceNames.finishAppending();

            // minLength is still at its starting value only when no sequences were read, in which
            // case there is no position to choose.
            if(minLength == Integer.MAX_VALUE) {
                return 0;
            }

            // Pass 0 accepts a position only if its two characters look like mate markers to
            // ReadNames.looksLikeMates; pass 1 accepts any position with exactly two characters. A
            // pass that yields no candidates, or whose candidates produce no duplicates at all,
            // moves on to pass 1. The end of pass 1 returns 0.
            for(int pass = 0; pass < 2; pass++) {
                List<Integer> offsetsToCheck = new ArrayList<Integer>();
                if(minLength != maxLength) {
                    for (int i = 0; i < minLength; i++) {
                        // Back candidates are listed before front ones, and front positions are
                        // scanned from the last index downward; this order decides ties below.
                        if(isTwoCharacterSet(backCharacterSets.get(i), pass > 0)) {
                            offsetsToCheck.add(-1 - i);
                        }
                    }
                }
                for (int i = minLength - 1; i >= 0; i--) {
                    if(isTwoCharacterSet(frontCharacterSets.get(i), pass > 0)) {
                        offsetsToCheck.add(1 + i);
                    }
                }

                //If there is only one position where only 2 characters are seen then we pick that.
                if(offsetsToCheck.isEmpty()) {
                    //try again ignoring ordering
                    if(pass == 0) {
                        continue;
                    }
                    //give up
                    return 0;
                } else if(offsetsToCheck.size() == 1) {
                    // A single candidate is returned without counting duplicates.
                    return offsetsToCheck.get(0);
                }

                // Serializer for the external sort; it writes each name with writeUTF and reads it
                // back with readUTF.
                ExternalSort.Serializer<String> serializer = new ExternalSort.Serializer<String>() {
                    public void writeString(GeneiousObjectOutputStream out, String value) throws IOException {
                        out.writeUTF(value);
                    }

                    public String readString(GeneiousObjectInputStream in) throws IOException {
                        return in.readUTF();
                    }

                    public String read(GeneiousObjectInputStream in) throws IOException {
                        return readString(in);
                    }

                    public void write(GeneiousObjectOutputStream out, String nameWithoutCharAti) throws IOException {
                        writeString(out, nameWithoutCharAti);
                    }
                };

                //Otherwise pick the position whose removal produces the most duplicate names
                int bestOffsetSoFar = 0;
                int bestNumDuplicates = 0;
                // For each candidate, that character is removed from every name, the results are
                // sorted externally, and equal neighbours are counted, so a name occurring three
                // times adds two. A candidate wins only with strictly more duplicates than any
                // earlier one, so ties keep the earlier candidate. Example: names r1_1, r1_2,
                // r2_1, r2_2 with candidates 4 and 2. Removing position 4 gives r1_, r1_, r2_,
                // r2_; removing position 2 gives r_1, r_2, r_1, r_2. Both give 2 duplicates, so 4,
                // which is checked first, is kept.
                for (Integer i : offsetsToCheck) {
                    int offset = i;
                    int numDuplicates = 0;
                    int size = sequenceNames.size();
                    // A fresh sorter is needed per candidate because get() consumes the sorted
                    // output. The second argument to add is an estimated size of two bytes per
                    // character plus 16.
                    ExternalSort<String> sorter = new ExternalSort<String>(serializer, String::compareTo, ProgressListener.EMPTY, size);
                    for (Iterator iterator = sequenceNames.iterator(); iterator.hasNext();) {
                        String sequenceName = (String) iterator.next();
                        String nameWithoutCharAt_i = removeCharAt(sequenceName, offset);
                        sorter.add(nameWithoutCharAt_i, nameWithoutCharAt_i.length() * 2 + 16);
                    }

                    // The first get() has an entry to return because at least one name exists once
                    // minLength has been set. The loop then reads the remaining size - 1 names.
                    String last = sorter.get();
                    for (int j = 1; j < size; j++) {
                        String current = sorter.get();
                        if (current.equals(last)) {
                            numDuplicates++;
                        }
                        last = current;
                    }

                    if (numDuplicates > bestNumDuplicates) {
                        bestNumDuplicates = numDuplicates;
                        bestOffsetSoFar = offset;
                    }
                }
                if (bestOffsetSoFar != 0) {
                    return bestOffsetSoFar;
                }
            }
            return 0;
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * True when the set holds exactly two characters and, unless ordering is ignored,
     * ReadNames.looksLikeMates accepts two names that differ only in those characters. The shared
     * "test " prefix makes that character the only difference.
     */
    private static boolean isTwoCharacterSet(Set<Character> charSet, boolean ignoreOrdering) {
        if(charSet.size() != 2) {
            return false;
        } else if(ignoreOrdering) {
            return true;
        }
        Iterator<Character> iterator = charSet.iterator();
        return ReadNames.looksLikeMates("test " + iterator.next(), "test " + iterator.next());
    }


    /**
     * Strips the read suffix before removing the character, so the offset refers to the same
     * string that findNameOffset measured.
     */
    private static String nameWithoutCharAt(String name, int i) {
        name = stripReadSuffix(name);
        return removeCharAt(name, i);
    }

    /**
     * Removes the character addressed by a signed 1-based offset: -1 removes the last character, 1
     * the first, and 0 leaves the name unchanged. For example, removeCharAt("abc", -1) is "ab" and
     * removeCharAt("abc", 2) is "ac". An offset whose magnitude exceeds the length throws
     * StringIndexOutOfBoundsException; findNameOffset returns offsets only within the shortest
     * name.
     */
    private static String removeCharAt(String name, int i) {
        if (i < 0) {
            name = name.substring(0, name.length() + i) + name.substring(name.length() + i + 1);
        } else if(i > 0){
            name = name.substring(0, i - 1) + name.substring(i);
        }
        return name;
    }

    /**
     * Pairs reads across all documents by sorting on the name with the distinguishing character
     * removed, so mates end up next to each other, then walks the sorted stream once. Each read
     * goes to one of three outputs: paired, unpaired, or duplicates. Duplicates hold groups of
     * three or more matching names and identical names that are not paired. The final check
     * requires the three outputs to account for every input read.
     */
    private void pairByName(final AnnotatedPluginDocument[] documents, ProgressListener progressListener, final PairingContext context) throws DocumentOperationException {
        // Progress is weighted 1 for locating the name offset and 9 for the rest. The rest is
        // split into six equal parts: sorting, collecting, pairing, and saving each of the three
        // outputs.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, new double[]{1, 9});
        SequenceDocument.Alphabet alphabet = requireAlphabet(documents);
        final int offset = findNameOffset(documents, compositeProgress);
        compositeProgress.beginNextSubtask();
        // Ties on the reduced name are broken by the full name, so mates keep a deterministic
        // order. For example, with offset -1, x/1, y/1, x/2 sort as x/1, x/2, y/1.
        Comparator<SequenceDocument> comparator = (o1, o2) -> {
            int compare = nameWithoutCharAt(o1.getName(), offset).compareTo(nameWithoutCharAt(o2.getName(), offset));
            return compare == 0 ? o1.getName().compareTo(o2.getName()) : compare;
        };

        long progressMax = SequenceUtilities.getNumberOfSequences(Arrays.asList(documents), alphabet);
        List<ProgressListener> progressListeners2 = ProgressListener.createSplitProgress(compositeProgress, 6);
        // The sequence count is cast to int for the sorting queue's capacity.
        SortingQueue sorter = new SortingQueue(comparator, progressListeners2.get(0), (int) progressMax);
        ProgressListener collectingProgress = progressListeners2.get(1);
        ProgressListener pairingProgress = progressListeners2.get(2);
        ProgressListener pairedSavingProgress = progressListeners2.get(3);
        ProgressListener unpairedSavingProgress = progressListeners2.get(4);
        ProgressListener duplicateSavingProgress = progressListeners2.get(5);

        int count = 0;
        try {
            for (SequenceDocument sequenceDocument : SequenceUtilities.getSequences(documents, alphabet, ProgressListener.EMPTY)) {
                //Analyze loop
                sorter.add(sequenceDocument);
                count++;
                if (count % 1000 == 0) {
                    collectingProgress.setProgressOrThrow(count, progressMax, String.format("Found %,d of %,d sequences", count, progressMax));
                }
            }
            SequenceListOnDisk.Builder<SequenceDocument> paired = new SequenceListOnDisk.Builder<SequenceDocument>(false, alphabet, false);
            SequenceListOnDisk.Builder<SequenceDocument> unpaired = new SequenceListOnDisk.Builder<SequenceDocument>(false, alphabet, false);
            SequenceListOnDisk.Builder<SequenceDocument> duplicateNames = new SequenceListOnDisk.Builder<SequenceDocument>(false, alphabet, false);

            // lastNotPaired holds a read still waiting for a mate. lastPaired holds a tentative
            // pair that is committed only once the next read shows it is not a third match. At
            // most one of the two is set at any time. lastNameIdentical marks a run of matching
            // names whose remaining reads go straight to duplicates.
            SequenceDocument lastNotPaired = null;
            PairedReadManager.Orientation orientation = context.options.getOrientation();
            // Only the forward/reverse and reverse/forward orientations count as known.
            boolean areOrientationsKnown = orientation == PairedReadManager.Orientation.ForwardReverse || orientation == PairedReadManager.Orientation.ReverseForward;
            boolean askedAboutIdenticalNames = false;
            // orderKnown becomes true after the first matching pair whose stripped names differ.
            // After that, identical-name pairs no longer trigger the prompt or the silent pairing
            // through askForIdenticalNames.
            boolean orderKnown = false;
            boolean pairIdenticalNames = false;

            // Trace with offset -1 and sorted names a/1, a/2, b/1, c/1, c/2, c/3. a/2 pairs
            // tentatively with a/1. b/1 does not match, so a/1 and a/2 are committed to paired and
            // b/1 waits. c/1 does not match, so b/1 goes to unpaired. c/2 pairs with c/1. c/3
            // matches that pair, so all three go to duplicates. The totals are 2 paired, 1
            // unpaired and 3 duplicates, matching the 6 inputs.
            Pair<SequenceDocument, SequenceDocument> lastPaired = null;
            String lastNameIdentical = null;
            // Exactly progressMax reads are drawn, relying on the sorter holding one entry per
            // counted sequence.
            for (int i = 0; i < progressMax; i++) {
                SequenceDocument sequenceDocument = (SequenceDocument) sorter.get();
                if(lastPaired != null && lastNotPaired != null) {
                    throw new IllegalStateException();
                }
                String nameWithoutReadSuffix = stripReadSuffix(sequenceDocument.getName());
                // Inside a run of matching names, any pending pair or waiting read is moved to
                // duplicates along with the current read. Comparing against the run's name keeps
                // long runs linear instead of checking every earlier read.
                if(lastNameIdentical != null && namesMatchAt(nameWithoutReadSuffix, lastNameIdentical, offset)) {//avoid n^2 performance if we have loads of identical names
                    if (lastPaired != null) {
                        duplicateNames.addSequence(lastPaired.getItemA(), ProgressListener.EMPTY);
                        duplicateNames.addSequence(lastPaired.getItemB(), ProgressListener.EMPTY);
                        lastPaired = null;
                    }
                    if (lastNotPaired != null) {
                        duplicateNames.addSequence(lastNotPaired, ProgressListener.EMPTY);
                        lastNotPaired = null;
                    }
                    duplicateNames.addSequence(sequenceDocument, ProgressListener.EMPTY);
                    continue;
                } else {
                    lastNameIdentical = null;
                }
                // A third read that matches the tentative pair sends all three to duplicates and
                // starts a run. Otherwise the pair is committed before the current read is
                // considered.
                if(lastPaired != null) {
                    if(pairMatchesName(lastPaired, nameWithoutReadSuffix, offset)) {
                        duplicateNames.addSequence(lastPaired.getItemA(), ProgressListener.EMPTY);
                        duplicateNames.addSequence(lastPaired.getItemB(), ProgressListener.EMPTY);
                        lastNameIdentical = nameWithoutReadSuffix;
                        duplicateNames.addSequence(sequenceDocument, ProgressListener.EMPTY);
                        lastPaired = null;
                        continue;
                    } else {
                        paired.addSequence(lastPaired.getItemA(), ProgressListener.EMPTY);
                        paired.addSequence(lastPaired.getItemB(), ProgressListener.EMPTY);
                    }
                    lastPaired = null;
                }
                if (lastNotPaired != null) {
                    String lastNameWithoutSuffix = stripReadSuffix(lastNotPaired.getName());
                    String thisNameWithoutSuffix = stripReadSuffix(sequenceDocument.getName());
                    // Stripped names are compared so that " (reversed)" and length= suffixes do
                    // not stop two mates from matching.
                    if (namesMatchAt(lastNameWithoutSuffix, thisNameWithoutSuffix, offset)) {
                        boolean identicalNames = lastNameWithoutSuffix.equals(thisNameWithoutSuffix);
                        if(identicalNames) {
                            // For identical names, when askForIdenticalNames is off and no
                            // differing pair has been seen, they are paired silently. Otherwise,
                            // while no differing pair has been seen, the user is asked once per
                            // run and Cancel aborts. The Yes/No answer stays in pairIdenticalNames
                            // for later identical names.
                            if(!askForIdenticalNames && !orderKnown) {
                                pairIdenticalNames = true;
                            } else if(!askedAboutIdenticalNames && !orderKnown) {
                                askedAboutIdenticalNames = true;
                                Object result = Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.YES_NO_CANCEL,
                                        "Reads with identical names"),
                                        "Reads were found with identical names. Should these be paired?");
                                if (result == Dialogs.CANCEL) {
                                    throw new DocumentOperationException.Canceled();
                                }
                                pairIdenticalNames = result == Dialogs.YES;
                                if(!areOrientationsKnown && orderKnown) {
                                    throw new DocumentOperationException("Reads with identical names can't be paired by name when using forward/forward or reverse/reverse orientation since we don't know the relative order of the reads. Found 2 reads named "+lastNameWithoutSuffix);
                                }
                            }
                        } else {
                            orderKnown = true;
                        }
                        // Identical names that are not to be paired go to duplicates, and the run
                        // marker makes any further reads with that name follow them.
                        if (!identicalNames || (identicalNames && pairIdenticalNames)) {
                            lastPaired = new Pair<SequenceDocument, SequenceDocument>(lastNotPaired, sequenceDocument);
                            lastNotPaired = null;
                        } else {
                            duplicateNames.addSequence(lastNotPaired, ProgressListener.EMPTY);
                            duplicateNames.addSequence(sequenceDocument, ProgressListener.EMPTY);
                            lastNameIdentical = lastNameWithoutSuffix;
                            lastNotPaired = null;
                        }
                    } else {
                        // No match: the waiting read has no mate in sorted order and goes to
                        // unpaired, and the current read takes its place.
                        unpaired.addSequence(lastNotPaired, ProgressListener.EMPTY);
                        lastNotPaired = sequenceDocument;
                    }
                } else {
                    lastNotPaired = sequenceDocument;
                }
                // Progress is reported every 1000 reads, including the first.
                if (i % 1000 == 0) {
                    pairingProgress.setProgressOrThrow(i, progressMax, String.format("Found %,d paired and %,d unpaired of %,d sequences", paired.getNumberOfSequences(), unpaired.getNumberOfSequences(), progressMax));
                }
            }
            // The loop ends with at most one pending pair or waiting read, which is flushed here.
            if (lastPaired != null) {
                paired.addSequence(lastPaired.getItemA(), ProgressListener.EMPTY);
                paired.addSequence(lastPaired.getItemB(), ProgressListener.EMPTY);
            }
            if (lastNotPaired != null) {
                unpaired.addSequence(lastNotPaired, ProgressListener.EMPTY);
            }

            // Output names are derived from the input name only when a single document was given;
            // with several inputs, generic names are used.
            String name = documents.length == 1 ? documents[0].getName() : null;

            // Each output is created only if it is non-empty. The paired list gets an interlaced
            // manager because mates were added side by side.
            if (paired.getNumberOfSequences() > 0) {
                DefaultSequenceListDocument doc = buildPairedDocument(context, paired, ProgressListener.EMPTY);
                String documentName = name != null ? (name + " (paired)") : "Paired Reads";
                saveAndAddDocument(context, pairedSavingProgress, doc, documentName, "Reads paired by name");
            }
            if (unpaired.getNumberOfSequences() > 0) {
                DefaultSequenceListDocument doc = buildNonEmptyDocument(unpaired, ProgressListener.EMPTY);
                String documentName = name != null ? (name + " (unpaired)") : "Unpaired Reads";
                saveAndAddDocument(context, unpairedSavingProgress, doc, documentName, "Reads without mates when pairing by name");
            }
            if (duplicateNames.getNumberOfSequences() > 0) {
                DefaultSequenceListDocument doc = buildNonEmptyDocument(duplicateNames, ProgressListener.EMPTY);
                String documentName = name != null ? (name + " (duplicates)") : "Duplicate Reads";
                saveAndAddDocument(context, duplicateSavingProgress, doc, documentName, "Reads that have 3 or more names that look like they pair together or duplicate reads that were not paired");
            }
            // Every read must have landed in exactly one output; a mismatch means the sorted walk
            // lost or duplicated a read.
            int total = duplicateNames.getNumberOfSequences() + unpaired.getNumberOfSequences() + paired.getNumberOfSequences();
            if(total != progressMax) {
                throw new IllegalStateException("expected total=" + progressMax+" but got " + total);
            }
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Pairs reads whose values for the given field are equal. Reads are sorted by the field's
     * string value, and consecutive reads with equal values form a group. A group of one goes to
     * unpaired, a group of two becomes a pair, and a larger group aborts the operation. A read
     * lacking the field makes the comparator throw IllegalStateException. Progress is set at fixed
     * points: 0.25 after sorting, 0.75 after grouping and 1 at the end.
     */
    private void pairByNameSchemeField(final AnnotatedPluginDocument[] documents, ProgressListener progressListener, final PairingContext context, final String key) throws DocumentOperationException {
        SequenceDocument.Alphabet alphabet = requireAlphabet(documents);
        Comparator<SequenceDocument> comparator = Comparator.comparing(o -> {
            if(o.getFieldValue(key) == null) {
                throw new IllegalStateException("Document field '" + key + "' set on a sequence was unexpectedly null.");
            }
            return o.getFieldValue(key).toString();
        });

        long progressMax = SequenceUtilities.getNumberOfSequences(Arrays.asList(documents), alphabet);
        SortingQueue sorter = new SortingQueue(comparator, ProgressListener.EMPTY, (int) progressMax);
        try {
            // Analyze loop
            for(AnnotatedPluginDocument document : documents) {
                List<SequenceDocument> sequences = SequenceUtilities.getSequences(Collections.singletonList(document), alphabet, ProgressListener.EMPTY);
                for(SequenceDocument sequenceDocument : sequences) {
                    sorter.add(sequenceDocument);
                }
            }
            progressListener.setProgress(0.25);
            
            // Pair loop
            SequenceListOnDisk.Builder<SequenceDocument> paired = new SequenceListOnDisk.Builder<SequenceDocument>(false, alphabet, false);
            SequenceListOnDisk.Builder<SequenceDocument> unpaired = new SequenceListOnDisk.Builder<SequenceDocument>(false, alphabet, false);

            List<SequenceDocument> sameKey = new ArrayList<SequenceDocument>();
            SequenceDocument lastSeq = null;
            // The loop runs one step past the last read so the final group is flushed with seq set
            // to null. A read joins the current group when it is the first read or its value
            // equals the previous read's. Example with values A, A, B: the two A reads are
            // collected, B closes the A group as a pair and starts a new group, and the extra step
            // closes B as unpaired.
            for(int i = 0; i <= progressMax; i++) {
                boolean isLast = i == progressMax;
                SequenceDocument seq = isLast ? null : (SequenceDocument) sorter.get();

                // If we are not at the end, have a new sequence, and its key shares the same value as others, keep collecting them
                if(!isLast && seq != null && (lastSeq == null || seq.getFieldValue(key).equals(lastSeq.getFieldValue(key)))) {
                    sameKey.add(seq);
                    lastSeq = seq;
                }
                // We have either hit the end or the sequence's key is different to the previous group, so we have all the sequences for that key now
                else {
                    if(sameKey.size() == 1) {
                        unpaired.addSequence(sameKey.get(0), ProgressListener.EMPTY);
                    }
                    else if(sameKey.size() == 2) {
                        paired.addSequence(sameKey.get(0), ProgressListener.EMPTY);
                        paired.addSequence(sameKey.get(1), ProgressListener.EMPTY);
                    }
                    else {
                        throw new DocumentOperationException(sameKey.size() + " sequences were grouped under field '" + lastSeq.getFieldValue(key) + "', expected 1 or 2.");
                    }
                    sameKey.clear();
                    sameKey.add(seq);
                    lastSeq = seq;
                }
            }
            progressListener.setProgress(0.75);

            String name = documents.length == 1 ? documents[0].getName() : null;

            if(paired.getNumberOfSequences() > 0) {
                DefaultSequenceListDocument doc = buildPairedDocument(context, paired, ProgressListener.EMPTY);
                String documentName = name != null ? (name + " (paired)") : "Paired Reads";
                saveAndAddDocument(context, ProgressListener.EMPTY, doc, documentName, "Reads paired by name scheme field '" + key + "'");
            }
            if(unpaired.getNumberOfSequences() > 0) {
                DefaultSequenceListDocument doc = buildNonEmptyDocument(unpaired, ProgressListener.EMPTY);
                String documentName = name != null ? (name + " (unpaired)") : "Unpaired Reads";
                saveAndAddDocument(context, ProgressListener.EMPTY, doc, documentName, "Reads without mates when pairing by name scheme field '" + key + "'");
            }
            progressListener.setProgress(1);
        }
        catch(IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Decides whether a third read belongs with a tentative pair. With a positional offset, the
     * read needs to match either member at that position. With offset 0, a match is considered
     * only when the pair's names are equal or the read's stripped name equals one of them. In that
     * case looksLikeMates must accept the read against either member's stripped name.
     */
    private boolean pairMatchesName(Pair<SequenceDocument, SequenceDocument> lastPaired, String thisNameWithoutReadSuffix, int offset) {
        String name1 = lastPaired.getItemA().getName();
        String name2 = lastPaired.getItemB().getName();
        if(offset != 0) {
            return namesMatchAt(thisNameWithoutReadSuffix, name1, offset) || namesMatchAt(thisNameWithoutReadSuffix, name2, offset);
        }
        else if (name1.equals(name2) || thisNameWithoutReadSuffix.equals(name1) || thisNameWithoutReadSuffix.equals(name2)) {
            return ReadNames.looksLikeMates(thisNameWithoutReadSuffix, stripReadSuffix(name1)) || ReadNames.looksLikeMates(thisNameWithoutReadSuffix, stripReadSuffix(name2));
        }
        return false;
    }

    /**
     * Compares two names as possible mates. Offset 0 defers to ReadNames.looksLikeMates. Otherwise
     * the names must have equal length and agree everywhere except at the one index named by the
     * offset: offset - 1 from the front, or length + offset from the back. Example: "s1_1" and
     * "s1_2" match at offset 4 or -1, both meaning index 3, but not at offset 2. Identical names
     * also match.
     */
    public static boolean namesMatchAt(String name1, String name2, int offset) {
        if(offset == 0) {
            return ReadNames.looksLikeMates(name1, name2);
        }
        int length = name1.length();
        if(length != name2.length()) return false;
        int offsetToCheck = offset > 0 ? offset-1 : length + offset;
        for(int i = 0; i < length; i++) {
            if(i != offsetToCheck && name1.charAt(i) != name2.charAt(i)){
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps state for the current set of documents being paired
     */
    private static class PairingContext {
        DocumentOperation.OperationCallback callback;
        /**
         * Starts true in automated mode, which turns off the name-mismatch check. In interactive
         * runs it is set after the first warning, so the dialog appears at most once per run.
         */
        boolean namesWarned = RuntimeMode.isAutomated();
        /**
         * Null until the duplicate-name dialog is answered, then holds the user's choice for the
         * rest of this run. pairDocuments treats true as a request to rename every pair.
         */
        Boolean makeUniqueNames;
        SetPairedReadsOptions options;

        private PairingContext(DocumentOperation.OperationCallback callback, SetPairedReadsOptions options) {
            this.options = options;
            this.callback = callback;
        }

        /**
         * Applies the options to the output, then sets its paired data type from the mate count,
         * so the field is in place when the callback receives the document.
         */
        public void addPairedDocument(AnnotatedPluginDocument doc, ProgressListener progressListener) throws DocumentOperationException {
            options.applyToDocument(doc);
            updatePairedDataType(this, doc);
            callback.addDocument(doc, false, progressListener);
        }
    }


    /**
     * Reapplies the distance and orientation settings to existing pairs, one document per subtask,
     * stopping when the user cancels.
     */
    private void applyMatesToDocuments(AnnotatedPluginDocument[] documents, ProgressListener progressListener, final PairingContext context) throws DocumentOperationException {
        CompositeProgressListener operationIterationProgress = new CompositeProgressListener(progressListener, documents.length);
        for (AnnotatedPluginDocument document : documents) {
            operationIterationProgress.beginSubtask();
            if (operationIterationProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            applyMatePairing(context, operationIterationProgress, document);
        }
    }

    /**
     * Rebuilds the mate relations of a document that already implements PairedReads; the cast
     * fails otherwise. An interlaced manager is re-interlaced with the new expected distance and
     * either the kept or the chosen orientation. Otherwise each existing mate link is reset.
     * Keeping orientation preserves the sign of the old expected distance with the new magnitude,
     * so an old -300 with a new distance of 500 gives -500. A chosen orientation gives the lower
     * index of each pair the forward distance and the higher index the reverse distance.
     */
    private void applyMatePairing(PairingContext context, ProgressListener progressListener, AnnotatedPluginDocument document) throws DocumentOperationException {
        CompositeProgressListener documentOperationProgress = new CompositeProgressListener(progressListener, 3);
        SequenceListDocument sequenceList = getSequenceListDocument(document, documentOperationProgress);
        PairedReads pairedReads = (PairedReads) sequenceList;
        documentOperationProgress.beginNextSubtask();
        SequenceDocument.Alphabet alphabet = requireAlphabet(document);
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(Collections.singletonList(document), alphabet, ProgressListener.EMPTY);
        int numSequences = sequences.size();
        PairedReadManager pairedReadManager = pairedReads.getImmutablePairedReadManager();
        // A list with no manager yet gets a fresh one sized to its sequence count.
        if(pairedReadManager == null) {
            pairedReadManager = new PairedReadManager(numSequences);
        }
        if(pairedReadManager.getInterlacedOrientation() != null) {
            pairedReadManager = pairedReadManager.setInterlaced(context.options.getExpectedDistance(), context.options.isKeepExistingOrientation() ? pairedReadManager.getInterlacedOrientation() : context.options.getOrientation());
        } else {
            if(context.options.isKeepExistingOrientation()) {
                int distance = context.options.getExpectedDistance();
                // Both directions of each pair are visited, so each read gets its own signed
                // distance.
                for(int i = 0; i < numSequences; i++) {
                    reportProgress(documentOperationProgress, i, numSequences);
                    int mate = pairedReads.getMateIndex(i);
                    if(mate >= 0) {
                        warnIfNamesDiffer(sequences, i, mate, context);
                        int distanceToMate = pairedReads.getMateExpectedDistance(i) < 0 ? -distance : distance;
                        pairedReadManager = pairedReadManager.setMates(i, mate, distanceToMate);
                    }
                }
            } else {
                int distanceForward = context.options.getForwardMateDistance();
                int distanceReverse = context.options.getReverseMateDistance();
                for(int i = 0; i < numSequences; i++) {
                    reportProgress(documentOperationProgress, i, numSequences);
                    int mate = pairedReads.getMateIndex(i);
                    // The mate > i test handles each pair once, from its lower index.
                    if(mate >= 0 && mate > i) {
                        pairedReadManager = pairedReadManager.setMates(i, mate, distanceForward).setMates(mate, i, distanceReverse);
                    }
                }
            }
        }
        //The paired read manager can only be set on a DefaultSequenceListDocument
        DefaultSequenceListDocument newSequenceList = asDefaultDocument(sequenceList);
        // A DefaultSequenceListDocument comes back as the same object and is changed in place.
        // Other list types are copied into a new document, which needs its own annotated document.
        newSequenceList.setPairedReadsManager(pairedReadManager);
        //if same object we don't need to do anything
        newSequenceList = newSequenceList != sequenceList ? newSequenceList : null;

        documentOperationProgress.beginNextSubtask();
        // A new list is wrapped in a new annotated document, where a null result means the user
        // canceled. An in-place change is saved back to the original document.
        if(newSequenceList != null) {
            AnnotatedPluginDocument newDoc = DocumentUtilities.createAnnotatedPluginDocument(newSequenceList, documentOperationProgress);
            if(newDoc == null) {
                throw new DocumentOperationException.Canceled();
            }
            context.addPairedDocument(newDoc, ProgressListener.EMPTY);
        } else {
            document.saveDocument();
            context.addPairedDocument(document, ProgressListener.EMPTY);
        }
        sequenceList.hashCode();
    }

    /**
     * Returns the argument when it is already a DefaultSequenceListDocument. Otherwise returns a
     * new one holding its nucleotide and amino acid sequences and its name. Callers compare
     * identity with the argument to learn whether a new document was made.
     */
    private static DefaultSequenceListDocument asDefaultDocument(SequenceListDocument doc) {
        if(doc instanceof DefaultSequenceListDocument) {
            return (DefaultSequenceListDocument)doc;
        } else {
            DefaultSequenceListDocument newDoc = DefaultSequenceListDocument.forBothSequenceTypes(doc.getNucleotideSequences(), doc.getAminoAcidSequences());
            copyName(doc, newDoc);
            return newDoc;
        }
    }

    /**
     * Only PluginDocument sources carry a name to copy; for other sources the new document's name
     * is left unset here.
     */
    private static void copyName(SequenceListDocument doc, DefaultSequenceListDocument newDoc) {
        if(doc instanceof PluginDocument) {
            newDoc.setName(((PluginDocument)doc).getName());
        }
    }

    /**
     * Checks for cancellation only when count is a multiple of 1024, for example at 0, 1024 and
     * 2048. A true return from setProgress is turned into a Canceled exception.
     */
    private static void reportProgress(ProgressListener progressListener, int count, int max) throws DocumentOperationException.Canceled {
        if(count % 1024 == 0 && progressListener.setProgress(count / (double)max)) {
            throw new DocumentOperationException.Canceled();
        }
    }

    /**
     * Marks each document's reads as interlaced pairs, one document per subtask.
     */
    private void interlaceDocuments(AnnotatedPluginDocument[] documents, ProgressListener progressListener, final PairingContext context) throws DocumentOperationException {
        CompositeProgressListener operationIterationProgress = new CompositeProgressListener(progressListener, documents.length);
        for (AnnotatedPluginDocument document : documents) {
            operationIterationProgress.beginSubtask();
            if (operationIterationProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            interlaceDocument(context, operationIterationProgress, document);
        }
    }

    /**
     * Treats reads 2k and 2k+1 of a list as mates by giving the list an interlaced manager, which
     * requires an even read count; 7 reads, for example, abort the operation. Only the first 1000
     * reads, that is 500 pairs, have their names checked. In-memory read lists go through
     * ImmutableSequence compaction, while SequenceListOnDisk lists are left as they are. A
     * converted list becomes a new annotated document; an existing DefaultSequenceListDocument is
     * updated and saved in place.
     */
    private void interlaceDocument(PairingContext context, ProgressListener progressListener, AnnotatedPluginDocument document) throws DocumentOperationException {
        CompositeProgressListener documentOperationProgress = new CompositeProgressListener(progressListener, 3);
        SequenceListDocument sequenceList = getSequenceListDocument(document, documentOperationProgress);
        SequenceDocument.Alphabet alphabet = requireAlphabet(document);
        documentOperationProgress.beginNextSubtask();
        int numSequences = SequenceUtilities.getSequences(Collections.singletonList(document), alphabet, ProgressListener.EMPTY).size();
        if(numSequences % 2 != 0) {
            throw new DocumentOperationException("The number of sequences must be even for interlaced pairing, but there are " + numSequences + " sequences in " + document.getName());
        }
        // Offsets of the two mates within each interlaced pair.
        int firstPairedRead = 0;
        int secondPairedRead = 1;
        PairedReadManager pairedReadManager = newPairedReadManager(context, numSequences);
        DefaultSequenceListDocument newSequenceList = asDefaultDocument(sequenceList);
        boolean madeModifications = newSequenceList != sequenceList;
        List sequences = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? newSequenceList.getNucleotideSequences() : newSequenceList.getAminoAcidSequences();
        for(int i = 0; i < Math.min(1000, numSequences); i += 2) {
            warnIfNamesDiffer(sequences, i + firstPairedRead, i + secondPairedRead, context);
        }
        if(!(sequences instanceof SequenceListOnDisk)) {
            if(alphabet == SequenceDocument.Alphabet.NUCLEOTIDE) {
                ImmutableSequence.compactNucleotideSequences(sequences, documentOperationProgress);
            } else {
                ImmutableSequence.compactAminoAcidSequences(sequences, documentOperationProgress);
            }
        }

        documentOperationProgress.beginNextSubtask();
        newSequenceList.setPairedReadsManager(pairedReadManager);
        if(madeModifications) {
            AnnotatedPluginDocument newDoc = DocumentUtilities.createAnnotatedPluginDocument(newSequenceList, documentOperationProgress);
            if(newDoc == null) {
                throw new DocumentOperationException.Canceled();
            }
            context.addPairedDocument(newDoc, ProgressListener.EMPTY);
        } else {
            document.saveDocument();
            newSequenceList.getName();
            context.addPairedDocument(document, ProgressListener.EMPTY);
        }
    }

    /**
     * Sets the paired data type field to Unpaired when the nucleotide mate count is missing or
     * zero, and otherwise to the type chosen in the options.
     */
    private static void updatePairedDataType(PairingContext context, AnnotatedPluginDocument document) {
        Integer numberSequencesWithMates = (Integer)document.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT);
        if(numberSequencesWithMates == null || numberSequencesWithMates == 0) {
            document.setFieldValue(DocumentField.PAIRED_DATA_TYPE_FIELD, AssemblerInput.PairedDataType.Unpaired.getNiceName());
        } else {
            document.setFieldValue(DocumentField.PAIRED_DATA_TYPE_FIELD, context.options.getPairedDataType().getNiceName());
        }
    }

    /**
     * Creates a manager for numSequences reads and calls setInterlaced with the options' expected
     * distance and orientation.
     */
    private PairedReadManager newPairedReadManager(PairingContext context, int numSequences) {
        PairedReadManager pairedReadManager;
        pairedReadManager = new PairedReadManager(numSequences);
        pairedReadManager.setInterlaced(context.options.getExpectedDistance(), context.options.getOrientation());
        return pairedReadManager;
    }

    /**
     * Gives each list a new PairedReadManager sized to its sequence count, without setting any
     * mates here. Each document takes two progress subtasks, one for loading and one for updating.
     * A DefaultSequenceListDocument receives the manager and is saved in place. For other list
     * types, the sequences and name are copied into a new DefaultSequenceListDocument, which is
     * wrapped and added.
     */
    private void markPairedReads(AnnotatedPluginDocument[] documents, ProgressListener progressListener, final PairingContext context) throws DocumentOperationException {
        CompositeProgressListener operationIterationProgress = new CompositeProgressListener(progressListener, documents.length * 2);
        for (AnnotatedPluginDocument document : documents) {
            operationIterationProgress.beginSubtask();
            if (operationIterationProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            SequenceListDocument sequenceList = getSequenceListDocument(document, operationIterationProgress);
            // The alphabet is taken over all documents, so requireAlphabet rejects a mix of
            // nucleotide and protein lists even though each list is handled separately.
            SequenceDocument.Alphabet alphabet = requireAlphabet(documents);
            operationIterationProgress.beginSubtask();
            PairedReadManager pairedReadManager = new PairedReadManager((int) SequenceUtilities.getNumberOfSequences(Collections.singletonList(document), alphabet));
            //If already same class then 'in place', otherwise create a new document
            if(sequenceList instanceof DefaultSequenceListDocument) {
                ((DefaultSequenceListDocument)sequenceList).setPairedReadsManager(pairedReadManager);
                document.saveDocument();
                sequenceList.hashCode();
                context.addPairedDocument(document, ProgressListener.EMPTY);
            } else {
                DefaultSequenceListDocument newDocument = DefaultSequenceListDocument.forBothSequenceTypes(sequenceList.getNucleotideSequences(), sequenceList.getAminoAcidSequences());
                copyName(sequenceList, newDocument);
                AnnotatedPluginDocument newPluginDocument = DocumentUtilities.createAnnotatedPluginDocument(newDocument, operationIterationProgress);
                if(newPluginDocument == null) {
                    throw new DocumentOperationException.Canceled();
                }
                context.addPairedDocument(newPluginDocument, ProgressListener.EMPTY);
            }
        }
    }

    /**
     * Splits every sequence in half into a pair of reads. Sequences must have an even length.
     * @param documents the documents to split sequences from
     * @param progressListener the listener to report progress to
     * @param context the context that keeps state of progress
     * @throws DocumentOperationException on an error
     */
    private void splitIntoPairs(AnnotatedPluginDocument[] documents, ProgressListener progressListener, final PairingContext context) throws DocumentOperationException {
        CompositeProgressListener operationIterationProgress = new CompositeProgressListener(progressListener, documents.length);
        SequenceDocument.Alphabet alphabet = requireAlphabet(documents);
        for(AnnotatedPluginDocument document : documents) {
            if(operationIterationProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            // Each document gets three subtasks: splitting, building the list and saving it.
            CompositeProgressListener documentOperationProgress = new CompositeProgressListener(operationIterationProgress, 3);
            List<SequenceDocument> sequences = SequenceUtilities.getSequences(Collections.singletonList(document), alphabet, ProgressListener.EMPTY);
            SequenceListOnDisk.Builder<SequenceDocument> builder = new SequenceListOnDisk.Builder<SequenceDocument>(false, alphabet, false);
            for(int i = 0; i < sequences.size(); i++) {
                reportProgress(documentOperationProgress, i, sequences.size());
                SequenceDocument sequence = sequences.get(i);
                // An odd length anywhere aborts the whole operation, including documents not yet
                // processed.
                if(sequence.getSequenceLength() % 2 != 0) {
                    throw new DocumentOperationException("Sequence lengths must be even numbers but sequence "+sequence.getName()+" has length "+sequence.getSequenceLength());
                }
                // The halves are added back to back, so the interlaced manager set by
                // buildPairedDocument pairs them. A length of 10 yields [0,5) with suffix /1 and
                // [5,10) with suffix /2.
                builder.addSequence(SequenceCropping.cropWithSuffix(sequence, new Interval(0, sequence.getSequenceLength() / 2), "/1"), ProgressListener.EMPTY);
                builder.addSequence(SequenceCropping.cropWithSuffix(sequence, new Interval(sequence.getSequenceLength() / 2, sequence.getSequenceLength()), "/2"), ProgressListener.EMPTY);
            }

            documentOperationProgress.beginNextSubtask();
            DefaultSequenceListDocument newDocument = buildPairedDocument(context, builder, documentOperationProgress);
            documentOperationProgress.beginNextSubtask();
            saveAndAddDocument(context, documentOperationProgress, newDocument, document.getName()+" Paired Reads", "Paired reads created from " + document.getName() + " by splitting");
        }
    }


    /**
     * Splits each read at an internal linker into two mates. A linker that starts within margin
     * bases of the start, or ends within margin bases of the end, leaves one usable piece, which
     * goes to the single-reads output. A read without a linker goes to the without-linker output.
     * Example with length 100 and margin 5: a linker at [40,60) gives mates [0,40) /1 and [60,100)
     * /2, while a linker at [2,22) keeps only [22,100). Documents where no read contained the
     * linker produce no output and cause an error once all documents are done.
     */
    private void pairByLinker(AnnotatedPluginDocument[] documents, ProgressListener progressListener, final PairingContext context) throws DocumentOperationException {
        CompositeProgressListener operationIterationProgress = new CompositeProgressListener(progressListener, documents.length);
        // The linker is upper-cased before it is handed to PrimerAndLinkerFinder along with the
        // allowed mismatch count.
        final String linkerSequence = context.options.getLinkerSequence().toUpperCase();
        final int maxMismatches = context.options.getMaxLinkerMismatches();
        final List<String> noLinkerFound = new ArrayList<String>();
        // These counters are declared outside the document loop, so progress messages show running
        // totals over all documents processed so far.
        int documentsWithLinker = 0;
        int sequencesWithLinkerAtEnd = 0;
        int sequencesWithNoLinker = 0;
        int margin = context.options.getLinkerEndHandling().getEndMargin();
        boolean fastaFormat = false;
        SequenceDocument.Alphabet alphabet = requireAlphabet(documents);

        PrimerAndLinkerFinder primerAndLinkerFinder = new PrimerAndLinkerFinder(linkerSequence, maxMismatches, true, true);

        for (AnnotatedPluginDocument document : documents) {
            operationIterationProgress.beginSubtask();

            SequenceListOnDisk.Builder<SequenceDocument> documentsWithLinkers = new SequenceListOnDisk.Builder<SequenceDocument>(fastaFormat, alphabet, false);
            SequenceListOnDisk.Builder<SequenceDocument> documentsWithoutMates = new SequenceListOnDisk.Builder<SequenceDocument>(fastaFormat, alphabet, false);
            SequenceListOnDisk.Builder<SequenceDocument> removedDocuments = new SequenceListOnDisk.Builder<SequenceDocument>(fastaFormat, alphabet, false);

            if (operationIterationProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            // Per document, weight 14 goes to scanning and six equal steps go to saving. The else
            // branches below advance a step when an output is skipped, so later saves land in
            // their intended subtask.
            CompositeProgressListener documentOperationProgress = new CompositeProgressListener(operationIterationProgress, new double[]{14, 1, 1, 1, 1, 1, 1});
            List<SequenceDocument> sequences = SequenceUtilities.getSequences(Collections.singletonList(document), alphabet, ProgressListener.EMPTY);
            long start = Logs.start();
            for (int i = 0; i < sequences.size(); i++) {
                //Update progress every '100' sequences. Cancel if user pressed cancel
                if (i % 100 == 0) {
                    // Every 100 reads, progress and running counts are reported, and a true return
                    // from setProgress cancels the operation.
                    if (documentOperationProgress.setProgress(i, sequences.size())) {
                        throw new DocumentOperationException.Canceled();
                    }
                    documentOperationProgress.setMessage(String.format("Linker: Found" +
                            " in %,d sequences." +
                            " Found at end of %,d sequences." +
                            " Not found in %,d sequences",
                            documentsWithLinker,
                            sequencesWithLinkerAtEnd,
                            sequencesWithNoLinker)
                    );
                }

                SequenceDocument sequence = sequences.get(i);
                PrimerAndLinkerFinder.LinkerMatch linkerResult = primerAndLinkerFinder.findLinker(sequence
                        .getCharSequence());
                if (linkerResult != null) {
                    Interval interval = linkerResult.interval;
                    // Linker close to the start: the part after it is kept as a single read.
                    if(interval.getMin() < margin) {
                        sequencesWithLinkerAtEnd++;
                        SequenceDocument cropped = SequenceCropping.cropWithSuffix(sequence, new Interval(interval.getMaxExclusive(), sequence.getSequenceLength()), "");
                        documentsWithoutMates.addSequence(cropped, ProgressListener.EMPTY);
                    } else if(interval.getMaxExclusive() > sequence.getSequenceLength() - margin) {
                        // Linker close to the end: the part before it is kept as a single read.
                        sequencesWithLinkerAtEnd++;
                        SequenceDocument cropped = SequenceCropping.cropWithSuffix(sequence, new Interval(0, interval.getMin()), "");
                        documentsWithoutMates.addSequence(cropped, ProgressListener.EMPTY);
                    } else {

                        //trim the linker and create 2 sequences
                        int start1 = 0;
                        // Linker in the middle: the two flanks become mates and are added side by
                        // side so the interlaced manager pairs them.
                        int end1 = interval.getMin();
                        documentsWithLinker++;

                        SequenceDocument trimmed1 = SequenceCropping.cropWithSuffix(sequence, new Interval(start1, end1), "/1");
                        int start2 = interval.getMaxExclusive();
                        int end2 = sequence.getSequenceLength();
                        SequenceDocument trimmed2 = SequenceCropping.cropWithSuffix(sequence, new Interval(start2, end2), "/2");

                        documentsWithLinkers.addSequence(trimmed1, ProgressListener.EMPTY);
                        documentsWithLinkers.addSequence(trimmed2, ProgressListener.EMPTY);
                    }
                } else {
                    //no linker found
                    removedDocuments.addSequence(sequence, ProgressListener.EMPTY);
                    sequencesWithNoLinker++;
                }
            }
            Logs.duration(start, 0, "find linkers");

            documentOperationProgress.beginNextSubtask();

            // If nothing was split or trimmed, the linker was absent from every read. The document
            // name is recorded and its without-linker reads are not saved.
            if (documentsWithLinkers.getNumberOfSequences() == 0 && documentsWithoutMates.getNumberOfSequences() == 0) {
                noLinkerFound.add(document.getName());
            } else {
                if (documentsWithLinkers.getNumberOfSequences() != 0) {
                    documentOperationProgress.setMessage(String.format("Saving." +
                            " Linker: Found in %,d sequences." +
                            " Found at end of %,d sequences." +
                            " Not found in %,d sequences",
                            documentsWithLinker,
                            sequencesWithLinkerAtEnd,
                            sequencesWithNoLinker)
                    );
                    DefaultSequenceListDocument listDocument = buildPairedDocument(
                            context,
                            documentsWithLinkers,
                            ProgressListener.EMPTY
                    );
                    saveAndAddDocument(
                            context,
                            documentOperationProgress,
                            listDocument,
                            document.getName() + " Paired Reads",
                            "Paired reads created from " + document.getName() + " by linker");
                }
                documentOperationProgress.beginNextSubtask();
                if (documentsWithoutMates.getNumberOfSequences() != 0) {
                    DefaultSequenceListDocument listDocument = buildNonEmptyDocument(
                            (SequenceListOnDisk.Builder)documentsWithoutMates, ProgressListener.EMPTY
                    );
                    saveAndAddDocument(
                            context,
                            documentOperationProgress,
                            listDocument,
                            document.getName() + " Single Reads",
                            "Reads from " + document.getName() + " which "
                                    + "contained linker at one end of the sequence."
                    );
                } else {
                    documentOperationProgress.beginNextSubtask();
                }

                documentOperationProgress.beginNextSubtask();
                if (removedDocuments.getNumberOfSequences() != 0) {
                    DefaultSequenceListDocument listDocument = buildNonEmptyDocument(
                            (SequenceListOnDisk.Builder)removedDocuments, ProgressListener.EMPTY
                    );
                    saveAndAddDocument(
                            context,
                            documentOperationProgress,
                            listDocument,
                            document.getName() + " Without Linker",
                            "Reads from " + document.getName() + " which " + "didn't contain linker"
                    );
                } else {
                    documentOperationProgress.beginNextSubtask();
                }
            }
        }
        // Errors are raised after the loop, so outputs from the other inputs have already been
        // added. The message depends on whether every document or only some lacked the linker.
        if (!noLinkerFound.isEmpty()) {
            if(noLinkerFound.size() == documents.length) {
                throw new DocumentOperationException("The linker was not found in any of the sequences");
            } else {
                throw new DocumentOperationException("The linker was not found in documents " + StringUtilities.humanJoin(noLinkerFound));
            }
        }
    }

    /**
     * SequenceUtilities.getAlphabet yields null for a mixture of nucleotide and amino acid
     * sequences, which is rejected here. Varargs lets callers pass either one document or an
     * array.
     */
    private static SequenceDocument.Alphabet requireAlphabet(AnnotatedPluginDocument... document) throws DocumentOperationException {
        SequenceDocument.Alphabet result = SequenceUtilities.getAlphabet(document);
        if (result == null) {
            throw new DocumentOperationException("Paired reads does not support a mixture of Nucleotide and Amino Acid Sequences");
        }
        return result;
    }

    /**
     * Sets the name and description of the document, then adds it to the results.
     * @param context the context for the set paired reads operation
     * @param _progressListener the progress listener to report progress to
     * @param document the document to save
     * @param name the name to save the document as
     * @param description the description to save the document with
     * @throws DocumentOperationException if an error occurs
     */
    private void saveAndAddDocument(PairingContext context, ProgressListener _progressListener,
                                    DefaultSequenceListDocument document, String name, String description) throws DocumentOperationException {
        // The name is set on the list before it is wrapped, and the description is set on the
        // wrapper. A null wrapper means the user canceled.
        document.setName(name);
        CompositeProgressListener progressListener = new CompositeProgressListener(_progressListener, 2);
        AnnotatedPluginDocument doc = DocumentUtilities.createAnnotatedPluginDocument(document, progressListener);
        if(doc == null) {
            throw new DocumentOperationException.Canceled();
        }
        doc.setFieldValue(DocumentField.DESCRIPTION_FIELD, description);
        progressListener.beginNextSubtask();
        context.addPairedDocument(doc, progressListener);
    }

    /**
     * Builds the list and gives it an interlaced manager sized to the builder's count, so callers
     * must add mates as adjacent pairs.
     */
    private DefaultSequenceListDocument buildPairedDocument(PairingContext context, SequenceListOnDisk.Builder<SequenceDocument> builder, ProgressListener progressListener) throws DocumentOperationException {
        DefaultSequenceListDocument doc = builder.toSequenceListDocument(progressListener);
        doc.setPairedReadsManager(newPairedReadManager(context, builder.getNumberOfSequences()));
        return doc;
    }

    /**
     * Rejects an empty builder with a DocumentOperationException. Outputs that do not get a pair
     * manager, such as unpaired or duplicate reads, are built here.
     */
    private DefaultSequenceListDocument buildNonEmptyDocument(SequenceListOnDisk.Builder<SequenceDocument> builder, ProgressListener _progressListener) throws DocumentOperationException {
        if (builder.getNumberOfSequences() == 0) {
            throw new DocumentOperationException("Can't create paired reads from sequence lists which contain no sequences");
        }
        return builder.toSequenceListDocument(_progressListener);
    }

    /**
     * Pairs sequence lists whose names differ only in the character at the configured position.
     * @param documents the documents to pair
     * @param progressListener the progress listener to report progress to
     * @param context the context that keeps track of the paired operation
     * @throws DocumentOperationException if an error occurs
     */
    private void pairByListName(final AnnotatedPluginDocument[] documents,
                                ProgressListener progressListener,
                                final PairingContext context) throws DocumentOperationException {
        // Two lists are paired directly, whatever their names. With more lists, each name is
        // reduced to the character at the configured index, where a negative index counts from the
        // end (-1 is the last character). Exactly two distinct characters must appear there, and
        // names must be unique. Lists are then matched by swapping that character. With index -1,
        // the names libA, libB, l2A and l2B pair as l2A with l2B and libA with libB, taken in the
        // TreeMap's sorted order.
        if (documents.length == 2) {
            pairDocuments(documents[0], documents[1], progressListener, context);
        } else {
            final int stringIndex = context.options.getPairingCharacterIndex();
            // One subtask is allotted per expected pair, documents.length / 2.
            CompositeProgressListener operationIterationProgress = new CompositeProgressListener(progressListener, documents.length / 2);
            final Map<String, AnnotatedPluginDocument> documentMap = new TreeMap<String, AnnotatedPluginDocument>();
            Character pairingCharacter1 = null;
            Character pairingCharacter2 = null;
            for (AnnotatedPluginDocument document : documents) {
                String name = document.getName();
                // The length check applies to non-negative indexes. Positions in messages are
                // reported 1-based, as stringIndex + 1.
                if (name.length() <= stringIndex) {
                    throw new DocumentOperationException("Sequence list " + name + " is not long enough to pair reads by sequence list name at position " + (stringIndex + 1));
                }
                int stringIndexToCheck = stringIndex < 0 ? (name.length() + stringIndex) : stringIndex;
                char currentPairingCharacter = name.charAt(stringIndexToCheck);
                if (pairingCharacter1 == null) {
                    pairingCharacter1 = currentPairingCharacter;

                } else if (pairingCharacter1 != currentPairingCharacter) {
                    if (pairingCharacter2 == null) {
                        pairingCharacter2 = currentPairingCharacter;
                    } else if (currentPairingCharacter != pairingCharacter2) {
                        throw new DocumentOperationException("There are more than 2 different characters in sequence list names at position " + (stringIndex + 1) + " Characters are " + pairingCharacter1 + "," + pairingCharacter2 + "," + currentPairingCharacter);
                    }
                }
                if (documentMap.containsKey(name)) {
                    throw new DocumentOperationException("There are 2 different sequence lists called " + name);
                }
                documentMap.put(name, document);
            }
            if (pairingCharacter1 == null || pairingCharacter2 == null) {
                throw new DocumentOperationException("There are not 2 different characters in the sequence list names at position " + (stringIndex + 1));
            }
            // Takes the smallest remaining name, builds its partner by replacing the pairing
            // character with the other one, and removes both before pairing. A missing partner
            // aborts the operation, even if other pairs were already added.
            while (!documentMap.isEmpty()) {
                String name = documentMap.keySet().iterator().next();
                int stringIndexToCheck = stringIndex < 0 ? (name.length() + stringIndex) : stringIndex;
                char currentChar = name.charAt(stringIndexToCheck);
                char ultimateCharacter = currentChar == pairingCharacter1 ? pairingCharacter2 : pairingCharacter1;
                String ultimateName = name.substring(0, stringIndexToCheck) + ultimateCharacter + name.substring(stringIndexToCheck + 1);
                AnnotatedPluginDocument doc1 = documentMap.get(name);
                AnnotatedPluginDocument doc2 = documentMap.get(ultimateName);
                if(doc2 == null) {
                    throw new DocumentOperationException("There is no matching sequence list for " + name+". Can't find " + ultimateName);
                }
                documentMap.remove(name);
                documentMap.remove(ultimateName);

                operationIterationProgress.beginSubtask();

                pairDocuments(doc1, doc2, operationIterationProgress, context);
            }
        }
    }

    /**
     * Loads the underlying document, reporting failures as DocumentOperationException, and casts
     * it to a sequence list.
     */
    private static SequenceListDocument getSequenceListDocument(AnnotatedPluginDocument document1, ProgressListener progressListener) throws DocumentOperationException {
        return (SequenceListDocument) document1.getDocumentOrThrow(false, progressListener, DocumentOperationException.class);
    }

    /**
     * Pair two documents into one interlaced paired read list.
     * @param _doc1 the first document to pair
     * @param _doc2 the second document to pair
     * @param progressListener A listener for progress. This will be split into six subtasks by this method.
     * @param context the context that keeps track of the paired read operation
     * @throws DocumentOperationException if an error occurs
     */
    private void pairDocuments(AnnotatedPluginDocument _doc1, AnnotatedPluginDocument _doc2,
                                      ProgressListener progressListener,
                                      final PairingContext context) throws DocumentOperationException {
        AnnotatedPluginDocument doc1 = _doc1;
        AnnotatedPluginDocument doc2 = _doc2;
        // The list whose name sorts first supplies the even positions of the interlaced result.
        // For example, R1 sorts before R2, so R1 reads land at 0, 2, 4.
        if (_doc1.getName().compareTo(_doc2.getName()) > 0) {
            doc2 = _doc1;
            doc1 = _doc2;
        }

        CompositeProgressListener operationIterationProgress = new CompositeProgressListener(progressListener, new double[]{1, 1, 20, 1, 1, 1});
        SequenceListDocument sequenceList1 = getSequenceListDocument(doc1, operationIterationProgress);
        operationIterationProgress.beginNextSubtask();
        SequenceListDocument sequenceList2 = getSequenceListDocument(doc2, operationIterationProgress);
        operationIterationProgress.beginNextSubtask();
        //Assume nucleotide unless the first list contains amino acid sequences
        SequenceDocument.Alphabet alphabet = sequenceList1.getAminoAcidSequences().isEmpty() ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN;

        List<? extends SequenceDocument> sequenceList1Sequences = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? sequenceList1.getNucleotideSequences() : sequenceList1.getAminoAcidSequences();
        List<? extends SequenceDocument> sequenceList2Sequences = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? sequenceList2.getNucleotideSequences() : sequenceList2.getAminoAcidSequences();
        // When both read lists are SequenceListOnDisk, the result can be interlaced directly from
        // them instead of copying every read through the builder.
        boolean sequencesAllOnDisk = sequenceList1Sequences instanceof SequenceListOnDisk && sequenceList2Sequences instanceof SequenceListOnDisk;

        // The lists must have the same read count; read i of one is mated with read i of the
        // other.
        if (sequenceList1Sequences.size() != sequenceList2Sequences.size()) {
            throw new DocumentOperationException(
                    doc1.getName() + " and " + doc2.getName()
                            + " have different numbers of sequences so can't be paired");
        }

        SequenceListOnDisk.Builder<SequenceDocument> paired =
                new SequenceListOnDisk.Builder<SequenceDocument>(false, alphabet, false);

        int size = sequenceList1Sequences.size();
        // Each pass builds the pair for index i. Name checks and duplicate-name renaming run on
        // the first 1000 pairs, and on every pair once the user has chosen to make names unique.
        for (int i = 0; i < size; i++) {
            reportProgress(operationIterationProgress, i, size);
            List<SequenceDocument> current = new ArrayList<SequenceDocument>(2);
            current.add(sequenceList1Sequences.get(i));
            current.add(sequenceList2Sequences.get(i));
            if(i < 1000){
                warnIfNamesDiffer(current, 0, 1, context);
            }
            boolean force = Boolean.TRUE.equals(context.makeUniqueNames);
            if(i < 1000 || force) {
                makeNamesUnique(current, 0, 1, context, true);
            }
            paired.addSequence(current.get(0), ProgressListener.EMPTY);
            paired.addSequence(current.get(1), ProgressListener.EMPTY);
            // With both lists on disk and no forced renaming, the builder stops after pair 1000
            // and is dropped. The interlaced copy below then builds the result.
            if(sequencesAllOnDisk && i >= 1000 && !force) {
                paired = null;
                break;
            }
        }

        // The manager covers both lists, size * 2 reads.
        PairedReadManager pairedReadManager = newPairedReadManager(context, size * 2);

        operationIterationProgress.beginNextSubtask();

        DefaultSequenceListDocument newDocument;
        if(paired != null) {
            newDocument = buildNonEmptyDocument(paired, operationIterationProgress);
        } else {
            //Only reached when both lists are on disk
            List<SequenceDocument> paired1 = SequenceListOnDisk.createInterlaced((SequenceListOnDisk) sequenceList1Sequences, (SequenceListOnDisk) sequenceList2Sequences, ProgressListener.EMPTY);
            newDocument = DefaultSequenceListDocument.forBothSequenceTypes(paired1, ProgressListener.EMPTY);
        }
        newDocument.setPairedReadsManager(pairedReadManager);
        operationIterationProgress.beginNextSubtask();
        newDocument.setPairedReadsManager(pairedReadManager);
        String name;
        name = commonPairName(doc1, doc2);
        newDocument.setName(name);

        AnnotatedPluginDocument newAnnotatedPluginDocument = DocumentUtilities.createAnnotatedPluginDocument(newDocument, operationIterationProgress);
        if(newAnnotatedPluginDocument == null) {
            throw new DocumentOperationException.Canceled();
        }
        newAnnotatedPluginDocument.setFieldValue(DocumentField.DESCRIPTION_FIELD, "Paired reads created from " + doc1.getName() + " and " + doc2.getName());
        operationIterationProgress.beginNextSubtask();
        context.addPairedDocument(newAnnotatedPluginDocument, operationIterationProgress);
        // Originals are removed only after the paired list is added, and never when running from a
        // script.
        if(context.options.isDeleteOriginals() && !PluginUtilities.isRunningFromScript()) {
            removeFromDatabase(doc1);
            removeFromDatabase(doc2);
        }
    }

    /**
     * Only documents held by a writable database are removed; others are left alone. A database
     * failure becomes a DocumentOperationException.
     */
    private static void removeFromDatabase(AnnotatedPluginDocument doc) throws DocumentOperationException {
        DatabaseService databaseService = doc.getDatabase();
        if(databaseService instanceof WritableDatabaseService) {
            WritableDatabaseService writableDatabaseService = (WritableDatabaseService)databaseService;
            try {
                writableDatabaseService.removeDocument(doc, ProgressListener.EMPTY);
            }catch(DatabaseServiceException e) {
                throw new DocumentOperationException(e);
            }
        }
    }

    /**
     * Names a pair of lists. Equal-length names that differ in at most one position yield their
     * common characters, minus one trailing underscore, trimmed: reads_1 and reads_2 give reads.
     * Otherwise a common prefix of at least three characters is used, so abcX and abcYZ give abc.
     * Anything shorter falls back to Paired Reads.
     */
    private static String commonPairName(AnnotatedPluginDocument _doc1, AnnotatedPluginDocument _doc2) {
        String name1 = _doc1.getName();
        String name2 = _doc2.getName();
        if (name1.length() == name2.length()) {
            StringBuilder commonPartOfName = new StringBuilder();
            for (int i = 0; i < name1.length(); i++) {
                if (name1.charAt(i) == name2.charAt(i)) {
                    commonPartOfName.append(name1.charAt(i));
                }
            }
            if (commonPartOfName.length() >= name1.length() - 1) {
                String nameString = commonPartOfName.toString();
                //remove trailing underscore as that was most likely a separator
                if (nameString.endsWith("_")) {
                    nameString = nameString.substring(0, nameString.length() - 1);
                }
                return nameString.trim();
            }
        }
        //couldn't find name similar enough
        //find common prefix
        StringBuilder commonPrefix = new StringBuilder();
        for (int i = 0; i < name1.length() && i < name2.length(); i++) {
            if (name1.charAt(i) == name2.charAt(i)) {
                commonPrefix.append(name1.charAt(i));
            } else {
                break;
            }
        }
        if (commonPrefix.length() >= 3) {
            return commonPrefix.toString();
        } else {
            return "Paired Reads";
        }
    }

    /**
     * Checks one pair of reads by index. It does nothing when name checking is off or a warning
     * has already been given in this run. Otherwise it warns when looksLikeMates rejects the
     * stripped names.
     */
    private void warnIfNamesDiffer(List<? extends SequenceDocument> current, int first, int second, PairingContext context) throws DocumentOperationException {
        if(!context.options.isCheckMateNames()) {
            return;
        }
        if(context.namesWarned) {
            return;
        }
        SequenceDocument doc1 = current.get(first);
        SequenceDocument doc2 = current.get(second);
        String name1 = doc1.getName();
        String name2 = doc2.getName();
        if(!ReadNames.looksLikeMates(stripReadSuffix(name1), stripReadSuffix(name2))) {
            warnNameMismatch(name1, name2, context);
        }
    }

    /**
     * Non-interactive runs fail on the first mismatch. Interactive runs set namesWarned before
     * showing the dialog, so later mismatches pass silently. A null result or Continue proceeds,
     * and any other answer cancels.
     */
    private void warnNameMismatch(String name1, String name2, PairingContext context) throws DocumentOperationException {
        if(context.namesWarned) {
            return;
        }
        String warning = "'"+name1+"' does not have a name that looks like it should be paired with '"+name2+"'.";
        if(!context.options.isInteractive()) {
            throw new DocumentOperationException(warning);
        } else {
            context.namesWarned = true;
        }
        String message = warning+"<br><br>Do you want to continue to pair these sequences anyway?";
        String cancelOption = "Cancel";
        String continueOption = "Continue";
        Object result = Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(
                new String[]{continueOption, cancelOption}, "Sequence Names Don't Match"),
                message, "PairReadsSequenceNamesDontMatch",  "Don't show this again");
        if(result != null && !continueOption.equals(result)) {
            throw new DocumentOperationException.Canceled();
        }
    }

    /**
     * Appends /1 and /2 to a pair whose stripped names are identical, when the option is on.
     * Interactive runs ask once and keep the answer in the context; non-interactive runs rename
     * without asking. When force is set, or either read is not Renamable, both reads are copied
     * and the copies replace the originals in the list, leaving the input sequences untouched.
     */
    private void makeNamesUnique(List<SequenceDocument> current, int first, int second, PairingContext context, boolean force) {
        if(!context.options.isMakeDuplicateNamesUnique()) {
            return;
        }
        SequenceDocument doc1 = current.get(first);
        SequenceDocument doc2 = current.get(second);
        String name1 = doc1.getName();
        String name2 = doc2.getName();
        if(!stripReadSuffix(name1).equals(stripReadSuffix(name2))){
            return;
        }
        if(context.options.isInteractive()) {
            if(context.makeUniqueNames == null) {
                String makeUniqueNamesOption = "Make names unique";
                Dialogs.DialogOptions options = new Dialogs.DialogOptions(
                        new String[]{makeUniqueNamesOption, "Leave as duplicates"}, "Duplicate Names");
                String message = "Sequences being paired have identical names ('"+name1+"' and '"+name2+"').<br><br>";
                message+="Would you like to append /1 and /2 to all duplicate names in order to make them unique?";
                Object result = Dialogs.showDialogWithRememberMyPreference(options, message,
                        "appendNameSuffixIfMateNamesAreNotUnique", "Remember my preference");
                context.makeUniqueNames = makeUniqueNamesOption.equals(result);
            }
            if(!context.makeUniqueNames) {
                return;
            }
        }
        boolean renameInPlace = !force && doc1 instanceof Renamable && doc2 instanceof Renamable;

        if(!renameInPlace) {
            doc1 = SequenceUtilities.createSequenceCopy(doc1);
            doc2 = SequenceUtilities.createSequenceCopy(doc2);
        }
        doc1 = appendNameSuffix(doc1, "/1");
        doc2 = appendNameSuffix(doc2, "/2");
        if(!renameInPlace) {
            current.set(first, doc1);
            current.set(second, doc2);
        }
    }

    /**
     * An ImmutableSequence gets a renamed copy. Other types are renamed in place after their
     * suffixes are stripped, keeping a trailing " (reversed)". For example, "read7 length=150
     * (reversed)" with /1 becomes "read7/1 (reversed)". Non-immutable types must be Renamable, or
     * the cast fails.
     */
    private static SequenceDocument appendNameSuffix(SequenceDocument doc1, String suffix) {
        if(doc1 instanceof ImmutableSequence) {
            return ((ImmutableSequence)doc1).createCopyWithNameSuffix(suffix);
        } else {
            String originalName = doc1.getName();
            String withoutLength = stripReadSuffix(originalName);
            String name = withoutLength + suffix;
            if(originalName.endsWith(" (reversed)")) {
                name+=" (reversed)";
            }
            ((Renamable)doc1).setName(name);
            return doc1;
        }
    }

    /**
     * Removes a trailing " (reversed)", then cuts at the first " length=", or at "length=" if that
     * is absent; a marker at index 0 is left alone. For example, "abc length=100" gives "abc" and
     * "abclength=5" gives "abc".
     */
    private static String stripReadSuffix(String name1) {
        String expectedSuffix = " (reversed)";
        if(name1.endsWith(expectedSuffix)) {
            name1 = name1.substring(0, name1.length()-expectedSuffix.length());
        }
        int lengthIndex = name1.indexOf(" length=");
        if(lengthIndex > 0) {
            return name1.substring(0, lengthIndex);
        } else {
            lengthIndex = name1.indexOf("length=");
            if(lengthIndex > 0) {
                return name1.substring(0, lengthIndex);
            }
        }
        return name1;
    }


    /**
     * Documents are loaded inside the operation, through getDocumentOrThrow and
     * SequenceUtilities.getSequences, rather than before it runs.
     */
    @Override
    public boolean loadDocumentsBeforeRunningOperation() {
        return false;
    }
}
