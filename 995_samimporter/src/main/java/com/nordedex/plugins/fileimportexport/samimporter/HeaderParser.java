package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Parser for the header of a SAM file.  This mostly exists to pick out read groups
 * but also lets other handlers for other header lines to be added more easily
 *
 */
class HeaderParser {
    ReadGroupHeader readGroupSection = new ReadGroupHeader();

    /**
     * Attempts to parse a single line of the header (ASSUMES THIS IS A HEADER LINE). Must be called in order in which the lines appear
     * in the file.
     * @param line A line of the header section (i.e. starts with @ character)
     * @throws DocumentImportException If there is an error with the content of the line
     */
    void parseLine(String line) throws DocumentImportException {
        // Tokens are split on any whitespace, not just the tabs the SAM format uses.
        String[] tokens = line.split("\\s+");
        if(tokens.length < 2) {
            throw new DocumentImportException("Expected at least 2 tokens on line in header section, found " + line);
        }
        readGroupSection.parseTags(tokens);
    }

    /**
     * @return a map of read group IDs to read groups (a single default read group under a null ID if the header has none; never null)
     */
    Map<String, ReadGroup> getReadGroups() {
        if(readGroupSection.readGroups.isEmpty()) {
            // When there are no @RG lines, a single default group is put under a null key;
            // SamLineProcessor relies on this null key.
            return Collections.singletonMap(null, ReadGroup.DEFAULT);
        }
        return Collections.unmodifiableMap(readGroupSection.readGroups);
    }

    static abstract class LineHandler {
        abstract void handle(String value);
    }

    static class EmptyMarker {}

    /**
     * Collects read group specific info from the @RG header lines
     */
    static class ReadGroupHeader extends  HeaderSection {
        private final Map<String, ReadGroup> readGroups = new HashMap<String, ReadGroup>();
        String currentId;
        /**
         * currentIndex is set by the PI handler and is not reset after each line, so a later group
         * without PI keeps the previous value.
         */
        int currentIndex = -1;

        ReadGroupHeader() {
            super("RG");
        }

        @Override
        Map<String, LineHandler> getTagHandlers() {
            return new HashMap<String, LineHandler>() {{
                put("ID", new IdTagHandler(ReadGroupHeader.this));
                put("PI", new IntLineHandler(ReadGroupHeader.this));
            }};
        }

        @Override
        void parseTags(String[] tokens) {
            super.parseTags(tokens);
            // A read group is recorded only if the line had an ID tag; the ID is cleared so that
            // it does not carry over to the next line.
            if(currentId != null) {
                readGroups.put(currentId, new ReadGroup(currentId, currentIndex));
                currentId = null;
            }
        }
    }

    /**
     * Helper for building up data about a single section (such as a read group section).
     *
     */
    private static abstract class HeaderSection {
        private String tagName;

        HeaderSection(String tagName) {
            this.tagName = tagName;
        }

        abstract Map<String, LineHandler> getTagHandlers();

        /**
         *
         * @param tokens A line pre-tokenized by whitespace into String tokens. This method assumes the line already
         *               passes some basic checks (such as having at least 2 tokens)
         */
        void parseTags(String[] tokens) {
            if( ("@" + tagName).equals(tokens[0])) {
                for (String token : tokens) {
                    for(Map.Entry<String, LineHandler> entry : getTagHandlers().entrySet()) {
                        if(token.startsWith(entry.getKey() + ":")) {
                            // substring(3) drops the two-letter key and colon, so this assumes the
                            // tag keys are two characters long.
                            entry.getValue().handle(token.substring(3));
                        }
                    }
                }
            }
        }
    }
}
