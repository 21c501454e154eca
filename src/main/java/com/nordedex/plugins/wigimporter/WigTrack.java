/*
 * Collects one named, coloured graph track for one chromosome and turns it into a SequenceTrack of
 * interval annotations. The parser sets a header before adding values, because the header's step
 * type and span decide each value's end. Values and BED interval lengths are stored by position,
 * and the maximum end, minimum value and maximum value are updated with every addition.
 * createTrack reads all of these back, so it must run after parsing is finished.
 */
package com.nordedex.plugins.wigimporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WigTrack {
    private String name;
    private String chromosome;
    private Color color;
    /**
     * Keyed by start position in insertion order, so a repeated position overwrites the earlier
     * value.
     */
    private final Map<Integer, Double> values;
    /**
     * Holds BED interval lengths by start position; the field name aside, these are lengths, not
     * end coordinates.
     */
    private final Map<Integer, Integer> intervalEnds;

    public Color getColor() {
        return color;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public double getMinValue() {
        return minValue;
    }

    public int getMaxEnd() {
        return maxEnd;
    }

    /**
     * These sentinels mean the first added value becomes both the maximum and the minimum, and
     * maxEnd stays −1 while the track is empty.
     */
    private double maxValue = -Double.MAX_VALUE;
    private double minValue = Double.MAX_VALUE;
    private int maxEnd = -1;

    public WigParser.WigHeader getHeader() {
        return header;
    }

    private WigParser.WigHeader header = null;

    WigTrack(String name, Color color) {
        this.name = name;
        this.color = color;
        this.values = new LinkedHashMap<>();
        this.intervalEnds = new LinkedHashMap<>();
    }

    void setColor(Color color) {
        this.color = color;
    }

    void setChromosome(String chromosome) {
        this.chromosome = chromosome;
    }

    void addValue(int position, double value) {
        values.put(position, value);
        maxValue = Math.max(value, maxValue);
        minValue = Math.min(value, minValue);
        // The end is inclusive. For a BED length of 100 at position 1 it is 100; for span 5 at
        // position 10 it is 14. The BED lookup needs the length to be stored first, or unboxing a
        // missing entry throws NullPointerException.
        int end = header.isBed() ? position + intervalEnds.get(position) - 1 : position + header.getSpan() - 1;
        maxEnd = Math.max(end, maxEnd);
    }

    void addValueWithEnd(int position, int end, double value) {
        // The length is stored before addValue runs, because addValue reads it back to compute
        // maxEnd.
        intervalEnds.put(position, end);
        addValue(position, value);
    }

    public String getName() {
        return name;
    }

    public String getChromosome() {
        return chromosome;
    }

    public void setHeader(WigParser.WigHeader header) {
        this.header = header;
        // The header's chrom replaces whatever chromosome the track had, including one set earlier
        // from a BED line.
        setChromosome(header.getChromosome());
    }

    public SequenceTrack createTrack(SequenceTrack.Manager manager) {
        // The manager may adjust the name so that it is unique among the sequence's tracks.
        SequenceTrack track = new SequenceTrack(manager.getUniqueTrackName(name));
        track.addQualifier(new SequenceAnnotationQualifier(".hidden_wiggle colour", Integer.toString(color.getRGB())));
        track.addQualifier(new SequenceAnnotationQualifier(".hidden_wiggle max height", Double.toString(maxValue)));
        track.addQualifier(new SequenceAnnotationQualifier(".hidden_wiggle min height", Double.toString(minValue)));
        List<SequenceAnnotation> annotations = new ArrayList<>(values.size());
        for(Integer position : values.keySet()) {
            // Every end is computed from the track's current header, which is the last one set.
            // All non-BED values therefore share that header's span.
            int end = header.isBed() ? position + intervalEnds.get(position) - 1 : position + header.getSpan() - 1;
            SequenceAnnotation annotation = new SequenceAnnotation("", "wiggle", new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(position, end, SequenceAnnotationInterval.Direction.none)});
            Double value = values.get(position);
            annotation.addQualifier(".hidden_wiggle height", value.toString());
            // Heights are rescaled into 0 to 1. With min 0 and max 10, a value of 5 scales to 0.5,
            // and if all values are equal, 0/0 yields NaN.
            annotation.addQualifier(".hidden_wiggle height scaled", Double.toString((value - minValue) / (maxValue - minValue)));
            annotations.add(annotation);
        }

        track.setAnnotations(annotations);
        return track;
    }
}
