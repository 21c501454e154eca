/*
 * Supplies the column layout and cell values for a table whose rows are m objects, optionally with
 * per-sequence cut information. Callers install the annotations found for each row through
 * setEnzymeAnnotations; getCellValue then reads them under this object's lock to show cut counts,
 * cut positions or fragment lengths, and getCutIntervals caches cut positions per row so repeated
 * renders reuse them. Whether a fragment-length column exists, and how fragments wrap, depend on
 * the sequence length and circularity fixed at construction.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.options;

import ca.odell.glazedlists.gui.TableFormat;

import com.nordedex.geneious.common.restrictionAnalysis.m;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloning.restrictionanalysis.FragmentBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Table format for m objects
 */
public final class SimpleEnzymeTableFormat implements TableFormat<m> {
    /**
     * Three modes share the "# Cuts" header; autodetect is only a header choice here and is
     * resolved to a concrete mode per cell in getCellValue.
     */
    public enum CutsDisplayMode {
        cutsPerMatch("# Cuts"),
        cutCount("# Cuts"),
        cutList("Cut Positions"),
        autodetect("# Cuts");

        public final String cutColumnHeader;

        CutsDisplayMode(String cutColumnHeader) {
            this.cutColumnHeader = cutColumnHeader;
        }
    }

    /**
     * Final map whose contents are swapped by setEnzymeAnnotations; reads in getCellValue and
     * writes in the setter both hold this object's lock.
     */
    private final Map<m, List<SequenceAnnotation>> enzymeAnnotations = new HashMap<m, List<SequenceAnnotation>>();
    /**
     * Filled lazily by getCutIntervals, one entry per row object, and only touched from inside
     * synchronized blocks.
     */
    private Map<m, List<com.nordedex.geneious.common.restrictionAnalysis.d>> cutIntervalCache = new HashMap<m, List<com.nordedex.geneious.common.restrictionAnalysis.d>>();
    private final CutsDisplayMode displayMode;
    /**
     * -1 means no sequence was given; otherwise it is the end point of the last fragment and the
     * shift used for circular wrap-around.
     */
    private int sequenceLength;
    private boolean circular;
    private final String[] columnNames;

    public SimpleEnzymeTableFormat(CutsDisplayMode cutsDisplayMode) {
        // Without a sequence the table is treated as linear with length -1, which drops the
        // fragment-length column.
        this(cutsDisplayMode, -1, false);
    }

