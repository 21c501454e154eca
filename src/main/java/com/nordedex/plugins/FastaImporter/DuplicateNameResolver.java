/*
 * Decides the name each imported sequence gets when several share a taxon name. The two factories
 * build subclasses that keep state per name: the alignment variant keeps every recorded document
 * so repeats can be matched by sequence text, while the separate variant only counts. resolveName
 * reads that state. On the first repeat it shows a dialog, once, whose choices set whether a
 * number is appended and, for alignments, whether repeats with identical text are dropped. The
 * caller must call recordDocument after each accepted name so that later counts are right.
 */
package com.nordedex.plugins.FastaImporter;

import com.nordedex.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;

import javax.swing.JComponent;

import jebl.evolution.sequences.Sequence;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.taxa.Taxon;

abstract class DuplicateNameResolver {
    /**
     * Stored in the user preference node for this package, so the rename and discard choices carry
     * over between imports.
     */
    private static final Preferences preferences = Preferences.userNodeForPackage(DuplicateNameResolver.class);

    boolean dialogShown = false;
    /**
     * Written inside the dialog runnable, which may run on the UI thread, and read afterwards by
     * resolveName on the importing thread.
     */
    private final AtomicBoolean renameEnabled = new AtomicBoolean(false);
    protected final AtomicBoolean discardDuplicates = new AtomicBoolean(false);
    private final Runnable dialogRunnable;

    protected abstract int getDuplicateCount(Taxon taxon);
    protected abstract boolean isDuplicate(Sequence taxon);
    protected abstract void recordDocument(Taxon taxon, SequenceDocument document);

    private DuplicateNameResolver(final SequenceType sequenceType, final String containerName, final boolean isAlignment) {
        dialogRunnable = new Runnable() {
            public void run() {
                // Wording only: nucleotide imports say bases, and all other types say residues.
                String bases = sequenceType.equals(SequenceType.NUCLEOTIDE) ? "bases" : "residues";
                String duplicatesCheckBoxText = "Discard duplicate sequences with identical names and " + bases + ".";

                String message = "The " + (isAlignment ? "alignment" : "sequences") + " within " + containerName + " contain"
                        + (isAlignment ? "s" : "") + " some sequences with identical names.";

                GCheckBox renameCheckBox = new GCheckBox("Rename sequences with identical names (appends a number)", preferences.getBoolean("rename", true), false);
                GCheckBox duplicatesCheckBox = new GCheckBox(duplicatesCheckBoxText, preferences.getBoolean("ignoreDuplicates", true), false);

                JComponent[] components;

                // The discard option is offered only for alignments; for separate sequences
                // discardDuplicates is set to false below whatever the box holds.
                if(isAlignment) {
                    components = new JComponent[]{renameCheckBox, duplicatesCheckBox};
                } else {
                    components = new JComponent[] {renameCheckBox};
                }

                Dialogs.showInputDialog(message, "Duplicates Found", null, components);

                renameEnabled.set(renameCheckBox.isSelected());
                preferences.putBoolean("rename", renameEnabled.get());
                preferences.putBoolean("ignoreDuplicates", duplicatesCheckBox.isSelected());
                discardDuplicates.set(isAlignment ? duplicatesCheckBox.isSelected() : false);
            }
        };
    }
    static DuplicateNameResolver createForAlignment(final SequenceType sequenceType, final String containerName) {
        return new DuplicateNameResolver(sequenceType, containerName, true) {
            // Maps a taxon name to every document recorded under it, in order; the size of the
            // list is that name's duplicate count.
            private final Map<String, List<SequenceDocument>> recordedDocuments = new HashMap<String, List<SequenceDocument>>();

            private boolean containsText(Collection<SequenceDocument> documents, String text) {
                for (SequenceDocument document : documents) {
                    // Matching ignores case, so acgt and ACGT count as identical text.
                    if (text.equalsIgnoreCase(document.getSequenceString())) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            protected int getDuplicateCount(Taxon taxon) {
                List<SequenceDocument> documents = recordedDocuments.get(taxon.getName());
                return documents == null ? 0 : documents.size();
            }

            @Override
            protected boolean isDuplicate(Sequence sequence) {
                if (!discardDuplicates.get()) {
                    return false;
                }
                String text = DocumentCreatingCallback.getSequenceText(sequence, false);
                // Only reached after resolveName has seen a nonzero count for this name, so a list
                // has already been recorded for it.
                return containsText(recordedDocuments.get(sequence.getTaxon().getName()), text);
            }

            @Override
            protected void recordDocument(Taxon taxon, SequenceDocument recordedDocument) {
                String name = taxon.getName();
                if (!recordedDocuments.containsKey(name)) {
                    recordedDocuments.put(name, new ArrayList<SequenceDocument>());
                }

                recordedDocuments.get(name).add(recordedDocument);
            }
        };
    }

    static DuplicateNameResolver createForSeparate(final SequenceType sequenceType, final String containerName) {
        return new DuplicateNameResolver(sequenceType, containerName, false) {
            // Only a tally is kept for each name: the first record sets it to 1 and each later
            // record adds one.
            private final Map<String, AtomicInteger> counts = new HashMap<String, AtomicInteger>();

            @Override
            protected int getDuplicateCount(Taxon taxon) {
                AtomicInteger count = counts.get(taxon.getName());
                return count == null ? 0 : counts.get(taxon.getName()).get();
            }

            @Override
            protected boolean isDuplicate(Sequence sequence) {
                // Separate imports never discard a sequence; repeats can only be renamed.
                return false;
            }

            @Override
            protected void recordDocument(Taxon taxon, SequenceDocument recordedDocument) {
                String name = taxon.getName();
                if (!counts.containsKey(name)) {
                    counts.put(name, new AtomicInteger(1));
                } else {
                    counts.get(name).incrementAndGet();
                }
            }
        };
    }

    /**
     * Resolves the name of the sequence that will be used based on taxon name. If <code>null</code> is returned then
     * this sequence should be discarded.
     *
     * @param sequence An input sequence
     * @return The assigned name of this sequence (including duplicate index). This can be a taxon name of the form
     *         taxonName <space> i, where i is the number of times the taxon name was duplicated. If {@code null} this
     *         sequence should be discarded
     */
    String resolveName(Sequence sequence) {
        Taxon taxon = sequence.getTaxon();
        // Zero means the name is new, so it is returned as is and no dialog is shown.
        int duplicateCount = getDuplicateCount(taxon);
        if (duplicateCount == 0) {
            return taxon.getName();
        }

        // The dialog appears at most once per resolver, on the first repeated name; its choices
        // then apply to every later repeat.
        if (!dialogShown) {
            ThreadUtilities.invokeNowOrWait(dialogRunnable);
            dialogShown = true;
        }

        if(isDuplicate(sequence)) {
            return null;
        }

        // The suffix is one more than the records so far: with two documents already recorded as
        // A, this returns A 3, and with renaming off it returns A again.
        return taxon.getName() + (renameEnabled.get() ? " " + (duplicateCount + 1) : "");

    }
}
