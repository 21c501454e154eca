/*
 * Wraps one PDF as a host document that can be listed, searched, serialized to XML and exported.
 * It is built in one of two ways. The file constructor loads the PDF with PDFBox at once and reads
 * its title, author, subject and creation date. The no-argument constructor followed by fromXML
 * keeps only the Base64-decoded bytes, and getDocument parses them on first need. Search text
 * extraction, XML saving and export then share one lazily loaded PDDocument. Metadata fields are
 * shown only when their value is non-null.
 */
package com.nordedex.plugins.PDFdocument;

import com.nordedex.geneious.common.f;
import com.nordedex.geneious.publicapi.documents.AdditionalSearchContent;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.ExportableDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.Base64Coder;
import com.nordedex.utilities.ae;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jebl.util.ProgressListener;

import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.util.PDFTextStripper;
import org.jdom.Element;

public class PDFPluginDocument implements AdditionalSearchContent, ExportableDocument, PluginDocument, XMLSerializable.OldVersionCompatible {
    private String name; // same as file name
    private Date date; // PDF creation date, else file modified time
    /**
     * Null after fromXML until getDocument parses rawData; the file constructor sets it directly.
     */
    private PDDocument document;
    /**
     * Holds the serialized PDF bytes between fromXML and the first getDocument call, which clears
     * them so only the parsed copy remains.
     */
    byte[] rawData = null;

    private String title = null;
    private String author = null;
    private String subject = null;
    /**
     * The third argument of each field is the code that getFieldValue matches.
     */
    private static final DocumentField titleField = DocumentField.createStringField("Title", "PDF document title", "title");
    private static final DocumentField authorField = DocumentField.createStringField("Author", "PDF document author", "author");
    private static final DocumentField subjectField = DocumentField.createStringField("Subject", "PDF document subject", "subject");

    /**
     * Used for restoring from XML; every field stays null until fromXML runs.
     */
    public PDFPluginDocument() {
    }

    public PDFPluginDocument(File file) throws IOException, DocumentImportException {
        this.name = file.getName();
        // The whole file is parsed here, so a malformed file fails with IOException, which the
        // importer turns into an import error.
        this.document = PDDocument.load(file);
        if (document.isEncrypted())
            throw new DocumentImportException("This PDF is encrypted. " + f.c() + " does not yet support encrypted PDFs");
        PDDocumentInformation info = this.document.getDocumentInformation();
        Date date = null;
        // A missing creation date falls back to the file's modification time, so date is never
        // null for documents built from a file.
        Calendar cal = info.getCreationDate();
        if (cal != null)
            date = cal.getTime();
        else // no date info
            date = new Date(file.lastModified());

        this.title = info.getTitle();
        this.author = info.getAuthor();
        this.subject = info.getSubject();

        this.date = date;
    }

    public Element toXML() {
        // Serializes for the major version currently running, with no progress reporting.
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    public Geneious.MajorVersion getVersionSupport(VersionSupportType versionSupportType) {
           // Reports version 6.0 whatever support type is asked about.
           return Geneious.MajorVersion.Version6_0;
       }

    public Element toXML(Geneious.MajorVersion majorVersion, ProgressListener progressListener) {
        Element root = new Element("PDFDocument");
        ae.a(root, "name", name);
        // Stores the date as epoch milliseconds in plain text, the form fromXML parses back with
        // Long.parseLong; a date 1000 ms after the epoch is written as "1000".
        root.addContent(new Element("date").setText("" + date.getTime()));
        // Absent metadata gets no element, so fromXML reads null back for it.
        if (title != null)
            ae.a(root, "title", title);
        if (author != null)
            ae.a(root, "author", author);
        if (subject != null)
            ae.a(root, "subject", subject);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The PDF is re-saved from the parsed document, and for a document restored from XML,
            // getDocument parses the stored bytes first.
            getDocument().save(out);
        } catch(Exception ex) {
            assert(false);
        }

        // Base64 lets the binary PDF sit inside XML as text.
        char[] chars = Base64Coder.encode(out.toByteArray());
        ae.a(root, "rawdata", new String(chars));
        return root;
    }

