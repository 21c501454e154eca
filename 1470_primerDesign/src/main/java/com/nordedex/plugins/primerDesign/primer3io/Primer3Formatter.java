/*
 * Static helpers that turn lists and intervals into delimited strings; toIntervalPairs produces
 * start/length pairs that joinNested can then join.
 */
package com.nordedex.plugins.primerDesign.primer3io;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class Primer3Formatter {
    /** Uses one separator to join the elements of each list, and another separator to join the lists. */
    public static String joinNested(List<? extends List<?>> lists, String elementsSeparator, String listsSeparator) {
        List<String> joinedLists = new ArrayList<String>();
        for (List<?> list : lists) {
            joinedLists.add(StringUtilities.join(elementsSeparator, list));
        }
        // Example: [[10,15],[40,5]] with "," and " " gives "10,15 40,5".
        return StringUtilities.join(listsSeparator, joinedLists);
    }

    public static List<List<Integer>> toIntervalPairs(List<Interval> intervals) {
        List<List<Integer>> pairs = new ArrayList<List<Integer>>();
        for (final Interval interval : intervals) {
            // Each interval becomes [start, length], so from 10 to exclusive 25 gives [10, 15].
            pairs.add(Arrays.asList(interval.getFrom(), interval.getToExclusive() - interval.getFrom()));
        }
        return pairs;
    }
}
