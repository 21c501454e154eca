/*
 * Immutable pair of a name and an integer index. fromNames gives every name in the list the same
 * index, so ["a","b"] with 3 yields (a,3) and (b,3) in list order.
 */
package com.nordedex.plugins.nextgenBiologics;

import java.util.List;
import java.util.stream.Collectors;

public class NameWithIndex {
    public final String name;
    public final int index;

    public NameWithIndex(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public static List<NameWithIndex> fromNames(List<String> names, int index) {
        return names.stream().map(name -> new NameWithIndex(name, index)).collect(Collectors.toList());
    }
}
