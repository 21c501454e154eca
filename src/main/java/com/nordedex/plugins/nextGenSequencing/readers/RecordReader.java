package com.nordedex.plugins.nextGenSequencing.readers;

import com.nordedex.plugins.nextGenSequencing.exception.IllegalDataException;

import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * A {@link SequenceSource} that keeps one record read ahead. Subclasses read records with
 * {@link #readNext()} (null at the end) and call {@link #initialize()} once their input is set up,
 * which reads the first record.
 */
public abstract class RecordReader<T> implements SequenceSource<T> {
    private T next;

    /**
     * Reads the first record ahead, so format errors at the start show up straight away.
     */
    protected void initialize() throws IOException, IllegalDataException {
        next = readNext();
    }

    /**
     * @return the next record from the input, or null when there are no more
     */
    public abstract T readNext() throws IOException, IllegalDataException;

    public boolean hasNext() {
        return next != null;
    }

    public T next() throws IOException, IllegalDataException {
        if (next == null) {
            throw new NoSuchElementException();
        }
        T result = next;
        next = readNext();
        return result;
    }
}
