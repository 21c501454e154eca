/*
 * Supplies a five-column Glazed Lists table format for restriction enzymes: the name, the
 * recognition pattern, the site length, the overhang, and a cut column whose header and content
 * depend on the chosen display mode. Callers push a map from each enzyme to its sequence
 * annotation through setAnnotations, and getColumnValue reads that map under the same lock to
 * count cuts or list cut positions. The autodetect mode shows per-match text while the map is
 * empty and a total count once it has entries.
 */
package com.nordedex.plugins.restrictionAnalysis.options;

import ca.odell.glazedlists.gui.TableFormat;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.restrictionAnalysis.RestrictionAnalysisUtilities;
import com.nordedex.plugins.restrictionAnalysis.RestrictionEnzyme;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SimpleEnzymeTableFormat implements TableFormat
{

    /**
     * Keyed by enzyme. setAnnotations replaces it wholesale and the cut column reads it, and both
     * synchronize on this instance.
     */
    private final Map annotationsByEnzyme = new HashMap();
    private final String[] columnHeaders;
    private final CutsDisplayMode cutsDisplayMode;


    public SimpleEnzymeTableFormat(CutsDisplayMode cutsDisplayMode)
    {
        this.cutsDisplayMode = cutsDisplayMode;
        // The fifth header comes from the mode, so column index 4 in getCellValue always lines up
        // with the cut column.
        columnHeaders = new String[] {
                "Name",
                "Recognition Sequence",
                "Effective Length (nt)",
                "Overhang",
                cutsDisplayMode.cutColumnHeader
        };
    }

    public int getColumnCount()
    {
        return columnHeaders.length;
    }

    public String getColumnName(int i)
    {
        return columnHeaders[i];
    }

    public synchronized void setAnnotations(Map records)
    {
        // Clearing before copying means an enzyme left out of the new map loses its old
        // annotation. The lock stops the cut column from seeing a half-filled map.
        annotationsByEnzyme.clear();
        annotationsByEnzyme.putAll(records);
    }

    public Object getCellValue(RestrictionEnzyme E, int i)
    {
        switch(i)
        {
            case 0: return E.getName();
            case 1: return E.getRecognitionPattern();
            case 2: return E.getRecognitionPattern().getSite().getLength();
            case 3: return E.getOverhang();
            case 4:

                synchronized(this) {
                    SequenceAnnotation annotation = (SequenceAnnotation) annotationsByEnzyme.get(E);
                    CutsDisplayMode mode = cutsDisplayMode;

                    // Example: with autodetect and an empty map, an enzyme with a cut count of 1
                    // shows "1 per match". Once any annotation is set, it shows a total count
                    // instead.
                    if (mode.equals(CutsDisplayMode.autodetect)) mode = annotationsByEnzyme.isEmpty() ? CutsDisplayMode.cutsPerMatch : CutsDisplayMode.cutCount;

                    switch(mode) {
                        case cutsPerMatch: return E.getCutCount() + " per match";
                        // Example: an annotation with 3 intervals, for an enzyme with a cut count
                        // of 2, gives 6. An enzyme missing from the map gives 0.
                        case cutCount: return annotation == null ? 0 : annotation.getIntervals().size() * E.getCutCount();
                        case cutList:
                            // An enzyme with no annotation gets an empty position list rather than
                            // null.
                            List<Integer> positions = annotation == null ? Collections.<Integer>emptyList() : RestrictionAnalysisUtilities.getAnnotationCutPositions(annotation);
                            return new CutPositionList(positions);
                    }
                    break;
                }
        }
        // Any column index outside 0 to 4 ends here.
        throw new ArrayIndexOutOfBoundsException(i);
    }

    public Object getColumnValue(Object E, int i)
    {
        return getCellValue((RestrictionEnzyme) E, i);
    }

    public enum CutsDisplayMode {
        cutsPerMatch("# Cuts"),
        cutCount("# Cuts"),
        cutList("Cut Positions"),

        /**
         * Uses cutsPerMatch when no annotations have been set, otherwise cutCount.
         */
        autodetect("# Cuts");

        /**
         * Header text for column 4. Three of the four modes share "# Cuts".
         */
        public final String cutColumnHeader;

        CutsDisplayMode(String cutColumnHeader) {
            this.cutColumnHeader = cutColumnHeader;
        }
    }
}
