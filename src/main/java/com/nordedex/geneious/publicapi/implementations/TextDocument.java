/*
 * Holds a named text document whose content lives either in memory or in a file, and the file
 * field being non-null decides which path getText, setText and toXML take. toHTML shows HTML text
 * as it is and escapes plain text inside a pre block. toXML writes the name, format, creation time
 * in milliseconds and either the file path or the text, and fromXML reads them back after the
 * no-argument constructor.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

/**
 * A document holding plain or HTML text, either in memory or in a file on disk.
 */
public class TextDocument implements PluginDocument, XMLSerializable {
    /**
     * How the text is shown: verbatim (Plain) or as HTML.
     */
    public enum Format {
        Plain,
        Html
    }

    private String name;
    private Format format;
    private String text;
    private File file;
    /**
     * Defaults to construction time, and fromXML replaces it only when a created element is
     * present.
     */
    private Date creationDate = new Date();

    public TextDocument(String text, String name, Format format) {
        this.text = text;
        this.name = name;
        this.format = format;
    }

    public TextDocument(File file, String name, Format format) {
        this.file = file;
        this.name = name;
        this.format = format;
    }

    /** For fromXML. */
    public TextDocument() {}

    public Format getFormat() {
        return format;
    }

    public File getFile() {
        return file;
    }

    /**
     * The whole text.
     */
    public String getText() throws IOException {
        // Integer.MAX_VALUE as the limit means the text is never cut.
        return getText(Integer.MAX_VALUE);
    }

    /**
     * The text, cut to at most maximumLength characters.
     */
    public String getText(int maximumLength) throws IOException {
        if (file == null) {
            // For example, text "abcdef" with a limit of 4 gives "abcd".
            return text.length() > maximumLength ? text.substring(0, maximumLength) : text;
        }
        // FileReader decodes with the platform default charset, and try-with-resources closes the
        // reader even when a read throws.
        try (Reader reader = new FileReader(file)) {
            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[8192];
            int read;
            // Each read asks for no more than the room left, so the result never exceeds
            // maximumLength. With a limit of 10000, the first read asks for 8192 characters and
            // the second for 1808. The loop also ends when read returns -1 at end of file.
            while (builder.length() < maximumLength && (read = reader.read(buffer, 0, Math.min(buffer.length, maximumLength - builder.length()))) > 0) {
                builder.append(buffer, 0, read);
            }
            return builder.toString();
        }
    }

    /**
     * Replaces the text; a file-backed document writes it to its file.
     */
    public void setText(String text) throws IOException {
        if (file == null) {
            this.text = text;
        } else {
            // The in-memory text field is left untouched, so getText sees the new text only by
            // reading the file again.
            FileUtilities.writeTextToFile(file, text);
        }
    }

    public String getName() {
        return name;
    }

    public URN getURN() {
        return null;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public String getDescription() {
        return "";
    }

    public String toHTML() {
        try {
            String content = getText();
            return format == Format.Html ? content : "<pre>" + StringUtilities.escapeHtmlCharacters(content) + "</pre>";
        } catch (IOException e) {
            // A read failure is not thrown; it becomes HTML showing the message and the stack
            // trace, with newlines turned into br tags.
            return "Failed to load text file: " + e.getMessage() + "<br><br>" + StringUtilities.formatStackTrace(e).replace("\n", "<br>");
        }
    }

    public List<DocumentField> getDisplayableFields() {
        return Collections.emptyList();
    }

    public Object getFieldValue(String fieldCodeName) {
        return null;
    }

    public Element toXML() {
        Element element = new Element("TextDocument");
        element.addContent(new Element("name").setText(name));
        element.addContent(new Element("format").setText(format.name()));
        element.addContent(new Element("created").setText(Long.toString(creationDate.getTime())));
        if (file != null) {
            // Only the absolute path is stored, so the file must still exist there when the XML is
            // read back.
            element.addContent(new Element("file").setText(file.getAbsolutePath()));
        } else {
            element.addContent(new Element("text").setText(text));
        }
        return element;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        name = element.getChildText("name");
        String formatText = element.getChildText("format");
        // A missing format falls back to Plain, while an unknown name makes valueOf throw
        // IllegalArgumentException.
        format = formatText == null ? Format.Plain : Format.valueOf(formatText);
        String created = element.getChildText("created");
        if (created != null) {
            creationDate = new Date(Long.parseLong(created));
        }
        String path = element.getChildText("file");
        // A file element takes precedence, and in that case text stays null.
        if (path != null) {
            file = new File(path);
        } else {
            text = element.getChildText("text");
        }
    }
}
