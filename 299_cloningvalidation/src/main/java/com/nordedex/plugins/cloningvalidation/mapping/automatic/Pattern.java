package com.nordedex.plugins.cloningvalidation.mapping.automatic;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * A naming pattern, where one or more parts of the name distinguish this pattern from others.
 */
public class Pattern implements Serializable {

    private final String original;
    final String extension;
    final List<String> parts;
    List<String> separators;
    /**
     * The parts and separators of the name, in the order they appear in the name.
     */
    List<String> combinedPattern;
    boolean separatorAtStart;

    private static final String PART_REGEXP = "[^\\p{L}\\d]";
    private static final String SEPARATOR_REGEXP = "[\\p{L}\\d]+";
    private static final String AB1_EXTENSION = ".ab1";
    private static final String SCF_EXTENSION = ".scf";

    public Pattern(final String name) {
        original = name;
        final String trimmedName = trimName(name);
        // The extension excludes the character just before it, so "x.ab1" gives "ab1"; a name
        // without a trimmed extension leaves this null.
        extension = trimmedName.length() == name.length() ? null : name.substring(trimmedName.length()+1);
        // Parts are everything between non digit/letter characters.
        parts = Arrays.stream(trimmedName.split(PART_REGEXP)).filter(part->!part.isEmpty()).collect(Collectors.toList());
        // A name made only of separator characters, or an empty name, has no parts and is rejected
        // here.
        if (parts.isEmpty()) {
            throw new IllegalArgumentException("The first name has no discernible pattern");
        }
        // Separators are everything between digit/letter characters.
        separators = Arrays.stream(trimmedName.split(SEPARATOR_REGEXP)).filter(part->!part.isEmpty()).collect(Collectors.toList());
        combinedPattern = new ArrayList<>(parts.size()+separators.size());
        // Figure out which format the name is in and create the combined pattern.
        if (separators.isEmpty() ) {
            separatorAtStart = false;
            combinedPattern.add(parts.get(0));
        } else if (trimmedName.startsWith(separators.get(0))) {
            separatorAtStart = true;
            for (int i = 0; i < (parts.size()+separators.size()); i++) {
                // Counts differ by at most one, so i/2 stays in range for both lists; for example
                // "_a-b" gives separators "_","-" and parts "a","b".
                combinedPattern.add(i % 2 == 0 ? separators.get(i/2) : parts.get(i/2));
            }
        } else {
            separatorAtStart = false;
            for (int i = 0; i < (parts.size()+separators.size()); i++) {
                // Here even positions hold parts; for example "a_b.c" gives a, _, b, ., c.
                combinedPattern.add(i % 2 == 0 ? parts.get(i/2) : separators.get(i/2));
            }
        }
    }

    /**
     * Takes a collection of patterns and returns a new set that contains only unique patterns (i.e. no duplicate patterns).
     * This uses the {@link #isEquivalentTo(Pattern)} method, which looks at the structure of the pattern to decide
     * uniqueness (i.e. ignoring the parts and separators themselves).
     * @return A new set containing the patterns, with duplicates removed.
     */
    static Set<Pattern> unique(final Collection<Pattern> patterns) {
        // This comparator is not a true ordering: any two non-equivalent patterns compare as -1
        // both ways, so which duplicates are dropped depends on insertion order and the tree
        // shape.
        final Set<Pattern> output = new TreeSet<>((o1, o2) -> o1.isEquivalentTo(o2) ? 0 : -1);
        output.addAll(patterns);
        // The result is a HashSet, so membership afterwards uses Pattern identity, not
        // equivalence.
        return new HashSet<>(output);
    }

    /**
     * Get the pattern matches for a list of part indices.
     * @param indexes The list of indices.
     * @return The matches.
     */
    public List<String> getMatchesFor(final List<Integer> indexes) {
        if (parts.isEmpty()) {
            return null;
        }
        if (indexes.isEmpty()) {
            return null;
        }
        final List<String> matches = new ArrayList<>();
        for (final Integer index : indexes) {
            // Indexes past the end of this pattern's parts are skipped rather than failing, so
            // shorter patterns yield fewer matches.
            if (parts.size() > index) {
                matches.add(parts.get(index));
            }
        }
        // Null, not an empty list, signals that no index matched.
        return matches.isEmpty() ? null : matches;
    }

    /**
     * Get the name with the parts specified by indexes highlighted.  The indexes are expected in ascending order and
     * are converted to indexes in the combined pattern.
     *
     * @param indexes The index of the part in the name.  The name is tokenised (i.e. split) on anything that is not a letter/digit.
     * @return The name with the highlighted parts marked up in HTML.
     */
    public String getHighlightedNameFromIndices(final List<Integer> indexes, final String bgColorHex) {
        if (indexes.isEmpty()) {
            return original;
        }
        final StringBuilder sb = new StringBuilder();
        sb.append("<html><nobr>");
        // The leading separator is written here and the loop below starts at 0, so with a leading
        // separator position 0 is appended twice.
        if (separatorAtStart) {
            sb.append(combinedPattern.get(0));
        }
        // Queue the selected indexes converted to positions in the combined pattern, where the parts and the
        // separators between them alternate in the order of the name.
        final Queue<Integer> selectedCombinedIndexes = new ArrayDeque<>();
        final int indexOffset = separatorAtStart ? 1 : 0;
        for(int i = 0; i < indexes.size(); i++) {
            // Part n sits at combined position 2n plus one when a separator leads; for example
            // part 1 maps to 3 with a leading separator, 2 without.
            selectedCombinedIndexes.add(indexes.get(i)*2 + indexOffset);
        }
        for (int i = 0; i < combinedPattern.size(); i++) {
            final Integer nextIndex = selectedCombinedIndexes.peek();
            // Indexes must be ascending, because only the head of the queue is checked; an
            // out-of-order index is never highlighted.
            if (nextIndex != null && nextIndex == i) {
                sb.append(highlight(combinedPattern.get(i), bgColorHex));
                selectedCombinedIndexes.poll();
            } else {
                sb.append(combinedPattern.get(i));
            }
        }
        sb.append("</nobr></html>");
        return sb.toString();
    }

