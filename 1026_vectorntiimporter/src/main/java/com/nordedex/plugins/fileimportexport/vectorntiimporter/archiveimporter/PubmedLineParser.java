/*
 * Turns one pipe-delimited text line into a PubmedDocument. The line must start with a fixed
 * prefix, followed by a field count and that many fields. The fields are extracted, given quotes
 * on known bare attribute values, joined with newlines, parsed as XML with external entities off,
 * and wrapped in a PubmedDocument. All format and parse failures surface as
 * DocumentImportException.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.common.pubmed.PubmedDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.ImportDocuments;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

class PubmedLineParser {
    /**
     * Example: "obj|String*|2|<a>|<b>" has its header end at 11, its count pipe at 13 and a count
     * of 2. Field 0 runs from 14 to the pipe at 17, giving "<a>". Field 1 is last and runs to the
     * line end, giving "<b>". The buffer is then "<a>\n<b>\n".
     */
    static PubmedDocument parsePubmedDocument(BufferedReader reader) throws DocumentImportException, IOException {
        final String firstLine = reader.readLine();
        if(firstLine == null) {
            throw new DocumentImportException("Unexpected end of file");
        }
        StringBuilder buffer = new StringBuilder();
        int endPrefix = getHeaderEnd(firstLine);

        int firstPipe = firstLine.indexOf("|", endPrefix + 1);
        if(firstPipe == -1) {
            throw new DocumentImportException("Line has only one pipe");
        }
        // The number between the prefix and the next pipe says how many fields follow; a count of
        // 0 leaves an empty string for the XML parse.
        int fieldCount = ImportDocuments.parseInteger(firstLine.substring(endPrefix + 1, firstPipe));
        boolean useNextLine = false;
        for(int i = 0; i < fieldCount; i++) {
            int firstCharIndex = firstPipe;
            // A field can't begin at the line's final character, since nothing would follow its
            // pipe.
            if(firstCharIndex == firstLine.length() - 1) {
                throw new DocumentImportException("Line ends with pipe");
            }

            // The last field runs to the end of the line, so any pipes inside it are kept; every
            // earlier field ends at the next pipe.
            int nextPipe = findFieldEnd(firstLine, firstCharIndex, fieldCount, i);

            String colonSpace = readField(firstLine, firstCharIndex, nextPipe);
            // can use a pattern here if performance of repeated applications of String.replace
            // is an issue
            String thisLine = fixUnquotedAttributes(colonSpace);
            // Becomes true once any field needed attribute quoting, and then stays true.
            useNextLine = useNextLine || !thisLine.equals(colonSpace);
            buffer.append(thisLine).append("\n");
            firstPipe = nextPipe;
        }
        if(useNextLine) {
            // When any field was altered, the following line is read and discarded.
            reader.readLine();
        }
        return createPubmedDocument(parseXml(buffer));

    }

    private static int getHeaderEnd(String firstLine) throws DocumentImportException {
        final String PREFIX = "obj|String*|";
        if(!firstLine.startsWith(PREFIX)) {
            throw new DocumentImportException("pubMed-style line didn't start with " + PREFIX);
        }
        // Index of the prefix's final pipe, which is 11; the caller searches for the next pipe
        // after it.
        int endPrefix = PREFIX.length() - 1;
        if(endPrefix == firstLine.length() - 1) {
            throw new DocumentImportException("Line ends with pipe");
        }
        return endPrefix;
    }

    // a field starting with a backslash carries a prefix up to the first colon, which is skipped
    private static String readField(String firstLine, int firstCharIndex, int nextPipe) throws DocumentImportException {
        return firstLine.substring(
                (firstLine.charAt(firstCharIndex + 1) == '\\' ?
                        indexOfOrFail(':', "colon", firstLine, firstCharIndex, nextPipe) :
                        firstCharIndex
                ) + 1,
                nextPipe
        );
    }

    private static int findFieldEnd(String firstLine, int firstCharIndex, int fieldCount, int i) throws DocumentImportException {
        return i == fieldCount - 1 ?
                firstLine.length() :
                indexOfOrFail('|', "pipe", firstLine, firstCharIndex, Integer.MAX_VALUE);
    }

    private static int indexOfOrFail(char c, String label, String text, int fromIndex, int maxIndex) throws DocumentImportException {
        // The search starts one past fromIndex, so the delimiter sitting at fromIndex itself is
        // skipped.
        final int result = text.indexOf(c, fromIndex + 1);
        if(result == -1 || result > maxIndex) {
            throw new DocumentImportException("Expected " + label + " but found none");
        }
        return result;
    }

    private static Element parseXml(StringBuilder buffer) throws IOException, DocumentImportException {
        try {
            SAXBuilder builder = new SAXBuilder();
            // External general and parameter entities and external DTD loading are switched off,
            // so the parse works only on the buffered text.
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return builder.build(new StringReader(buffer.toString())).getRootElement();
        } catch (JDOMException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    private static PubmedDocument createPubmedDocument(Element xml) throws DocumentImportException {
        try {
            return new PubmedDocument(xml);

        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from PubmedDocument becomes an import exception that
            // keeps the message.
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    private static String fixUnquotedAttributes(String input) {
        // Quotes bare attribute values so the XML parser accepts them; values that are already
        // quoted don't match, because a quote follows the equals sign.
        return input.replace("MajorTopicYN=Y", "MajorTopicYN=\"Y\"")
                .replace("MajorTopicYN=N", "MajorTopicYN=\"N\"")
                .replace("DescriptorClass=3", "DescriptorClass=\"3\"");
    }
}
