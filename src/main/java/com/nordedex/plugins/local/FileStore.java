/*
 * Defines the file-system operations a repository performs on one folder: listing, counting,
 * opening, renaming, moving and deleting files and subfolders, plus opening a Lucene Directory for
 * a named subfolder. Names are resolved relative to the store's own folder, and getSubFolder and
 * createSubFolder return further stores, so a folder tree is walked one store per folder.
 */
package com.nordedex.plugins.local;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.lucene.store.Directory;

/**
 * Wrapper around a file system to make it easier to monitor for changes
 */

interface FileStore {
    Directory getDirectory(String subfolder) throws IOException;

    List<String> listFiles();

    FileStore getSubFolder(String name) throws IOException;

    void renameFile(String oldName, String newName) throws IOException;

    void moveFile(String name, FileStore target) throws IOException;

    FileStore createSubFolder(String name) throws IOException;

    int countFiles(String prefix, String suffix);

    List<String> listFolders();

    void deleteFolder(String name) throws IOException;

    void renameFolder(String oldName, String newName) throws IOException;

    InputStream openInputStream(String name) throws IOException;

    OutputStream openOutputStream(String name) throws IOException;

    String getPath(String name);

    void deleteFile(String s) throws IOException;

    long getFileLength(String name);

    boolean fileExists(String name);

    void moveFolder(String name, FileStore target) throws IOException;

    long getLastModified(String name);
}