    private String highlight(String pattern, String colorHex) {
        return "<span bgcolor=\""+colorHex+"\">"+pattern+"</span>";
    }

    public boolean containsExactMatch(List<String> namesToFind) {
        return namesToFind.stream().allMatch(finder -> parts.stream().anyMatch(match -> match.equals(finder)));
    }

    public boolean containsFuzzyMatch(List<String> namesToFind) {
        return namesToFind.stream().allMatch(finder -> parts.stream().anyMatch(match -> match.contains(finder)));
    }

    public String getHighlightedNameFromMatchingParts(List<String> namesToFind, String bgColorHex) {
        if (namesToFind.isEmpty()) {
            return original;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<html><nobr>");
        if (separatorAtStart) {
            sb.append(combinedPattern.get(0));
        }
        List<String> nameLeftOvers = new ArrayList<>(namesToFind);
        final int indexOffset = separatorAtStart ? 1 : 0;
        // Parts are at even offsets from indexOffset, separators at odd ones.
        for(int i = indexOffset; i < combinedPattern.size(); i++) {
            if ((i - indexOffset)%2 == 0) {
                // The first pass highlights exact part matches, consuming each name once, so
                // duplicate names need duplicate parts.
                int foundIndex = nameLeftOvers.indexOf(combinedPattern.get(i));
                if (foundIndex != -1) {
                    nameLeftOvers.remove(foundIndex);
                    sb.append(highlight(combinedPattern.get(i), bgColorHex));
                } else {
                    sb.append(combinedPattern.get(i));
                }
            } else {
                sb.append((combinedPattern.get(i)));
            }
        }
        if (nameLeftOvers.isEmpty()) {
            sb.append("</nobr></html>");
            return sb.toString();
        }
        // When any name had no exact match, the whole output is rebuilt using substring matching
        // instead, discarding the exact-match result.
        sb = new StringBuilder();
        sb.append("<html><nobr>");
        if (separatorAtStart) {
            sb.append(combinedPattern.get(0));
        }
        for (int i = indexOffset; i < combinedPattern.size(); i++) {
            if ((i-indexOffset) % 2 == 0) {
                int index = -1;
                for(int y = 0; y < nameLeftOvers.size(); y++) {
                    // The first remaining name contained in the part is consumed, so a short name
                    // can claim a part before a longer one.
                    if (combinedPattern.get(i).contains(nameLeftOvers.get(y))) {
                        index = y;
                        break;
                    }
                }
                if (index != -1) {
                    nameLeftOvers.remove(index);
                    sb.append(highlight(combinedPattern.get(i), bgColorHex));
                } else {
                    sb.append(combinedPattern.get(i));
                }
            } else {
                sb.append(combinedPattern.get(i));
            }
        }
        sb.append("</nobr></html>");
        return sb.toString();
    }

    public List<String> getParts() {
        return parts;
    }

    /**
     * Determine whether this pattern has the same structure as another pattern: the same length and a separator
     * in the same places.  What it doesn't check is the content of the separators or of the parts between them.
     * @param toCompare The other pattern to compare to.
     * @return Whether these two patterns are essentially identical or not
     */
    private boolean isEquivalentTo(Pattern toCompare) {
        // Equal size and leading-separator flag imply the same alternation of parts and
        // separators, even if the text differs.
        return toCompare.separatorAtStart == separatorAtStart && combinedPattern.size() == toCompare.combinedPattern.size();
    }

    /**
     * ab1 or scf extensions tend to be on the end of the name, so we want to get rid of them.
     * @param name The name where the extension will be removed.
     * @return The name with the extension removed.
     */
    private static String trimName(final String name) {
        String output = name.trim();
        final int ab1Length = AB1_EXTENSION.length();
        final int scfLength = SCF_EXTENSION.length();
        final int nameLength = output.length();
        // Matching is case-insensitive, and nameLength is taken before trimming, so ".ab1" and
        // ".scf" are checked against the same end positions.
        output = output.toLowerCase().regionMatches(nameLength-ab1Length, AB1_EXTENSION, 0, ab1Length) ?
                output.substring(0, nameLength - ab1Length) : output;
        // After an ".ab1" cut this still compares at the old end, so both extensions are never
        // removed together.
        output = output.toLowerCase().regionMatches(nameLength - scfLength, SCF_EXTENSION, 0, scfLength) ?
                output.substring(0, nameLength - scfLength) : output;
        return output;
    }
}
