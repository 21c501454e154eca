/*
 * Wraps one PDF as a searchable, exportable, XML-serialisable document. A loaded document comes
 * from a file, records title, author, subject and a creation date, and keeps the parsed PDF. A
 * deserialised one starts from the no-argument constructor and fromXML, which stores
 * Base64-decoded bytes that getDocument parses only on first use. Saving, text search and export
 * all go through getDocument, so either way of creating the object gives them a parsed PDF.
 */
package com.nordedex.plugins.PDFdocument;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.documents.AdditionalSearchContent;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.ExportableDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.Base64Coder;
import com.nordedex.utilities.Utils;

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

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.text.PDFTextStripper;
import org.jdom.Element;

public class PDFPluginDocument implements AdditionalSearchContent, ExportableDocument, PluginDocument, XMLSerializable.OldVersionCompatible {

    private String name;
    private Date creationDate;
    /**
     * Parsed PDF; null after fromXML until getDocument first parses rawData.
     */
    private PDDocument document;
    /**
     * Decoded bytes from fromXML, held only until getDocument parses them and then cleared.
     */
    byte[] rawData = null;
    private String title = null;
    private String author = null;
    private String subject = null;

    /**
     * The third argument of each field is its code name, which getFieldValue matches.
     */
    private static final DocumentField TITLE_FIELD = DocumentField.createStringField("Title", "PDF document title", "title");
    private static final DocumentField AUTHOR_FIELD = DocumentField.createStringField("Author", "PDF document author", "author");
    private static final DocumentField SUBJECT_FIELD = DocumentField.createStringField("Subject", "PDF document subject", "subject");

    /**
     * Used for deserialisation; fromXML must run before the other methods, since they read the
     * fields it sets.
     */
    public PDFPluginDocument() {
    }

    public PDFPluginDocument(File pdfFile) throws IOException, DocumentImportException {

        this.name = pdfFile.getName();
        // The file is parsed before the encryption check, so an encrypted PDF is rejected only
        // after loading succeeds.
        document = PDDocument.load(pdfFile);

        if (document.isEncrypted()) {
            throw new DocumentImportException("This PDF is encrypted. " + Program.name() + " does not yet support encrypted PDFs");
        }

        PDDocumentInformation documentInformation = document.getDocumentInformation();
        Calendar cDate = documentInformation.getCreationDate();
        Date date;
        // Without a creation date in the PDF's information dictionary, the file's last-modified
        // time is used instead.
        if (cDate!=null) date = cDate.getTime();
        else date = new Date(pdfFile.lastModified());
        title = documentInformation.getTitle();
        author = documentInformation.getAuthor();
        subject = documentInformation.getSubject();
        this.creationDate = date;

    }

    // XMLSerializable

    public Element toXML() {
        // Serialises for the running host's major version with no progress reporting.
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    public Geneious.MajorVersion getVersionSupport(VersionSupportType type) {
        return Geneious.MajorVersion.Version6_0;
    }

    public Element toXML(Geneious.MajorVersion version, ProgressListener progress) {
        Element element = new Element("PDFDocument");
        Utils.addTextElement(element, "name", name);
        // The date is stored as milliseconds since the epoch in text, which fromXML parses back
        // with Long.parseLong.
        element.addContent(new Element("date").setText("" + creationDate.getTime()));
        if (title != null) Utils.addTextElement(element, "title", title);
        if (author != null) Utils.addTextElement(element, "author", author);
        if (subject != null) Utils.addTextElement(element, "subject", subject);
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        try {
            // Saving calls getDocument, so a deserialised document is parsed here first; a failure
            // leaves the byte stream empty, and the assertion fires only when assertions are
            // enabled.
            getDocument().save(bao);
        } catch (Exception e) {
            assert false;
        }
        char[] chars = Base64Coder.encode(bao.toByteArray());
        Utils.addTextElement(element, "rawdata", new String(chars));
        return element;
    }

    public void fromXML(Element xmlElement) {
        name = xmlElement.getChildText("name");
        String date = xmlElement.getChildText("date");
        try {
            // A missing or non-numeric date makes parseLong throw NumberFormatException, so
            // creationDate keeps its previous value, which is null on a freshly constructed
            // instance.
            creationDate = new Date(Long.parseLong(date));
        } catch (NumberFormatException e) {
        }
        // Absent elements give null, which hides that field in getDisplayableFields and skips it
        // in getDescription.
        title = xmlElement.getChildText("title");
        author = xmlElement.getChildText("author");
        subject = xmlElement.getChildText("subject");
        // The rawdata element must be present; its bytes are kept unparsed until getDocument needs
        // them.
        rawData = Base64Coder.decode((xmlElement.getChildText("rawdata").toCharArray()));
    }

    // PDF document, loaded lazily from the raw data after deserialization

    private PDDocument getDocument() throws IOException {
        if (document == null) {
            assert rawData != null;
            // Clearing rawData after parsing stops the object from holding the bytes and the
            // parsed PDF at once.
            document = PDDocument.load(new ByteArrayInputStream(rawData));
            rawData = null;
        }
        return document;
    }

    // AdditionalSearchContent

    private static boolean hasIoCause(Throwable t) {
        // Follows the cause chain only through RuntimeExceptions: a RuntimeException wrapping
        // another RuntimeException that wraps an IOException returns true, while any other checked
        // exception or an Error returns false.
        if (t instanceof IOException) {
            return true;
        } else if (t instanceof RuntimeException) {
            Throwable t2 = t.getCause();
            if (t2 == null) return false;
            return hasIoCause(t2);
        } else {
            return false;
        }
    }

    public Result[] getSearchContent() {
        try {
            PDFTextStripper textStripper = new PDFTextStripper();
            // All pages' text goes into a single result with a null first argument.
            String text = textStripper.getText(getDocument());
            return new Result[]{
                    new Result(null, text)
            };
        } catch (IOException e) {
        } catch (RuntimeException e) {
            // Failures caused by I/O give an empty result array; other runtime failures propagate
            // to the caller.
            if (!hasIoCause(e)) throw e;
        }
        return new Result[0];
    }

    // PluginDocument

    List<DocumentField> displayableFields = null;

    public List<DocumentField> getDisplayableFields() {
        // Built once from whichever of title, author and subject are non-null on the first call;
        // later changes to those values do not rebuild it.
        if (displayableFields == null) {
            displayableFields = new ArrayList<DocumentField>();
            if (title != null) displayableFields.add(TITLE_FIELD);
            if (author != null) displayableFields.add(AUTHOR_FIELD);
            if (subject != null) displayableFields.add(SUBJECT_FIELD);
        }
        return displayableFields;
    }

    public Object getFieldValue(String fieldCodeName) {
        if (fieldCodeName.equals("title")) return title;
        if (fieldCodeName.equals("subject")) return subject;
        if (fieldCodeName.equals("author")) return author;
        return null;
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
        // Prefers the title, then the subject, then the file name; for example, with no title but
        // a subject "Methods", the description is "Methods".
        if (title != null) return title;
        if (subject != null) return subject;
        return name;
    }

    public String toHTML() {
        return null;
    }

    // ExportableDocument

    @Override
    public boolean canExport(Format format) {
        // PDF is the only format offered, so export writes nothing for any other format.
        return format == Format.PDF;
    }

    @Override
    public boolean export(Format format, OutputStream to) throws IOException {
        if (canExport(format)) {
            // Writes the whole document as PDF into the caller's stream, parsing stored bytes
            // first if needed; the stream is left open.
            getDocument().save(to);
            return true;
        } else {
            return false;
        }
    }

}
