/*
 * Supplies column names, cell values and comparators for a Glazed Lists table of enzymes, and
 * leaves the loading of rows and the cut texts to subclasses. The constructor fixes the column
 * list from the display mode and from whether one or several sequences are shown, and getCellValue
 * maps each column index to an Enzyme property or to one of the abstract cut-text methods.
 * getEnzymes runs loadEnzymes as a ProgressTask through DelayDialog only when the requested
 * EnzymesToShow changes, then returns getRows. EnzymeCutData holds the cut annotations found in
 * one sequence and derives cut positions and fragment lengths from them.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.options;

import ca.odell.glazedlists.gui.AdvancedTableFormat;

import com.nordedex.components.DelayDialog;
import com.nordedex.components.ProgressTask;
import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.Enzyme;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.cloning.restrictionanalysis.EnzymeAnnotations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import unnamed.TextSorter;

/**
 * TableModel/Format for displaying a list of Enzymes.
 */
public abstract class EnzymeTableFormat implements AdvancedTableFormat<Enzyme> {
    /**
     * Shared by the cutList enum constant, as its multi-sequence header, and by the constructor,
     * as the title of an extra column.
     */
    protected static final String CUT_POSITIONS_HEADER = "Cut Positions";
    
    private final String[] columnNames;
    private final CutsDisplayMode displayMode;
    /**
     * Set only in the constructor, for a single sequence in cutList mode; it makes column 6 show
     * cut positions instead of the cut count and gives column 5 the subclass cut comparator.
     */
    private boolean showCutPositions = false;
    /**
     * Last selection passed to getEnzymes; it starts null, so the first call with any non-null
     * selection loads enzymes.
     */
    private EnzymesToShow enzymesToShow = null;

    /**
     * Tells us where the current sequence is cut.
     *
     * @param sequenceName the name of the sequence to check cuts for
     * @param location The start location of the cut in the sequence
     *
     * @return true if there is cut at location
     */
    public abstract boolean isCutAt(String sequenceName, int location);

    /**
     * @return the enzymes that should be displayed by this Enzyme Table Format.
     */
    public synchronized List<Enzyme> getEnzymes(final EnzymesToShow show) {
        // Reloads only when the selection changes; the field is updated before the task runs, so a
        // repeat call with the same value skips loading and just returns the current rows.
        if(enzymesToShow != show){
            enzymesToShow = show;
            DelayDialog.executeTask(null, "Loading enzymes", new ProgressTask<Void>() {
                @Override
                public Void run(ProgressListener progressListener) {
                    loadEnzymes(show, progressListener);
                    return null;
                }
            }, false);
        }
        return getRows();
    }

    protected abstract void loadEnzymes(EnzymesToShow show, ProgressListener listener);

    protected abstract List<Enzyme> getRows();

