/*
 * Keeps the shared-folder tree as an in-memory JDOM element that is loaded once from a hidden
 * element of the database service. After each change, persist writes the whole tree back.
 * Top-level shares are the children of one folders element under the root, and that element is
 * created on first use. Reading the list can itself prune entries and trigger a write.
 */
package com.nordedex.plugins.p2p.global.sharedfolders;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.plugins.p2p.global.ServicePath;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * A utility class for accessing stored shared folders
 */
class SharedFolderStore {
    private static String ALL_SHARES_ELEMENT_NAME = "SHARED_ALL";
    private static String SHARED_FOLDER_NAMES_FOLDER = "sharedFolderNames";
    private final Element rootElement;
    private final WritableDatabaseService databaseService;

    SharedFolderStore(WritableDatabaseService databaseService) {
        this.databaseService = databaseService;
        Element root;
        ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
        try {
            // Only an entirely empty hidden folder counts as having no saved state; otherwise the
            // named element is read. A read failure also starts from an empty tree.
            if(databaseService.getHiddenFolder(SHARED_FOLDER_NAMES_FOLDER, true).getHiddenElementNames().length == 0) {
                root = new Element(ALL_SHARES_ELEMENT_NAME);
            } else {
                root = databaseService.getHiddenFolder(SHARED_FOLDER_NAMES_FOLDER, true).getHiddenElement(ALL_SHARES_ELEMENT_NAME, ProgressListener.EMPTY);
            }
        } catch (DatabaseServiceException e) {
            root = new Element(ALL_SHARES_ELEMENT_NAME);
        }
        rootElement = root;
    }

    private Element getFoldersElement() {
        Element foldersElement = rootElement.getChild(FolderXml.foldersTag);
        if(foldersElement == null) {
            foldersElement = new Element(FolderXml.foldersTag);
            rootElement.addContent(foldersElement);
        }
        return foldersElement;
    }

    List<FolderXml> getSharedFolders() {
        Element foldersElement = getFoldersElement();
        List<FolderXml> toReturn = new ArrayList<FolderXml>();
        List<Element> toRemove = new ArrayList<Element>();
        // Children whose path has no service are collected here and removed after the loop, so the
        // live child list is not modified while it is being iterated.
        for(Element e : (List<Element>)foldersElement.getChildren()) {
            FolderXml folder = new FolderXml(e, this);
            if(folder.getServicePath().getService() != null) {
                toReturn.add(folder);
            } else {
                toRemove.add(e);
            }
        }
        foldersElement.getChildren().removeAll(toRemove);
        // Writes back only when something was pruned, so a plain read normally causes no write.
        if(!toRemove.isEmpty()) {
            persist();
        }
        return toReturn;
    }

    FolderXml findSharedFolder(ServicePath servicePath) {
        // Searches top-level shares only, by exact path equality, and returns null when none
        // matches.
        for(FolderXml e : getSharedFolders()) {
            if(e.getServicePath().equals(servicePath)) {
                return e;
            }
        }
        return null;
    }

    void addSharedFolder(FolderXml element) {
        getFoldersElement().addContent(element.getElement());
        persist();
    }

    FolderXml createSharedFolder(ServicePath servicePath, List<FolderXml> children) {
        // The new element joins the tree before its children are added, and the tree is written
        // once after both steps.
        FolderXml folder = new FolderXml(servicePath, this);
        getFoldersElement().addContent(folder.getElement());
        folder.addChildren(children);
        persist();
        return folder;
    }

    void removeSharedFolders(List<FolderXml> folders) {
        Element foldersElement = getFoldersElement();
        for(FolderXml f : folders) {
            foldersElement.removeContent(f.getElement());
        }
        // Persists once per call, even when the list is empty.
        persist();
    }

    void persist() {
        ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
        try {
            // An empty hidden folder means nothing is stored yet, so the element is added;
            // otherwise it is replaced. On failure the in-memory tree keeps the change even though
            // it was not saved.
            if(databaseService.getHiddenFolder(SHARED_FOLDER_NAMES_FOLDER, true).getHiddenElementNames().length == 0) {
                databaseService.getHiddenFolder(SHARED_FOLDER_NAMES_FOLDER, true).addHiddenElement(ALL_SHARES_ELEMENT_NAME, rootElement, ProgressListener.EMPTY);
            } else {
                databaseService.getHiddenFolder(SHARED_FOLDER_NAMES_FOLDER, true).updateHiddenElement(ALL_SHARES_ELEMENT_NAME, rootElement, ProgressListener.EMPTY);
            }
        } catch (DatabaseServiceException e) {
            //failures to persist are ignored
        }
    }
}
