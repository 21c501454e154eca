/*
 * Parses primer3's key=value text into one matrix of values per tag and answers the Primer3Output
 * getters from those matrices. parse groups each recognised line by tag and by the index that
 * OutputTag.parse extracts, building rows of ValueEntry that are wrapped in an OutputMatrix per
 * tag. An ERROR tag in the result turns into a Primer3ErrorException. Lookups on tags absent from
 * the output give null, or 0 for getCount.
 */
package com.nordedex.plugins.primerDesign.primer3io;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class that stores data passed out by primer3
 * <p/>
 * This class and all subclasses MUST NOT be altered once created
 */
public class ImmutableOutput extends Primer3Output {

    /**
     * The LinkedHashMap keeps tags in first-seen order; getTags hands out this key set itself
     * rather than a copy.
     */
    private final Map<OutputTag<?, ? extends TagType<?>>, OutputMatrix<?>> tagValues = new LinkedHashMap<OutputTag<?, ? extends TagType<?>>, OutputMatrix<?>>();

    /**
     * A later matrix for the same tag would replace an earlier one, but parse builds only one per
     * tag.
     */
    private ImmutableOutput(List<OutputMatrix<?>> matrices) {
        for (OutputMatrix matrix : matrices) {
            tagValues.put(matrix.getTag(), matrix);
        }
    }

    public static ImmutableOutput parse(String source) throws Primer3ErrorException {
        Map<OutputTag, List<List<OutputMatrix.ValueEntry>>> tagMap = new LinkedHashMap<OutputTag, List<List<OutputMatrix.ValueEntry>>>();
        // Reading stops at the first line consisting of "=" alone, so any lines after it are
        // ignored.
        for (String line : source.split("\n")) {
            if (line.equals("=")) {
                break;
            }
            String key;
            String value;
            try {
                // Only the first two "="-separated fields are used; "" splits to one field and
                // raises EmptyOutputLineException, while "KEY=" also gives one field and is
                // rethrown with the line text.
                key = line.split("=")[0];
                value = line.split("=")[1];
            } catch (ArrayIndexOutOfBoundsException e) {
                if (line.trim().isEmpty()) {
                    throw new EmptyOutputLineException();
                } else {
                    throw new ArrayIndexOutOfBoundsException("OutputTagValue=" + line);
                }
            }
            OutputTag.Match match = OutputTag.parse(key, value);
            // Lines whose key OutputTag.parse does not recognise are skipped silently.
            if (match == null) {
                continue;
            }
            List<List<OutputMatrix.ValueEntry>> matrix = tagMap.get(match.tag);
            if (matrix == null) {
                matrix = new ArrayList<List<OutputMatrix.ValueEntry>>();
                tagMap.put(match.tag, matrix);
            }
            // A tag line without an index goes to row 0.
            int index = match.index == null ? 0 : match.index;
            // Rows are created lazily: with a matrix of size 1 and index 3, padWithNulls appends 3
            // nulls so that index 3 exists.
            if (matrix.size() <= index) {
                padWithNulls(index, matrix);
            }
            List<OutputMatrix.ValueEntry> row = matrix.get(index);
            if (row == null) {
                row = new ArrayList<OutputMatrix.ValueEntry>();
                matrix.set(index, row);
            }
            // Repeated lines for the same tag and index append further entries to that row, in
            // input order.
            row.add(new OutputMatrix.ValueEntry(match.value, match.marker));
        }

        List<OutputMatrix<?>> matrices = new ArrayList<OutputMatrix<?>>();
        for (Map.Entry<OutputTag, List<List<OutputMatrix.ValueEntry>>> entry : tagMap.entrySet()) {
            matrices.add(new OutputMatrix(entry.getKey(), entry.getValue()));
        }
        ImmutableOutput output = new ImmutableOutput(matrices);
        // The error check runs only after the whole output is built, so a partial parse never
        // throws for an error.
        if (output.getValue(OutputTag.ERROR) != null) {
            throw new Primer3ErrorException(output.getValue(OutputTag.ERROR));
        }
        return output;
    }

    private static <T> void padWithNulls(int index, List<T> matrix) {
        // Appends index + 1 - size nulls, leaving the list exactly large enough to hold the index.
        int missing = index + 1 - matrix.size();
        for (int i = 0; i < missing; i++) {
            matrix.add(null);
        }
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public <E, T extends TagType<E>> E getValue(OutputTag<E, T> tag, int index, TypeMarker marker) {
        return tagValues.get(tag) == null ? null : (E)tagValues.get(tag).getValue(index, marker);
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public <E, T extends TagType<E>> E getValue(OutputTag<E, T> tag, int index) {
        return tagValues.get(tag) == null ? null : (E)tagValues.get(tag).getValue(index);
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public <E, T extends TagType<E>> E getValue(OutputTag<E, T> tag, TypeMarker marker) {
        return tagValues.get(tag) == null ? null : (E)tagValues.get(tag).getValue(marker);
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public <E, T extends TagType<E>> E getValue(OutputTag<E, T> tag) {
        return tagValues.get(tag) == null ? null : (E)tagValues.get(tag).getValue();
    }

    @SuppressWarnings("unchecked")
    @Override
    public int getCount(OutputTag tag) {
        return tagValues.get(tag) == null ? 0 : tagValues.get(tag).getCount();
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public Set<OutputTag<?, ? extends TagType<?>>> getTags() {
        return tagValues.keySet();
    }

    /**
     * Signals a blank output line; its private constructor means only this class creates it.
     */
    public static class EmptyOutputLineException extends RuntimeException {
        private EmptyOutputLineException() {
        }
    }
}
