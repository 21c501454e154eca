/*
 * Supplies the columns and cell values for a GlazedLists table of restriction enzymes: name,
 * recognition sequence, effective length, overhang, a cut column, and optionally fragment lengths.
 * Subclasses decide which enzymes appear and how the cut and fragment columns are formatted.
 * getVisibleEnzymes calls applyEnzymesToShow only when the requested filter differs from the last
 * one, but it recomputes the enzyme list on every call. SequenceCutCache keeps one sequence's
 * enzyme annotations, keyed by enzyme and refilled by filterEnzymes. It also memoizes each
 * enzyme's cut sites, and fragment lengths are derived from those.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.options;

import ca.odell.glazedlists.gui.TableFormat;

import com.nordedex.geneious.common.restrictionAnalysis.CutSite;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionAnalysis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Common functionality for showing restriction enzymes in a table.
 */
public abstract class EnzymeTableFormat implements TableFormat<RestrictionEnzyme> {
    
    /**
     * Holds five headers, or six when the fragment column is shown; getColumnCount reports this
     * length, so the table only asks for column 5 when it exists.
     */
    private final String[] columnNames;
    private final CutsDisplayMode cutsDisplayMode;

    /**
     * Each mode carries the header for column 4, and only cutList changes it; the mode is stored
     * and passed to formatCutColumn, whose subclass decides how to render it.
     */
    public enum CutsDisplayMode {
        cutsPerMatch("# Cuts"), cutCount("# Cuts"), cutList("Cut Positions"), autodetect("# Cuts");

        public final String cutColumnHeader;
        CutsDisplayMode(String cutColumnHeader) {
            this.cutColumnHeader = cutColumnHeader;
        }
    }

    public enum EnzymesToShow {
        Cutters,
        CuttersAndNonCutters,
        Nothing
    }

    /**
     * Starts as null, so the first getVisibleEnzymes call with any non-null filter applies it;
     * passing null matches the initial value and skips applyEnzymesToShow.
     */
    private EnzymesToShow enzymesToShow = null;

    /**
     * Gets the list of enzymes to display in a table.
     * @param enzymesToShow Specifies which enzymes to show.
     * @return The list of enzymes.
     */
    public synchronized List<RestrictionEnzyme> getVisibleEnzymes(EnzymesToShow enzymesToShow) {
        // The comparison and assignment happen under the instance lock, so concurrent callers
        // cannot both apply the same change or interleave two changes.
        if(this.enzymesToShow != enzymesToShow) {
            this.enzymesToShow = enzymesToShow;
            applyEnzymesToShow(enzymesToShow);
        }
        return computeEnzymes();
    }

    protected abstract void applyEnzymesToShow(EnzymesToShow enzymesToShow);
    
    protected abstract List<RestrictionEnzyme> computeEnzymes();

    public EnzymeTableFormat(CutsDisplayMode cutsDisplayMode, boolean showFragmentColumn) {
        this.cutsDisplayMode = cutsDisplayMode;
        if(showFragmentColumn) {
            columnNames = new String[] {
                    "Name",
                    "Recognition Sequence",
                    "Effective Length (nt)",
                    "Overhang",
                    cutsDisplayMode.cutColumnHeader,
                    "Fragment lengths"
            };
        }
        else {
            columnNames = new String[] {
                    "Name",
                    "Recognition Sequence",
                    "Effective Length (nt)",
                    "Overhang",
                    cutsDisplayMode.cutColumnHeader,
            };
        }
    }
    
    public int getColumnCount() {
        return columnNames.length;
    }

    public String getColumnName(int column) {
        return columnNames[column];
    }

    protected abstract String formatCutColumn(RestrictionEnzyme enzyme, CutsDisplayMode columnToDisplay);

    protected abstract String formatFragmentLengths(RestrictionEnzyme enzyme);
    
    public abstract boolean hasOnlyCutters();

    /**
     * Column 4 uses the display mode fixed at construction; any index other than 0 to 5 throws
     * ArrayIndexOutOfBoundsException.
     */
    public Object getValueAt(final RestrictionEnzyme restrictionEnzyme, final int columnIndex) {
        switch(columnIndex) {
            case 0:
                return restrictionEnzyme.getName();
            case 1:
                return restrictionEnzyme.getRecognitionSequence();
            case 2:
                return restrictionEnzyme.getSite().getPattern().getEffectiveLength();
            case 3:
                return restrictionEnzyme.getOverhang();
            case 4:
                return formatCutColumn(restrictionEnzyme, cutsDisplayMode);
            case 5:
                return formatFragmentLengths(restrictionEnzyme);
        }
        throw new ArrayIndexOutOfBoundsException(columnIndex);
    }

