/*
 * Helpers that turn interval and nested-list data into the text forms used for Primer3 tag values.
 * For example, joinNested of [[1,2],[3,4]] with inner "," and outer " " joins each inner list with
 * "," and then joins those results with " ".
 */
package com.nordedex.plugins.primerDesign.primer3io;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class Primer3Lists {

    public static String joinNested(List<? extends List<?>> values, String inner, String outer) {
        List<String> strValues = new ArrayList<String>();
        for (List<?> value : values) {
            strValues.add(StringUtilities.join(inner, value));
        }
        return StringUtilities.join(outer, strValues);
    }

    public static List<List<Integer>> toPairLists(List<Interval> intervals) {
        List<List<Integer>> ints = new ArrayList<List<Integer>>();
        for (Interval interval : intervals) {
            // Each interval becomes a [start, length] pair, with length taken as the exclusive end
            // minus the start. For example, from 10 with exclusive end 15 gives [10, 5].
            ints.add(Arrays.asList(interval.getFrom(), interval.getToExclusive() - interval.getFrom()));
        }
        return ints;
    }
}