    public SimpleEnzymeTableFormat(CutsDisplayMode cutsDisplayMode, int sequenceLength, boolean circular) {
        this.displayMode = cutsDisplayMode;
        this.sequenceLength = sequenceLength;
        this.circular = circular;
        // A real sequence length adds a sixth column, so column 5 is only ever requested when
        // fragment lengths can be computed.
        if (sequenceLength != -1) {
            columnNames = new String[]{"Name", "Recognition Sequence", "Effective Length (nt)", "Overhang", cutsDisplayMode.cutColumnHeader, "Fragment lengths"};
        } else {
            columnNames = new String[]{"Name", "Recognition Sequence", "Effective Length (nt)", "Overhang", cutsDisplayMode.cutColumnHeader};
        }
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public String getColumnName(int index) {
        return columnNames[index];
    }

    public synchronized void setEnzymeAnnotations(Map<m, List<SequenceAnnotation>> enzymeAnnotations) {
        // Entries are copied into the existing map rather than keeping the caller's map, so later
        // edits to that map are not seen by the table.
        this.enzymeAnnotations.clear();
        this.enzymeAnnotations.putAll(enzymeAnnotations);
    }

    /**
     * Gets the value of the specified cell of the table.  Implementors of this method MUST synchronize
     * with this object if necessary to prevent any race conditions.
     *
     * @param enzyme  The object representing the row.
     * @param column The column
     * @return The value of the cell.
     */
    public Object getCellValue(m enzyme, int column) {
        switch (column) {
            case 0:
                return enzyme.a();
            case 1:
                return enzyme.a();
            case 2:
                return enzyme.a().a().a();
            case 3:
                return enzyme.a();
            case 4:
                synchronized (this) {
                    List<SequenceAnnotation> annotations = this.enzymeAnnotations.get(enzyme);
                    CutsDisplayMode mode = displayMode;
                    // For example, a table with no annotations installed shows the "per match"
                    // text, while one with annotations shows a total cut count.
                    if (mode.equals(CutsDisplayMode.autodetect)) {
                        mode = this.enzymeAnnotations.isEmpty() ?
                                CutsDisplayMode.cutsPerMatch : CutsDisplayMode.cutCount;
                    }
                    // Sums interval counts across the row's annotations; a row with no annotations
                    // counts 0.
                    int cuts = countIntervals(annotations);
                    switch (mode) {
                        case cutCount:
                            // The interval count is multiplied by the value of enzyme.a().
                            return (cuts * enzyme.a());
                        case cutsPerMatch:
                            return enzyme.a() + " per match";
                        case cutList:
                            return new CutPositionList(getCutIntervals(enzyme, annotations));
                        case autodetect: // never here
                    }
                }
                // Column 4 only reaches here if no mode case returned, and then falls through to
                // the fragment-length code below, as column 5 does directly.
                break;
            case 5:
                break;
            default:
                throw new ArrayIndexOutOfBoundsException(column);
        }
        // fragment lengths between consecutive cuts
        synchronized (this) {
            // Lengths are differences of the a fields of consecutive cuts; for a linear 100 nt
            // sequence with cuts at a = 30 and 70 the result is "30, 40, 30".
            List<com.nordedex.geneious.common.restrictionAnalysis.d> cutIntervals = getCutIntervals(enzyme, this.enzymeAnnotations.get(enzyme));

            List<Integer> frags = new ArrayList<Integer>();
            // A linear sequence yields one more fragment than cuts and a circular one yields
            // exactly as many; a circular sequence with no cuts gives an empty string.
            for (int i=0; i<=cutIntervals.size() - (circular ? 1 : 0); i++) {
                com.nordedex.geneious.common.restrictionAnalysis.d start;
                if (i == 0) {
                    if (circular) {
                        com.nordedex.geneious.common.restrictionAnalysis.d last = cutIntervals.get(cutIntervals.size() - 1);
                        // On a circular sequence the first fragment starts at the last cut shifted
                        // back by the length, so with length 100 and cuts at 30 and 70 it starts
                        // at -30 and measures 60, giving "60, 40".
                        start = new com.nordedex.geneious.common.restrictionAnalysis.d(last.a - sequenceLength, last.b - sequenceLength);
                    } else {
                        start = new com.nordedex.geneious.common.restrictionAnalysis.d(0,0);
                    }
                } else {
                    start = cutIntervals.get(i-1);
                }
                com.nordedex.geneious.common.restrictionAnalysis.d end;
                if (i == cutIntervals.size()) {
                    end = new com.nordedex.geneious.common.restrictionAnalysis.d(sequenceLength, sequenceLength);
                } else {
                    end = cutIntervals.get(i);
                }

                int frag = end.a-start.a;
                frags.add(frag);
            }
            return StringUtilities.join(", ", frags);
        }
    }

    private List<com.nordedex.geneious.common.restrictionAnalysis.d> getCutIntervals(m enzyme, List<SequenceAnnotation> annotations) {
        List<com.nordedex.geneious.common.restrictionAnalysis.d> cutIntervals;
        // The first lookup for a row computes and stores its positions, storing an empty list when
        // it has no annotations; later calls reuse the stored list.
        if(!cutIntervalCache.containsKey(enzyme)) {
            cutIntervals = annotations == null ? Collections.<com.nordedex.geneious.common.restrictionAnalysis.d>emptyList() : FragmentBuilder.getCutPositions(annotations);
            cutIntervalCache.put(enzyme, cutIntervals);
        } else {
            cutIntervals = cutIntervalCache.get(enzyme);
        }
        return cutIntervals;
    }

    /**
     * @return the value in the specified column for the Object at the specified row
     * @throws ArrayIndexOutOfBoundsException if there is no such column
     */
    public Object getColumnValue(Object object, int column) {
        // A row object that is not an m fails the cast with ClassCastException.
        return getCellValue((m) object, column);
    }

    private int countIntervals(List<SequenceAnnotation> annotations) {
        if (annotations == null) {
            return 0;
        }
        int count = 0;
        for (SequenceAnnotation annotation : annotations) {
            //noinspection ConstantConditions
            count += annotation.getIntervals().size();
        }
        return count;
    }
}
