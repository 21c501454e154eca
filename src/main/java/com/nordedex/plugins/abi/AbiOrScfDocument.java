/*
 * Serves an ABI or SCF trace as an editable nucleotide graph sequence, combining trace arrays that
 * a subclass's loadContent fills once through initialize with user edits kept in a
 * SequencePropertiesStorage. Every graph getter first asks whether the storage holds a graph; if
 * so, the storage answers, otherwise the loaded arrays do, so one edit of the graph hides all
 * loaded trace data. The getters read the arrays directly and do not call initialize themselves.
 * repairCorruptedDocument checks the combined state, checks the loaded data alone by swapping in
 * empty storage, and lets the user restore or drop the trace.
 */
package com.nordedex.plugins.abi;

import com.nordedex.geneious.common.documents.ArchiveDocument;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.ChromatogramDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.EditableNucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.SequencePropertiesStorage;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.Collections;
import java.util.List;

/**
 * Abi/Scf trace files.
 * Content is loaded once, when initialize is called.
 */
abstract class AbiOrScfDocument implements ArchiveDocument, ChromatogramDocument, EditableNucleotideGraphSequenceDocument {
    /**
     * User edits; this reference is replaced outright by repairCorruptedDocument, so code must not
     * keep a copy of it.
     */
    protected SequencePropertiesStorage properties = new SequencePropertiesStorage();
    /**
     * One quality per residue, or null when the file had none.
     */
    protected int[] qualities;
    /**
     * For each residue, the trace index of its peak; its length is used as the sequence length
     * when present.
     */
    protected int[] chromatogramPositions;
    /**
     * Indexed as [nucleotide][trace position]; any of the four rows may be null.
     */
    protected int[][] chromatogramValues;

    /**
     * Never returns null, so callers may iterate without a check.
     */
    public final List<SequenceAnnotation> getSequenceAnnotations() {
        if(properties.getSequenceAnnotations() != null) {
            return properties.getSequenceAnnotations();
        }
        return Collections.emptyList();
    }

    public final void setAnnotations(List<SequenceAnnotation> annotations) {
        this.properties.setAnnotations(annotations);
    }

    /**
     * Qualities and peak positions are per residue, so the length must stay fixed: a 500-residue
     * trace given 501 characters throws. The current graph is passed as this, so its values are
     * carried into storage.
     */
    public final void setSequenceAndAnnotations(CharSequence sequence, List<SequenceAnnotation> annotations) throws UnsupportedOperationException {
        if(sequence.length() != getSequenceLength()) {
            throw new IllegalArgumentException("Can't change sequence length without updating graph for " + getClass());
        }
        setSequenceAndAnnotationsAndGraph(sequence, annotations, this);
    }

    /**
     * Guarded by the lock on initialize.
     */
    private boolean initialized = false;

