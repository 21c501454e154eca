/*
 * Pairs a string with an integer and wraps a list of strings so that each one carries the same
 * number.
 */
package com.nordedex.plugins.nextgenBiologics;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A string and a number kept together.
 */
public class TaggedString
{
    public final String value;
    public final int index;

    
    public TaggedString(String value, int index)
    {
        this.value = value;
        this.index = index;
    }

    /**
     * Returns a new list, in input order, in which every element carries the same index.
     */
    public static List<TaggedString> wrapAll(List<String> values, int index)
    {
        List<TaggedString> result = values.stream().map(v -> new TaggedString(v, index)).collect(Collectors.toList());
        return result;
    }

}