    /**
     * @param showFragmentLengths whether to show a column with all the fragment lengths
     */
    public EnzymeTableFormat(CutsDisplayMode cutsDisplayMode, boolean showFragmentLengths, boolean showMultipleSequence) {
        displayMode = cutsDisplayMode;

        // Example: a single sequence in cutList mode with fragment lengths gives eight columns,
        // the five fixed ones, "# Cuts", "Cut Positions" and "Fragment lengths", which match cell
        // indexes 0 to 7.
        List<String> columns = new ArrayList<String>(Arrays.asList(
                "Name",
                "Recognition Sequence",
                "Effective Length (nt)",
                "Overhang",
                "Methylation"
        ));
        // Only cutList has different headers for the two cases; it titles this column "Cut
        // Positions" when several sequences are shown.
        columns.add(showMultipleSequence ? displayMode.cutColumnHeaderForMultipleSequence : displayMode.cutColumnHeaderForSingleSequence);

        if (!showMultipleSequence && displayMode == CutsDisplayMode.cutList) {
            showCutPositions = true;
            columns.add(CUT_POSITIONS_HEADER);
        }

        if (showFragmentLengths) {
            columns.add("Fragment lengths");
        }
        columnNames = columns.toArray(new String[columns.size()]);
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public String getColumnName(int column) {
        return columnNames[column];
    }

    /**
     * Each mode carries the header of column 5 for a single sequence and for multiple sequences,
     * and the constructor reads them.
     */
    public enum CutsDisplayMode{
        cutsPerMatch("# Cuts", "# Cuts"),
        cutCount("# Cuts", "# Cuts"),
        cutList("# Cuts", CUT_POSITIONS_HEADER),
        autodetect("# Cuts", "# Cuts");

        final String cutColumnHeaderForSingleSequence;
        final String cutColumnHeaderForMultipleSequence;

        CutsDisplayMode(String cutColumnHeaderForSingleSequence, String cutColumnHeaderForMultipleSequence) {
            this.cutColumnHeaderForSingleSequence = cutColumnHeaderForSingleSequence;
            this.cutColumnHeaderForMultipleSequence = cutColumnHeaderForMultipleSequence;
        }
    }

    /**
     * Per-sequence store of the restriction annotations found for each enzyme; fragment cut
     * positions are derived from it lazily.
     */
    protected final static class EnzymeCutData {
        private final NucleotideSequenceDocument sequenceDocument;

        protected EnzymeCutData(NucleotideSequenceDocument sequenceDocument) {
            this.sequenceDocument = sequenceDocument;
        }

        private final Map<Enzyme, List<SequenceAnnotation>> annotationsByEnzyme = new HashMap<Enzyme, List<SequenceAnnotation>>();

        private Map<Enzyme, List<CutPosition>> fragmentsByEnzyme = new java.util.HashMap<Enzyme, List<CutPosition>>();


        /**
         * True only when hasCuts reports no cuts with false and reports cuts with true for this
         * document.
         */
        boolean isUniqueCutter(){
            return !EnzymeAnnotations.hasCuts(sequenceDocument, false) &&
                    EnzymeAnnotations.hasCuts(sequenceDocument, true);
        }

        void loadCuts(EnzymesToShow enzymesToShow, ProgressListener listener) {
            // Cleared first, so a Nothing selection or a null document leaves no enzymes, and
            // hasNoCuts then returns true.
            annotationsByEnzyme.clear();
            if(enzymesToShow == EnzymesToShow.Nothing || sequenceDocument == null){
                return;
            }
            // Non-cutters are requested only for CuttersAndNonCutters; the map that is found
            // replaces the previous contents.
            Map<Enzyme, List<SequenceAnnotation>> annotations = EnzymeAnnotations.findCuts(sequenceDocument, enzymesToShow == EnzymesToShow.CuttersAndNonCutters, listener);
            annotationsByEnzyme.putAll(annotations);
        }

        List<Enzyme> getEnzymes() {
            return new ArrayList<Enzyme>(annotationsByEnzyme.keySet());
        }

        List<SequenceAnnotation> getAnnotations(Enzyme enzyme) {
            return annotationsByEnzyme.get(enzyme);
        }

        boolean hasNoCuts() {
            return annotationsByEnzyme.isEmpty();
        }

        List<CutPosition> getFragments(Enzyme enzyme) {
            List<SequenceAnnotation> annotations = getAnnotations(enzyme);
            List<CutPosition> fragmentList;
            // Memoized per enzyme; an enzyme with no annotations caches an empty list.
            if (!fragmentsByEnzyme.containsKey(enzyme)) {
                fragmentList = annotations == null ? Collections.<CutPosition>emptyList() : EnzymeAnnotations.toCutPositions(annotations);
                fragmentsByEnzyme.put(enzyme, fragmentList);
            } else {
                fragmentList = fragmentsByEnzyme.get(enzyme);
            }
            return fragmentList;
        }

        /**
         * Lengths are differences between consecutive cut starts in list order, bounded by 0 and
         * the sequence length, or wrapped through the last cut when the sequence is circular.
         * Example, length 100 with cuts starting at 30 and 70: linear gives 30, 40, 30; circular
         * starts from 70 - 100 = -30 and gives 60, 40. With no cuts, a linear sequence gives one
         * length of 100 and a circular one gives an empty list, because the loop bound is then -1.
         */
        List<Integer> getFragmentLengths(Enzyme enzyme) {
            int genomeLength = sequenceDocument.getSequenceLength();
            boolean isCircular = sequenceDocument.isCircular();

            List<CutPosition> fragments = getFragments(enzyme);
            List<Integer> fragmentLengths = new ArrayList<Integer>();
            // A linear sequence has one more fragment than it has cuts, because the final step
            // runs to the sequence end; a circular one has as many fragments as cuts.
            for (int i = 0; i <= fragments.size() - (isCircular ? 1 : 0); i++) {
                CutPosition lastFragment;
                if (i == 0) {
                    if (isCircular) {
                        CutPosition lastCut = fragments.get(fragments.size() - 1);
                        lastFragment = new CutPosition(lastCut.start - genomeLength, lastCut.end - genomeLength);//the last fragment is just the last cut - the length of the sequence
                    } else {
                        lastFragment = new CutPosition(0, 0);
                    }
                } else {
                    lastFragment = fragments.get(i - 1);
                }
                CutPosition currentFragment = i == fragments.size() ? new CutPosition(genomeLength, genomeLength) : fragments.get(i);
                fragmentLengths.add(currentFragment.start - lastFragment.start);
            }
            return fragmentLengths;
        }

        String getSequenceName() {
            return sequenceDocument.getName();
        }
    }

    protected abstract String getCutsText(Enzyme enzyme, CutsDisplayMode cutsDisplayMode);
    protected abstract String getCutPositionsText(Enzyme enzyme);
    protected abstract String getCutCountText(Enzyme enzyme);

    public abstract boolean hasCutData();

    /**
     * Columns 0 to 4 come from the enzyme itself and columns 5 to 7 from the subclass text
     * methods; any other index throws ArrayIndexOutOfBoundsException.
     */
    public Object getCellValue(Enzyme enzyme, int column) {
        switch (column) {
            case 0:
                return enzyme.getName();
            case 1:
                return enzyme.getRecognitionSequence();
            case 2:
                return enzyme.getRecognitionSite().getCutPattern().getEffectiveLength();
            case 3:
                return enzyme.getOverhang();
            case 4:
                return enzyme.getMethylation();
            case 5:
                return getCutsText(enzyme, displayMode);
            case 6:
                return showCutPositions ? getCutPositionsText(enzyme) : getCutCountText(enzyme);
            case 7:
                return getCutCountText(enzyme);
            default:
                throw new ArrayIndexOutOfBoundsException(column);
        }
    }

    public Class getColumnClass(int column) {
        return String.class;
    }

    /**
     * Every column except the special cut column is sorted as text on toString, so a null cell
     * value would throw here.
     */
    public Comparator getColumnComparator(final int column) {
        return column == 5 && showCutPositions ? getCutComparator() : new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return TextSorter.getComparator().compare(o1.toString(), o2.toString());
            }
        };
    }

    protected abstract Comparator getCutComparator();

    public Object getColumnValue(Object object, int column) {
        // Throws ClassCastException for anything other than an Enzyme.
        Enzyme enzyme = (Enzyme) object;
        return getCellValue(enzyme, column);
    }

    /**
     * Chooses which enzymes loadCuts looks for; Nothing loads none.
     */
    public static enum EnzymesToShow{
        Cutters,
        CuttersAndNonCutters,
        Nothing
    }
}
