/*
 * Abstracts storage as named entries and nested sub-stores, with a Lucene Directory per name and
 * streams for reading and writing files. copyTo and moveTo take another store as destination,
 * while rename and move work within this one.
 */
package com.nordedex.plugins.local;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.lucene.store.Directory;

interface LocalStore {

    Directory getDirectory(String name) throws IOException;

    /**
     * The query-style methods here, such as listing, sizes, timestamps and paths, declare no
     * checked exception, unlike the ones that create, change or open entries.
     */
    List<String> listNames();

    LocalStore openSubStore(String name) throws IOException;

    void rename(String from, String to) throws IOException;

    void copyTo(String from, LocalStore to) throws IOException;

    LocalStore createSubStore(String name) throws IOException;

    int compare(String s, String s1);

    List<String> listAll();

    void delete(String filename) throws IOException;

    InputStream openInput(String filename) throws IOException;

    OutputStream openOutput(String filename) throws IOException;

    String resolvePath(String filename);

    void makeDirectories(String path) throws IOException;

    long getLastModified(String filename);

    boolean exists2(String filename);

    void moveTo(String name, LocalStore destination) throws IOException;

    void move(String from, String to) throws IOException;

    long getSize(String filename);
}
