package com.nordedex.plugins.nextGenSequencing.readers;

import com.nordedex.plugins.nextGenSequencing.exception.IllegalDataException;

import java.io.IOException;

/**
 * A forward-only source of records (sequences) read from a file.
 */
public interface SequenceSource<T> {

    /**
     * @return true if {@link #next()} has another record to return
     */
    boolean hasNext() throws IOException, IllegalDataException;

    /**
     * @return the next record
     * @throws java.util.NoSuchElementException if there is none left
     */
    T next() throws IOException, IllegalDataException;
}
