/*
 * Declares the operations a node in the local folder tree offers: navigating by child name, parent
 * and path, counting and fetching documents by URN, adding, saving, moving and deleting content,
 * storing named XML elements, and registering listeners. Many of these declare
 * RepositoryException, and the six that take a ProgressListener (addFile, saveDocument2, refresh,
 * toXml, storeElement, addElement) can report progress while they work.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/**
 * getChild, getParent, getNode and copy return this same interface, so callers walk a tree of
 * LocalFolderNode values, and getDatabaseService links a node back to its service.
 */
interface LocalFolderNode {

    boolean matches(Query query);

    List<String> getChildNames() throws RepositoryException;

    LocalFolderNode getChild(String name) throws RepositoryException;

    String getPath();

    String getName();

    int countDocuments(boolean recursive);

    int countFolders(boolean recursive);

    LocalFolderNode getParent();

    AnnotatedPluginDocument getDocument(URN urn) throws RepositoryException;

    LocalFolderNode getNode(URN urn);

    boolean isLoaded();

    void addDocument(AnnotatedPluginDocument doc, LocalFolderNode treeModel) throws RepositoryException;

    Object getKey();

    boolean addFile(String file, ProgressListener progress) throws RepositoryException;

    boolean deleteChild(String name) throws RepositoryException;

    AnnotatedPluginDocument saveDocument2(AnnotatedPluginDocument document, ProgressListener progress) throws RepositoryException;

    void refresh(ProgressListener progress) throws RepositoryException;

    void clearCache() throws RepositoryException;

    Element toXml(String documentClassName, ProgressListener progress, AnnotatedPluginDocument document) throws RepositoryException;

    void addListener(FolderListener folderListener);

    void removeListener(FolderListener folderListener);

    QueryField[] getSearchFields();

    void addChangeListener(SimpleListener xmlStorageChangeListener);

    void reset();

    boolean isModified();

    /**
     * storeElement and addElement take the same arguments: a key, an XML element, a progress
     * listener and the document's current properties.
     */
    void storeElement(String key, Element property, ProgressListener progress, AnnotatedPluginDocument currentProperties) throws RepositoryException;

    Element getElement2(String name) throws RepositoryException;

    String[] listKeys() throws RepositoryException;

    void addElement(String key, Element element, ProgressListener progress, AnnotatedPluginDocument currentProperties) throws RepositoryException;

    String[] listNames() throws RepositoryException;

    void close2();

    LocalFolderNode copy();

    boolean isEmpty();

    boolean containsDocument(URN urn) throws RepositoryException;

    void flush();

    int size2();

    void invalidate();

    boolean isReadOnly();

    void rebuildIndex();

    void removeDocument(AnnotatedPluginDocument document) throws RepositoryException;

    boolean containsFolder(LocalFolderNode treeModel);

    void moveTo(LocalFolderNode lfn) throws RepositoryException;

    boolean isAncestorOf(LocalFolderNode dr);

    LocalDatabaseService getDatabaseService();
}