    /**
     * The flag is set only after loadContent returns, so a failed load is retried on the next call
     * rather than leaving half-filled arrays marked done.
     */
    protected final synchronized void initialize() {
        if (!initialized) {
            try {
                loadContent();
            } catch (NoClassDefFoundError error) {
                throw new RuntimeException("Your Biojava library appears to be corrupted.  Try reinstalling Geneious", error);
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
            initialized = true;
        }
    }

    protected abstract void loadContent() throws Throwable;



    /**
     * With no edited sequence stored, the subclass text is wrapped afresh on each call.
     */
    public final SequenceCharSequence getCharSequence() {
        SequenceCharSequence sequence = this.properties.getCharSequence();
        if(sequence == null) {
            sequence = SequenceCharSequence.valueOf(getSequenceText());
        }
        return sequence;
    }

    /**
     * Precedence is stored graph, then peak positions, then qualities, then the text; the first
     * non-null source decides.
     */
    public final int getSequenceLength() {
        if(properties.hasGraph()) {
            return this.properties.getSequenceLength();
        }
        if(chromatogramPositions != null) {
            return chromatogramPositions.length;
        } else if(qualities != null) {
            return qualities.length;
        } else {
            return getCharSequence().length();
        }
    }

    /**
     * Takes the length of the first non-null row in index order 0 to 3, and returns 0 when there
     * are no values at all.
     */
    public final int getChromatogramLength() {
        if(properties.hasGraph()) {
            return this.properties.getChromatogramLength();
        }
        if(chromatogramValues != null) {
            for(int i = 0; i < 4; i++) {
                if(chromatogramValues[i] != null) {
                    return chromatogramValues[i].length;
                }
            }
        }
        return 0;
    }

    public final boolean hasChromatogramValues(int nucleotide) {
        if(properties.hasGraph()) {
            return this.properties.hasChromatogramValues(nucleotide);
        }
        return chromatogramValues != null && chromatogramValues[nucleotide] != null;
    }

    public final int getChromatogramValue(int nucleotide, int position) {
        if(properties.hasGraph()) {
            return properties.getChromatogramValue(nucleotide, position);
        }
        if(chromatogramValues != null && chromatogramValues[nucleotide] != null) {
            return chromatogramValues[nucleotide][position];
        }
        throw new UnsupportedOperationException("No graph values for nucleotide state #" + nucleotide);
    }

    public final boolean hasChromatogramPositionsForResidues() {
        if(properties.hasGraph()) {
            return this.properties.hasChromatogramPositionsForResidues();
        }
        return chromatogramPositions != null;
    }

    /**
     * Positions past the trace end are clamped: with a trace length of 1000, a stored 1003 becomes
     * 999.
     */
    public final int getChromatogramPositionForResidue(int residuePosition) {
        if(properties.hasGraph()) {
            return properties.getChromatogramPositionForResidue(residuePosition);
        }
        int pos = chromatogramPositions[residuePosition];
        if(pos >= this.getChromatogramLength()) {
            pos = this.getChromatogramLength() - 1;
        }
        return pos;
    }

    public final boolean hasSequenceQualities() {
        if(properties.hasGraph()) {
            return this.properties.hasSequenceQualities();
        }
        return qualities != null;
    }


    public final int getSequenceQuality(int position) {
        if (properties.hasGraph()) {
            return properties.getSequenceQuality(position);
        }
        return qualities[position];
    }

    /**
     * True once any sequence, graph or circular flag has been stored.
     */
    protected final boolean hasStoredState() {
        return this.properties.getCharSequence() != null || this.properties.hasGraph() || this.properties.hasSetCircular();
    }

    /**
     * Loaded traces are linear unless circular was set explicitly.
     */
    public final boolean isCircular() {
        if(properties.hasSetCircular()) {
            return properties.isCircular();
        }
        return false;
    }

    public final void setCircular(boolean circular) {
        this.properties.setCircular(circular);
    }

    protected abstract String getSequenceText();

    /**
     * The storage is written first and the check then runs on the combined state read through this
     * object.
     */
    public final void setSequenceAndAnnotationsAndGraph(CharSequence sequence, List<SequenceAnnotation> annotations, NucleotideGraph graph) {
        properties.setSequenceAndAnnotationsAndGraph(sequence, annotations, graph);
        DefaultNucleotideGraphSequence.checkChromatogramValidity(this);
    }

    /**
     * Replaces only the graph, keeping the current sequence and annotations.
     */
    void setGraph(NucleotideGraph graph) {
        setSequenceAndAnnotationsAndGraph(getCharSequence(), getSequenceAnnotations(), graph);
    }

    /**
     * Verifies the validity of the stored properties.  If they are invalid but the original document is valid, the user is asked
     * whether to restore the original state or discard the chromatogram trace.  THIS ACTION CANNOT BE UNDONE!
     */
    protected void repairCorruptedDocument() {
        // A valid document is left as it is.
        try {
            DefaultNucleotideGraphSequence.checkChromatogramValidity(this);
        }
        catch(IllegalArgumentException ex) {
            // Swapping in empty storage makes every getter fall back to the loaded arrays, so the
            // next check tests the file contents alone.
            SequencePropertiesStorage brokenProperties = this.properties;
            this.properties = new SequencePropertiesStorage();       //check whether the original state is valid
            try {
                DefaultNucleotideGraphSequence.checkChromatogramValidity(this);
            }
            catch(IllegalArgumentException ex2) {
                // If the loaded data is invalid too, neither choice could help, so the first error
                // is rethrown with no dialog.
                throw ex;
            }
            finally {
                // The edited storage is put back before the dialog, so nothing changes unless the
                // user picks an option.
                properties = brokenProperties;
            }

            // The dialog runs on the UI thread, and this call waits for the answer.
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    final String restoreText = "Restore to original state";
                    String message = "Unfortunately " + getName() + " has been corrupted.  \n" +
                            "Would you like Geneious to restore the document to its original state or discard the chromatogram trace?";
                    Object option = Dialogs.showDialog(new Dialogs.DialogOptions(new String[] {restoreText, "Discard trace"}, "Corrupted Document"), message);

                    if(restoreText.equals(option)) {
                        // Dropping the storage discards every edit, annotations and circular flag
                        // included.
                        properties = new SequencePropertiesStorage();
                    }
                    else {
                        // These are read before the storage is replaced, because the getters read
                        // through properties.
                        SequenceCharSequence sequence = getCharSequence();
                        List<SequenceAnnotation> annotations = getSequenceAnnotations();
                        properties = new SequencePropertiesStorage();
                        // A graph with no values, no positions, no qualities and trace length 0,
                        // but keeping the residue count so the length check still holds.
                        DefaultNucleotideGraph graph = new DefaultNucleotideGraph((int[][]) null, null, null, sequence.length(), 0);
                        properties.setSequenceAndAnnotationsAndGraph(sequence, annotations, graph);
                    }
                    // The change exists only in memory until the document is saved.
                    Dialogs.showMessageDialog("You will need to save this document for the changes to be permanent.", "Document Modified");
                }
            });
        }
    }

    public String toHTML() {
        return SequenceUtilities.toHTMLFragment(this, null);
    }
}
