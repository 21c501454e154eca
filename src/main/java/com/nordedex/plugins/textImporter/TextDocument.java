/*
 * Represents a text file on disk by its path and display name, and renders it as HTML on demand.
 * toHTML reads a bounded prefix of the file through a counting Reader. Text that already contains
 * an html tag passes through unchanged, and other text is escaped inside pre tags. toXML and
 * fromXML save and restore only the name and absolute path, so the file must still exist there to
 * render.
 */
package com.nordedex.plugins.textImporter;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * A document that refers to a text file on disk and shows its contents as HTML.
 */
public class TextDocument implements PluginDocument, XMLSerializable, XMLSerializable.OldVersionCompatible {
    private File file;
    private String name;

    /**
     * The name is the file's last path component, so /data/notes.txt gives notes.txt.
     */
    public TextDocument(File file) {
        if(file == null) {
            throw new IllegalArgumentException("Given file cannot be null");
        }
        this.file = file;
        this.name = file.getName();
    }

    /**
     * Leaves file and name null; fromXML must fill them before toXML or toHTML is used.
     */
    public TextDocument() {}

    public Element toXML() {
        Element element = new Element("TextDocument");
        element.addContent(new Element("name").setText(name));
        // Only the absolute path is stored, so a relative file is saved resolved against the
        // current working directory.
        element.addContent(new Element("file").setAttribute("xmlFileData", file.getAbsolutePath()));
        return element;
    }

    public void fromXML(Element element) {
        name = element.getChildText("name");
        file = new File(element.getChild("file").getAttributeValue("xmlFileData"));
    }

    public List<DocumentField> getDisplayableFields() {
        return Collections.emptyList();
    }

    public Object getFieldValue(String fieldName) {
        return null;
    }

    public String getName() {
        return name;
    }

    public URN getURN() {
        return null;
    }

    public Date getCreationDate() {
        return null;
    }

    @Override
    public String getDescription() {
        return "";
    }

    public String toHTML() {
        try {
            final BufferedReader reader = new BufferedReader(new FileReader(file));
            // Stops reading once roughly 70000 characters have been read
            String text = StringUtilities.getTextFromReader(new Reader() {
                private int charsRead = 0;

                @Override
                public int read(char[] cbuf, int off, int len) throws IOException {
                    // The limit is checked before each read, so a single read can overshoot it by
                    // up to len characters before the next call reports end of stream.
                    if(charsRead > 70000) {
                        return -1;
                    }
                    int result = reader.read(cbuf, off, len);
                    charsRead += result;
                    return result;
                }

                @Override
                public void close() throws IOException {
                    reader.close();
                }
            }, true);
            // The lowercase copy makes the check case-insensitive, so text containing either
            // "<HTML" or "<html" is returned as HTML unchanged.
            return text.toLowerCase().contains("<html") ? text : "<pre>" + StringUtilities.escapeHtmlCharacters(text) + "</pre>";
        } catch (IOException e) {
            String twoBreaks = "<br><br>";
            // A read failure is returned as displayable HTML instead of thrown, with the stack
            // trace's newlines turned into line breaks.
            return "Failed to load text file: " + e.getMessage() + twoBreaks + StringUtilities.formatStackTrace(e).replace("\n", "<br>") +
                    twoBreaks + "For help with this issue, contact support with the above text and details.";
        }
    }

    public File getFile() {
        return file;
    }

    @Override
    public Geneious.MajorVersion getVersionSupport(VersionSupportType versionSupportType) {
        return Geneious.MajorVersion.Version9_1;
    }

    @Override
    public Element toXML(Geneious.MajorVersion version, ProgressListener progressListener) {
        return toXML();
    }
}
