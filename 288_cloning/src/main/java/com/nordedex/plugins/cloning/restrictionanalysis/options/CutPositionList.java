/*
 * A linked list of cut positions that orders itself by size and then element by element, and turns
 * itself into table text: an optional count label followed by the positions, separated by commas.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.options;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

public class CutPositionList extends LinkedList<CutPosition> implements Comparable<CutPositionList> {
    public static final String NO_CUTS_STRING = "0 cut positions";

    CutPositionList() {

    }

    CutPositionList(Collection<CutPosition> positions) {
        super(positions);
    }

    /**
     * Shorter lists sort first, so sizes 2 and 3 give -1. For equal sizes, the first nonzero
     * pairwise result of a decides; the assert holds because equal sizes keep the other iterator
     * in step.
     */
    public int compareTo(CutPositionList cutPositions) {
        int comparison = this.size() - cutPositions.size();
        if (comparison == 0) {
            Iterator<CutPosition> other = cutPositions.iterator();
            for (CutPosition me : this) {
                assert other.hasNext();
                comparison = me.a(other.next());
                if(comparison != 0) {
                    return comparison;
                }

            }
        }
        return comparison;
    }

    public String toString() {
        return toStringForTableColumn(true);
    }

    public String toStringForTableColumn(boolean showCutsCount) {
        StringBuilder stringBuilder = new StringBuilder();
        if (showCutsCount) {
            // An empty list yields only NO_CUTS_STRING, since the loop below appends nothing.
            stringBuilder.append(cutPositions(size()));
        }
        // Skips the separator before the first entry, so three positions read "x, y, z".
        boolean first = true;
        for (CutPosition fragment : this) {
            if (first) {
                first = false;
            }
            else {
                stringBuilder.append(", ");
            }
            stringBuilder.append(fragment.a + 1);
        }
        return stringBuilder.toString();
    }


    /**
     * Only a count of exactly one takes the singular label; 3 gives "3 cut positions: ".
     */
    private static String cutPositions(int cuts) {
        if (cuts == 0) {
            return NO_CUTS_STRING;

        }
        else if (cuts == 1) {
            return "1 cut position: ";
        }
        else {
            return cuts + " cut positions: ";
        }
    }
}
