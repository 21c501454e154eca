package com.nordedex.geneious.common.display;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A reference, inside a qualifier value, to a part of one of its annotation's intervals. It is written
 * {@code {interval N,F,T}}: interval number N (counting from 0), whose start moves by F and end by T
 * residues, e.g. {@code {interval 0,3,-2}}. {@link #parse(String)} finds the first reference in a text and
 * keeps the text before and after it.
 */
public final class IntervalReference {
    private static final Pattern REFERENCE = Pattern.compile("\\{interval (-?\\d+),([-+]?\\d+),([-+]?\\d+)\\}");

    private final String prefix;
    private final int intervalIndex;
    private final int fromOffset;
    private final int toOffset;
    private final String suffix;

    private IntervalReference(String prefix, int intervalIndex, int fromOffset, int toOffset, String suffix) {
        this.prefix = prefix;
        this.intervalIndex = intervalIndex;
        this.fromOffset = fromOffset;
        this.toOffset = toOffset;
        this.suffix = suffix;
    }

    /**
     * @return the first reference in the text, or null if it has none
     */
    public static IntervalReference parse(String text) {
        Matcher matcher = REFERENCE.matcher(text);
        if (!matcher.find()) {
            return null;
        }
        return new IntervalReference(text.substring(0, matcher.start()), Integer.parseInt(matcher.group(1)),
                Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)), text.substring(matcher.end()));
    }

    /**
     * @return the text before the reference
     */
    public String getPrefix() {
        return prefix;
    }

    public int getIntervalIndex() {
        return intervalIndex;
    }

    /**
     * @return how far the referenced part starts from the interval's start
     */
    public int getFromOffset() {
        return fromOffset;
    }

    /**
     * @return how far the referenced part ends from the interval's end
     */
    public int getToOffset() {
        return toOffset;
    }

    /**
     * @return the text after the reference, which may hold further references
     */
    public String getSuffix() {
        return suffix;
    }
}
