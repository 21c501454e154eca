/*
 * Holds an append-only list of strings in memory until their estimated size passes a limit, then
 * writes all of them to a temporary file and sends later strings there. Callers add every string,
 * call finishAdding once, and only then read by index. Reads from the file move forward through a
 * single reader and reopen the file to go back.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectInputStream;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectOutputStream;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class SpillingStringList extends AbstractList<Object>{
    private List<String> strings = new ArrayList<String>();
    private File tempFile;

    private GeneiousObjectOutputStream writer;
    private GeneiousObjectInputStream reader;

    private int approximateBytes = 0;
    private int count = 0;

    private boolean finished = false;
    // Start by saying the read position is after all written strings in the file, so we throw away the reader and start reading from position 0 again.
    private int readPosition = Integer.MAX_VALUE;


    /**
     * Each string counts as its length plus 20, and the list spills once the total passes
     * 1,000,000. For example, 80-character strings cost 100 each, so the 10,001st add spills all
     * 10,001 strings to the file. After that the in-memory list is null and every new string goes
     * straight to the writer.
     */
    public void add(String value) throws IOException {
        if(finished) {
            throw new IllegalStateException("Already finished writing");
        }
        if(strings != null) {
            strings.add(value);
            approximateBytes += value.length() + 20; // Conservative size estimate, allow room for object overheads and pointers etc
            if(approximateBytes > 1000000) {
                tempFile = FileUtilities.createTempFile("StringListOnDisk", "", true);
                writer = new GeneiousObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)), 10);
                for (String s : strings) {
                    writer.writeUTF(s);
                }
                strings = null;
            }
        } else {
            writer.writeUTF(value);
        }
        count++;
    }

    /**
     * Closing the writer flushes buffered strings to the file before any reads, and repeated calls
     * do nothing.
     */
    public void finishAdding() throws IOException {
        if(!finished) {
            finished = true;

            if(writer != null) {
                writer.close();
            }
        }
    }

    /**
     *
     * @return whether all the strings are stored in memory or if some are in temp files. For testing only.
     */
    boolean isInMemory() {
        return strings == null;
    }

    public String getString(int index) {
        if(index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException("index=" + index + " but expected in range 0->" + size());
        }
        if(!finished) {
            throw new IllegalStateException("setFinishedAdding not called yet");
        }
        if(strings != null) {
            return strings.get(index);
        }
        try {
            // Going backwards needs a fresh reader from the start of the file; for example, after
            // reading index 5, asking for index 3 reopens the file and skips indexes 0 to 2.
            if(index < readPosition) {
                if(reader != null) {
                    reader.close();
                }
                reader = null;
                reader = new GeneiousObjectInputStream(new BufferedInputStream(new FileInputStream(tempFile)));
                readPosition = 0;
            }
            // Forward reads skip the strings in between, so reading index 2 right after index 0
            // discards index 1.
            while(index > readPosition) {
                reader.readUTF();
                readPosition++;
            }
            String value = reader.readUTF();
            readPosition++;
            // Closing at the last string leaves readPosition equal to size, so the next read of
            // any index reopens the file.
            if(readPosition == size()) {
                // We have reached the end, close the reader
                reader.close();
                reader = null;
            }
            return value;
        } catch (IOException e) {
            // I/O errors are rethrown unchecked because get cannot declare IOException.
            throw new RuntimeException(e);
        }
    }

    @Override
    public int size() {
        return count;
    }

    @Override
    public Object get(int index) {
        return getString(index);
    }
}
