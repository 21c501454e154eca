/*
 * Groups the sequences of all given documents by name, drops entries that match an earlier
 * same-named sequence, and records which names still occur more than once. The constructor does
 * all the grouping through addEntry and keeps first-seen order in a LinkedHashMap.
 * hasDuplicateNames and getDuplicateNames then report the clashes. renameDuplicates adds numbered
 * suffixes to clashing entries, updating the same map and name set as it goes, and saves each
 * changed document once at the end.
 */
package com.nordedex.plugins.TreeBuilder;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class DuplicateNameResolver {
    private final SequenceDocument.Alphabet alphabet;
    /**
     * Keyed by current name. Each list holds every distinct entry seen under that name, in the
     * order they were added.
     */
    private final Map<String, List<SequenceEntry>> entriesByName;
    private final Set<String> duplicateNames;
    /**
     * Set by the constructor when any name collects more than one entry that countRenamable
     * counts.
     */
    private boolean hasRenamedEntries;

    DuplicateNameResolver(AnnotatedPluginDocument[] docs, SequenceDocument.Alphabet alphabet) throws DocumentOperationException {
        this.hasRenamedEntries = false;
        entriesByName = new LinkedHashMap<String, List<SequenceEntry>>();
        duplicateNames = new HashSet<String>();

        this.alphabet = alphabet;
        for (AnnotatedPluginDocument doc : docs) {
            List<SequenceEntry> seqs = SequenceEntry.listFor(alphabet, doc);
            for(SequenceEntry seq : seqs) {
                hasRenamedEntries |= addEntry(seq);
            }
        }
    }

    /**
     * Returns false without marking a duplicate in two cases: the name is new, or the entry equals
     * one already listed. Otherwise it appends the entry, marks the name and returns needsRenaming
     * for the grown list.
     */
    private boolean addEntry(SequenceEntry entry) throws DocumentOperationException {
        String name = entry.getName2();
        if(entriesByName.containsKey(name)) {
            List<SequenceEntry> existing = entriesByName.get(name);
            for(SequenceEntry ex : existing) {
                if(isSameSequence(entry, ex)) {
                    return false;
                }
            }
            existing.add(entry);
            duplicateNames.add(name);
            return needsRenaming(existing);
        }else {
            List<SequenceEntry> lst = new ArrayList<SequenceEntry>();
            lst.add(entry);
            entriesByName.put(name, lst);
            return false;
        }
    }

    /**
     * Two entries that both lack a referenced sequence always compare unequal. Every non-alignment
     * entry lacks one, so same-named list or single-sequence entries are never merged.
     */
    private boolean isSameSequence(SequenceEntry seq1, SequenceEntry seq2) throws DocumentOperationException {
        //If one has a parent sequence and the other doesn't it is context dependent on the order which is checked first so we check both.
        return (seq1.getReferencedSequence() != null && (seq1.getReferencedSequence().equals(seq2.getReferencedSequence()) || sameSequenceAs(seq1, seq2))) ||
                (seq2.getReferencedSequence() != null && sameSequenceAs(seq2, seq1));
    }

    /**
     * Resolves seq1's reference in the resolver's alphabet and compares it with seq2's own
     * sequence document. Callers call this only after checking that seq1 has a reference.
     */
    private boolean sameSequenceAs(SequenceEntry seq1, SequenceEntry seq2) throws DocumentOperationException {
       return seq1.getReferencedSequence().getSequenceDocument(alphabet).equals(seq2.getSequenceDocument());
    }

    /**
     * True when countRenamable counts more than one entry of the list.
     */
    private static boolean needsRenaming(List<SequenceEntry> existing) throws DocumentOperationException {
        return countRenamable(existing) > 1;
    }

    // Counts the entries that cannot be renamed
    private static int countRenamable(List<SequenceEntry> existing) throws DocumentOperationException {
        int count = 0;
        for(SequenceEntry ex : existing) {
             if(!ex.isRenamable()) {
                 ++count;
             }
        }
        return count;
    }

    boolean hasDuplicateNames() {
        return !duplicateNames.isEmpty();
    }

    Collection<String> getDuplicateNames() {
        return duplicateNames;
    }

    boolean hasRenamed() {
        return hasRenamedEntries;
    }

    /** Renames the duplicate entries and saves the documents that were changed. */
    void renameDuplicates() throws DocumentOperationException {
        Set<AnnotatedPluginDocument> toSave = new HashSet<AnnotatedPluginDocument>();
        // The keys are copied first because the loop puts new names into the map. Iterating the
        // live key set while doing so would throw, and the copy also keeps new names from being
        // visited again.
        List<String> names = new ArrayList<String>(entriesByName.keySet());
        for(String name : names) {
            // Suffixes start at 2 because the entry that keeps the plain name counts as the first.
            int num = 2;
            List<SequenceEntry> entries = entriesByName.get(name);
            int numRenamable = countRenamable(entries);
            SequenceEntry keeper = null;
            for(int i = 0; i < entries.size(); i++) {
                SequenceEntry e = entries.get(i);
                // If exactly one entry cannot be renamed, it keeps the name and every renamable
                // entry is renamed. Otherwise the entry at index 0 keeps it. Example: two
                // renamable entries named "x", with "x 2" already taken, leave the first as "x"
                // and rename the second to "x 3".
                if(e.isRenamable() && (numRenamable == 1 || i != 0)) {
                    String newName;
                    do {
                        // num keeps rising across all entries of one name, so a suffix tried once
                        // is never tried again.
                        newName = e.getName2() + " " + (num++);
                    }while(entriesByName.containsKey(newName));
                     e.setName2(newName);
                    // Registering the new name makes later candidates skip it.
                    entriesByName.put(newName, Collections.singletonList(e));
                    toSave.add(e.getDocument());
                }else {
                    keeper = e;
                }
                entriesByName.put(name, Collections.singletonList(keeper));
            }
            duplicateNames.remove(name);
        }
        // Saving after the loop writes each document once, even when several of its entries were
        // renamed.
        for(AnnotatedPluginDocument ad : toSave) {
            ad.saveDocument();
        }
    }
}
