/*
 * Groups sequences collected from several documents under their a_3() value so that different
 * sequences sharing a name can be found and renamed apart. The constructor passes each sequence
 * from e.a(alphabet, document) to addSequence. addSequence drops a sequence equal to one already
 * filed under that name; otherwise it appends the sequence and records the name in duplicateNames.
 * Callers can then check needsRenaming and call renameDuplicates, which puts the new names into
 * the same map and saves each document holding a renamed sequence.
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

/**
 * Searches a set of sequences (potentially from different documents) for sequences of identical name and/or sequence
 * and potentially renames them to avoid conflicts.
 */
class SequenceNameResolver {
    private final SequenceDocument.Alphabet alphabet;
    private final Map<String, List<e>> sequencesByName = new LinkedHashMap<String, List<e>>();
    private final Set<String> duplicateNames = new HashSet<String>();
    private boolean needsRenaming = false;

    SequenceNameResolver(AnnotatedPluginDocument[] documents, SequenceDocument.Alphabet alphabet) throws DocumentOperationException {
        this.alphabet = alphabet;
        for (AnnotatedPluginDocument document : documents) {
            for (e sequence : e.a(alphabet, document)) {
                needsRenaming |= addSequence(sequence);
            }
        }
    }

    /**
     * Returns true only when the name was already present, the sequence matches none filed under
     * it, and the list then has more than one entry whose a_5() is false. Example: two different
     * sequences named "A": the first creates the list and returns false; the second is appended,
     * puts "A" into duplicateNames and returns countUnrenamed(list) > 1.
     */
    private boolean addSequence(e newSequence) throws DocumentOperationException {
        String name = newSequence.a_3();
        if (sequencesByName.containsKey(name)) {
            List<e> list = sequencesByName.get(name);
            for (e existingSequence : list) {
                // A sequence equal to one already filed under the name is not added at all, so
                // identical copies across documents never count as a conflict.
                if (isSameSequence(newSequence, existingSequence)) {
                    return false;
                }
            }
            list.add(newSequence);
            duplicateNames.add(name);
            return hasDuplicates(list);
        } else {
            List<e> list = new ArrayList<e>();
            list.add(newSequence);
            sequencesByName.put(name, list);
            return false;
        }
    }

    private boolean isSameSequence(e newSequence, e existingSequence) throws DocumentOperationException {
        // As && binds tighter than ||, this is true when the new a() is non-null and either equals
        // the existing a() or passes matchesSequence, or when the existing a() is non-null and
        // matches the other way round; with both a() values null it is false.
        return newSequence.a() != null && (newSequence.a().equals(existingSequence.a()) || matchesSequence(newSequence, existingSequence)) ||
                existingSequence.a() != null && matchesSequence(existingSequence, newSequence);
    }

    private boolean matchesSequence(e newSequence, e existingSequence) throws DocumentOperationException {
        return newSequence.a().getSequenceDocument(alphabet).equals(existingSequence.a_4());
    }

    private static boolean hasDuplicates(List<e> listOfSequences) throws DocumentOperationException {
        return countUnrenamed(listOfSequences) > 1;
    }

    private static int countUnrenamed(List<e> listOfSequences) throws DocumentOperationException {
        int numberUnrenamed = 0;
        for (e sequence : listOfSequences) {
            if (!sequence.a_5()) {
                numberUnrenamed++;
            }
        }
        return numberUnrenamed;
    }

    boolean hasDuplicateNames() {
        return !duplicateNames.isEmpty();
    }

    Collection<String> getDuplicateNames() {
        return duplicateNames;
    }

    boolean needsRenaming() {
        return needsRenaming;
    }

    void renameDuplicates() throws DocumentOperationException {
        Set<AnnotatedPluginDocument> documentsToSave = new HashSet<AnnotatedPluginDocument>();
        // Iterates over a copy of the keys because new names are put into the map inside the loop;
        // names added here are not visited.
        for (String name : new ArrayList<String>(sequencesByName.keySet())) {
            // The counter is shared by all sequences with this name, so each rename gets its own
            // suffix, and the loop below skips taken names: if "A 2" already exists the first
            // rename gives "A 3".
            int number = 2;
            List<e> listOfSequences = sequencesByName.get(name);
            int unrenamedTotal = countUnrenamed(listOfSequences);
            e unrenamed = null;
            for (int i = 0; i < listOfSequences.size(); i++) {
                e sequence = listOfSequences.get(i);
                boolean isUnrenamed = sequence.a_5() && (unrenamedTotal == 1 || i != 0);
                if (isUnrenamed) {
                    String newName;
                    do {
                        newName = sequence.a_3() + " " + number++;
                    } while (sequencesByName.containsKey(newName));
                    sequence.a(newName);
                    sequencesByName.put(newName, Collections.singletonList(sequence));
                    documentsToSave.add(sequence.a_6());
                } else {
                    unrenamed = sequence;
                }
                sequencesByName.put(name, Collections.singletonList(unrenamed));
            }
            duplicateNames.remove(name);
        }

        // Saving after all renames means a document holding several renamed sequences is saved
        // only once.
        for (AnnotatedPluginDocument document : documentsToSave) {
            document.saveDocument();
        }
    }
}
