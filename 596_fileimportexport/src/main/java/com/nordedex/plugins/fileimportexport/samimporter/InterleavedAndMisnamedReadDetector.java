/*
 * Collects paired SAM records passed to addRecord, keeping at most the first 1000 stored records
 * in input order and keyed by read name, then classifies the file the first time getBehaviour is
 * called. A repeated read name, or a record whose first-of-pair and second-of-pair flags are
 * equal, marks the input invalid, and invalid input is classed as SAM-conformant. Otherwise the
 * file looks interleaved only if the first-of-pair flags alternate and an even number of records
 * were kept. Read names then decide between the two interleaved kinds. isInterleaved turns the
 * behaviour into a yes/no answer, asking the user when dialogs are allowed. getBehaviour caches
 * its result and clears the records, so records added after that call have no effect.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.common.privateapi.RuntimeEnvironment;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.utilities.ReadNameUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.samtools.SAMRecord;

public class InterleavedAndMisnamedReadDetector {
    /**
     * LinkedHashMap keeps file order, which namesPairUp and findExamplePair rely on, while keying
     * by name makes duplicate detection a single lookup.
     */
    private Map<String, SAMRecord> records = new LinkedHashMap<String, SAMRecord>();
    /**
     * Stays true only while each odd-positioned record has the opposite first-of-pair flag to the
     * record before it.
     */
    private boolean alternating = true;
    private boolean invalid = false;
    /**
     * First-of-pair flag of the latest record stored at an even position (0, 2, 4 and so on),
     * which the next record is compared against.
     */
    private boolean evenRecordIsFirst;

    public boolean isSamConformant() {
        return getBehaviour() == PairBehaviour.SamConformant;
    }

    enum PairBehaviour {
        SamConformant,
        SamNonConformantLooksInterleavedBasedOnNames,
        SamNonConformantLooksInterleavedBasedOnPairIndexOrdering,
        SamNonConformantDoesntLookInterleaved,
        ;
    }
    /**
     * Null until isInterleaved first runs; caching means any dialog is shown at most once.
     */
    private Boolean interleaved = null;

    boolean isInterleaved() {
        if (interleaved == null) interleaved = computeInterleaved();
        return interleaved;
    }
    private boolean computeInterleaved() {
        PairBehaviour behaviour = getBehaviour();
        if (behaviour == PairBehaviour.SamConformant) return false;

        if (behaviour == PairBehaviour.SamNonConformantDoesntLookInterleaved) {
            if (canShowDialogs()) {
                Dialogs.showMessageDialog("Geneious cannot identify the paired reads in this file because the query names within a pair do not match, as required in SAM format. " +
                    "Reads will be imported as unpaired.",
                                          "Cannot Identify Paired Reads", null, Dialogs.DialogIcon.WARNING);
            }
            return false;
        }
        if (behaviour == PairBehaviour.SamNonConformantLooksInterleavedBasedOnNames) return true;

        // The example pair was captured by getBehaviour before the records were cleared; it is
        // null when fewer than two records were kept.
        List<String> examplePair = getExamplePair();
        if (examplePair == null) return false;

        // When the user can be asked, their yes/no answer is the result.
        if (canShowDialogs()) {
            return Dialogs.showYesNoDialog("Query names within pairs in this file do not match, as SAM format requires.  " +
                "However, Geneious has detected that the pairs in this file may be grouped together (ie each read in the file is followed by its mate). " +
                "For example, the first two reads in this file, " + examplePair.get(0) + " and " + examplePair.get(1) +
                ", may be a pair.\n\nShould Geneious assume the pairs in this file are grouped together?",
                "Interleaved Reads?", null, Dialogs.DialogIcon.QUESTION);
        }
        //if we can't ask, assume the pairs are grouped together
        return true;
    }

    private boolean canShowDialogs() {
        // We're not in headless mode AND we're not running tests
        return !RuntimeEnvironment.isHeadless() && !TestGeneious.isRunningTest();
    }

    void addRecord(SAMRecord record) {
        if (!record.getReadPairedFlag()) return;
        if (invalid) return;
        String readName = record.getReadName();

        // A name seen twice means mates share a query name, as SAM expects. Only stored records
        // are found, so after the cap a duplicate is caught only if its first copy was stored.
        SAMRecord existing = records.get(readName);
        if (existing != null) {
            invalid = true;
            return;
        }

        // The cap bounds memory. Records beyond it are still checked for duplicates against the
        // stored ones but are never stored themselves.
        if (records.size() < 1000) {
            boolean firstOfPair = record.getFirstOfPairFlag();

            boolean secondOfPair = record.getSecondOfPairFlag();
            // Both flags set, or both clear, gives no usable order within a pair, so the input is
            // treated as invalid.
            if (firstOfPair == secondOfPair) {
                invalid = true;
                return;
            }

            // Example: flags F,S,F,S keep alternating true, while F,F at positions 0 and 1 makes
            // it false permanently.
            if (records.size() % 2 == 0) {
                evenRecordIsFirst = firstOfPair;
            } else if (evenRecordIsFirst == firstOfPair) {
                alternating = false;
            }

            records.put(readName, record);
        }
    }
    private PairBehaviour behaviour = null;
    private List<String> examplePair;
    private PairBehaviour computeBehaviour() {
        if (records.isEmpty()) return PairBehaviour.SamConformant;
        if (invalid) {
            //mates share a name, or the pair flags can't be used
            return PairBehaviour.SamConformant;
        }
        // An odd count means the last kept record has no mate among the kept ones, so alternation
        // alone is not taken as interleaving.
        if (alternating && records.size() % 2 == 0) {
            //each followed by its pair. Looks like interleaved, but lets look a little closer
            return namesPairUp() ? PairBehaviour.SamNonConformantLooksInterleavedBasedOnNames :
                                   PairBehaviour.SamNonConformantLooksInterleavedBasedOnPairIndexOrdering;
        }

        return PairBehaviour.SamNonConformantDoesntLookInterleaved;
    }

    private boolean namesPairUp() {
        ArrayList<String> sequences = new ArrayList<String>(records.keySet());
        // Steps by two over the names in file order; i + 1 stays in range because this is only
        // reached with an even count.
        for (int i = 0; i < sequences.size(); i+=2) {
            if (!ReadNameUtilities.looksLikeMatePair(sequences.get(i), sequences.get(i + 1))) {
                return false;
            }
        }
        return true;
    }

    PairBehaviour getBehaviour() {
        if (behaviour == null) {
            behaviour = computeBehaviour();
            // Must run before the clear below, because findExamplePair reads from records.
            examplePair = findExamplePair();
            records.clear();
        }
        return behaviour;
    }

    List<String> getExamplePair() {
        return examplePair;
    }

    /**
     * Returns the names of the first two stored records in file order, or null if fewer than two
     * were stored.
     */
    private List<String> findExamplePair() {
        if (records.size() < 2) return null;
        Iterator<String> iterator = records.keySet().iterator();
        return Arrays.asList(iterator.next(), iterator.next());
    }
}
