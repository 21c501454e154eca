/*
 * Samples up to the first 1000 paired records of a SAM/BAM stream through addRecord and, when
 * asked, classifies how mates are named and ordered. Each record is checked as it arrives: a
 * repeated name or equal first/second-of-pair flags marks the sample invalid, and alternating
 * flags at even and odd positions keep the interleaved-order check alive. getPairBehaviour
 * computes the classification once, keeps the first two names as an example and clears the sample,
 * so all records should be added before it is called. isInterleaved builds on that result, showing
 * a warning or a yes/no question when dialogs are allowed.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.common.privateapi.ApplicationMode;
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

/**
 * Records the first 1000 paired reads in a SAM/BAM file to detect whether the names within pairs match as SAM format
 * requires, or whether the pairs instead look interleaved, and warns or asks the user accordingly.
 */
public class InterleavedAndMisnamedReadDetector {
    /**
     * Insertion order matters: pairNamesMatch compares neighbouring keys and findExamplePair takes
     * the first two.
     */
    private Map<String, SAMRecord> recordsByName = new LinkedHashMap<String, SAMRecord>();
    /**
     * Stays true only while each odd-position record has the opposite first-of-pair flag to the
     * record just before it.
     */
    private boolean interleavedOrderOk = true;
    private boolean hasInvalidRecord = false;
    /**
     * First-of-pair flag of the record at the latest even position (0, 2, 4...), compared against
     * the next record.
     */
    private boolean firstReadFirstOfPair;

    public boolean isSamConformant() {
        return getPairBehaviour() == PairBehaviour.SamConformant;
    }


    enum PairBehaviour {
        SamConformant,
        SamNonConformantLooksInterleavedBasedOnNames,
        SamNonConformantLooksInterleavedBasedOnPairIndexOrdering,
        SamNonConformantDoesntLookInterleaved
    }




    /**
     * Null until the first isInterleaved call, after which the result is cached, so any dialog is
     * shown at most once per detector.
     */
    private Boolean interleaved = null;
    /**
     * @return true if the file should be treated as interleaved. The user may be asked to confirm this.
     */
    boolean isInterleaved() {
        if(interleaved == null) {
            interleaved = computeInterleaved();
        }
        return interleaved;
    }

    private boolean computeInterleaved() {
        PairBehaviour behaviour = getPairBehaviour();

        if(behaviour == PairBehaviour.SamConformant) {
            return false;
        }
        if(behaviour == PairBehaviour.SamNonConformantDoesntLookInterleaved) {
            if(canShowDialogs()) {
                Dialogs.showMessageDialog("Geneious cannot identify the paired reads in this file because the query names within a pair do not match, as required in SAM format. Reads will be imported as unpaired.", "Cannot Identify Paired Reads", null, Dialogs.DialogIcon.WARNING);
            }
            return false;
        }
        if(behaviour == PairBehaviour.SamNonConformantLooksInterleavedBasedOnNames) {
            return true;
        }

        //We have some pairs with non-matching names.  But they may actually still be interleaved
        List<String> pair = getExamplePair();
        // Without an example pair there is nothing to show the user, so interleaving is not
        // assumed.
        if(pair == null) {
            return false;
        }
        if(canShowDialogs()) {
            return Dialogs.showYesNoDialog("Query names within pairs in this file do not match, as SAM format requires.  However, Geneious has detected that the pairs in " +
                    "this file may be grouped together (ie each read in the file is followed by its mate). For example, the first two reads in this file, " + pair.get(0) + " and " + pair.get(1) +", " +
                    "may be a pair.\n\nShould Geneious assume the pairs in this file are grouped together?", "Interleaved Reads?", null, Dialogs.DialogIcon.QUESTION);
        }else {
            // Without dialogs, index ordering alone is taken as enough to treat the file as
            // interleaved.
            return true;
        }
    }

    private boolean canShowDialogs() {
        return !ApplicationMode.isNonInteractive() && !TestGeneious.isRunningTest();
    }

    void addRecord(SAMRecord record) {
        if(!record.getReadPairedFlag()) {
            return;
        }
        if(hasInvalidRecord) {
            return;
        }
        String readName = record.getReadName();
        // A repeated name, e.g. both mates called r1 as SAM requires, marks the sample untestable,
        // which computePairBehaviour reports as SamConformant; this check still runs after the
        // 1000-record cap.
        if(recordsByName.get(readName) != null) {
            hasInvalidRecord = true;        
            return;
        }
        if(recordsByName.size() < 1000) {
            boolean first = record.getFirstOfPairFlag();
            if(first == record.getSecondOfPairFlag()) {
                //The first-of-pair and second-of-pair flags agree, which is not a valid state for a paired read
                hasInvalidRecord = true;
                return;
            }
            // An even size means this record opens a candidate pair: flags first, second, first,
            // second keep the order ok, while first, first clears interleavedOrderOk.
            if(recordsByName.size() % 2 == 0) {
                firstReadFirstOfPair = first;
            }else if(firstReadFirstOfPair == first) {
                interleavedOrderOk = false;
            }
            recordsByName.put(readName, record);
        }
    }


    private PairBehaviour pairBehaviour = null;
    private List<String> examplePair;

    private PairBehaviour computePairBehaviour() {
        if(recordsByName.isEmpty()) {
            return PairBehaviour.SamConformant; //Nothing to test; we'll just have to assume
        }
        if(hasInvalidRecord) {
            return PairBehaviour.SamConformant; //It's not possible to test
        }
        // An odd count leaves the last record without a candidate mate, so the file is not treated
        // as interleaved.
        if(interleavedOrderOk && recordsByName.size() % 2 == 0) {
            return pairNamesMatch() ? PairBehaviour.SamNonConformantLooksInterleavedBasedOnNames : PairBehaviour.SamNonConformantLooksInterleavedBasedOnPairIndexOrdering;
        }
        return PairBehaviour.SamNonConformantDoesntLookInterleaved;
    }

    private boolean pairNamesMatch() {
        List<String> keys = new ArrayList<String>(recordsByName.keySet());
        // Steps over adjacent pairs; the caller only gets here with an even size, so keys.get(i +
        // 1) exists.
        for (int i = 0; i < keys.size(); i+=2) {
            if(!ReadNameUtilities.areMatePairNames(keys.get(i), keys.get(i + 1))) {
                return false;
            }
        }
        return true;
    }

    PairBehaviour getPairBehaviour() {
        if(pairBehaviour == null) {
            pairBehaviour = computePairBehaviour();
            // Must run before the clear below, which frees the sample once classified; records
            // added afterwards do not change the cached result.
            examplePair = findExamplePair();
            recordsByName.clear();
        }
        return pairBehaviour;
    }

    List<String> getExamplePair() {
        return examplePair;
    }

    private List<String> findExamplePair() {
        if(recordsByName.size() < 2) {
            return null;
        }
        Iterator<String> it = recordsByName.keySet().iterator();
        return Arrays.asList(it.next(), it.next());
    }
}
