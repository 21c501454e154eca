/*
 * Abstracts a named-file store used by the repository: listing, existence and length checks,
 * copying and moving within one store or into another ExtendedDirectory, byte streams, and
 * subdirectories, including opening one as a Lucene Directory. Operations that change or open
 * files declare IOException. Queries such as getFileLength, exists2, list and compareFiles do not.
 */
package com.nordedex.plugins.local;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.lucene.store.Directory;

public interface ExtendedDirectory {

    public String resolvePath(String path);

    public long getFileLength(String file);

    public boolean exists2(String file);

    public String[] list();

    public void deleteFile(String file) throws IOException;

    public void moveFile(String from, String to) throws IOException;

    public void copyFile(String from, String to) throws IOException;

    public void copyFileTo(String source, ExtendedDirectory destDir) throws IOException;

    public void moveFileTo(String source, ExtendedDirectory destDir) throws IOException;

    public ExtendedDirectory openSubdirectory(String dir) throws IOException;

    public Directory openLuceneDirectory(String dir) throws IOException;

    public ExtendedDirectory createSubdirectory(String dir) throws IOException;

    public InputStream openInputStream(String file) throws IOException;

    public OutputStream openOutputStream(String file) throws IOException;

    public int compareFiles(String file1, String file2);

    String[] listFiles(String subDir, String extension);

    void deleteDirectory(String file) throws IOException;
}
