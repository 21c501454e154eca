/*
 * Presents a path on the local disk as a plugin document. Its name, creation date, description and
 * HTML all come from the wrapped File. The XML form holds only the path, so a round trip restores
 * the reference but none of the file's contents.
 */
package com.nordedex.plugins.nextGenSequencing;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

/**
 * Document wrapping a file on the local disk.
 */
public class FileDataDocument implements PluginDocument {

    /**
     * Stays null after the no-argument constructor until setFile or fromXML assigns it, and
     * getName, getCreationDate and toXML all dereference it.
     */
    private File file;

    public FileDataDocument() {
    }

    public FileDataDocument (File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public List<DocumentField> getDisplayableFields() {
        return Collections.emptyList();
    }

    public Object getFieldValue(String code) {
        return null;
    }

    public String getName() {
        return file.getName();
    }

    public URN getURN() {
        return null;
    }

    public Date getCreationDate() {
        // File.lastModified returns 0 for a file that is missing or can't be read, which gives a
        // date at the epoch.
        return new Date(file.lastModified());
    }

    public String getDescription() {
        return "External file " + file;
    }

    public String toHTML() {
        return "File: " + file;
    }

    public Element toXML() {
        Element element = new Element("XMLSerialisableRootElement");
        Element fileElement = new Element("file_path");
        fileElement.setText(file.getPath());
        element.addContent(fileElement);
        return element;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        // Reads back the single file_path child that toXML writes.
        file = new File(element.getChildText("file_path"));
    }
}
