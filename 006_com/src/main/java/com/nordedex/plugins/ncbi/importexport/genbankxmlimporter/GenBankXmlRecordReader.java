/*
 * Splits a GenBank/INSD XML stream into single sequence records without parsing the whole file:
 * advanceToStart skips to the next start tag, readRecordText collects text up to the matching end
 * tag, and the record is written to a temporary file and parsed into a JDOM element. Text after an
 * end tag on the same line stays in pending and is where the next search begins, so records
 * sharing a line are not lost.
 */
package com.nordedex.plugins.ncbi.importexport.genbankxmlimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Reads a GenBank XML file one INSDSeq or GBSeq record at a time and parses each record into an element.
 */
class GenBankXmlRecordReader {

    private static final String[] startTags = {"<INSDSeq>", "<GBSeq>"};
    private static final String[] endTags = {"</INSDSeq>", "</GBSeq>"};
    protected static final String lineSeparator = System.getProperty("line.separator");

    private final BufferedReader reader;
    private String pending = "";
    boolean atEnd = false;
    private String format;

    GenBankXmlRecordReader(FileReader reader) throws IOException, DocumentImportException {
        this.reader = new BufferedReader(reader);
    }


    /**
     * Returns null once no further start tag exists in the rest of the stream.
     */
    public Element nextElement() throws DocumentImportException, IOException {
        File writtenTempFile = writeNextRecord();
        return writtenTempFile == null ? null : buildElement(writtenTempFile, new SAXBuilder());
    }

    public String getFormat() {
        return format;
    }

    //move to the beginning of the next <INSDSeq> or <GBSeq> tag.
    private void advanceToStart() throws IOException, DocumentImportException {
        // Starts from pending, the leftover text after the previous record, before reading new
        // lines; on success pending is trimmed to begin exactly at the start tag, as
        // readRecordText requires.
        String line = pending;
        while(line != null) {
            String startTag = findStartTag(line, startTags);
            if(startTag != null) {
                pending = line.substring(line.indexOf(startTag));
                return;
            }
            line = reader.readLine();
        }
        // Reached only when the stream ran out without another start tag; readRecordText then
        // returns null.
        atEnd = true;
    }

    private File writeNextRecord() throws DocumentImportException, IOException {
        advanceToStart();
        String xml = readRecordText();
        if(xml == null) {
            return null;
        }
        return TempFileXmlWriter.writeTempFile(xml);
    }

    private String findStartTag(String line, String[] tags) {
        for(String tag  : tags) {
            if(line.contains(tag)) {
                // Every match, for start or end tags, also updates format from the tag name.
                format = tag.contains("INSD") ? "INSD" : "GB";
                return tag;
            }
        }
        return null;
    }

    private Element buildElement(File tempFile, SAXBuilder saxBuilder) throws IOException, DocumentImportException {
        try {
            Document document = saxBuilder.build(tempFile);
            return document.getRootElement();
        } catch (JDOMException ex) {
            throw new DocumentImportException(ex.getMessage(), ex);
        }
    }

    //pre-condition: pending starts with a record's start tag
    private String readRecordText() throws DocumentImportException, IOException {
        if(atEnd) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        String line = pending;
        while(line != null) {
            // The same search is reused for end tags, which also refreshes format.
            String endTag = findStartTag(line, endTags);
            if(endTag != null) {
                // Example: a line "...</GBSeq><GBSeq>" ends the record just after "</GBSeq>", and
                // "<GBSeq>" stays in pending for the next call.
                int endLine = line.indexOf(endTag) + endTag.length();
                result.append(line.substring(0, endLine));
                pending = line.substring(endLine);
                return result.toString();
            } else {
                result.append(line).append(lineSeparator);
                line = reader.readLine();
            }
        }
        // The stream ended inside a record.
        throw new DocumentImportException("INSDSeq tag never terminated");
    }
}
