/*
 * Writes one record's XML to a temporary file, escaping angle brackets inside INSDQualifier_value
 * and INSDFeature_location elements so the text parses as XML. TagFinder locates the next
 * occurrence of either tag name, and everything outside those elements is copied unchanged, in
 * order, from lastEnd. The file is marked for deletion when the JVM exits.
 */
package com.nordedex.plugins.ncbi.importexport.genbankxmlimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

class TempFileXmlWriter {
    static File writeTempFile(String xml) throws IOException, DocumentImportException {
        FileWriter writer = null;
        File result;
        try {
            result = File.createTempFile("temp", ".xml");
            result.deleteOnExit();
            writer = new FileWriter(result);
            int lastEnd = 0;
            TagFinder tagFinder = new TagFinder(xml);
            tagFinder.findNext(lastEnd);
            while(!tagFinder.isExhausted()) {
                // The search starts right after the tag name, so for "<INSDQualifier_value/>" the
                // slash comes before the '>' and the empty element is copied as is.
                int nextClose = xml.indexOf(">", tagFinder.getMatchEnd());
                int nextSlash = xml.indexOf("/", tagFinder.getMatchEnd());

                if(nextSlash < nextClose) {
                    writer.write(xml.substring(lastEnd, nextClose + 1));
                    lastEnd = nextClose + 1;
                    tagFinder.findNext(lastEnd);
                } else {

                    // The opening tag is taken to have no attributes, so its '>' sits right after
                    // the name.
                    int openTagEndIdx = tagFinder.getMatchEnd() + 1;

                    if(openTagEndIdx < 0 || openTagEndIdx >= xml.length()) {
                        throw new DocumentImportException("Not a well-formed XML file");
                    }

                    // The next match is taken as the closing tag; its name starts two characters
                    // after the "<" of "</".
                    tagFinder.findNext(openTagEndIdx);
                    // Example: for "<INSDQualifier_value>a<b</INSDQualifier_value>" the content
                    // between the tags is "a<b", written as "a&lt;b".
                    int closeTagStartIdx = tagFinder.getMatchIndex() - 2;
                    int closeTagEndIdx = tagFinder.getMatchEnd() + 1;

                    // When no closing tag is found the match index is -1, so the start index is
                    // negative and the record is rejected.
                    if(closeTagStartIdx < 0 || closeTagEndIdx >= xml.length() || closeTagStartIdx <= openTagEndIdx) {
                        throw new DocumentImportException("Not a well-formed XML file");
                    }

                    writer.write(xml.substring(lastEnd, openTagEndIdx));
                    writer.write(xml.substring(openTagEndIdx, closeTagStartIdx).replace("<", "&lt;").replace(">", "&gt;"));

                    writer.write(xml.substring(closeTagStartIdx, closeTagEndIdx));

                    lastEnd = closeTagEndIdx;
                    tagFinder.findNext(lastEnd);
                }
            }
            // Copies whatever follows the last handled element.
            writer.write(xml.substring(lastEnd));
        } finally {
            if(writer != null) {
                writer.close();
            }
        }
        return result;
    }

    private static class TagFinder {

        private final String xml;
        private int matchIndex;
        private String matchedTag;

        private static final String[] qualifierTags = {"INSDQualifier_value", "INSDFeature_location"};

        TagFinder(String xml) {
            this.xml = xml;
        }

        /**
         * Picks the earliest occurrence at or after from among the qualifier tag names; when
         * neither occurs, matchIndex becomes -1 and isExhausted reports true.
         */
        void findNext(int from) {
            int closestIndex = -1;
            String closestTag = null;
            for(int i = 0; i < qualifierTags.length; i++) {
                String qualifierTag = qualifierTags[i];
                int index = xml.indexOf(qualifierTag, from);
                // While nothing is found the current tag is taken even if absent (-1), so a later
                // tag found at any position replaces it.
                if(closestIndex == -1 || index != -1 && index < closestIndex) {
                    closestIndex = index;
                    closestTag = qualifierTag;
                }
            }
            matchIndex = closestIndex;
            matchedTag = closestTag;
        }

        int getMatchIndex() {
            return matchIndex;
        }

        int getMatchEnd() {
            return matchIndex + matchedTag.length();
        }

        boolean isExhausted() {
            return matchIndex == -1;
        }
    }
}
