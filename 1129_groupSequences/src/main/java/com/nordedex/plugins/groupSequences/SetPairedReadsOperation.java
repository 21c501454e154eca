/*
 * Links reads as paired-end mates inside sequence list documents, using one of several strategies
 * picked from the options. performOperation first merges loose sequence documents into one list,
 * duplicates the inputs in batch mode and converts import-time options. It then dispatches to one
 * strategy: pairing by a single varying character in read names (found by scanning and externally
 * sorting the names), by a naming-scheme field, by pairs of lists whose names differ at one
 * position, by clearing, interlacing or re-spacing existing mates, by cutting reads at a linker,
 * or by halving each read. Lists that get a PairedReadManager from createPairedReadManager are
 * filled with both mates of each pair back to back. Every result passes through
 * PairingContext.addDocument, and that shared context also remembers dialog answers for the whole
 * run.
 */
package com.nordedex.plugins.groupSequences;

import com.nordedex.blast.PrimerAndLinkerFinder;
import com.nordedex.fileimportexport.SetPairedReadOptionsDuringImport;
import com.nordedex.geneious.common.documents.tables.ListOnDisk;
import com.nordedex.geneious.common.privateapi.RunContext;
import com.nordedex.geneious.common.sorting.ExternalSortedCollection;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.privateApi.readsnaming.model.NamingSchemeClassification;
import com.nordedex.geneious.publicapi.components.Dialogs;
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
import com.nordedex.utilities.FeatureToggles;
import com.nordedex.utilities.MateNames;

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

