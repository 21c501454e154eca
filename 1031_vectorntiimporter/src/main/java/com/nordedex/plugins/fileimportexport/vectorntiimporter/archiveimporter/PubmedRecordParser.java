/*
 * Turns one pipe-delimited archive line holding PubMed XML into a PubmedDocument. readPubmed
 * checks the fixed prefix, reads the field count after it and cuts that many fields. It strips any
 * backslash-name prefix, quotes a few known unquoted attribute values and joins the fields with
 * newlines into XML text. JDOM parses that text, and its root element is passed to PubmedDocument;
 * parser and constructor errors are rethrown as DocumentImportException.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.common.pubmed.PubmedDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtils;

class PubmedRecordParser {

    static PubmedDocument readPubmed(BufferedReader reader) throws DocumentImportException, IOException {
        String line = reader.readLine();

        final StringBuilder builder = new StringBuilder();

        // The count runs from the character after the prefix's closing pipe to the next pipe;
        // "obj|String*|2|<a>|</a>" gives count 2, with endOfCountPipe at 13.
        int firstColonInString = checkPrefix(line);

        final int endOfCountPipe = line.indexOf("|", firstColonInString + 1);
        if (endOfCountPipe == -1) {
            throw new DocumentImportException("Line has only one pipe");
        }
        String countToken = line.substring(firstColonInString + 1, endOfCountPipe);
        int count = VectorNtiUtils.parseInt(countToken);

        boolean pubmedNeededFixing = false;
        // currentStart always points at the pipe just before the next field.
        int currentStart = endOfCountPipe;
        for (int i = 0; i < count; i++) {
            // A line ending at that pipe has no field left to read.
            if (currentStart == line.length() - 1) {
                throw new DocumentImportException("Line ends with pipe");
            }
            // In the example the first field ends at the pipe at 17, giving "<a>"; the last runs
            // to the line's end, so any pipes inside the last field are kept.
            final int end = findFieldEnd(line, currentStart, count, i);
            String field = extractField(line, currentStart, end);
            String fixedField = fixAttributeQuotes(field);
            pubmedNeededFixing = pubmedNeededFixing || !fixedField.equals(field);
            builder.append(fixedField).append("\n");
            currentStart = end;
        }
        if (pubmedNeededFixing) {
            // a record that needed its attributes quoted is followed by one more line, which is skipped
            reader.readLine();
        }
        return toPubmedDocument(buildElement(builder));
    }

    /**
     * Returns prefix length minus one, 11, which is the index of the prefix's closing pipe. A line
     * equal to the prefix fails because no count follows.
     */
    private static int checkPrefix(String line) throws DocumentImportException {
        String pubMedStyleDataPrefix = "obj|String*|";
        if (!line.startsWith(pubMedStyleDataPrefix)) {
            throw new DocumentImportException("pubMed-style line didn't start with " + pubMedStyleDataPrefix);
        }
        final int firstColonInString = pubMedStyleDataPrefix.length() - 1;
        if (firstColonInString == line.length() - 1) {
            throw new DocumentImportException("Line ends with pipe");
        }
        return firstColonInString;
    }

    /**
     * Returns the text after the pipe at start and before end.
     */
    private static String extractField(String line, int start, int end) throws DocumentImportException {
        int pipeStart = start;

        final char startOfField = line.charAt(pipeStart + 1);
        if (startOfField == '\\') {
            // A leading backslash marks a named value like \VERS:1.1, so the value starts after the colon
            pipeStart = indexOrFail(':', "colon", line, pipeStart, end);
        }
        return line.substring(pipeStart + 1, end);
    }

    private static int findFieldEnd(String line, int currentStart, int count, int i) throws DocumentImportException {
        int end;
        if (i == count - 1) {
            end = line.length();
        } else {
            end = indexOrFail('|', "pipe", line, currentStart, Integer.MAX_VALUE);
        }
        return end;
    }

    /**
     * The search begins after start, and a match past end counts as missing. findFieldEnd passes
     * Integer.MAX_VALUE, so there only a missing pipe fails.
     */
    private static int indexOrFail(char theChar, final String name, String line, int start, int end)
            throws DocumentImportException {
        final int indexOfChar = line.indexOf(theChar, start + 1);
        if (indexOfChar == -1 || indexOfChar > end) {
            throw new DocumentImportException("Expected " + name + " but found none");
        }
        return indexOfChar;
    }

    private static Element buildElement(StringBuilder builder) throws IOException, DocumentImportException {
        Element element;
        try {
            String xml = builder.toString();
            // These features stop the parser from resolving external entities or fetching an
            // external DTD while reading the record text.
            SAXBuilder saxBuilder = new SAXBuilder();
            saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document document = saxBuilder.build(new StringReader(xml));
            element = document.getRootElement();
        } catch (JDOMException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
        return element;
    }

    private static PubmedDocument toPubmedDocument(final Element element) throws DocumentImportException {
        PubmedDocument pubmed;
        try {
            pubmed = new PubmedDocument(element);
        } catch (IllegalArgumentException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
        return pubmed;
    }

    /**
     * Plain text replacement, so MajorTopicYN=Y becomes MajorTopicYN="Y"; values already quoted do
     * not contain the unquoted pattern, pass unchanged and leave pubmedNeededFixing false.
     */
    private static String fixAttributeQuotes(String field) {
        return field
                .replace("MajorTopicYN=Y", "MajorTopicYN=\"Y\"")
                .replace("MajorTopicYN=N", "MajorTopicYN=\"N\"")
                .replace("DescriptorClass=3", "DescriptorClass=\"3\"");
    }
}
