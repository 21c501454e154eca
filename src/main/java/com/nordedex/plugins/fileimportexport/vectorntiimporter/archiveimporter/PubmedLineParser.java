/*
 * Parses one line that holds a pipe-delimited PubMed XML record into a PubmedDocument. The line
 * must begin "obj|String*|", then give a field count and that many fields. Each field becomes one
 * line of XML, after bare values on three known attributes are quoted. The text is parsed with
 * JDOM with external entities and DTD loading turned off, and parse or construction errors become
 * DocumentImportException.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.common.pubmed.PubmedDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

class PubmedLineParser {
    static PubmedDocument parsePubmedRecord(BufferedReader reader) throws DocumentImportException, IOException {
        String obj = reader.readLine();
        if(obj == null) {
            throw new DocumentImportException("Unexpected end of file");
        }
        StringBuilder xml = new StringBuilder();
        boolean hadInvalidToken = false;
        // Index of the prefix's last pipe; the count runs from the next character to the following
        // pipe. Example: for "obj|String*|2|<A>|</A>" this is 11, the next pipe is at 13 and the
        // count is "2".
        int indexOfNextPipe = checkPrefix(obj);
        int indexOfSpaceAfterFieldCount = obj.indexOf("|", indexOfNextPipe + 1);
        if(indexOfSpaceAfterFieldCount == -1) {
            throw new DocumentImportException("Line has only one pipe");
        }
        final int fields = VectorNtiUtilities.parseInteger(obj.substring(indexOfNextPipe + 1, indexOfSpaceAfterFieldCount));
        // Each pass starts at the pipe before a field and ends at the next pipe, or at end of line
        // for the last field. In the example, field 0 spans 14 to 16 ("<A>") and field 1 runs from
        // 18 to the end ("</A>").
        for(int i = 0; i < fields; i++) {
            int start = indexOfSpaceAfterFieldCount;
            if(start == obj.length() - 1) {
                throw new DocumentImportException("Line ends with pipe");
            }
            final int nextPipe = findFieldEnd(obj, start, fields, i);
            String header = readField(obj, start, nextPipe);
            String cleanHeader = fixFlagQuotes(header);
            // Once any field needed quoting, the flag stays set.
            hadInvalidToken = hadInvalidToken || !cleanHeader.equals(header);
            xml.append(cleanHeader).append("\n");
            indexOfSpaceAfterFieldCount = nextPipe;
        }
        if(hadInvalidToken) {
            // When quoting was needed, the line after this record is read and discarded as well.
            reader.readLine(); //Skip the following line
        }
        Element root = parseXml(xml);
        return toPubmedDocument(root);
    }

    private static int checkPrefix(String obj) throws DocumentImportException {
        final String PREFIX = "obj|String*|";
        if(!obj.startsWith(PREFIX)) {
            throw new DocumentImportException("pubMed-style line didn't start with obj|String*|");
        }
        // Points at the prefix's final pipe, not past it, because callers search from the next
        // character.
        int indexOfNextPipe = PREFIX.length()-1;
        if(indexOfNextPipe == obj.length() - 1) {
            throw new DocumentImportException("Line ends with pipe");
        }
        return indexOfNextPipe;
    }

    private static String readField(String obj, int indexOfNextPipe, int nextPipe) throws DocumentImportException {
        // A field starting with a backslash loses everything up to and including its first colon.
        // That colon must lie within the field, at most at its ending pipe.
        if(obj.charAt(indexOfNextPipe + 1) == '\\') {
            indexOfNextPipe = indexOfOrFail(':', "colon", obj, indexOfNextPipe, nextPipe);
        }
        return obj.substring(indexOfNextPipe + 1, nextPipe);
    }

    private static int findFieldEnd(String obj, int indexOfNextPipe, int fields, int i) throws DocumentImportException {
        if(i == fields - 1) {
            // The last field has no closing pipe, so it takes the rest of the line, pipes
            // included.
            return obj.length();
        } else {
            return indexOfOrFail('|', "pipe", obj, indexOfNextPipe, Integer.MAX_VALUE);
        }
    }

    private static int indexOfOrFail(char c, String expected, String obj, int indexOfNextPipe, int endIndexExclusive) throws DocumentImportException {
        int result = obj.indexOf(c, indexOfNextPipe + 1);
        // A result of -1 and a match past the allowed end both count as missing.
        if(result == -1 || result > endIndexExclusive) {
            throw new DocumentImportException("Expected " + expected + " but found none");
        }
        return result;
    }


    private static Element parseXml(StringBuilder xml) throws IOException, DocumentImportException {
        try {
            SAXBuilder builder = new SAXBuilder();
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return builder.build(new StringReader(xml.toString())).getRootElement();
        } catch(JDOMException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    private static PubmedDocument toPubmedDocument(Element root) throws DocumentImportException {
        try {
            return new PubmedDocument(root);
        } catch(IllegalArgumentException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    private static String fixFlagQuotes(String header) {
        // Quotes these three bare attribute values so the text parses as XML; other bare
        // attributes are left as they are.
        header = header.replace("MajorTopicYN=Y", "MajorTopicYN=\"Y\"");
        header = header.replace("MajorTopicYN=N", "MajorTopicYN=\"N\"");
        header = header.replace("DescriptorClass=3", "DescriptorClass=\"3\"");
        return header;
    }
}
