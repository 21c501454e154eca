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
 * A folder in the local database tree. Paths are '/'-separated and relative to the root, and
 * children are looked up by folder name.
 */
interface Repository
{
    /**
     * @param query the query to match the documents against
     * @return true if this documents matches the query
     */
    boolean matches(Query query);

    List<String> getChildNames() throws RepositoryException;

    /**
     * The base implementation returns null when no child of that name exists.
     */
    Repository getChild(String folderName) throws RepositoryException;

    /**
     * The path of this folder relative to the root of the repository
     */
    String getPath();

    String getName();

    /**
     * With includeSubtree true, the count covers this folder plus all its descendants.
     */
    int getDocumentCount(boolean includeSubtree);

    int getSizeInBytes(boolean includeSubtree);

    Repository getParent();

    AnnotatedPluginDocument getDocument(URN urn) throws RepositoryException;

    Repository findByUrn(URN parentUrn);

    boolean isWritable();

    void addDocumentTo(AnnotatedPluginDocument doc, Repository folder) throws RepositoryException;

    /**
     * The base implementation takes this monitor before a folder's children map. Taking them in
     * that order keeps lock acquisition consistent.
     */
    Object getLock();

    /** Removes the child folder with the given name
     * @param name name specifying the child
     */
    boolean removeChild(String name, ProgressListener progress) throws RepositoryException;

    /**
     * The base implementation returns false, leaving the folder unchanged, when a sibling already
     * has the new name.
     */
    boolean renameTo(String newName) throws RepositoryException;

    /** Saves a document and returns the saved version.
     *
     * @param newDoc the unsaved doc
     * @param progress to report on progress
     */
    AnnotatedPluginDocument saveDocument(AnnotatedPluginDocument newDoc, ProgressListener progress) throws RepositoryException;

    /**
     * Saves the repository.
     * @param progress to report on progress
     */
    void save(ProgressListener progress) throws RepositoryException;

    /** Creates an element for a document.
     */
    Element createElement(String newName, ProgressListener progress, AnnotatedPluginDocument newDoc) throws RepositoryException;

    /**
     * Adds a listener to the repository
     * @param listener an object implementing the RepositoryListener interface
     */
    void addListener(RepositoryListener listener);

     /**
      * Removes a listener from the repository
      * @param listener an object implementing the RepositoryListener interface
      */
     void removeListener(RepositoryListener listener);

    /**
     * Return the queryFields of the underlying database abstraction.
     */
    public QueryField[] getQueryFields();

    void addChangeListener(SimpleListener listener);

    void refresh();

    boolean isInitialised();

    /** Save an xml document.
     */
    void updateDocument(String existingFilename, Element element, ProgressListener progress, AnnotatedPluginDocument origDoc) throws RepositoryException;
    void writeDocument(String oldName, Element e, ProgressListener progress, AnnotatedPluginDocument origDoc) throws RepositoryException;

    /** Get the document with the given filename, as xml. */
    public Element getElement(String filename) throws RepositoryException;

    /** @return the filenames of all the files in this repository. */
    public String[] getFileNames() throws RepositoryException;
    /** @return the filenames of all the folders in this repository. */
    public String[] getFolderNames() throws RepositoryException;

    /**
     * Clears the cached children of this repository.
     */
    void clearChildren();

    /**
     * Flags for modified, shut down and busy are kept on the root and shared by the whole tree.
     */
    Repository getRoot();

    /**
     * Returns true if data in this repository has been modified.
     */
    boolean isDirty();

    boolean containsUrn(URN folderURN) throws RepositoryException;

    void dispose();

    /**
     * Returns the number of child repositories in this repository.
     */
    int getChildCount();

    /**
     * Causes the database to be indexed
     */
    void reindex();

    /**
     * Returns true if this repository has an index installed
     */
    boolean hasIndex();

    /**
     * Marks the repository as dirty
     */
    void markModified();

    /**
     * Adds a document to the repository
     * @param newDoc the document to add
     */
    void addDocument(AnnotatedPluginDocument newDoc) throws RepositoryException;

    boolean isAncestorOf(Repository folder);

    /**
     * Adds a repository as a child of this repository
     * @param result the repository to add
     */
    void addChild(Repository result) throws RepositoryException;

    boolean isDescendantOf(Repository folder);

    /**
     * Returns the database service which this repository belongs to.
     */
    LocalDatabaseService getDatabaseService();
}
