package com.nordedex.plugins.ncbi;

import java.util.ArrayList;
import java.util.List;

/**
 * One component of a GenBank CONTIG specification, such as "join(AF069288.1:1..64,gap(100),
 * complement(CM000179.3:9277099..9297754))": a range of another sequence, possibly reverse complemented, or a
 * gap, together with where it lies in the assembled sequence.
 */
public class ContigLengthParser {
    /** 1-based position in the assembled sequence where this component starts */
    public final int start;
    /** number of residues of this component */
    public final int length;
    private final String accession;
    private final int rangeStart;
    private final int rangeEnd;
    private final boolean reverse;

    private ContigLengthParser(String accession, int start, int length, int rangeStart, int rangeEnd, boolean reverse) {
        this.accession = accession;
        this.start = start;
        this.length = length;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.reverse = reverse;
    }

    /**
     * Parses a CONTIG specification, with or without the surrounding "join(...)".
     *
     * @throws IllegalArgumentException if a component cannot be read
     */
    public static List<ContigLengthParser> parse(String contig) {
        String spec = extractContigSpec(contig);
        List<ContigLengthParser> components = new ArrayList<ContigLengthParser>();
        int position = 1;
        for (String item : splitItems(spec)) {
            ContigLengthParser component = parseItem(item, position);
            components.add(component);
            position += component.length;
        }
        return components;
    }

    /** The same as {@link #parse(String)}. */
    public static List<ContigLengthParser> parseContigs(String contig) {
        return parse(contig);
    }

    /**
     * @return the components of the specification: the text inside "join(...)", without white space
     */
    public static String extractContigSpec(String contig) {
        String text = contig.replaceAll("\\s", "");
        if (text.startsWith("join(") && text.endsWith(")")) {
            return text.substring("join(".length(), text.length() - 1);
        }
        return text;
    }

    /**
     * @param spec components as returned by {@link #extractContigSpec(String)}
     * @return the length of the assembled sequence
     */
    public static int parseLength(String spec) {
        return totalLength(parse(spec));
    }

    public static int totalLength(List<ContigLengthParser> components) {
        int total = 0;
        for (ContigLengthParser component : components) {
            total += component.length;
        }
        return total;
    }

    private static List<String> splitItems(String spec) {
        List<String> items = new ArrayList<String>();
        int depth = 0;
        int itemStart = 0;
        for (int i = 0; i < spec.length(); i++) {
            char c = spec.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                items.add(spec.substring(itemStart, i));
                itemStart = i + 1;
            }
        }
        if (itemStart < spec.length()) {
            items.add(spec.substring(itemStart));
        }
        return items;
    }

    private static ContigLengthParser parseItem(String item, int position) {
        try {
            if (item.startsWith("gap(")) {
                String size = item.substring("gap(".length(), item.length() - 1);
                if (size.startsWith("unk")) {
                    size = size.substring("unk".length());
                }
                return new ContigLengthParser(null, position, Integer.parseInt(size), -1, -1, false);
            }
            boolean reverse = item.startsWith("complement(");
            String range = reverse ? item.substring("complement(".length(), item.length() - 1) : item;
            int colon = range.lastIndexOf(':');
            int dots = range.indexOf("..", colon);
            String accession = range.substring(0, colon);
            int from = Integer.parseInt(range.substring(colon + 1, dots));
            int to = Integer.parseInt(range.substring(dots + 2));
            return new ContigLengthParser(accession, position, to - from + 1, from, to, reverse);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid contig component: " + item, e);
        }
    }

    /** @return the accession of the source sequence, or null for a gap */
    public String getAccession() {
        return accession;
    }

    public boolean isGap() {
        return accession == null;
    }

    /** @return whether the component is given literally rather than as a range of another sequence (a gap) */
    public boolean isLiteral() {
        return isGap();
    }

    /** @return whether the source range is used reverse complemented */
    public boolean isReverse() {
        return reverse;
    }

    public int getLength() {
        return length;
    }

    /** @return the 0-based start in the assembled sequence */
    public int getStart() {
        return start - 1;
    }

    /** @return the 0-based end (exclusive) in the assembled sequence */
    public int getEnd() {
        return start - 1 + length;
    }

    /** @return the 1-based first position in the assembled sequence */
    public int getFrom() {
        return start;
    }

    /** @return the 1-based last position in the assembled sequence */
    public int getTo() {
        return start + length - 1;
    }

    /** @return the 1-based first position in the source sequence, -1 for a gap */
    public int getRangeStart() {
        return rangeStart;
    }

    /** @return the 1-based last position in the source sequence, -1 for a gap */
    public int getRangeEnd() {
        return rangeEnd;
    }

    @Override
    public String toString() {
        if (isGap()) {
            return "gap(" + length + ")";
        }
        String range = accession + ":" + rangeStart + ".." + rangeEnd;
        return reverse ? "complement(" + range + ")" : range;
    }
}
