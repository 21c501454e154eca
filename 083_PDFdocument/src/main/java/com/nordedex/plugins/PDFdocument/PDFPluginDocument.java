package com.nordedex.plugins.PDFdocument;

import com.nordedex.geneious.publicapi.documents.AdditionalSearchContent;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.ExportableDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.utilities.Base64Coder;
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

import org.jdom.Element;
import org.pdfbox.exceptions.COSVisitorException;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.pdmodel.PDDocumentInformation;
import org.pdfbox.util.PDFTextStripper;

/**
 * Holds a PDF either as a parsed PDDocument or as raw bytes restored from XML, which are parsed on
 * first use.
 */
public class PDFPluginDocument implements PluginDocument, ExportableDocument, AdditionalSearchContent{

    private String name;
    private Date creationDate;
    private PDDocument document;
    public byte[] rawData = null;

    private String title = null, author = null, subject = null;

    public PDFPluginDocument(){
    }

    /**
     * construct from a file
     * @param file
     * @throws IOException
     */
    public PDFPluginDocument(File file) throws IOException{
        this.name = file.getName();
        // The file is parsed right away, so a file that cannot be read fails here with an
        // IOException.
        this.document = PDDocument.load(file);

        // try to get the creation date specified in the file. if not
        // specified, default to the last modified date of the file.
        PDDocumentInformation docInfo = this.document.getDocumentInformation();
        Calendar c = docInfo.getCreationDate();
        Date date = null;
        if(c != null){
            date = c.getTime();
        }else{
            date = new Date(file.lastModified());
        }
        this.title = docInfo.getTitle();
        this.author = docInfo.getAuthor();
        this.subject = docInfo.getSubject();
        this.creationDate = date;
    }

    public Element toXML() {
        Element rootElement = new Element("PDFDocument");
        Utils.addTextElement(rootElement, "name",  name);
        // The date is stored as epoch milliseconds, for example 0 for 1 Jan 1970 UTC, and fromXML
        // parses it back with Long.parseLong.
        rootElement.addContent(new Element("date").setText(creationDate.getTime()+""));

        if(title != null){
            Utils.addTextElement(rootElement, "title", title);
        }
        if(author != null){
            Utils.addTextElement(rootElement, "author", author);
        }
        if(subject != null){
            Utils.addTextElement(rootElement, "subject", subject);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try{
            // Saving may trigger a lazy load from rawData; any failure is swallowed, which leaves
            // rawdata empty or partial.
            getPdDocument().save(out);
        }catch (Exception e) {
            assert false;
        }
        char[] data = Base64Coder.a(out.toByteArray());
        Utils.addTextElement(rootElement, "rawdata", new String(data));
        return rootElement;
    }

    public void fromXML(Element element) {
        this.name = element.getChildText("name");

        String date = element.getChildText("date");
        try{
            this.creationDate = new Date(Long.parseLong(date));
        }catch(NumberFormatException nfe){
            // invalid date, keep the current value
        }

        this.title = element.getChildText("title");
        this.author = element.getChildText("author");
        this.subject = element.getChildText("subject");

        String data = element.getChildText("rawdata");
        // The bytes are kept undecoded here and are only parsed when getPdDocument is first
        // called.
        rawData = Base64Coder.a(data.toCharArray());
    }

    /**
     * returns the PDDocument object representing the pdf document.
     * if the document object has not yet been initialised,
     * this method initialises it using the rawdata.
     * @return
     */
    public PDDocument getPdDocument(){
        // This lazy load works only after fromXML has set rawData; a document loaded from a file
        // already has one.
        if(this.document == null){
            assert this.rawData != null;
            try {
                this.document = PDDocument.load(new ByteArrayInputStream(this.rawData));
                // The bytes are dropped after a successful parse; if parsing fails they are kept
                // and the method returns null.
                this.rawData = null; // free up some memory
            } catch(IOException e) {
                // not a readable PDF; the document stays unset
            }
        }
        return this.document;
    }

    /**
     * Return the contents of the PDF, for searching.
     */
    public AdditionalSearchContent.Result[] getSearchContent() {
        try{

            PDFTextStripper textStripper = new PDFTextStripper();
            String text = textStripper.getText(this.getPdDocument());
            // A null key is passed with the full extracted text of every page.
            return new Result[]{new Result(null, text)};
        }catch(IOException e){
            // Returning null means no searchable text when extraction fails.
            return null;
        }
    }

    /**
     * This static field is shared by every instance, so the first document to call
     * getDisplayableFields decides the list for all later ones.
     */
    public static List displayableFields = null;

    /**
     * The fields that this document provides.
     */
    public List getDisplayableFields() {
        if(displayableFields == null){
            displayableFields = new ArrayList();
            if(this.title != null){
                DocumentField df = DocumentField.createStringField("Title", "PDF document title", "title");
                displayableFields.add(df);
            }
            if(this.author != null){
                DocumentField df = DocumentField.createStringField("Author", "PDF document author", "author");
                displayableFields.add(df);
            }
            if(this.subject != null){
                DocumentField df = DocumentField.createStringField("Subject", "PDF document subject", "subject");
                displayableFields.add(df);
            }
        }

        return displayableFields;
    }

    /**
     * The codes must match those given to createStringField in getDisplayableFields.
     */
    public Object getFieldValue(String code) {
        if(code.equals("title")){
            return this.title;
        }else if(code.equals("subject")){
            return this.subject;
        }else if(code.equals("author")){
            return this.author;
        }
        return null;// this document doesn't include this field
    }//End of getFieldValue() method

    public String getName() {
        return this.name;
    }//End of getName() method

    public URN getURN() {
        return null;
    }//End of getURN() method

    public Date creationDate() {
        return this.creationDate;
    }//End of creationDate() method

    /**
     * The summary falls back from title to subject to file name.
     */
    public String getSummary() {
        if(this.title != null){
            return this.title;
        }else if(this.subject != null){
            return this.subject;
        }else{
            return this.name;
        }
    }

    public String toHTML() {
        return null;
    }//End of toHTML() method

    /**
     * used to write a pdf document to a file or stream.
     * we only support extension as pdf since it's native
     * format.
     */
    public boolean canExport(ExportableDocument.Format format) {
        if(format == ExportableDocument.Format.PDF){
            return true;
        }else{
            return false;
        }
    }//End of canExport() method

    public boolean export(ExportableDocument.Format format, OutputStream out) throws IOException {
        if(canExport(format)){
            try{
                this.getPdDocument().save(out);
                return true;
            }catch(COSVisitorException ce){
                throw new IOException(ce.getMessage());
            }
        }else{
            return false;
        }
    }

}//End of PDFPluginDocument class
