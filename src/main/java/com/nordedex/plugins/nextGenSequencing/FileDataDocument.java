/*
 * A plugin document that points to an external file by its path instead of holding its contents.
 * Name, creation date, description and HTML are all derived from the File. XML serialisation
 * stores only the path, and fromXML rebuilds the File from it. The no-argument constructor leaves
 * file null, so setFile or fromXML must run before getName, getCreationDate or toXML, which
 * dereference it.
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

public class FileDataDocument implements PluginDocument {
    private File file;

    public FileDataDocument() {}

    public FileDataDocument(File file) {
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
        // File.lastModified returns 0 for a missing file, which gives the epoch date.
        return new Date(file.lastModified());
    }

    public String getDescription() {
        return "External file " + file;
    }

    public String toHTML() {
        return "File: " + file;
    }

    public Element toXML() {
        Element root = new Element("XMLSerialisableRootElement");
        root.addContent(new Element("file_path").setText(file.getPath()));
        return root;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        // getChildText returns null when file_path is absent, and new File(null) then throws
        // NullPointerException.
        file  = new File(element.getChildText("file_path"));
    }
}
