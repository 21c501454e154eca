/*
 * Decides whether paired reads follow the SAM rule that mates share a query name, or instead look
 * interleaved, with each read followed by its mate. Callers feed records through addRecord, which
 * samples up to 1000 paired records by name and updates two flags as it goes. The first call to
 * getPairBehaviour or isInterleaved then classifies the sample once, keeps the first two names and
 * clears the map, so every record must be added before either query. isInterleaved may ask the
 * user through a dialog when the only evidence is first/second-of-pair ordering.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.common.privateapi.RuntimeEnvironment;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.utilities.ReadNameMatcher;

import htsjdk.samtools.SAMRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InterleavedAndMisnamedReadDetector {
    /**
     * Insertion-ordered so that adjacent entries are adjacent reads in the file; it holds at most
     * 1000 entries and is emptied once the behaviour is computed.
     */
    private Map<String, SAMRecord> readsByName = new LinkedHashMap<String, SAMRecord>();
    /**
     * Stays true while each record stored at an odd position has the opposite first-of-pair flag
     * to the record stored before it.
     */
    private boolean pairsMayBeInterleaved = true;
    /**
     * Set by a repeated name, or by a record flagged as both or neither first and second of pair;
     * after that addRecord ignores every record.
     */
    private boolean sawInvalidPairing = false;

    public boolean isSamConformant() {
        return getPairBehaviour() == PairBehaviour.SamConformant;
    }

    enum PairBehaviour {
        SamConformant, SamNonConformantLooksInterleavedBasedOnNames, SamNonConformantLooksInterleavedBasedOnPairIndexOrdering, SamNonConformantDoesntLookInterleaved
    }

    /**
     * Caches the answer so that any dialog is shown at most once.
     */
    private Boolean interleavedResult = null;
    boolean isInterleaved() {
        if(interleavedResult == null) {
            interleavedResult = detectInterleaved();
        }
        return interleavedResult;
    }

    private boolean detectInterleaved() {
        PairBehaviour pairBehaviour = getPairBehaviour();
        if(pairBehaviour == PairBehaviour.SamConformant) {
            return false;
        }
        if(pairBehaviour == PairBehaviour.SamNonConformantDoesntLookInterleaved) {
            if(canShowDialogs()) {
                Dialogs.showMessageDialog("Geneious cannot identify the paired reads in this file because the query names within a pair do not match, as required in SAM format. Reads will be imported as unpaired.", "Cannot Identify Paired Reads", null, Dialogs.DialogIcon.WARNING);
            }
            return false;
        }
        if(pairBehaviour == PairBehaviour.SamNonConformantLooksInterleavedBasedOnNames) {
            return true;
        }
        // Only the ordering-based case reaches this point; the names were captured by
        // getPairBehaviour before the sample was cleared.
        List<String> firstPairNames = getFirstPairNames();
        if(firstPairNames == null) {
            return false;
        }
        // Headless runs and tests accept interleaving without asking.
        if(canShowDialogs()) {
            return Dialogs.showYesNoDialog("Query names within pairs in this file do not match, as SAM format requires.  However, Geneious has detected that the pairs in this file may be grouped together (ie each read in the file is followed by its mate). For example, the first two reads in this file, " + firstPairNames.get(0) + " and " + firstPairNames.get(1) + ", may be a pair.\n\nShould Geneious assume the pairs in this file are grouped together?", "Interleaved Reads?", null, Dialogs.DialogIcon.QUESTION);
        } else {
            return true;
        }
    }

    private boolean canShowDialogs() {
        return !RuntimeEnvironment.isNonInteractive() && !TestGeneious.isRunningTest();
    }

    void addRecord(SAMRecord record) {
        if(!record.getReadPairedFlag()) {
            return;
        }
        if(sawInvalidPairing) {
            return;
        }

        String name = record.getReadName();

        // A second record with the same name means mates share names as SAM requires, so sampling
        // stops.
        SAMRecord otherRecord = readsByName.get(name);
        if(otherRecord != null) {
            sawInvalidPairing = true;
            return;
        }

        // Past 1000 stored reads only the duplicate-name check runs. Example: flags first, second,
        // first, second keep pairsMayBeInterleaved true, while first, first clears it at the
        // second record.
        if(readsByName.size() < 1000) {
            boolean firstInPair = record.getFirstOfPairFlag();
            if(firstInPair == record.getSecondOfPairFlag()) {
                sawInvalidPairing = true;
                return;
            }
            if(readsByName.size() % 2 == 0) {
                firstOfPairSeen = firstInPair;
            } else {
                if(firstOfPairSeen == firstInPair) {
                    pairsMayBeInterleaved = false;
                }
            }
            readsByName.put(name, record);
        }
    }

    /**
     * First-of-pair flag of the most recent record stored at an even position.
     */
    private boolean firstOfPairSeen;

    private PairBehaviour pairBehaviour = null;

    private PairBehaviour computePairBehaviour() {
        if(readsByName.isEmpty()) {
            return PairBehaviour.SamConformant;
        }
        if(sawInvalidPairing) {
            return PairBehaviour.SamConformant;
        }

        // An odd count cannot be split into adjacent pairs. Example: four alternating reads go on
        // to the name check, while three reads give SamNonConformantDoesntLookInterleaved.
        if(pairsMayBeInterleaved && readsByName.size() % 2 == 0) {
            return namesPairUp() ? PairBehaviour.SamNonConformantLooksInterleavedBasedOnNames : PairBehaviour.SamNonConformantLooksInterleavedBasedOnPairIndexOrdering;
        }
        return PairBehaviour.SamNonConformantDoesntLookInterleaved;
    }

    /**
     * Compares the names at positions 0 and 1, 2 and 3, and so on; the caller ensures the count is
     * even, so i + 1 stays in range.
     */
    private boolean namesPairUp() {
        List<String> names = new ArrayList<String>(readsByName.keySet());
        for (int i = 0; i < names.size(); i += 2) {
            if(!ReadNameMatcher.namesLookPaired(names.get(i), names.get(i + 1))) {
                return false;
            }
        }
        return true;
    }

    PairBehaviour getPairBehaviour() {
        if(pairBehaviour == null) {
            pairBehaviour = computePairBehaviour();
            // Must run before the clear below, because both of these read the sampled map.
            firstPairNames = findFirstPairNames();
            readsByName.clear();
        }
        return pairBehaviour;
    }

    private List<String> firstPairNames;
    List<String> getFirstPairNames() {
        return firstPairNames;
    }
    /**
     * Returns null when fewer than two reads were sampled, and detectInterleaved then answers not
     * interleaved.
     */
    private List<String> findFirstPairNames() {
        if(readsByName.size() < 2) {
            return null;
        }
        Iterator<String> iterator = readsByName.keySet().iterator();
        return Arrays.asList(iterator.next(), iterator.next());
    }
}
