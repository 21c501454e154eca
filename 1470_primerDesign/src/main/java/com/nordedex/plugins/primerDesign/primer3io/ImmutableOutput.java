/*
 * Parses TAG=VALUE text into a read-only lookup from output tags to their indexed, type-marked
 * values, then serves typed reads from it. parse groups the entry from each line by tag and by
 * index, wraps each group in TaggedValues, builds the instance, and throws if an ERROR tag is
 * present. The getValue overloads and getCount all read the single valuesByTag map, returning null
 * or 0 for tags that never appeared.
 */
package com.nordedex.plugins.primerDesign.primer3io;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImmutableOutput extends Primer3Output {

    /**
     * Insertion-ordered, so getTags lists tags in the order they first appeared in the parsed
     * text.
     */
    private final Map<OutputTag<?, ? extends TagValueType<?>>, TaggedValues<?>> valuesByTag = new LinkedHashMap<OutputTag<?, ? extends TagValueType<?>>, TaggedValues<?>>();

    /**
     * Private, so instances come only from parse, where each tag appears once in the list; a
     * repeated tag would overwrite the earlier one.
     */
    private ImmutableOutput(List<TaggedValues<?>> taggedValues) {
        for(TaggedValues<?> taggedValue : taggedValues) {
            valuesByTag.put(taggedValue.getTag(), taggedValue);
        }
    }

    /**
     * Parses output made of TAG=VALUE lines, stopping at a line consisting of a single "=".
     *
     * @param output The output to parse.
     * @throws EmptyOutputLineException if a line without a value is blank
     * @throws Primer3ErrorException if the output contains an error tag
     */
    public static ImmutableOutput parse(String output) throws Primer3ErrorException {
        // For each tag, a list indexed by the tag's numeric index; each slot holds the entries of
        // every line with that tag and index.
        Map<OutputTag<?, ?>, List<List<TaggedValues.Entry>>> nestedValues = new LinkedHashMap<OutputTag<?, ?>, List<List<TaggedValues.Entry>>>();
        String[] lines = output.split("\n");
        for(String line : lines) {
            // Everything after the terminating "=" line is ignored.
            if(line.equals("=")) {
                break;
            }
            String tag;
            String value;
            try {
                tag = line.split("=")[0];
                // Only the text between the first and second "=" is kept as the value.
                value = line.split("=")[1];
            }
            catch(ArrayIndexOutOfBoundsException e) {
                // A line with no value, such as "TAG=" or a blank line, splits into one element
                // and lands here. Blank lines, including an entirely empty input, raise
                // EmptyOutputLineException; other lines are rethrown with the line in the message.
                if(line.trim().isEmpty()) {
                    throw new EmptyOutputLineException();
                }
                else {
                    throw new ArrayIndexOutOfBoundsException("OutputTagValue=" + line);
                }
            }
            OutputTag.ParsedTag parsedTag = OutputTag.parse(tag, value);
            // Lines for which OutputTag.parse returns null are skipped instead of failing the
            // parse.
            if(parsedTag == null) {
                continue;
            }

            List<List<TaggedValues.Entry>> taggedValuesLists = nestedValues.get(parsedTag.tag);
            if(taggedValuesLists == null) {
                taggedValuesLists = new ArrayList<List<TaggedValues.Entry>>();
                nestedValues.put(parsedTag.tag, taggedValuesLists);
            }

            // Tags without an index are stored at index 0.
            int index = parsedTag.index == null ? 0 : parsedTag.index;
            // Example: the first line for a tag with index 2 grows its empty list to three nulls,
            // so slot 2 exists.
            if(taggedValuesLists.size() <= index) {
                ensureSize(index, taggedValuesLists);
            }

            List<TaggedValues.Entry> taggedValuesList = taggedValuesLists.get(index);
            // Slots created by padding stay null until a line for that index arrives.
            if(taggedValuesList == null) {
                taggedValuesList = new ArrayList<TaggedValues.Entry>();
                taggedValuesLists.set(index, taggedValuesList);
            }
            taggedValuesList.add(new TaggedValues.Entry(parsedTag.typeMarker, parsedTag.value));
        }
        List<TaggedValues<?>> values = new ArrayList<TaggedValues<?>>();
        for(Map.Entry<OutputTag<?, ?>, List<List<TaggedValues.Entry>>> entry : nestedValues.entrySet()) {
            values.add(new TaggedValues(entry.getKey(), entry.getValue()));
        }
        ImmutableOutput toReturn = new ImmutableOutput(values);
        //noinspection unchecked
        if(toReturn.getValue(OutputTag.ERROR) != null) {
            throw new Primer3ErrorException(toReturn.getValue(OutputTag.ERROR));
        }
        return toReturn;
    }

    // pads the list with nulls so that desiredSize is a valid index
    private static <T> void ensureSize(int desiredSize, List<T> list) {
        // Example: desiredSize 2 with a list of size 1 gives missing 2, growing the list to size
        // 3. A list already large enough gets nothing, since missing is then zero or negative.
        int missing = desiredSize + 1 - list.size();
        for(int i = 0; i < missing; i++) {
            list.add(null);
        }
    }

    @Override
    public <E, T extends TagValueType<E>> E getValue(OutputTag<E, T> tag, int index, TypeMarker typeMarker) {
        //noinspection unchecked
        return valuesByTag.get(tag) == null ? null : (E)valuesByTag.get(tag).getValue(index, typeMarker);
    }

    @Override
    public <E, T extends TagValueType<E>> E getValue(OutputTag<E, T> tag, int index) {
        //noinspection unchecked
        return valuesByTag.get(tag) == null ? null : (E)valuesByTag.get(tag).getValue(index);
    }

    @Override
    public <E, T extends TagValueType<E>> E getValue(OutputTag<E, T> tag, TypeMarker typeMarker) {
        //noinspection unchecked
        return valuesByTag.get(tag) == null ? null : (E)valuesByTag.get(tag).getValue(typeMarker);
    }

    @Override
    public <E, T extends TagValueType<E>> E getValue(OutputTag<E, T> tag) {
        //noinspection unchecked
        return valuesByTag.get(tag) == null ? null : (E)valuesByTag.get(tag).getValue();
    }

    @Override
    public int getCount(OutputTag tag) {
        // Tags absent from the parsed text count as 0.
        return valuesByTag.get(tag) == null ? 0 : valuesByTag.get(tag).getCount();
    }

    @Override
    public Set<OutputTag<?, ? extends TagValueType<?>>> getTags() {
        // Returns the map's key-set view itself, not a copy.
        return valuesByTag.keySet();
    }

    /**
     * Thrown from parse for blank lines; it is unchecked, so it passes through parse's throws
     * clause.
     */
    public static class EmptyOutputLineException extends RuntimeException {
        private EmptyOutputLineException() {
        }
    }

}