import javax.annotation.Nonnull;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class SetPairedReadsOperation extends DocumentOperation{
    @Override
    public GeneiousActionOptions getActionOptions() {
        // Listed in the Sequence main menu at position 0.4099 and offered only to licensed users;
        // the icon set covers sizes from 16 to 64 pixels.
        return new GeneiousActionOptions("Set Paired Reads...", "Select 2 or more sequences or sets of sequences to group them together as paired end reads.",
                IconUtilities.getIcons("pairedReads16.png", "pairedReads24.png", "pairedReads32.png", "pairedReads48.png", "pairedReads64.png")).setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.4099).setLicensedOnly(true);
    }

    @Override
    public String getHelp() {
        return "Select one or more sequence list documents to link their reads as paired end reads.";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Nucleotide sequences are always accepted, from one document up to Integer.MAX_VALUE; a
        // protein signature is added only while the protein-reads feature toggle is on.
        List<DocumentSelectionSignature> result = new ArrayList<>();
        result.add(DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE));
        if(FeatureToggles.isProteinReadsEnabled()) {
            result.add(DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE));
        }
        return result.toArray(new DocumentSelectionSignature[result.size()]);
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // SetPairedReadsOptions receives the selected documents as a list; getGeneralOptions below
        // builds the same options type from an empty list.
        return new SetPairedReadsOptions(Arrays.asList(documents));
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return new SetPairedReadsOptions(Collections.<AnnotatedPluginDocument>emptyList());
    }

    /**
     * Runs GroupSequencesDocumentOperation with its own default options and no progress reporting,
     * and requires exactly one output document; any other count throws IllegalStateException
     * rather than a DocumentOperationException.
     */
    private AnnotatedPluginDocument groupSequences(List<AnnotatedPluginDocument> documentList) throws DocumentOperationException {
        DocumentOperation operation = new GroupSequencesDocumentOperation();
        List<AnnotatedPluginDocument> list = operation.performOperation(documentList, ProgressListener.EMPTY, operation.getOptions(documentList));
        if(list.size() != 1) {
            throw new IllegalStateException("Group sequences did not produce 1 document.");
        }
        return list.get(0);
    }

    /**
     * Splits the selection into documents that DocumentType.isSequence accepts and everything
     * else. It merges the former into one list named "Sequences" and appends it after the others,
     * so the order changes: [listA, seq1, seq2] becomes [listA, Sequences]. With no such
     * documents, the other documents come back in their original order in a new array.
     */
    private AnnotatedPluginDocument[] groupSequenceDocuments(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        List<AnnotatedPluginDocument> result = new ArrayList<>();
        List<AnnotatedPluginDocument> sequences = new ArrayList<>();
        for (AnnotatedPluginDocument document : documents) {
            if(DocumentType.isSequence(document)) {
                sequences.add(document);
            }
            else {
                result.add(document);
            }
        }
        if(sequences.size() > 0) {
            AnnotatedPluginDocument document = groupSequences(sequences);
            document.setName("Sequences");
            result.add(document);
        }
        return result.toArray(new AnnotatedPluginDocument[result.size()]);
    }

    @Override
    public void performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener callback, Options _options, SequenceSelection sequenceSelection, OperationCallback operationCallback) throws DocumentOperationException {
        // Grouping runs before anything else so every strategy below sees list documents rather
        // than single sequences; the merged list is the output of the group operation, not one of
        // the input documents.
        annotatedDocuments = groupSequenceDocuments(annotatedDocuments);

        // In batch mode each document is replaced by DocumentUtilities.duplicateDocument(...,
        // false). Strategies that save changes back into a document (setMatesOnDocument,
        // interlaceDocument, assignPairedReadsManagers) therefore act on these duplicates.
        if(RunContext.isBatchMode()) {
            AnnotatedPluginDocument[] docs = new AnnotatedPluginDocument[annotatedDocuments.length];
            for (int i = 0; i < annotatedDocuments.length; i++) {
                docs[i] = DocumentUtilities.duplicateDocument(annotatedDocuments[i], false);
            }
            annotatedDocuments = docs;
        }

        // Import-time options are wrapped into SetPairedReadsOptions using the documents as
        // grouped above; the cast below requires every other caller to pass SetPairedReadsOptions,
        // or it fails with ClassCastException.
        if(_options instanceof SetPairedReadOptionsDuringImport) {
            _options = new SetPairedReadsOptions((SetPairedReadOptionsDuringImport)_options, Arrays.asList(annotatedDocuments));
        }

        SetPairedReadsOptions options = (SetPairedReadsOptions)_options;
        // One context per run, so the name-mismatch warning and the make-names-unique question are
        // each asked at most once across all documents in this call.
        PairingContext context = new PairingContext(operationCallback, options);
        // The options are tested in this fixed order and only the first true one runs;
        // pair-by-name maps to pairByOffset, which derives the varying character position from the
        // names themselves.
        if(options.isPairByName()) {
            pairByOffset(annotatedDocuments, callback, context);
        }
        else if(options.isPairByNameSchemeField()) {
            pairByNameField(annotatedDocuments, callback, context, NamingSchemeClassification.Identifier.getDocumentFieldName());
        }
        else if(options.isPairSeparateLists()) {
            pairByListName(annotatedDocuments, callback, context);
        }
        else if(options.isClearPairing()) {
            assignPairedReadsManagers(annotatedDocuments, callback, context);
        }
        else if(options.isInterlaced()) {
            interlaceDocuments(annotatedDocuments, callback, context);
        }
        else if(options.isUpdateExistingPairs()) {
            setMatesOnDocuments(annotatedDocuments, callback, context);
        }
        else if(options.isSplitAtLinker()) {
            pairByLinker(annotatedDocuments, callback, context);
        }
        else if(options.isSplitInHalf()) {
            splitIntoPairs(annotatedDocuments, callback, context);
        }
        else if(options.isNoPairing()) {
            // nothing to do
        }
        else {
            // When no mode is set, the options' description and state are put into the
            // IllegalStateException message.
            throw new IllegalStateException("Unknown option values "+options.getDescriptionAndState());
        }
    }

    /**
     * Static, so the value is shared by every instance and every run in the JVM. When false,
     * identically named neighbours in pairByOffset are paired without a dialog, but only until a
     * differently named pair has been seen. When true, the first such pair triggers a
     * Yes/No/Cancel question.
     */
    static boolean askAboutIdenticalNames = true;

    /**
     * Finds the one character position that tells mates apart, or returns null when names should
     * be compared with MateNames instead. Per-position sets of distinct characters are collected
     * counting from the start, from the end, and outwards from the first space, while all stripped
     * names are spooled into a ListOnDisk. Null is returned for no sequences, when the sorted
     * names already pair up under MateNames, or when no position qualifies. A position qualifies
     * when exactly two characters occur there; several candidates are settled by counting equal
     * neighbours after removing that character.
     */
    private static PairingOffset findPairingOffset(AnnotatedPluginDocument[] documents, ProgressListener callback) throws DocumentOperationException {
        List<Set<Character>> startCharacters = new ArrayList<>();
        List<Set<Character>> endCharacters = new ArrayList<>();
        List<Set<Character>> afterFirstSpaceCharacters = new ArrayList<>();
        List<Set<Character>> beforeFirstSpaceCharacters = new ArrayList<>();
        SequenceDocument.Alphabet alphabet = getAlphabet(documents);
        long sequenceCount = SequenceUtilities.getNumberOfSequences(Arrays.asList(documents), alphabet);
        int processedSequences = 0;
        // These extremes act as sentinels: minNameLength is still Integer.MAX_VALUE after the loop
        // only when no sequence was read, which is the empty check further down.
        int minNameLength = Integer.MAX_VALUE;
        int maxNameLength = Integer.MIN_VALUE;
        int minCharactersAfterFirstSpace = Integer.MAX_VALUE;
        int minCharactersBeforeFirstSpace = Integer.MAX_VALUE;
        ListOnDisk<String> allNamesUnsorted = new ListOnDisk<>();
        CompositeProgressListener tracker = new CompositeProgressListener(callback, 3);
        tracker.beginSubtask();
        try {
            for(SequenceDocument sequence : SequenceUtilities.getSequences(documents, alphabet, ProgressListener.EMPTY)) {
                // The " (reversed)" and length= annotations are removed first, so they neither add
                // positions nor vary the end-relative characters.
                String name = stripNameSuffix(sequence.getName());
                allNamesUnsorted.addValue(name);
                
                int nameLength = name.length();
                minNameLength = Math.min(minNameLength, nameLength);
                maxNameLength = Math.max(maxNameLength, nameLength);

                int spaceIndex = name.indexOf(' ');
                // Sets are created lazily, so startCharacters.get(i) holds every character seen at
                // index i in any name at least i+1 long; for "ab1" and "ab2", index 2 holds {1,
                // 2}.
                for(int inwardsIndex = 0; inwardsIndex < nameLength; inwardsIndex++) {
                    if(startCharacters.size() < inwardsIndex + 1) {
                        startCharacters.add(new HashSet<Character>());
                    }
                    startCharacters.get(inwardsIndex).add(name.charAt(inwardsIndex));

                    if(endCharacters.size() < inwardsIndex + 1) {
                        endCharacters.add(new HashSet<Character>());
                    }
                    // End-relative index i reads from the last character backwards: for "ab1", i =
                    // 0 gives '1' and i = 2 gives 'a'.
                    endCharacters.get(inwardsIndex).add(name.charAt(nameLength - 1 - inwardsIndex));

                    // Both space minima are refreshed on every inner iteration with the same
                    // values for this name. A single non-empty name without a space forces both to
                    // 0, which removes all space-relative candidates for the whole run.
                    if(spaceIndex >= 0) {
                        minCharactersAfterFirstSpace = Math.min(minCharactersAfterFirstSpace, nameLength - spaceIndex - 1);
                        minCharactersBeforeFirstSpace = Math.min(minCharactersBeforeFirstSpace, spaceIndex);

                        // For "abc d12" (space at index 3), offset 0 after the space is 'd' and
                        // offset 0 before it is 'c'; each bound check stops at the end or the
                        // start of the string respectively.
                        if(spaceIndex + inwardsIndex + 1< nameLength) {
                            if(afterFirstSpaceCharacters.size() < inwardsIndex + 1) {
                                afterFirstSpaceCharacters.add(new HashSet<Character>());
                            }
                            afterFirstSpaceCharacters.get(inwardsIndex).add(name.charAt(spaceIndex + inwardsIndex + 1));
                        }

                        if(spaceIndex - inwardsIndex - 1 >= 0) {
                            if(beforeFirstSpaceCharacters.size() < inwardsIndex + 1) {
                                beforeFirstSpaceCharacters.add(new HashSet<Character>());
                            }
                            beforeFirstSpaceCharacters.get(inwardsIndex).add(name.charAt(spaceIndex - inwardsIndex - 1));
                        }
                    }
                    else {
                        minCharactersAfterFirstSpace = 0;
                        minCharactersBeforeFirstSpace = 0;
                    }
                }

                processedSequences++;
                // Progress is reported only on every 1000th name; setProgressOrThrow ends the scan
                // when the user cancels.
                if(processedSequences % 1000 == 0) {
                    tracker.setProgressOrThrow(processedSequences, sequenceCount);
                }
            }

            // Adding is closed here, before the list is read back by allSortedPairsMatch and by
            // the scoring loop.
            allNamesUnsorted.setFinishedAdding();

            if(minNameLength == Integer.MAX_VALUE) {
                return null; // no sequences
            }

            tracker.beginSubtask();
            // If sorting all names already puts mates in adjacent slots that MateNames accepts, no
            // offset is needed, and null makes callers fall back to MateNames matching.
            if(allSortedPairsMatch(allNamesUnsorted, tracker)) {
                return null;
            }

            tracker.beginSubtask();
            // Pass 0 only accepts positions whose two characters MateNames itself treats as mate
            // markers; pass 1 accepts any position with exactly two characters. A pass that finds
            // no candidates, or whose candidates all score zero, falls through to the next pass,
            // and after pass 1 the result is null.
            for(int useComplexLogic = 0; useComplexLogic < 2; useComplexLogic++) {
                List<PairingOffset> validOffsets = new ArrayList<>();
                // End-relative and space-relative positions are tried only when name lengths vary;
                // with one fixed length L, End offset i is the same character as Start offset
                // L-1-i.
                boolean findInwardsOffsets = minNameLength != maxNameLength;
                if(findInwardsOffsets) {
                    // Limiting offsets to the shortest name means every name has a character
                    // there, so removeCharAt and namesMatch stay inside each name of this run.
                    for(int i = 0; i < minNameLength; i++) {
                        Set<Character> charactersUsedAtThisLocation = endCharacters.get(i);
                        if(isPairedPosition(charactersUsedAtThisLocation, useComplexLogic > 0)) {
                            validOffsets.add(new PairingOffset(i, RelativeTo.End));
                        }
                    }
                    for(int i = 0; i < minCharactersBeforeFirstSpace; i++) {
                        Set<Character> charactersUsedAtThisLocation = beforeFirstSpaceCharacters.get(i);
                        if(isPairedPosition(charactersUsedAtThisLocation, useComplexLogic > 0)) {
                            validOffsets.add(new PairingOffset(i, RelativeTo.BeforeFirstSpace));
                        }
                    }
                    for(int i = 0; i < minCharactersAfterFirstSpace; i++) {
                        Set<Character> charactersUsedAtThisLocation = afterFirstSpaceCharacters.get(i);
                        if(isPairedPosition(charactersUsedAtThisLocation, useComplexLogic > 0)) {
                            validOffsets.add(new PairingOffset(i, RelativeTo.AfterFirstSpace));
                        }
                    }
                }
                // Start offsets are scanned from the right and appended last; since only a
                // strictly higher score replaces the best, the earlier candidate in this list wins
                // a tie.
                for(int i = minNameLength - 1; i >= 0; i--) {
                    Set<Character> charactersUsedAtThisLocation = startCharacters.get(i);
                    if(isPairedPosition(charactersUsedAtThisLocation, useComplexLogic > 0)) {
                        validOffsets.add(new PairingOffset(i, RelativeTo.Start));
                    }
                }

                if(validOffsets.isEmpty()) {
                    if(useComplexLogic == 0) {
                        continue;
                    }
                    else {
                        return null;
                    }
                }

                // A single candidate is returned at once, without scoring.
                if(validOffsets.size() == 1) {
                    return validOffsets.get(0);
                }

                // Each candidate is scored by externally sorting the names with its character
                // removed and counting adjacent equal keys. Keys ab, ab, cd score 1, and a triple
                // ab, ab, ab scores 2. highestPairedCount starts at 0, so a candidate that joins
                // nothing can never be chosen.
                PairingOffset bestOffset = null;
                int highestPairedCount = 0;
                for(PairingOffset pairingOffset : validOffsets) {
                    int size = allNamesUnsorted.size();
                    ExternalSort<String> externalSort = createStringSorter(size, ProgressListener.EMPTY);
                    for(String name : allNamesUnsorted) {
                        String key = removeCharAt(name, pairingOffset);
                        // The second argument is the size estimate handed to the sorter: two bytes
                        // per character plus 16, computed in long arithmetic.
                        externalSort.add(key, (long)key.length() * 2l + 16);
                    }

                    int pairedCount = 0;

                    // Sorted keys are consumed one at a time; the first is taken before the loop,
                    // so each later key is compared with its predecessor, size - 1 comparisons in
                    // all.
                    String last = externalSort.get();
                    for(int j = 1; j < size; j++) {
                        String next = externalSort.get();
                        if(next.equals(last)) {
                            pairedCount++;
                        }
                        last = next;
                    }
                    if(pairedCount > highestPairedCount) {
                        highestPairedCount = pairedCount;
                        bestOffset = pairingOffset;
                    }
                }

                if(bestOffset != null) {
                    return bestOffset;
                }
            }
            return null;
        }
        catch(IOException readException) {
            throw new DocumentOperationException(readException);
        }
    }

    /**
     * Sorts all names and checks them two at a time: slots 0 and 1, 2 and 3, and so on must each
     * satisfy MateNames.looksLikeMates. An odd count returns false at once, since the names cannot
     * all form pairs. Progress is split three ways: sorting, adding and reading back.
     */
    private static boolean allSortedPairsMatch(ListOnDisk<String> names, ProgressListener callback) throws IOException, DocumentOperationException.Canceled {
        int size = names.size();
        if(size % 2 != 0) {
            return false;
        }

        List<ProgressListener> listeners = ProgressListener.createSplitProgress(callback, 3);

        ExternalSort<String> sort = createStringSorter(size, listeners.get(0));

        for(int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            listeners.get(1).setProgressOrThrow(i, names.size());
            sort.add(name, (long)name.length() * 2l + 16);
        }

        for(int iPair = 0; iPair < sort.size(); iPair += 2) {
            listeners.get(2).setProgressOrThrow(iPair, names.size());
            // Java evaluates arguments left to right, so the first get() yields the smaller name
            // of the pair; a single mismatch ends the check with false.
            if(!MateNames.looksLikeMates(sort.get(), sort.get())) {
                return false;
            }
        }

        return true;
    }

    @Nonnull
    private static ExternalSort<String> createStringSorter(int maxSize, ProgressListener progressListener) {
        ExternalSort.Serializer<String> serializer = new ExternalSort.Serializer<>() {
            @Override
            public void write(GeneiousObjectOutputStream objectOutputStream, String name) throws IOException {
                objectOutputStream.writeUTF(name);
            }

            @Override
            public String read(GeneiousObjectInputStream objectInputStream) throws IOException {
                return objectInputStream.readUTF();
            }
        };
        return new ExternalSort<>(serializer, String::compareTo, progressListener, maxSize);
    }

    /**
     * Only positions with exactly two distinct characters can separate mates. When
     * usePrefixPairingLogic is false, each character is appended to "test " and handed to
     * MateNames.looksLikeMates, so each is judged as the final character of a read name. When it
     * is true, any two characters are accepted.
     */
    private static boolean isPairedPosition(Set<Character> characters, boolean usePrefixPairingLogic) {
        if(characters.size() != 2) {
            return false;
        }
        if(usePrefixPairingLogic) {
            return true;
        }
        Iterator<Character> i = characters.iterator();
        return MateNames.looksLikeMates("test " + i.next(), "test " + i.next());
    }

    /**
     * Anchor from which an offset is counted. Start counts forwards from index 0 and End backwards
     * from the last character. AfterFirstSpace counts forwards from the character after the first
     * space, and BeforeFirstSpace backwards from the character before it.
     */
    private enum RelativeTo {
        Start, End, AfterFirstSpace, BeforeFirstSpace
    }

    /**
     * Comparator key for pairByOffset: names are stripped the same way findPairingOffset stripped
     * them, so the removed position lines up; with a null offset this is just the stripped name.
     */
    private static String sortKey(String name, PairingOffset pairingOffset) {
        name = stripNameSuffix(name);
        return removeCharAt(name, pairingOffset);
    }

    /**
     * Position found by findPairingOffset, an offset counted from its anchor; toString prints for
     * example End:0.
     */
    private static class PairingOffset {
        public PairingOffset(int offset, RelativeTo relativeTo) {
            this.offset = offset;
            this.relativeTo = relativeTo;
        }

        int offset;
        RelativeTo relativeTo;

        @Override
        public String toString() {
            return relativeTo + ":" + offset;
        }
    }

    /**
     * Drops the character at the offset's position, and a null offset returns the name unchanged.
     * For "abc d12": Start 1 gives "ac d12", End 0 gives "abc d1", AfterFirstSpace 0 gives "abc
     * 12" and BeforeFirstSpace 0 gives "ab d12". The name must be long enough, and must contain a
     * space for the space anchors, or substring throws.
     */
    private static String removeCharAt(String name, PairingOffset pairingOffset) {
        if(pairingOffset == null) {
            return name;
        }
        int offset = pairingOffset.offset;
        int indexOfFirstSpace = name.indexOf(' ');
        switch(pairingOffset.relativeTo) {
            case Start:
                return name.substring(0, offset) + name.substring(offset + 1);
            case End:
                return name.substring(0,name.length() - offset - 1) + name.substring(name.length() - offset);
            case AfterFirstSpace:
                return name.substring(0, indexOfFirstSpace + 1 + offset) + name.substring(indexOfFirstSpace + 1 + offset + 1);
            case BeforeFirstSpace:
                return name.substring(0, indexOfFirstSpace - offset - 1) + name.substring(indexOfFirstSpace - offset);
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Pairs reads by name across all given documents. Sequences are externally sorted so a read
     * and its mate become neighbours, then walked once with two slots. previousSequence holds an
     * unmatched read, and previousPair holds a finished pair not yet written, so a third matching
     * read can still send all three to duplicates. Output goes to up to three lists: paired (with
     * a manager from buildDocument), unpaired and duplicates. Progress gives 1 part to finding the
     * offset and 9 to the rest.
     */
    private void pairByOffset(AnnotatedPluginDocument[] documents, ProgressListener callback, final PairingContext context) throws DocumentOperationException {
        CompositeProgressListener progressListener = new CompositeProgressListener(callback, 1, 9);
        final SequenceDocument.Alphabet alphabet = getAlphabet(documents);
        final PairingOffset pairingOffset = findPairingOffset(documents, progressListener);
        progressListener.beginNextSubtask();

        // Reads are compared by name with the pairing character removed, so "x1" and "x2" under
        // End:0 share the key "x". Equal keys fall back to the full name, which makes the order
        // deterministic and puts the lexically smaller full name first in each pair.
        Comparator<SequenceDocument> comparator = (sequenceA, sequenceB) -> {
            String nameA = sortKey(sequenceA.getName(), pairingOffset);
            String nameB = sortKey(sequenceB.getName(), pairingOffset);
            int result = nameA.compareTo(nameB);
            return result == 0 ? sequenceA.getName().compareTo(sequenceB.getName()) : result;
        };

        long sequenceCount = SequenceUtilities.getNumberOfSequences(Arrays.asList(documents), alphabet);
        List<ProgressListener> splitProgressListeners = ProgressListener.createSplitProgress(progressListener, 6);
        ProgressListener sortProgress = splitProgressListeners.get(0);
        // The expected count is cast to int for the sorted collection, so this path requires fewer
        // than Integer.MAX_VALUE reads.
        ExternalSortedCollection<SequenceDocument> sequences = new ExternalSortedCollection<SequenceDocument>(comparator, sortProgress, (int) sequenceCount);
        ProgressListener findingPairedProgress = splitProgressListeners.get(1);
        ProgressListener pairingProgress = splitProgressListeners.get(2);
        ProgressListener pairedWriteProgress = splitProgressListeners.get(3);
        ProgressListener unpairedWriteProgress = splitProgressListeners.get(4);
        ProgressListener duplicatesWriteProgress = splitProgressListeners.get(5);
        int sequenceIndex = 0;
        try {
            for (SequenceDocument sequence : SequenceUtilities.getSequences(documents, alphabet, ProgressListener.EMPTY)) {
                sequences.add(sequence);
                if(++sequenceIndex % 1000 == 0) {
                    findingPairedProgress.setProgressOrThrow(sequenceIndex, sequenceCount, String.format("Found %,d of %,d sequences", sequenceIndex, sequenceCount));
                }
            }
            SequenceListOnDisk.Builder<SequenceDocument> pairedSequences = new SequenceListOnDisk.Builder<SequenceDocument>(false, alphabet, false);
            SequenceListOnDisk.Builder<SequenceDocument> unpairedSequences = new SequenceListOnDisk.Builder<SequenceDocument>(false, alphabet, false);
            SequenceListOnDisk.Builder<SequenceDocument> duplicateSequences = new SequenceListOnDisk.Builder<SequenceDocument>(false, alphabet, false);

            SequenceDocument previousSequence = null;

            PairedReadManager.Orientation orientation = context.pairingOptions.getOrientation();
            boolean isOppositeOrientation = orientation == PairedReadManager.Orientation.ForwardReverse || orientation == PairedReadManager.Orientation.ReverseForward;
            boolean showedIdenticalNameWarning = false;
            boolean hasSeenPairWithDifferentNames = false;
            boolean identicallyNamedReadsCanBePaired = false;
            String previousPairedName = null;
            Pair<SequenceDocument, SequenceDocument> previousPair = null;

            // Exactly sequenceCount items are pulled from the sorted collection, one per
            // iteration.
            for(int i = 0; i < sequenceCount; i++) {
                SequenceDocument sequence = sequences.get();
                // The two slots are never filled at the same time; this check enforces that rule
                // for the branches below.
                if(previousPair != null && previousSequence != null) {
                    throw new IllegalStateException();
                }
                String currentName = stripNameSuffix(sequence.getName());
                // previousPairedName remembers the stripped name of a group already sent to
                // duplicates, so any further read matching it goes there too. With offset End:0
                // and reads r1, r2, r3: r1 and r2 form previousPair, r3 matches that pair and all
                // three go to duplicates, and then r4 matches "r3" and follows them.
                if(previousPairedName != null && namesMatch(currentName, previousPairedName, pairingOffset)) {
                    // we seem to have 3 different reads with the same name
                    if(previousPair != null) {
                        duplicateSequences.addSequence(previousPair.getItemA(), ProgressListener.EMPTY);
                        duplicateSequences.addSequence(previousPair.getItemB(), ProgressListener.EMPTY);
                        previousPair = null;
                    }
                    if(previousSequence != null) {
                        duplicateSequences.addSequence(previousSequence, ProgressListener.EMPTY);
                        previousSequence = null;
                    }
                    duplicateSequences.addSequence(sequence, ProgressListener.EMPTY);
                    continue;
                }
                else {
                    // A read that does not match ends the duplicate run.
                    previousPairedName = null;
                }

                if(previousPair != null) {
                    // A third read that matches either member of the pending pair turns the whole
                    // group into duplicates instead of a pair.
                    if(pairMatchesName(previousPair, currentName, pairingOffset)) {
                        duplicateSequences.addSequence(previousPair.getItemA(), ProgressListener.EMPTY);
                        duplicateSequences.addSequence(previousPair.getItemB(), ProgressListener.EMPTY);
                        previousPairedName = currentName;
                        duplicateSequences.addSequence(sequence, ProgressListener.EMPTY);
                        previousPair = null;
                        continue;
                    }

                    // Otherwise the pending pair is confirmed and written to the paired list, mate
                    // A then mate B.
                    pairedSequences.addSequence(previousPair.getItemA(), ProgressListener.EMPTY);
                    pairedSequences.addSequence(previousPair.getItemB(), ProgressListener.EMPTY);
                    previousPair = null;
                }

                if(previousSequence != null) {
                    String previousName = stripNameSuffix(previousSequence.getName());
                    String name = stripNameSuffix(sequence.getName());

                    // isPair uses the found offset, or MateNames when the offset is null.
                    boolean isPair = namesMatch(previousName, name, pairingOffset);

                    if(isPair) {
                        // Identical stripped names always satisfy namesMatch when an offset is
                        // set. Whether they may pair depends on askAboutIdenticalNames and on
                        // whether a differently named pair came earlier; once one has, no dialog
                        // is shown and identicallyNamedReadsCanBePaired keeps its current value.
                        // The Yes/No/Cancel dialog appears at most once per run, Cancel aborts the
                        // operation, and the answer applies to every later identical pair.
                        boolean namesAreIdentical = previousName.equals(name);
                        if (!namesAreIdentical) {
                            hasSeenPairWithDifferentNames = true;
                        }
                        if (namesAreIdentical) {
                            if (!askAboutIdenticalNames && !hasSeenPairWithDifferentNames) {
                                identicallyNamedReadsCanBePaired = true;
                            } else if(!showedIdenticalNameWarning && !hasSeenPairWithDifferentNames) {
                                showedIdenticalNameWarning = true;
                                Object result = Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.YES_NO_CANCEL, "Reads with identical names"), "Reads were found with identical names. Should these be paired?");
                                if (result == Dialogs.CANCEL) {
                                    throw new DocumentOperationException.Canceled();
                                }
                                identicallyNamedReadsCanBePaired = result == Dialogs.YES;

                                if (!isOppositeOrientation && hasSeenPairWithDifferentNames) {
                                    throw new DocumentOperationException("Reads with identical names can't be paired by name when using forward/forward or reverse/reverse orientation since we don't know the relative order of the reads. Found 2 reads named " + previousName);
                                }
                            }
                        }
                        // Allowed pairs become pending. Refused identical pairs go to duplicates,
                        // and their name is remembered so a third read with that name follows
                        // them.
                        if (!namesAreIdentical || (namesAreIdentical && identicallyNamedReadsCanBePaired)) {
                            previousPair = new Pair<>(previousSequence, sequence);
                            previousSequence = null;
                        }
                        else {
                            duplicateSequences.addSequence(previousSequence, ProgressListener.EMPTY);
                            duplicateSequences.addSequence(sequence, ProgressListener.EMPTY);
                            previousPairedName = previousName;
                            previousSequence = null;
                        }
                    }
                    else {
                        // No match: in sorted order the older read can no longer meet a mate, so
                        // it is written as unpaired and the current read takes its slot.
                        if(previousSequence != null) {
                            unpairedSequences.addSequence(previousSequence, ProgressListener.EMPTY);
                        }
                        previousSequence = sequence;
                    }
                }
                else {
                    previousSequence = sequence;
                }
                // Progress is reported at i = 0 and on every 1000th read after that, with running
                // paired and unpaired counts.
                if(i % 1000 == 0) {
                    pairingProgress.setProgressOrThrow(i, sequenceCount, String.format("Found %,d paired and %,d unpaired of %,d sequences", pairedSequences.getNumberOfSequences(), unpairedSequences.getNumberOfSequences(), sequenceCount));
                }
            }

            // Flushes whatever is left in either slot after the last read.
            if(previousPair != null) {
                pairedSequences.addSequence(previousPair.getItemA(), ProgressListener.EMPTY);
                pairedSequences.addSequence(previousPair.getItemB(), ProgressListener.EMPTY);
            }
            if(previousSequence != null) {
                unpairedSequences.addSequence(previousSequence, ProgressListener.EMPTY);
            }

            // Output names are derived from the input name only when there was exactly one input
            // document; otherwise generic names are used.
            String baseName = documents.length == 1 ? documents[0].getName() : null;
            if(pairedSequences.getNumberOfSequences() > 0) {
                // Only the paired list gets a PairedReadManager, through buildDocument; the
                // unpaired and duplicate lists are plain lists. The paired builder received each
                // pair as two consecutive reads.
                DefaultSequenceListDocument sld = buildDocument(context, pairedSequences, ProgressListener.EMPTY);
                addResultDocument(context, pairedWriteProgress, sld, baseName != null ? baseName + " (paired)" : "Paired Reads", "Reads paired by name");
            }
            if(unpairedSequences.getNumberOfSequences() > 0) {
                DefaultSequenceListDocument sld = getSequenceListDocumentFromBuilder(unpairedSequences, ProgressListener.EMPTY);
                addResultDocument(context, unpairedWriteProgress, sld, baseName != null ? baseName + " (unpaired)" : "Unpaired Reads", "Reads without mates when pairing by name");
            }
            if(duplicateSequences.getNumberOfSequences() > 0) {
                DefaultSequenceListDocument sld = getSequenceListDocumentFromBuilder(duplicateSequences, ProgressListener.EMPTY);
                addResultDocument(context, duplicatesWriteProgress, sld, baseName != null ? baseName + " (duplicates)" : "Duplicate Reads", "Reads that have 3 or more names that look like they pair together or duplicate reads that were not paired");
            }

            // Every input read must land in exactly one output list; if the three counts do not
            // add up to the input count, IllegalStateException is thrown.
            int sequencesOut = duplicateSequences.getNumberOfSequences() + unpairedSequences.getNumberOfSequences() + pairedSequences.getNumberOfSequences();
            if(sequencesOut != sequenceCount) {
                throw new IllegalStateException("expected total=" + sequenceCount + " but got " + sequencesOut);
            }
        }
        catch(IOException readException) {
            throw new DocumentOperationException(readException);
        }
    }

    /**
     * Pairs reads that share a value in a per-sequence document field. Reads are externally sorted
     * by the string form of that value, then grouped by consecutive equal values. A group of one
     * becomes unpaired, a group of two becomes a pair, and three or more abort with
     * DocumentOperationException. Progress jumps in fixed steps to 0.25, 0.75 and 1.0.
     */
    private void pairByNameField(AnnotatedPluginDocument[] documents, ProgressListener callback, PairingContext context, final String fieldName) throws DocumentOperationException {
        SequenceDocument.Alphabet alphabet = getAlphabet(documents);
        // Every sequence must carry a non-null value for fieldName; the comparator throws
        // IllegalStateException when it compares one that lacks it.
        Comparator<SequenceDocument> comparator = Comparator.comparing(seq -> {
            if(seq.getFieldValue(fieldName) == null) {
                throw new IllegalStateException("Document field '" + fieldName + "' set on a sequence was unexpectedly null.");
            }
            return seq.getFieldValue(fieldName).toString();
        });
        long sequenceCount = SequenceUtilities.getNumberOfSequences(Arrays.asList(documents), alphabet);
        ExternalSortedCollection<SequenceDocument> sequences = new ExternalSortedCollection<SequenceDocument>(comparator, ProgressListener.EMPTY, (int) sequenceCount);
        try {
            for (AnnotatedPluginDocument document1 : documents) {
                for (SequenceDocument sequence : SequenceUtilities.getSequences(Collections.singletonList(document1), alphabet, ProgressListener.EMPTY)) {
                    sequences.add(sequence);
                }
            }
            callback.setProgress(0.25);

            SequenceListOnDisk.Builder<SequenceDocument> pairedSequences = new SequenceListOnDisk.Builder<SequenceDocument>(false, alphabet, false);
            SequenceListOnDisk.Builder<SequenceDocument> singleSequences = new SequenceListOnDisk.Builder<SequenceDocument>(false, alphabet, false);

            List<SequenceDocument> currentSequences = new ArrayList<>();

            SequenceDocument lastSequence = null;
            // The loop runs sequenceCount + 1 times; the extra pass supplies a null sentinel that
            // flushes the last group.
            for(int i = 0; i <= sequenceCount; i++) {
                SequenceDocument sequence = i == sequenceCount ? null : sequences.get();
                // A read joins the current group when it is the first read or when its field value
                // equals that of the previous read.
                if (sequence != null && (lastSequence == null || sequence.getFieldValue(fieldName).equals(lastSequence.getFieldValue(fieldName)))) {
                    // this sequence is covered by the current set of sequences
                    // add it to the set
                    currentSequences.add(sequence);
                    // The size is checked after adding, so the third member of a group triggers
                    // the error, which reports the field value the group shares.
                    if(currentSequences.size() > 2) {
                        throw new DocumentOperationException("3 or more sequences were grouped under field '" + lastSequence.getFieldValue(fieldName) + "', expected 1 or 2.");
                    }
                    lastSequence = sequence;
                }
                else {
                    // Groups of three or more are stopped by the check above, so the only other
                    // size that reaches here is an empty group, which happens when there are no
                    // sequences at all and ends in IllegalStateException.
                    if(currentSequences.size() == 1) {
                        singleSequences.addSequence(currentSequences.get(0), ProgressListener.EMPTY);
                    }
                    else if(currentSequences.size() == 2) {
                        pairedSequences.addSequence(currentSequences.get(0), ProgressListener.EMPTY);
                        pairedSequences.addSequence(currentSequences.get(1), ProgressListener.EMPTY);
                    }
                    else {
                        throw new IllegalStateException("currentSequences.size()=" + currentSequences.size());
                    }
                    currentSequences.clear();

                    // this sequence is not covered by the current set of sequences
                    // it belongs to a new set
                    currentSequences.add(sequence);
                    lastSequence = sequence;
                }
            }
            callback.setProgress(0.75);

            String baseName = documents.length == 1 ? documents[0].getName() : null;
            if(pairedSequences.getNumberOfSequences() > 0) {
                DefaultSequenceListDocument sld = buildDocument(context, pairedSequences, ProgressListener.EMPTY);
                String name = baseName != null ? baseName + " (paired)" : "Paired Reads";
                addResultDocument(context, ProgressListener.EMPTY, sld, name, "Reads paired by name scheme field '" + fieldName+"'");
            }
            if(singleSequences.getNumberOfSequences() > 0) {
                DefaultSequenceListDocument sld = getSequenceListDocumentFromBuilder(singleSequences, ProgressListener.EMPTY);
                String name = baseName != null ? baseName + " (unpaired)" : "Unpaired Reads";
                addResultDocument(context, ProgressListener.EMPTY, sld, name, "Reads without mates when pairing by name scheme field '" + fieldName+"'");
            }

            callback.setProgress(1.0);
        }
        catch(IOException readException) {
            throw new DocumentOperationException(readException);
        }
    }

    /**
     * Decides whether the current read belongs with an already formed pair. With an offset,
     * matching either member under namesMatch is enough. Without one, if the pair's names differ,
     * the current stripped name must first equal one of them exactly, and the MateNames check then
     * compares against the pair's stripped names. Identically named pairs skip that equality test.
     */
    private boolean pairMatchesName(Pair<SequenceDocument, SequenceDocument> pair, String currentName, PairingOffset pairingOffset) {
        String name1 = pair.getItemA().getName();
        String name2 = pair.getItemB().getName();
        if (pairingOffset != null) {
            return namesMatch(currentName, name1, pairingOffset) || namesMatch(currentName, name2, pairingOffset);
        }
        else {
            if(!name1.equals(name2)) {
                if(!(currentName.equals(name1) || currentName.equals(name2))) {
                    return false;
                }
            }
            return MateNames.looksLikeMates(currentName, stripNameSuffix(name1)) || MateNames.looksLikeMates(currentName, stripNameSuffix(name2));
        }
    }

    /**
     * True when the names have equal length and differ at most at the offset's position, which is
     * computed from name1's first space. With End:0, "abc d12" and "abc d13" match, since index 6
     * is ignored, while "abc d12" and "abd d12" do not. A null offset delegates entirely to
     * MateNames.looksLikeMates, and identical names always match when an offset is set.
     */
    public static boolean namesMatch(String name1, String name2, PairingOffset pairingOffset) {
        if (pairingOffset == null) {
            return MateNames.looksLikeMates(name1, name2);
        }

        int nameLength = name1.length();

        if(nameLength != name2.length()) {
            return false;
        }

        int indexOfFirstSpace = name1.indexOf(' ');
        int matchIndex;
        if (pairingOffset.relativeTo == RelativeTo.Start) {
            matchIndex = pairingOffset.offset;
        } else if (pairingOffset.relativeTo == RelativeTo.End) {
            matchIndex = nameLength - pairingOffset.offset - 1;
        } else if (pairingOffset.relativeTo == RelativeTo.AfterFirstSpace) {
            matchIndex = indexOfFirstSpace + 1 + pairingOffset.offset;
        } else if (pairingOffset.relativeTo == RelativeTo.BeforeFirstSpace) {
            matchIndex = indexOfFirstSpace - 1 - pairingOffset.offset;
        } else {
            throw new IllegalStateException();
        }

        // Every position except matchIndex must agree exactly; a matchIndex outside the string
        // means the names must be fully equal.
        for (int i = 0; i < nameLength; i++) {
            if(i != matchIndex) {
                if(name1.charAt(i) != name2.charAt(i)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Per-run state shared by all strategies: the options, the callback that receives results, and
     * the outcomes of one-time dialogs.
     */
    private static class PairingContext {
        /**
         * Starts true in batch mode, which makes checkMateNames and warnNameMismatch skip every
         * check and dialog for the whole run.
         */
        boolean namesWarned = RunContext.isBatchMode();
        /**
         * Null until the duplicate-names dialog is answered; Boolean.TRUE also turns on renaming
         * beyond the first 1000 pairs in pairDocuments.
         */
        Boolean makeNamesUniqueChoice;
        SetPairedReadsOptions pairingOptions;
        OperationCallback callback;

        private PairingContext(OperationCallback callback, SetPairedReadsOptions pairingOptions) {
            this.pairingOptions = pairingOptions;
            this.callback = callback;
        }

        /**
         * Every result document goes through here: options are applied to it, and its paired data
         * type field is set from its mate count before it is passed to the operation callback.
         */
        public void addDocument(AnnotatedPluginDocument document, ProgressListener openCallback) throws DocumentOperationException {
            pairingOptions.applyTo(document);
            setPairedDataType(this, document);
            callback.addDocument(document, false, openCallback);
        }
    }

    /**
     * Applies the current insert size and orientation settings to lists that already have mates,
     * with one progress subtask per document and a cancel check before each.
     */
    private void setMatesOnDocuments(AnnotatedPluginDocument[] documents, ProgressListener callback, PairingContext context) throws DocumentOperationException {
        CompositeProgressListener progressListener = new CompositeProgressListener(callback, documents.length);
        for(AnnotatedPluginDocument document : documents) {
            progressListener.beginSubtask();
            if(progressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            setMatesOnDocument(context, progressListener, document);
        }
    }

    /**
     * Rebuilds a list's mate data from the options. The list must implement PairedReads, and its
     * manager, or a fresh one sized to the read count, is updated in one of three ways. Interlaced
     * lists get a new insert size and either their old orientation or the one in the options. With
     * keep-existing-orientation, each mate link is reset to the insert size carrying the sign of
     * the old distance. Otherwise each pair, visited once from its lower index, gets the
     * first-mate distance on that read and the second-mate distance on its mate.
     */
    private void setMatesOnDocument(PairingContext context, ProgressListener callback, AnnotatedPluginDocument document) throws DocumentOperationException {
        CompositeProgressListener progressListener = new CompositeProgressListener(callback, 3);
        SequenceListDocument sequenceListDocument = getSequenceListDocument(document, progressListener);
        // The cast throws ClassCastException when the loaded list does not implement PairedReads.
        PairedReads pairedReads = (PairedReads)sequenceListDocument;

        progressListener.beginNextSubtask();
        SequenceDocument.Alphabet alphabet = getAlphabet(document);
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(Collections.singletonList(document), alphabet, ProgressListener.EMPTY);
        int numSequences = sequences.size();

        PairedReadManager pairedReadManager = pairedReads.getImmutablePairedReadManager();
        if(pairedReadManager == null) {
            pairedReadManager = new PairedReadManager(numSequences);
        }

        if(pairedReadManager.getInterlacedOrientation() != null) {
            pairedReadManager = pairedReadManager.setInterlaced(context.pairingOptions.getInsertSize(),
                    context.pairingOptions.isKeepExistingOrientation() ? pairedReadManager.getInterlacedOrientation() : context.pairingOptions.getOrientation());
        }
        else if(context.pairingOptions.isKeepExistingOrientation()) {
            int averageSizeAllowance = context.pairingOptions.getInsertSize();
            for (int i = 0; i < numSequences; i++) {
                reportProgress(progressListener, i, numSequences);
                int mateIndex = pairedReads.getMateIndex(i);
                if (mateIndex >= 0) {
                    checkMateNames(sequences, i, mateIndex, context);
                    // Only the sign of the existing expected distance is kept: with an insert size
                    // of 500, an old -300 becomes -500 and an old 250 becomes 500.
                    int matePairDistance = pairedReads.getMateExpectedDistance(i) < 0 ? -averageSizeAllowance : averageSizeAllowance;
                    pairedReadManager = pairedReadManager.setMates(i, mateIndex, matePairDistance);
                }
            }
        }
        else {
            int pairDistanceA = context.pairingOptions.getFirstMateDistance();
            int pairDistanceB = context.pairingOptions.getSecondMateDistance();
            for (int i = 0; i < numSequences; i++) {
                reportProgress(progressListener, i, numSequences);
                int mate = pairedReads.getMateIndex(i);
                if (mate >= 0) {
                    // Each pair comes up twice in this loop, once from each side; mate > i makes
                    // sure it is set only once, with distance A on the lower index and distance B
                    // on the higher.
                    if (mate > i) {
                        pairedReadManager = pairedReadManager.setMates(i, mate, pairDistanceA);
                        pairedReadManager = pairedReadManager.setMates(mate, i, pairDistanceB);
                    }
                }
            }
        }

        // asDefaultList returns the same object for a DefaultSequenceListDocument and a copy
        // otherwise. newList is that copy or null, which decides whether a new document is created
        // or the original is saved in place.
        DefaultSequenceListDocument sld = asDefaultList(sequenceListDocument);
        sld.setPairedReadsManager(pairedReadManager);
        DefaultSequenceListDocument newList = sld != sequenceListDocument ? sld : null;

        progressListener.beginNextSubtask();
        if(newList != null) {
            AnnotatedPluginDocument pluginDocument = DocumentUtilities.createAnnotatedPluginDocument(newList, progressListener);
            if(pluginDocument == null) {
                throw new DocumentOperationException.Canceled();
            }
            context.addDocument(pluginDocument, ProgressListener.EMPTY);
        }
        else {
            document.saveDocument();
            context.addDocument(document, ProgressListener.EMPTY);
        }
        sequenceListDocument.hashCode();
    }

    /**
     * Returns the list unchanged when it is already a DefaultSequenceListDocument; otherwise its
     * nucleotide and amino acid sequences both go into a new one and the name is carried over.
     */
    private static DefaultSequenceListDocument asDefaultList(SequenceListDocument sequenceListDocument) {
        if (sequenceListDocument instanceof DefaultSequenceListDocument) {
            return (DefaultSequenceListDocument)sequenceListDocument;
        }

        DefaultSequenceListDocument sld =
                DefaultSequenceListDocument.forBothSequenceTypes(sequenceListDocument.getNucleotideSequences(),
                        sequenceListDocument.getAminoAcidSequences());
        copyName(sequenceListDocument, sld);
        return sld;
    }

    /**
     * The name is copied only when the source list is also a PluginDocument.
     */
    private static void copyName(SequenceListDocument sequenceListDocument, DefaultSequenceListDocument sld) {
        if(sequenceListDocument instanceof PluginDocument) {
            sld.setName(((PluginDocument)sequenceListDocument).getName());
        }
    }

    /**
     * Reports only when i is a multiple of 1024 (mask 1023), for example 0, 1024 and 2048. A true
     * return from setProgress is treated as a cancel request and becomes
     * DocumentOperationException.Canceled.
     */
    private static void reportProgress(ProgressListener progressListener, int i, int numSequences) throws DocumentOperationException.Canceled {
        int mask = (1024) - 1;
        if((i&mask) == 0) {
            if(progressListener.setProgress((double)i / (double)numSequences)) {
                throw new DocumentOperationException.Canceled();
            }
        }
    }

    /**
     * Marks each list as interlaced, with one progress subtask per document and a cancel check
     * before each.
     */
    private void interlaceDocuments(AnnotatedPluginDocument[] documents, ProgressListener callback, PairingContext context) throws DocumentOperationException {
        CompositeProgressListener progressListener = new CompositeProgressListener(callback, documents.length);
        for(AnnotatedPluginDocument document : documents) {
            progressListener.beginSubtask();
            if(progressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            interlaceDocument(context, progressListener, document);
        }
    }

    /**
     * Declares reads 0 and 1, 2 and 3, and so on to be mates. The read count must be even, so a
     * list of five reads stops with an error naming the document. Only the first 1000 reads are
     * name-checked, in those same pairs. In-memory sequence lists are compacted first, while
     * on-disk lists are left as they are. If asDefaultList had to copy the list, the copy becomes
     * a new result document; otherwise the original is saved in place.
     */
    private void interlaceDocument(PairingContext context, ProgressListener progressListener, AnnotatedPluginDocument document) throws DocumentOperationException {
        CompositeProgressListener callback1 = new CompositeProgressListener(progressListener, 3);

        SequenceListDocument sequenceListDocument = getSequenceListDocument(document, callback1);

        SequenceDocument.Alphabet alphabet = getAlphabet(document);
        callback1.beginNextSubtask();

        List<SequenceDocument> sequences = SequenceUtilities.getSequences(Collections.singletonList(document),
                alphabet, ProgressListener.EMPTY);
        int numSequences = sequences.size();
        if(numSequences % 2 != 0) {
            throw new DocumentOperationException("The number of sequences must be even for interlaced pairing, but there are " + numSequences + " sequences in " + document.getName());
        }

        // Positions of the two mates within each interlaced pair, used to build the indexes handed
        // to checkMateNames.
        int mateIndex0ForReport = 0;
        int mateIndex1ForReport = 1;

        PairedReadManager pairedReadManager = createPairedReadManager(context, numSequences);

        DefaultSequenceListDocument sld = asDefaultList(sequenceListDocument);
        boolean needsSave = sld != sequenceListDocument;
        DefaultSequenceListDocument result = sld;

        List<? extends SequenceDocument> sequenceList;
        if (alphabet == SequenceDocument.Alphabet.NUCLEOTIDE) {
            sequenceList = sld.getNucleotideSequences();
        }
        else {
            sequenceList = sld.getAminoAcidSequences();
        }

        // Steps by 2 over at most the first 1000 reads, checking reads i and i+1 as a pair.
        for(int i = 0; i < Math.min(1000, numSequences); i+=2) {
            checkMateNames(sequenceList, i + mateIndex0ForReport, i + mateIndex1ForReport, context);
        }

        if(!(sequenceList instanceof SequenceListOnDisk)) {
            if(alphabet == SequenceDocument.Alphabet.NUCLEOTIDE) {
                ImmutableSequence.compactNucleotideSequences(sequenceList, callback1);
            }
            else {
                ImmutableSequence.compactAminoAcidSequences(sequenceList, callback1);
            }
        }
        callback1.beginNextSubtask();
        
        // The manager is set after compaction and before the document is created or saved.
        result.setPairedReadsManager(pairedReadManager);
        if(needsSave) {
            AnnotatedPluginDocument pluginDocument = DocumentUtilities.createAnnotatedPluginDocument(result, callback1);
            if(pluginDocument == null) {
                throw new DocumentOperationException.Canceled();
            }
            context.addDocument(pluginDocument, ProgressListener.EMPTY);
        }
        else {
            document.saveDocument();
            result.getName();
            context.addDocument(document, ProgressListener.EMPTY);
        }
    }

    /**
     * Marks the document Unpaired when its nucleotide mate count field is absent or zero, and
     * otherwise uses the paired data type chosen in the options; only the nucleotide count field
     * is read.
     */
    private static void setPairedDataType(PairingContext pairingContext, AnnotatedPluginDocument pluginDocument) {
        Integer numSequencesWithMates = (Integer)pluginDocument.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT);
        if(numSequencesWithMates == null || numSequencesWithMates == 0) {
            pluginDocument.setFieldValue(DocumentField.PAIRED_DATA_TYPE_FIELD, AssemblerInput.PairedDataType.Unpaired.getNiceName());
        }
        else {
            pluginDocument.setFieldValue(DocumentField.PAIRED_DATA_TYPE_FIELD, pairingContext.pairingOptions.getPairedDataType().getNiceName());
        }
    }

    /**
     * Creates a manager sized to numSequences and calls setInterlaced on it with the insert size
     * and orientation from the options; callers have placed each pair's mates at consecutive
     * indexes.
     */
    private PairedReadManager createPairedReadManager(PairingContext context, int numSequences) {
        PairedReadManager pairedReadManager = new PairedReadManager(numSequences);
        pairedReadManager.setInterlaced(context.pairingOptions.getInsertSize(), context.pairingOptions.getOrientation());
        return pairedReadManager;
    }

    /**
     * Used for clearing: each document gets a fresh PairedReadManager sized to its read count,
     * with no setMates calls. Default lists are updated and saved in place; other lists are copied
     * into a new DefaultSequenceListDocument that becomes a separate result. Each document has two
     * progress subtasks, loading and then rebuilding.
     */
    private void assignPairedReadsManagers(AnnotatedPluginDocument[] documents, ProgressListener callback, PairingContext context) throws DocumentOperationException {
        CompositeProgressListener configureProgress = new CompositeProgressListener(callback, documents.length * 2);
        for(AnnotatedPluginDocument document : documents) {
            configureProgress.beginSubtask();
            if(configureProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            SequenceListDocument sequenceListDocument = getSequenceListDocument(document, configureProgress);

            // The alphabet is taken from all documents together, so mixing nucleotide and protein
            // lists fails here even though each document is handled on its own.
            SequenceDocument.Alphabet alphabet = getAlphabet(documents);

            configureProgress.beginSubtask();
            PairedReadManager pairedReads = new PairedReadManager((int)SequenceUtilities.getNumberOfSequences(Collections.singletonList(document), alphabet));

            if(sequenceListDocument instanceof DefaultSequenceListDocument) {
                ((DefaultSequenceListDocument)sequenceListDocument).setPairedReadsManager(pairedReads);
                document.saveDocument();
                sequenceListDocument.hashCode();
                context.addDocument(document, ProgressListener.EMPTY);
            }
            else {
                DefaultSequenceListDocument sld =
                        DefaultSequenceListDocument.forBothSequenceTypes(sequenceListDocument.getNucleotideSequences(),
                                sequenceListDocument.getAminoAcidSequences());
                copyName(sequenceListDocument, sld);
                AnnotatedPluginDocument pluginDocument = DocumentUtilities.createAnnotatedPluginDocument(sld, configureProgress);
                if(pluginDocument == null) {
                    throw new DocumentOperationException.Canceled();
                }
                context.addDocument(pluginDocument, ProgressListener.EMPTY);
            }
        }
    }

    /**
     * Turns each read into a pair by cutting it in the middle: a read of length 10 gives [0,5)
     * with suffix "/1" and [5,10) with suffix "/2", added consecutively. An odd-length read
     * throws, after the results for earlier documents have already been added. Each input yields
     * one result list, named after it with " Paired Reads" and carrying a manager from
     * buildDocument.
     */
    private void splitIntoPairs(AnnotatedPluginDocument[] documents, ProgressListener progressListener, PairingContext context) throws DocumentOperationException {
        CompositeProgressListener callback = new CompositeProgressListener(progressListener, documents.length);
        SequenceDocument.Alphabet alphabet = getAlphabet(documents);
        for(AnnotatedPluginDocument document : documents) {
            if(callback.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            CompositeProgressListener callback1 = new CompositeProgressListener(callback, 3);

            List<SequenceDocument> sequences = SequenceUtilities.getSequences(Collections.singletonList(document), alphabet, ProgressListener.EMPTY);
            SequenceListOnDisk.Builder<SequenceDocument> builder = new SequenceListOnDisk.Builder<SequenceDocument>(false, alphabet, false);
            for(int i = 0; i < sequences.size(); i++) {
                reportProgress(callback1, i, sequences.size());
                SequenceDocument sequence = sequences.get(i);
                if(sequence.getSequenceLength() % 2 != 0) {
                    throw new DocumentOperationException("Sequence lengths must be even numbers but sequence " + sequence.getName() + " has length " + sequence.getSequenceLength());
                }
                SequenceDocument sequence1 = SequenceTrimmer.trim(sequence, new Interval(0, sequence.getSequenceLength() / 2), "/1");
                builder.addSequence(sequence1, ProgressListener.EMPTY);
                SequenceDocument sequence2 = SequenceTrimmer.trim(sequence, new Interval(sequence.getSequenceLength() / 2, sequence.getSequenceLength()), "/2");
                builder.addSequence(sequence2, ProgressListener.EMPTY);
            }
            callback1.beginNextSubtask();
            DefaultSequenceListDocument sequenceListDocument = buildDocument(context, builder, callback1);

            callback1.beginNextSubtask();
            addResultDocument(context, callback1, sequenceListDocument, document.getName() + " Paired Reads", "Paired reads created from " + document.getName() + " by splitting");
        }
    }

    /**
     * Cuts reads at a linker found with up to the configured number of mismatches. When the linker
     * lies closer than the minimum mate length to either end, only the part on the far side of it
     * is kept, as a single read. Otherwise the parts before and after it become a /1 and /2 pair,
     * and reads without a linker go to a separate list. Each document yields up to three result
     * lists. Documents in which no read had a linker are reported together in one error after all
     * the others have been added.
     */
    private void pairByLinker(AnnotatedPluginDocument[] documents, ProgressListener callback, PairingContext context) throws DocumentOperationException {
        CompositeProgressListener progressListener = new CompositeProgressListener(callback, documents.length);
        // The linker is upper-cased before matching; the finder is built once and reused for every
        // read of every document.
        String uppercaseLinker = context.pairingOptions.getLinkerSequence().toUpperCase();
        int maxErrors = context.pairingOptions.getMaxLinkerMismatches();

        List<String> documentsWithoutLinker = new ArrayList<>();

        // These counters are declared outside the document loop, so progress messages show running
        // totals across all documents.
        int documentsWithLinker = 0;
        int documentsWithLinkerAtOneEnd = 0;
        int documentsWithoutLinkerFound = 0;
        int minDistanceFromLinkerToConstituteMate = context.pairingOptions.getMinimumMateLengthOption().getIntValue();
        SequenceDocument.Alphabet alphabet = getAlphabet(documents);
        PrimerAndLinkerFinder linkerFinder = new PrimerAndLinkerFinder(uppercaseLinker, maxErrors, true, true);
        for(AnnotatedPluginDocument document : documents) {
            progressListener.beginSubtask();

            SequenceListOnDisk.Builder<SequenceDocument> pairedSequences = new SequenceListOnDisk.Builder<SequenceDocument>(false, alphabet, false);
            SequenceListOnDisk.Builder<SequenceDocument> unLinkerSequences = new SequenceListOnDisk.Builder<SequenceDocument>(false, alphabet, false);
            SequenceListOnDisk.Builder<SequenceDocument> singleSequences = new SequenceListOnDisk.Builder<SequenceDocument>(false, alphabet, false);

            if(progressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            // The weights give 14 to the linker scan and 1 to each of six later saving steps; the
            // extra beginNextSubtask calls in the empty branches skip a step, so later saves still
            // advance through the subtasks in order.
            CompositeProgressListener progressListener1 = new CompositeProgressListener(progressListener, 14, 1, 1, 1, 1, 1, 1);
            List<SequenceDocument> sequences = SequenceUtilities.getSequences(Collections.singletonList(document), alphabet, ProgressListener.EMPTY);
            long start = Logs.start();
            for(int i = 0; i < sequences.size(); i++) {
                // Progress is reported and cancellation checked every 100 reads.
                if(i % 100 == 0) {
                    if(progressListener1.setProgress(i, sequences.size())) {
                        throw new DocumentOperationException.Canceled();
                    }
                    progressListener1.setMessage(String.format("Linker: Found in %,d sequences. Found at end of %,d sequences. Not found in %,d sequences", documentsWithLinker, documentsWithLinkerAtOneEnd, documentsWithoutLinkerFound));
                }

                SequenceDocument readSequence = sequences.get(i);
                PrimerAndLinkerFinder.LinkerMatch result = linkerFinder.findLinker(readSequence.getCharSequence());
                if(result != null) {
                    Interval location = result.location;
                    // Example with a read of length 100 and a minimum of 20: a linker at [10,22)
                    // starts before 20, so only [22,100) is kept as a single read. A linker at
                    // [85,97) ends past 80, so [0,85) is kept. A linker at [40,52) yields /1 =
                    // [0,40) and /2 = [52,100). The start test runs first, so a linker near both
                    // ends of a short read keeps the part after it.
                    if(location.getMin() < minDistanceFromLinkerToConstituteMate) {
                        SequenceDocument sequence = SequenceTrimmer.trim(readSequence, new Interval(location.getMaxExclusive(), readSequence.getSequenceLength()), "");
                        singleSequences.addSequence(sequence, ProgressListener.EMPTY);
                        documentsWithLinkerAtOneEnd++;
                    }
                    else if(location.getMaxExclusive() > readSequence.getSequenceLength() - minDistanceFromLinkerToConstituteMate) {
                        SequenceDocument sequence = SequenceTrimmer.trim(readSequence, new Interval(0, location.getMin()), "");
                        singleSequences.addSequence(sequence, ProgressListener.EMPTY);
                        documentsWithLinkerAtOneEnd++;
                    }
                    else {
                        SequenceDocument sequence1 = SequenceTrimmer.trim(readSequence, new Interval(0, location.getMin()), "/1");
                        pairedSequences.addSequence(sequence1, ProgressListener.EMPTY);

                        SequenceDocument sequence2 = SequenceTrimmer.trim(readSequence, new Interval(location.getMaxExclusive(), readSequence.getSequenceLength()), "/2");
                        pairedSequences.addSequence(sequence2, ProgressListener.EMPTY);
                        documentsWithLinker++;
                    }
                }
                else {
                    unLinkerSequences.addSequence(readSequence, ProgressListener.EMPTY);
                    documentsWithoutLinkerFound++;
                }
            }
            Logs.duration(start, 0, "find linkers");

            progressListener1.beginNextSubtask();
            // A document counts as having no linker only when neither paired nor single reads came
            // from it; its without-linker list is then not added either.
            if(pairedSequences.getNumberOfSequences() == 0 && singleSequences.getNumberOfSequences() == 0) {
                documentsWithoutLinker.add(document.getName());
            }
            else {
                if (pairedSequences.getNumberOfSequences() != 0) {
                    progressListener1.setMessage(String.format("Saving. Linker: Found in %,d sequences. Found at end of %,d sequences. Not found in %,d sequences", documentsWithLinker, documentsWithLinkerAtOneEnd, documentsWithoutLinkerFound));
                    String name = document.getName() + " Paired Reads";
                    DefaultSequenceListDocument pairedSequenceList = buildDocument(context, pairedSequences, ProgressListener.EMPTY);
                    addResultDocument(context, progressListener1, pairedSequenceList, name, "Paired reads created from " + document.getName() + " by linker");
                }
                progressListener1.beginNextSubtask();
                if (singleSequences.getNumberOfSequences() != 0) {
                    String name = document.getName() + " Single Reads";
                    DefaultSequenceListDocument singleSequenceList = getSequenceListDocumentFromBuilder(singleSequences, ProgressListener.EMPTY);
                    addResultDocument(context, progressListener1, singleSequenceList, name, "Reads from " + document.getName() + " which contained linker at one end of the sequence.");
                }
                else {
                    progressListener1.beginNextSubtask();
                }
                progressListener1.beginNextSubtask();
                if (unLinkerSequences.getNumberOfSequences() != 0) {
                    String name = document.getName() + " Without Linker";
                    DefaultSequenceListDocument singleSequenceList = getSequenceListDocumentFromBuilder(unLinkerSequences, ProgressListener.EMPTY);
                    addResultDocument(context, progressListener1, singleSequenceList, name, "Reads from " + document.getName() + " which didn't contain linker");
                }else {
                    progressListener1.beginNextSubtask();
                }
            }
        }

        // Raised only after every document was processed, so results already added for other
        // documents stay added; when all documents fail, the shorter message is used.
        if(!documentsWithoutLinker.isEmpty()) {
            if(documentsWithoutLinker.size() == documents.length) {
                throw new DocumentOperationException("The linker was not found in any of the sequences");
            }

            throw new DocumentOperationException("The linker was not found in documents " + StringUtilities.humanJoin(documentsWithoutLinker));
        }
    }

    /**
     * A null alphabet is treated as a mix of nucleotide and amino acid documents and turned into
     * an error for the user.
     */
    private static SequenceDocument.Alphabet getAlphabet(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        SequenceDocument.Alphabet alphabet = SequenceUtilities.getAlphabet(documents);
        if (alphabet == null)
            throw new DocumentOperationException("Paired reads does not support a mixture of Nucleotide and Amino Acid Sequences");
        return alphabet;
    }

    /**
     * Names the list and wraps it as an annotated document, where a null result means cancelled.
     * It then sets the description field and hands the document to the context. Progress has two
     * subtasks, wrapping and then adding.
     */
    private void addResultDocument(PairingContext context, ProgressListener progressListener, DefaultSequenceListDocument sequenceListDocument, String name, String description) throws DocumentOperationException {
        sequenceListDocument.setName(name);
        CompositeProgressListener progressListener1 = new CompositeProgressListener(progressListener, 2);
        AnnotatedPluginDocument pluginDocument = DocumentUtilities.createAnnotatedPluginDocument(sequenceListDocument, progressListener1);
        if(pluginDocument == null) {
            throw new DocumentOperationException.Canceled();
        }
        pluginDocument.setFieldValue(DocumentField.DESCRIPTION_FIELD, description);
        progressListener1.beginNextSubtask();
        context.addDocument(pluginDocument, progressListener1);
    }

    /**
     * Converts the builder to a list and attaches a manager from createPairedReadManager sized to
     * the builder's read count, so callers must have added each pair's mates consecutively.
     */
    private DefaultSequenceListDocument buildDocument(PairingContext context, SequenceListOnDisk.Builder<SequenceDocument> builder, ProgressListener progressListener) throws DocumentOperationException {
        DefaultSequenceListDocument sequenceListDocument = builder.toSequenceListDocument(progressListener);

        sequenceListDocument.setPairedReadsManager(createPairedReadManager(context, builder.getNumberOfSequences()));

        return sequenceListDocument;
    }

    /**
     * Rejects an empty builder with a DocumentOperationException; the other callers check the
     * count first, so in practice this is reached through pairDocuments with two empty lists.
     */
    private DefaultSequenceListDocument getSequenceListDocumentFromBuilder(SequenceListOnDisk.Builder<SequenceDocument> builder, ProgressListener progressListener) throws DocumentOperationException {
        if(builder.getNumberOfSequences() == 0) {
            throw new DocumentOperationException("Can't create paired reads from sequence lists which contain no sequences");
        }
        return builder.toSequenceListDocument(progressListener);
    }

    /**
     * With exactly two documents, they are paired directly regardless of their names. Otherwise
     * every list name must have one of exactly two characters at a fixed position, and lists are
     * matched by swapping that character. Negative positions count from the end, so -1 is the last
     * character. Names must be unique and each list needs a partner. For example, at position 6,
     * "Sample1" pairs with "Sample2" when '1' and '2' are the two characters.
     */
    private void pairByListName(AnnotatedPluginDocument[] documents, ProgressListener callback, PairingContext context) throws DocumentOperationException {
        if(documents.length == 2) {
            pairDocuments(documents[0], documents[1], callback, context);
        }
        else {
            int position = context.pairingOptions.getListNameCharacterPosition();
            // One progress subtask per expected pair, which is half the document count.
            CompositeProgressListener progressListener = new CompositeProgressListener(callback, documents.length / 2);
            // A TreeMap, so the loop below always takes the alphabetically first remaining name.
            Map<String, AnnotatedPluginDocument> pairedList = new TreeMap<>();

            Character firstCharacter = null;
            Character secondCharacter = null;
            for (AnnotatedPluginDocument document : documents) {
                String name = document.getName();
                if(name.length() <= position) {
                    throw new DocumentOperationException("Sequence list " + name + " is not long enough to pair reads by sequence list name at position " + (position + 1));
                }

                char seperatorChar = name.charAt(position >= 0 ? position : name.length() + position);
                if(firstCharacter == null) {
                    firstCharacter = seperatorChar;
                }
                else if(firstCharacter != seperatorChar) {
                    if(secondCharacter == null) {
                        secondCharacter = seperatorChar;
                    }
                    else if(seperatorChar != secondCharacter) {
                        // A third distinct character in any name aborts; messages give the
                        // position one-based.
                        throw new DocumentOperationException("There are more than 2 different characters in sequence list names at position " + (position + 1) + " Characters are " + firstCharacter + "," + secondCharacter + "," + seperatorChar);
                    }
                }
                if(pairedList.containsKey(name)) {
                    throw new DocumentOperationException("There are 2 different sequence lists called " + name);
                }
                pairedList.put(name, document);
            }

            // If all names have the same character there, or there is only one name, the lists
            // cannot be told apart.
            if(firstCharacter == null || secondCharacter == null) {
                throw new DocumentOperationException("There are not 2 different characters in the sequence list names at position " + (position + 1));
            }

            while(!pairedList.isEmpty()) {
                // The partner name is this name with its character swapped for the other one; both
                // are removed before pairing, so neither is visited again.
                String name = pairedList.keySet().iterator().next();
                int index = position >= 0 ? position : name.length() + position;
                char otherSeperatorChar = name.charAt(index) == firstCharacter ? secondCharacter : firstCharacter;
                String pairedName = name.substring(0, index)+  otherSeperatorChar + name.substring(index + 1);

                AnnotatedPluginDocument document1 = pairedList.get(name);
                AnnotatedPluginDocument document2 = pairedList.get(pairedName);
                if(document2 == null) {
                    throw new DocumentOperationException("There is no matching sequence list for " + name + ". Can't find " + pairedName);
                }

                pairedList.remove(name);
                pairedList.remove(pairedName);

                progressListener.beginSubtask();
                pairDocuments(document1, document2, progressListener, context);
            }
        }
    }

    /**
     * Loads the document's content and casts it to a sequence list; loading failures surface as
     * DocumentOperationException.
     */
    private static SequenceListDocument getSequenceListDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DocumentOperationException {
        return (SequenceListDocument)document.getDocumentOrThrow(false, progressListener, DocumentOperationException.class);
    }

    /**
     * Interleaves two lists read by read, so read j of the first and read j of the second become a
     * pair. The documents are swapped so that the alphabetically smaller name supplies the first
     * mates. The first 1000 pairs are name-checked and made unique. After that, when both lists
     * are on disk and renaming was not chosen, the builder is dropped and the result is assembled
     * by SequenceListOnDisk.createInterlaced. The merged list is named from the common part of
     * both names, and the originals can be deleted afterwards.
     */
    private void pairDocuments(AnnotatedPluginDocument document1, AnnotatedPluginDocument document2, ProgressListener callback, final PairingContext context) throws DocumentOperationException {
        if(document1.getName().compareTo(document2.getName()) > 0) {
            AnnotatedPluginDocument temp = document1;
            document1 = document2;
            document2 = temp;
        }

        // Progress weights: 1 each for loading the two lists, 20 for pairing, then 1 each for
        // building, wrapping and adding.
        CompositeProgressListener progressListener = new CompositeProgressListener(callback, 1, 1, 20, 1, 1, 1);
        SequenceListDocument slDoc1 = getSequenceListDocument(document1, progressListener);
        progressListener.beginNextSubtask();
        SequenceListDocument slDoc2 = getSequenceListDocument(document2, progressListener);
        progressListener.beginNextSubtask();

        // Any amino acid sequence in the first list makes both lists be read as protein; otherwise
        // both are read as nucleotide.
        SequenceDocument.Alphabet alphabet = slDoc1.getAminoAcidSequences().isEmpty() ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN;
        List<? extends SequenceDocument> sequences1 = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? slDoc1.getNucleotideSequences() : slDoc1.getAminoAcidSequences();
        List<? extends SequenceDocument> sequences2 = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? slDoc2.getNucleotideSequences() : slDoc2.getAminoAcidSequences();

        boolean useExternalOrderingOfPairs = sequences1 instanceof SequenceListOnDisk && sequences2 instanceof SequenceListOnDisk;
        // Lists of different sizes cannot be interleaved and abort here.
        if(sequences1.size() != sequences2.size()) {
            throw new DocumentOperationException(document1.getName() + " and " + document2.getName() + " have different numbers of sequences so can't be paired");
        }

        SequenceListOnDisk.Builder<SequenceDocument> builder = new SequenceListOnDisk.Builder<SequenceDocument>(false, alphabet, false);
        int numSequencesForProcessingInternally = sequences1.size();
        for(int j = 0; j < numSequencesForProcessingInternally; j++) {
            reportProgress(progressListener, j, numSequencesForProcessingInternally);
            List<SequenceDocument> sequences = new ArrayList<SequenceDocument>(2);
            sequences.add(sequences1.get(j));
            sequences.add(sequences2.get(j));

            if(j < 1000) {
                checkMateNames(sequences, 0, 1, context);
            }

            // Once the user has chosen to make names unique, every pair is renamed, not only the
            // first 1000.
            boolean fixedNames = Boolean.TRUE.equals(context.makeNamesUniqueChoice);
            if(j < 1000 || fixedNames) {
                ensureUniqueMateNames(sequences, 0, 1, context, true);
            }

            builder.addSequence(sequences.get(0), ProgressListener.EMPTY);
            builder.addSequence(sequences.get(1), ProgressListener.EMPTY);

            // This applies only to two on-disk lists with no renaming chosen; it triggers after
            // the pair at index 1000 has been added, and a null builder then selects
            // createInterlaced below.
            if(useExternalOrderingOfPairs && j >= 1000 && !fixedNames) {
                builder = null;
                break;
            }
        }
        // Both mates of every pair are counted, so the manager covers twice the size of one list.
        PairedReadManager pairedReadManager = createPairedReadManager(context, numSequencesForProcessingInternally * 2);

        progressListener.beginNextSubtask();

        DefaultSequenceListDocument result;
        if(builder != null) {
            result = getSequenceListDocumentFromBuilder(builder, progressListener);
        }
        else {
            result = DefaultSequenceListDocument.forBothSequenceTypes(SequenceListOnDisk.createInterlaced((SequenceListOnDisk) sequences1, (SequenceListOnDisk) sequences2, ProgressListener.EMPTY), ProgressListener.EMPTY);
        }
        result.setPairedReadsManager(pairedReadManager);

        progressListener.beginNextSubtask();
        result.setPairedReadsManager(pairedReadManager);
        result.setName(commonName(document1, document2));
        AnnotatedPluginDocument pluginDocument = DocumentUtilities.createAnnotatedPluginDocument(result, progressListener);
        if(pluginDocument == null) {
            throw new DocumentOperationException.Canceled();
        }
        pluginDocument.setFieldValue(DocumentField.DESCRIPTION_FIELD, "Paired reads created from " + document1.getName() + " and " + document2.getName());
        progressListener.beginNextSubtask();
        context.addDocument(pluginDocument, progressListener);

        // Deletion is skipped when running from a script even if the option is set, and it happens
        // only after the paired result has been added.
        if (context.pairingOptions.isDeleteOriginals() && !PluginUtilities.isRunningFromScript()) {
            removeFromDatabase(document1);
            removeFromDatabase(document2);
        }
    }

    /**
     * Only documents in a writable database are removed; others are left where they are. Database
     * errors are wrapped in DocumentOperationException.
     */
    private static void removeFromDatabase(AnnotatedPluginDocument document) throws DocumentOperationException {
        if(document.getDatabase() instanceof WritableDatabaseService) {
            try {
                ((WritableDatabaseService)document.getDatabase()).removeDocument(document, ProgressListener.EMPTY);
            }
            catch(DatabaseServiceException e) {
                throw new DocumentOperationException(e);
            }
        }
    }

    /**
     * Names the paired list. For names of equal length, the characters that are equal at the same
     * index are kept. If at most one index differed, that string is used minus a trailing "_" and
     * trimmed, so "Sample_1" and "Sample_2" give "Sample". Otherwise a common prefix of at least
     * three characters is used, and failing that, "Paired Reads".
     */
    private static String commonName(AnnotatedPluginDocument document1, AnnotatedPluginDocument document2) {
        String name1 = document1.getName();
        String name2 = document2.getName();
        if (name1.length() == name2.length()) {
            StringBuilder commonName = new StringBuilder();
            for (int i=0; i< name1.length(); i++) {
                if (name1.charAt(i) == name2.charAt(i))
                    commonName.append(name1.charAt(i));
            } // Find common substring.
            if (commonName.length()>=name1.length()-1) {
                String commonNameStr = commonName.toString();
                if (commonNameStr.endsWith("_"))
                    commonNameStr = commonNameStr.substring(0,commonNameStr.length()-1);
                return commonNameStr.trim();
            }
        }

        // Example: "abcR1" and "abXR2" have equal length but differ at two indexes, so the prefix
        // "ab" is tried; it is shorter than three characters, so "Paired Reads" is returned.
        StringBuilder commonPrefix = new StringBuilder();
        for(int i=0; i<name1.length() && i < name2.length(); i++) {
            if(name1.charAt(i) == name2.charAt(i)) {
                commonPrefix.append(name1.charAt(i));
            }
            else {
                break;
            }
        }
        if(commonPrefix.length() >= 3) {
            return commonPrefix.toString();
        }

        return "Paired Reads";
    }

    /**
     * Does nothing when the check option is off or a warning was already handled in this run,
     * which is always the case in batch mode. Names are stripped of " (reversed)" and length=
     * parts before MateNames compares them.
     */
    private void checkMateNames(List<? extends SequenceDocument> sequences, int mateIndex1, int mateIndex2, PairingContext context) throws DocumentOperationException {
        if(!context.pairingOptions.isCheckMateNames()) {
            return;
        }

        if(context.namesWarned) {
            return;
        }

        SequenceDocument sequence1 = sequences.get(mateIndex1);
        SequenceDocument sequence2 = sequences.get(mateIndex2);
        String name1 = sequence1.getName();
        String name2 = sequence2.getName();
        if(!MateNames.looksLikeMates(stripNameSuffix(name1), stripNameSuffix(name2))) {
            warnNameMismatch(name1, name2, context);
        }
    }

    /**
     * Without interaction, the first mismatch is a hard DocumentOperationException. Interactively,
     * namesWarned is set before the dialog, so only the first mismatch in the run is shown. Any
     * answer other than Continue aborts the operation, while a null result is treated like
     * Continue.
     */
    private void warnNameMismatch(String name1, String name2, PairingContext context) throws DocumentOperationException {
        if(context.namesWarned) {
            return;
        }

        String message = "'" + name1 + "' does not have a name that looks like it should be paired with '" + name2 + "'.";

        if (!context.pairingOptions.isInteractive()) {
            throw new DocumentOperationException(message);
        }

        context.namesWarned = true;
        message += "<br><br>Do you want to continue to pair these sequences anyway?";
        String continuePairing = "Continue";
        String cancel = "Cancel";
        Object result = Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(new String[]{continuePairing, cancel}, "Sequence Names Don't Match"), message, "PairReadsSequenceNamesDontMatch", "Don't show this again");
        if(result != null && !continuePairing.equals(result)) {
            throw new DocumentOperationException.Canceled();
        }
    }

    /**
     * Appends /1 and /2 when the option is on and both mates have the same stripped name.
     * Interactively, the user is asked once per run and the answer is kept in the context;
     * declining leaves the names as they are. Without interaction, the names are always changed.
     * Copies replace the originals in the list when alwaysCopy is set or either sequence is not
     * Renamable; the caller in this class passes true.
     */
    private void ensureUniqueMateNames(List<SequenceDocument> mates, int index0, int index1, PairingContext context, boolean alwaysCopy) {
        if (!context.pairingOptions.isMakeDuplicateNamesUnique())
            return;

        SequenceDocument sequence1 = mates.get(index0);
        SequenceDocument sequence2 = mates.get(index1);
        String name1 = sequence1.getName();
        String name2 = sequence2.getName();

        if (!stripNameSuffix(name1).equals(stripNameSuffix(name2))) {
            return;
        }

        if (context.pairingOptions.isInteractive()) {
            if (context.makeNamesUniqueChoice == null) {
                Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{"Make names unique", "Leave as duplicates"}, "Duplicate Names");
                String message = "Sequences being paired have identical names ('" + name1 + "' and '" + name2 + "').<br><br>";
                message += "Would you like to append /1 and /2 to all duplicate names in order to make them unique?";
                String choice = "Make names unique";
                context.makeNamesUniqueChoice = choice.equals(Dialogs.showDialogWithRememberMyPreference(options, message, "appendNameSuffixIfMateNamesAreNotUnique", "Remember my preference"));
            }
            if (!context.makeNamesUniqueChoice) {
                return;
            }
        }

        boolean needToCopy = alwaysCopy || !(sequence1 instanceof Renamable) || !(sequence2 instanceof Renamable);
        SequenceDocument copy1 = sequence1;
        SequenceDocument copy2 = sequence2;
        if (needToCopy) {
            copy1 = SequenceUtilities.createSequenceCopy(sequence1);
            copy2 = SequenceUtilities.createSequenceCopy(sequence2);
        }
        copy1 = appendNameSuffix(copy1, "/1");
        copy2 = appendNameSuffix(copy2, "/2");
        if (needToCopy) {
            mates.set(index0, copy1);
            mates.set(index1, copy2);
        }
    }

    /**
     * An ImmutableSequence gets a new copy with the suffix; any other sequence must be Renamable
     * and is renamed in place. The suffix goes after the stripped name and a trailing "
     * (reversed)" is put back, so "read7 length=150 (reversed)" with "/1" becomes "read7/1
     * (reversed)".
     */
    private static SequenceDocument appendNameSuffix(SequenceDocument sequence, String nameSuffix) {
        if (sequence instanceof ImmutableSequence) {
            return ((ImmutableSequence)sequence).createCopyWithNameSuffix(nameSuffix);
        }

        String name = sequence.getName();
        String strippedName = stripNameSuffix(name);
        String newName = strippedName + nameSuffix;
        if (name.endsWith(" (reversed)")) {
            newName += " (reversed)";
        }
        ((Renamable)sequence).setName(newName);

        return sequence;
    }

    /**
     * Removes a trailing " (reversed)" first, then cuts at the first " length=", or failing that
     * at "length=", when found after index 0. Both "r1 length=150" and "r1length=150" give "r1",
     * while "length=5" stays as it is. Mate comparisons throughout this class work on names
     * stripped this way.
     */
    private static String stripNameSuffix(String name1) {
        if(name1.endsWith(" (reversed)")) {
            name1 = name1.substring(0, name1.length() - " (reversed)".length());
        }
        int lengthIndex = name1.indexOf(" length=");
        if(lengthIndex > 0) {
            name1 = name1.substring(0, lengthIndex);
        }
        else {
            lengthIndex = name1.indexOf("length=");
            if(lengthIndex > 0) {
                name1 = name1.substring(0, lengthIndex);
            }
        }
        return name1;
    }

    /**
     * Documents are not loaded before the operation runs; each strategy loads the lists it needs
     * through getSequenceListDocument or SequenceUtilities.getSequences.
     */
    @Override
    public boolean loadDocumentsBeforeRunningOperation() {
        return false;
    }

    
}
