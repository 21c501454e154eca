/*
 * Holds one PDF as a Geneious document: its file name, creation date, optional title, author and
 * subject, and the parsed pdfbox document. It is built either from a file, which is parsed at
 * once, or through the no-arg constructor followed by fromXML. In the fromXML case the
 * Base64-decoded bytes wait in fileData until getDocument first parses them. toXML,
 * getSearchContent and export all reach the content through getDocument, so whichever runs first
 * triggers that parse. The metadata feeds the displayable fields, the field values and the
 * description.
 */
package com.nordedex.plugins.PDFdocument;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.documents.AdditionalSearchContent;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.ExportableDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.Base64Coder;
import com.nordedex.utilities.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.jdom.Element;
import org.pdfbox.exceptions.COSVisitorException;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.pdmodel.PDDocumentInformation;
import org.pdfbox.util.PDFTextStripper;

public class PDFPluginDocument implements AdditionalSearchContent, ExportableDocument, PluginDocument {

    private String name, title=null, author=null, subject=null;
    private Date created;
    private PDDocument PDFdoc;

    /**
     * Raw PDF bytes restored by fromXML; non-null only between fromXML and the first successful
     * getDocument call.
     */
    byte [] fileData = null;

    public PDFPluginDocument() {        // no-arg constructor for reflection during XML parsing
    }


    PDFPluginDocument(File f) throws IOException, DocumentImportException {
        name = f.getName();
        // Encrypted files are refused right after loading, so such a PDF never becomes a document.
        PDFdoc = PDDocument.load(f);
        if (PDFdoc.isEncrypted()) {
            throw new DocumentImportException("This PDF is encrypted. " + Program.name() +  " does not yet support " +
                    "encrypted PDFs" );
        }
        PDDocumentInformation pdi = PDFdoc.getDocumentInformation();

        // Falls back to the file's last-modified time when the PDF records no creation date.
        Calendar c = pdi.getCreationDate();
        Date d;

        if (c!=null) {
            d = c.getTime();
        } else {
            d = new Date(f.lastModified());
        }

        title = pdi.getTitle();
        author = pdi.getAuthor();
        subject = pdi.getSubject();

        created = d;
    }

    public Element toXML() {
        Element e = new Element("PDFDocument");

        Utils.addTextElement(e, "name", name);
        // Stores the creation time as epoch milliseconds, the form fromXML parses back.
        e.addContent(new Element("date").setText(""+created.getTime()));

        if (title!=null) {
            Utils.addTextElement(e, "title", title);
        }

        if (author!=null) {
            Utils.addTextElement(e, "author", author);
        }

        if (subject!=null) {
            Utils.addTextElement(e, "subject", subject);
        }

        // The whole PDF is serialized into the XML as Base64 text under rawdata, so the element
        // carries the full file content and not just metadata.
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        try
        {
            getDocument().save( os  );
        }
        catch( Exception ex )
        {
            assert false; //shouldn't happen
        }

        byte[] bytes = os.toByteArray();

        char[] dataText = Base64Coder.encode(bytes);
        Utils.addTextElement(e, "rawdata", new String(dataText));

        return e;
    }

    public void fromXML(Element e) {
        name = e.getChildText("name");
        String datestring = e.getChildText("date");
        try {
            // A missing date element also lands in this catch, because parsing a null string
            // throws NumberFormatException.
            created = new Date(Long.parseLong(datestring));
        } catch(NumberFormatException ex) { /* do nothing: keep created as null */ }
        // Absent title, author or subject elements give null, matching the null checks that decide
        // whether toXML writes them.
        title = e.getChildText("title");
        author = e.getChildText("author");
        subject = e.getChildText("subject");

        String base64Data = e.getChildText("rawdata");
        char[] chars = base64Data.toCharArray();
        fileData = Base64Coder.decode(chars);
    }

    public PDDocument getDocument() {
        if(PDFdoc == null) {
            assert fileData!=null;
            try {
                final InputStream stream = new ByteArrayInputStream(fileData);
                // Parses on first use and then drops the byte copy, so later calls return the
                // cached PDDocument.
                PDFdoc = PDDocument.load(stream);
                fileData = null;
            }
            catch (IOException e) { /* Don't populate PDFdoc */ }
        }
        return PDFdoc;

    }

    public AdditionalSearchContent.Result[] getSearchContent() {
        String text;
        try {
            // Extracts the document's text so it becomes searchable; a read failure returns null
            // instead of any result.
            PDFTextStripper stripper = new PDFTextStripper();
            text = stripper.getText(getDocument());
        } catch (IOException e) {
            return null;
        }
        return new Result[]{
                new Result(null, text)
        };

    }



    /**
     * Built on the first call and then shared by every instance, so which fields appear depends on
     * the metadata of the document that first asked.
     */
    static List<DocumentField> fields = null;
    public List<DocumentField> getDisplayableFields() {
        if(fields==null) {
            fields = new ArrayList<DocumentField>();
            if (title != null) {
                DocumentField field = DocumentField.createStringField("Title", "PDF document title", "title");
                fields.add(field);
            }
            if (author != null) {
                DocumentField field = DocumentField.createStringField("Author", "PDF document author", "author");
                fields.add(field);
            }
            if (subject != null) {
                DocumentField field = DocumentField.createStringField("Subject", "PDF document subject", "subject");
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * These ids match the codes given to the fields in getDisplayableFields.
     */
    public Object getFieldValue(String id) {
        if (id.equals("title")) {
            return title;
        } else if (id.equals("subject")) {
            return subject;
        } else if (id.equals("author")) {
            return author;
        } else
            return null;    // There is no field of the given name
    }

    public String getName() {
        return name;
    }

    public URN getURN() {
        return null;
    }

    public Date getCreationDate() {
        return created;
    }

    public String getDescription() {
        // Prefers the title, then the subject, then the file name, e.g. a PDF with no title but
        // subject "Notes" is described as "Notes".
        String desc;
       if (title!=null) {
           desc=title;
       }else if(subject!=null){
           desc=subject;
       }else{
            desc=name;
       }
        return desc;
    }

    public String toHTML() {
        return null;
    }

    public boolean canExport(Format format) {
        return format == Format.PDF;
    }

    public boolean export(Format format, OutputStream destination) throws IOException {
        // Only PDF output is supported; any other format returns false without writing anything.
        if(canExport(format)) {
            try {
                getDocument().save(destination);
            }
            catch( COSVisitorException ex )
            {
                // Rewraps the pdfbox save error so callers deal only with IOException.
                throw new IOException( ex.getMessage() ) ;
            }
            return true;
        }

        return false;
    }
}
