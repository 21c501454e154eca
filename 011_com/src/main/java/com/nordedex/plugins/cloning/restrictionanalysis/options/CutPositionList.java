/*
 * An ordered list of cut positions that sorts first by number of cuts, then element by element,
 * and prints itself as a count followed by 1-based positions.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.options;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

public class CutPositionList extends LinkedList<CutPosition> implements Comparable<CutPositionList> {
    /**
     * Also the whole printed text of an empty list, since no positions follow it.
     */
    public static final String NO_CUTS_STRING = "0 cut positions";

    CutPositionList() {
        super();
    }

    CutPositionList(Collection<CutPosition> collection) {
        super(collection);
    }

    public int compareTo(CutPositionList o) {
        // Shorter lists come first; for equal sizes the pairs are compared in iteration order and
        // the first unequal pair decides.
        int result = this.size() - o.size();
        if ( result == 0 ) {
            final Iterator<CutPosition> thisIt = this.iterator();
            final Iterator<CutPosition> thatIt = o.iterator();
            while ( result == 0 && thisIt.hasNext() ) {
                //The list sizes are the same, so thatIt also has next.
                final CutPosition thisPosition = thisIt.next();
                assert thatIt.hasNext();
                final CutPosition thatPosition = thatIt.next();
                result = thisPosition.compareTo(thatPosition);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        final String s = size() == 1 ? "" : "s";
        final StringBuilder result = new StringBuilder(cutPositions(size()));

        boolean first = true;
        for (final CutPosition cutPosition : this) {
            if ( first ) first = false;
            else         result.append(", ");

            // Printed as forwardIndex + 1, so a list holding forward indices 4 and 8 prints "2 cut
            // positions: 5, 9".
            result.append(cutPosition.forwardIndex + 1);
        }

        return result.toString();
    }

    private static String cutPositions(int size) {
        if (size == 0) {
            return NO_CUTS_STRING;
        } else if (size == 1) {
            return "1 cut position: ";
        } else {
            return size + " cut positions: ";
        }
    }
}
