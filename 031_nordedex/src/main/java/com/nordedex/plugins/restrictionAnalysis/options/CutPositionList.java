package com.nordedex.plugins.restrictionAnalysis.options;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A list of CutPosition elements that orders by size first, then element by element; every element
 * must be a CutPosition or the casts in comparison and toString fail.
 */
public class CutPositionList extends LinkedList implements Comparable{
    /**
     * Creates an empty <tt>CutPositionList</tt>.
     */
    public CutPositionList() {
    }

    /**
     * Creates a <tt>CutPositionList</tt> containing only the elements
     * in the specified collection, in the order that they are returned by
     * the collection's iterator.
     *
     * @param c the collection whose elements are to be placed into this list.
     * @throws NullPointerException if the specified collection is null.
     */
    public CutPositionList(Collection c) {
        super(c);
    }

    public int compareCutPositions(CutPositionList d){
        // Shorter lists sort first; lists of equal size compare element by element.
        int c = this.size() - d.size();
        if(c != 0) return c;

        Iterator otherIterator = d.iterator();
        // Equal sizes guarantee the other iterator never runs out before this loop ends.
        for (Object o : this) {
            CutPosition a = (CutPosition) o;
            assert (otherIterator.hasNext());
            CutPosition b = (CutPosition) otherIterator.next();
            c = a.compareCutPosition(b);
            if(c != 0) return c;
        }
        // Reaching here means every pair compared equal, so c is 0; two empty lists also compare
        // as 0.
        return c;
    }
    public String toString(){
        String s = "";
        // Pluralises the label except for exactly one element, e.g. "0 cut positions: " but "1 cut
        // position: 5".
        if(size() != 1) s = "s";
        StringBuilder out = new StringBuilder(size() + " cut position" + s + ": ");
        boolean isFirst = true;
        for (Object o : this) {
            CutPosition c = (CutPosition) o;
            if (isFirst) {
                isFirst = false;
            } else out.append(", ");
            out.append(c.position);
        }
        return out.toString();
    }

    /**
     * Throws ClassCastException if d is not a CutPositionList.
     */
    public int compareTo(Object d){
          return compareCutPositions((CutPositionList)d);
    }
}
