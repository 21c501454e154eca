package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.jdom.Element;

/**
 * An immutable range of integers from a minimum (inclusive) to a maximum (exclusive). Iterating gives each
 * integer in the range in increasing order.
 */
public final class Interval implements XMLSerializable, Iterable<Integer> {

    private static final String MIN = "min";
    private static final String MAX_EXCLUSIVE = "maxExclusive";

    private final int min;
    private final int maxExclusive;

    /**
     * @param min          the first value in the interval
     * @param maxExclusive one past the last value in the interval
     */
    public Interval(int min, int maxExclusive) {
        this.min = min;
        this.maxExclusive = maxExclusive;
    }

    /**
     * Creates an interval holding just one value.
     */
    public Interval(int value) {
        this(value, value + 1);
    }

    /**
     * Parses the form produced by {@link #toString()}, "min..maxExclusive".
     *
     * @throws NumberFormatException if the string is not in that form
     */
    public Interval(String valueString) {
        String s = valueString.trim();
        int separator = s.indexOf("..");
        if (separator < 0) {
            throw new NumberFormatException("Not an interval: " + valueString);
        }
        this.min = Integer.parseInt(s.substring(0, separator).trim());
        this.maxExclusive = Integer.parseInt(s.substring(separator + 2).trim());
    }

    /**
     * Reads an interval written by {@link #toXML()}.
     */
    public Interval(Element element) throws XMLSerializationException {
        try {
            this.min = Integer.parseInt(element.getChildText(MIN));
            this.maxExclusive = Integer.parseInt(element.getChildText(MAX_EXCLUSIVE));
        } catch (NullPointerException | NumberFormatException e) {
            throw new XMLSerializationException("Invalid interval element", e);
        }
    }

    /**
     * @return whether any of the intervals contains the value
     */
    public static boolean contains(List<Interval> intervals, int value) {
        for (Interval interval : intervals) {
            if (value >= interval.getMin() && value < interval.getMaxExclusive()) {
                return true;
            }
        }
        return false;
    }

    public int getMin() {
        return min;
    }

    public int getMaxExclusive() {
        return maxExclusive;
    }

    public int getMaxInclusive() {
        return maxExclusive - 1;
    }

    /**
     * Same as {@link #getMin()}.
     */
    public int getFrom() {
        return min;
    }

    /**
     * Same as {@link #getMaxExclusive()}.
     */
    public int getToExclusive() {
        return maxExclusive;
    }

    /**
     * @return the number of values in the interval
     */
    public int getLength() {
        return maxExclusive - min;
    }

    /**
     * @return true if value lies in [min, maxExclusive)
     */
    public boolean contains(int value) {
        return value >= min && value < maxExclusive;
    }

    /**
     * @return true if every value of other lies in this interval
     */
    public boolean contains(Interval other) {
        return other.min >= min && other.maxExclusive <= maxExclusive;
    }

    /**
     * @return true if this interval and other share at least one value
     */
    public boolean intersects(Interval other) {
        return min < other.maxExclusive && other.min < maxExclusive;
    }

    /**
     * @return this interval moved by offset (both ends)
     */
    public Interval offsetBy(int offset) {
        return new Interval(min + offset, maxExclusive + offset);
    }

    /**
     * @return the part of this interval that lies in [rangeMin, rangeMaxExclusive); an empty interval
     *         (length 0) if they do not overlap
     */
    public Interval clipToRange(int rangeMin, int rangeMaxExclusive) {
        int clippedMin = Math.max(min, rangeMin);
        int clippedMax = Math.min(maxExclusive, rangeMaxExclusive);
        return new Interval(clippedMin, Math.max(clippedMin, clippedMax));
    }

    public Element toXML() {
        Element element = new Element(XMLSerializable.ROOT_ELEMENT_NAME);
        element.addContent(new Element(MIN).setText(Integer.toString(min)));
        element.addContent(new Element(MAX_EXCLUSIVE).setText(Integer.toString(maxExclusive)));
        return element;
    }

    /**
     * Interval is immutable; use {@link #Interval(Element)} instead.
     */
    public void fromXML(Element element) throws XMLSerializationException {
        throw new UnsupportedOperationException("Use the Interval(Element) constructor");
    }

    public Iterator<Integer> iterator() {
        return new Iterator<Integer>() {
            private int next = min;

            public boolean hasNext() {
                return next < maxExclusive;
            }

            public Integer next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return next++;
            }
        };
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Interval)) return false;
        Interval other = (Interval) o;
        return min == other.min && maxExclusive == other.maxExclusive;
    }

    @Override
    public int hashCode() {
        return 31 * min + maxExclusive;
    }

    @Override
    public String toString() {
        return min + ".." + maxExclusive;
    }
}