    public void fromXML(Element root) {
        this.name = root.getChildText("name");
        String dateString = root.getChildText("date");
        try {
            // A missing or unparseable date leaves the date field unchanged, since Long.parseLong
            // throws NumberFormatException for both.
            date = new Date(Long.parseLong(dateString));
        } catch (NumberFormatException ex) {
            // Fail silently
        }

        title = root.getChildText("title");
        author = root.getChildText("author");
        subject = root.getChildText("subject");

        // The PDF is only decoded to bytes here; parsing waits until getDocument is called.
        char[] chars = root.getChildText("rawdata").toCharArray();
        byte[] data = Base64Coder.decode(chars);
        rawData = data;
    }

    // Loads the PDF lazily from the serialized bytes
    private PDDocument getDocument() throws IOException {
        // After the first load the bytes are dropped and later calls return the same PDDocument.
        if (document == null) {
            assert(rawData != null);
            document = PDDocument.load(new ByteArrayInputStream(rawData));
            rawData = null;
        }
        return document;
    }

    /**
     * Follows the cause chain only through RuntimeException wrappers: a RuntimeException caused by
     * an IOException gives true, but the walk stops with false at any cause that is neither kind.
     */
    private static boolean isIoFailure(Throwable t) {
        if(t instanceof IOException) {
            return true;
        } else if(t instanceof RuntimeException) {
            Throwable cause = t.getCause();
            if(cause == null) {
                return false;
            }
            return isIoFailure(cause);
        } else {
            return false;
        }
    }

    /**
     * Extracts the text of every page as one result with a null first argument. I/O failures,
     * whether direct or wrapped in runtime exceptions, give an empty array, and other runtime
     * exceptions propagate.
     */
    public Result[] getSearchContent() {
        try {
            PDFTextStripper textStripper = new PDFTextStripper();
            String _text = textStripper.getText(getDocument());
            return new Result[] { new Result(null, _text)};
        } catch(IOException ignore) {
            // Ignore, no search content
        } catch(RuntimeException e) {
            if(isIoFailure(e)) {
                // Caused by an IO failure: no search content
            } else {
                throw e;
            }
        }

        return new Result[0];
    }

    List<DocumentField> displayableFields = null;
    public List<DocumentField> getDisplayableFields() {
        // Built on the first call from whichever metadata values are non-null; the same list is
        // returned on every later call.
        if (displayableFields == null) {
            displayableFields = new ArrayList<DocumentField>();
            if (title!=null) displayableFields.add(titleField);
            if (author!=null) displayableFields.add(authorField);
            if (subject!=null) displayableFields.add(subjectField);
        }
        return displayableFields;
    }

    /**
     * Codes match the third argument of the static field definitions, and any other code gives
     * null.
     */
    public Object getFieldValue(String fieldCode) {
        if (fieldCode.equals("title")) return title;
        else if (fieldCode.equals("subject")) return subject;
        else if (fieldCode.equals("author")) return author;
        else return null;
    }

    public String getName() {
        return name;
    }

    public URN getURN() {
        return null;
    }

    public Date getCreationDate() {
        return date;
    }

    /**
     * Prefers the title, then the subject, then the name, so a PDF with only an author set is
     * described by its name.
     */
    public String getDescription() {
        if (title != null)
            return title;
        else if (subject != null)
            return subject;
        return name;
    }

    public String toHTML() {
        return null;
    }

    @Override
    public boolean canExport(Format format) {
        return format == Format.PDF;
    }

    @Override
    public boolean export(Format format, OutputStream output) throws IOException {
        if (canExport(format))
        try {

            getDocument().save(output);
            return true;
        } catch (COSVisitorException ex) {
            throw new IOException(ex.getMessage());
        }
        return false;
    }
}
