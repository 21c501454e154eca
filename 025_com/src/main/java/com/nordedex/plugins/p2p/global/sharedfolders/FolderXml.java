package com.nordedex.plugins.p2p.global.sharedfolders;

import com.nordedex.plugins.p2p.global.ServicePath;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/*****
 * JDOM Element for a folder with shared folder friendly methods mapping to a {@link SharedFolderStore}.
 */
class FolderXml {

    private final Element element;
    private static String folderTag = "Folder";
    private static String nameTag = "Name";
    static String foldersTag = "Folders";

    /**
     * The {@link SharedFolderStore} where changes to this folder will be persisted
     */
    private final SharedFolderStore file;

    /**
     * Initializes a {@link FolderXml} using the supplied {@link Element}.
     *
     * @param element The existing {@link Element} to wrap
     * @param file The {@link SharedFolderStore} to use
     */
    FolderXml(Element element, SharedFolderStore file) {
        // A wrapped element must already have both Name and Folders children.
        assert element.getChild(foldersTag) != null;
        assert element.getChild(nameTag) != null;
        this.element = element;
        this.file = file;
    }

    /**
     * Creates a new {@link FolderXml}
     *
     * @param folderLabel The {@link ServicePath} representing the folder
     * @param file The file to use to store this element
     */
    FolderXml(ServicePath folderLabel, SharedFolderStore file) {
        this.element = new Element(folderTag);
        Element nameElement = new Element(nameTag);
        // Stores the path in its "/"-joined form. getServicePath splits it back.
        nameElement.setText(folderLabel.toString());
        this.element.addContent(nameElement);
        this.element.addContent(new Element(foldersTag));
        this.file = file;
    }

    /**
     * Gets the {@link #element}
     *
     * @return the {@link Element} that this class wraps
     */
    Element getElement() {
        return element;
    }

    /**
     * Adds children to this {@link FolderXml}. Changes will be persisted to relevant {@link #file}
     *
     * @param folders The folders to add as children
     */
    void addChildren(List<FolderXml> folders) {
        Element folderElement = element.getChild(foldersTag);
        for (FolderXml folder : folders) {
            // The child's own element is moved in directly, not copied, so it must not already
            // have a parent.
            folderElement.addContent(folder.element);
        }
        file.persist();
    }

    /**
     * Removes a child from this {@link FolderXml}. Changes will be persisted to relevant {@link #file}
     *
     * @param folder The {@link FolderXml} representing the child to remove
     */
    void removeChild(final FolderXml folder) {
        // Children are matched by path string, and only the first match is removed.
        for (Element childElement : (List<Element>) element.getChild(foldersTag).getChildren()) {
            if (childElement.getChildText(nameTag).equals(folder.getServicePath().toString())) {
                element.getChild(foldersTag).removeContent(childElement);
                break;
            }
        }
        file.persist();
    }

    /**
     * Gets the children of this {@link FolderXml}. Children whose service no longer exists are dropped from the
     * underlying element.
     *
     * @return the children
     */
    List<FolderXml> getChildFolders() {
        final List<Element> childFolders = element.getChild(foldersTag).getChildren();
        final List<Element> removedFolders = new ArrayList<Element>();
        final List<FolderXml> out = new ArrayList<FolderXml>() {
            {
                for (Element child : childFolders) {
                    FolderXml childFolder = new FolderXml(child, file);
                    // A child whose path no longer resolves to a service is dropped. Removing it
                    // from the live child list also changes the stored document, but without
                    // calling persist.
                    if (childFolder.getServicePath().getService() != null) {
                        add(childFolder);
                    }
                    else {
                        removedFolders.add(child);
                    }
                }
            }
        };

        // Remove removed shared folders from data store at earliest opportunity
        childFolders.removeAll(removedFolders);
        return out;
    }


    /**
     * Gets the {@link ServicePath} representing this folder
     *
     * @return the {@link ServicePath}. Will not include trailing '/' delimiter
     */
    ServicePath getServicePath() {
        final String text = element.getChildText(nameTag);
        return new ServicePath(text);
    }

    /**
     * Gets this folder's parent folder
     *
     * @return a {@link FolderXml} representing the parent folder of this. Will be null if is top level folder
     */
    FolderXml getParentFolder() {
        Element foldersContainer = element.getParentElement();
        assert foldersContainer.getName().equals(foldersTag);
        Element parentFolderElement = foldersContainer.getParentElement();
        // Assumes a folder always sits inside a Folders element that has a parent. A parent that
        // is not a Folder element marks this as a top-level folder.
        assert parentFolderElement != null;
        if (parentFolderElement.getName().equals(folderTag)) {
            return new FolderXml(parentFolderElement, file);
        }
        else {
            return null;
        }
    }

    @Override
    public int hashCode() {
        // Each loop step replaces the hash rather than combining with it, so only the last child
        // affects the result. Resolving services while doing this can also prune children.
        int hash = getServicePath().hashCode();
        for (FolderXml child : getChildFolders()) {
            hash = 17 * child.hashCode();
        }
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FolderXml)) {
            return false;
        }
        FolderXml other = (FolderXml) obj;
        if (!getServicePath().equals(other.getServicePath())) {
            return false;
        }
        List<FolderXml> otherChildren = other.getChildFolders();
        List<FolderXml> thisChildren = getChildFolders();
        // Children are compared as sets, ignoring order; duplicates do not change the result.
        return thisChildren.containsAll(otherChildren) && otherChildren.containsAll(thisChildren);
    }
}