    /**
     * A baseObject that is not a RestrictionEnzyme fails the cast with ClassCastException.
     */
    public Object getColumnValue(Object baseObject, int column) {
        return getValueAt((RestrictionEnzyme)baseObject, column);
    }

    protected static final class SequenceCutCache {
        private final NucleotideSequenceDocument sequence;

        protected SequenceCutCache(NucleotideSequenceDocument sequence) {
            this.sequence = sequence;
        }

        /**
         * filterEnzymes clears and refills the annotation map, while fragmentsByEnzyme is only
         * ever added to, on each enzyme's first getFragments call.
         */
        private final Map<RestrictionEnzyme, List<SequenceAnnotation>> annotationsByEnzyme = new HashMap<RestrictionEnzyme, List<SequenceAnnotation>>();
        private Map<RestrictionEnzyme, List<CutSite>> fragmentsByEnzyme = new HashMap<RestrictionEnzyme, List<CutSite>>();

        boolean hasOnlyCutters() {
            // The boolean is the same flag that filterEnzymes sets when CuttersAndNonCutters is
            // requested; the result is true only when the false query finds no annotations and the
            // true query finds some.
            return !RestrictionAnalysis.hasEnzymeAnnotations(sequence, false) && RestrictionAnalysis.hasEnzymeAnnotations(sequence, true);
        }

        void filterEnzymes(EnzymesToShow enzymesToShow) {
            annotationsByEnzyme.clear();
            // With Nothing or a null sequence the map stays empty, so getEnzymes returns an empty
            // list and hasNoEnzymes returns true.
            if(enzymesToShow != EnzymesToShow.Nothing && sequence != null) {
                annotationsByEnzyme.putAll(RestrictionAnalysis.getEnzymeAnnotations(sequence, enzymesToShow == EnzymesToShow.CuttersAndNonCutters));
            }
        }

        List<RestrictionEnzyme> getEnzymes() {
            // Returns a new list in HashMap key order, which is not a stable display order.
            return new ArrayList<RestrictionEnzyme>(annotationsByEnzyme.keySet());
        }

        List<SequenceAnnotation> getAnnotations(RestrictionEnzyme enzyme) {
            return annotationsByEnzyme.get(enzyme);
        }

        boolean hasNoEnzymes() {
            return annotationsByEnzyme.isEmpty();
        }

        List<CutSite> getFragments(RestrictionEnzyme enzyme) {
            List<SequenceAnnotation> annotations = getAnnotations(enzyme);
            List<CutSite> fragments;
            // containsKey rather than a null check lets cached empty lists be reused; an enzyme
            // with no annotations gets an empty list and keeps it.
            if(!fragmentsByEnzyme.containsKey(enzyme)) {
                fragments = annotations == null ? Collections.<CutSite>emptyList() : RestrictionAnalysis.getCutSites(annotations);
                fragmentsByEnzyme.put(enzyme, fragments);
            }
            else {
                fragments = fragmentsByEnzyme.get(enzyme);
            }
            return fragments;
        }

        List<Integer> getFragmentLengths(RestrictionEnzyme enzyme) {
            // The sequence must be non-null here; lengths are distances between consecutive cut
            // positions, ending at the sequence end. For example, length 100 linear with cuts at
            // 30 and 70 gives 30, 40, 30. Circular with the same cuts gives 60 (from 70-100=-30 to
            // 30) and 40. A circular sequence with no cuts gives an empty list, and a linear one
            // gives a single length of 100.
            int length = sequence.getSequenceLength();
            boolean circular = sequence.isCircular();
            List<CutSite> fragments = getFragments(enzyme);
            List<Integer> lengths = new ArrayList<Integer>();
            for(int i = 0; i <= fragments.size() - (circular ? 1 : 0); i++) {
                // a circular sequence has as many fragments as cuts,
                // a linear one has one fragment more than cuts
                CutSite prev;
                if(i==0) {
                    if(circular) {
                        // Shifting the last cut back by the sequence length turns the fragment
                        // that wraps past the origin into an ordinary difference for the first
                        // cut.
                        CutSite last = fragments.get(fragments.size()-1);
                        prev = new CutSite(last.position-length, last.complementPosition -length);
                    }else {
                        prev = new CutSite(0,0);
                    }
                }else {
                    prev = fragments.get(i - 1);
                }// prev cut site
                // i only reaches fragments.size() in the linear case, where the last fragment ends
                // at the sequence end.
                CutSite next = i == fragments.size() ? new CutSite(length,length) : fragments.get(i);

                lengths.add(next.position-prev.position);
            }
            return lengths;
        }

        String getSequenceName() {
            return sequence.getName();
        }
    }
}
