/*
 * Splits one SAM alignment line into its fields and keeps the whole line for rewriting. Fields are
 * read in SAM column order. A "*" becomes null, position 0 becomes null, and the read group id is
 * taken from the optional tags. Parse failures surface as DocumentImportException.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.utilities.Tokenizer;

/**
 * Parses information from one line of a regular SAM record.
 */
class SamRecord {
    final String qname;
    final int flags;
    final String rname;
    final Integer pos;
    final String cigar;
    final Integer matePos;
    final Integer insertSize;
    final String seq;
    final String qual;
    final ReadGroup readGroup;
    /**
     * The unparsed input line, written back unchanged by the section writers.
     */
    final String line;

    SamRecord(String line) throws DocumentImportException {
        try {
            this.line = line;
            Tokenizer tok = Tokenizer.forward(line);
            qname = tok.nextToken();
            flags = parseOptionalInt(tok.nextToken());
            rname = nullIfStar(tok.nextToken());
            // SAM positions are 1-based and 0 means unplaced, so 0 becomes null.
            pos = nullIfZero(parseOptionalInt(tok.nextToken()));
            // Skips the mapping quality column.
            tok.nextToken();
            cigar = nullIfStar(tok.nextToken());
            // Skips the mate reference name column.
            tok.nextToken();
            matePos = nullIfZero(parseOptionalInt(tok.nextToken()));
            // Template length; "*" gives null, and any other value, including 0, is kept.
            insertSize = parseOptionalInt(tok.nextToken());
            seq = nullIfStar(tok.nextToken());
            qual = nullIfStar(tok.nextToken(true));
            // All remaining tokens are the optional TAG:TYPE:VALUE fields.
            readGroup = new ReadGroup(tok.remainder());
        } catch (DocumentOperationException ex) {
            throw new DocumentImportException(ex.getMessage(), ex);
        }
    }

    private Integer nullIfZero(Integer pos) throws DocumentImportException {
        if (pos != null && pos == 0) {
            pos = null;
        }
        return pos;
    }

    /**
     * "*" gives null; any other text must be a whole integer, so "12" gives 12 while "12a" throws.
     */
    private static Integer parseOptionalInt(String text) throws DocumentImportException {
        try {
            return "*".equals(text) ? null : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    private static String nullIfStar(String word) {
        return "*".equals(word) ? null : word;
    }

    static class ReadGroup {
        final String readGroupId;

        ReadGroup(String[] tags) throws DocumentImportException {
            this.readGroupId = findReadGroupTag(tags);
        }

        /**
         * Uses the first tag beginning with "RG"; with none, the read group id is null.
         */
        private String findReadGroupTag(String[] tags) throws DocumentImportException {
            for (String tag : tags) {
                if (tag.startsWith("RG")) {
                    return parseTagValue(tag);
                }
            }
            return null;
        }

        /**
         * Returns the text after the last colon, so "RG:Z:lane1" gives "lane1"; a tag without a
         * colon is rejected.
         */
        String parseTagValue(String tag) throws DocumentImportException {
            if (!tag.contains(":")) {
                throw new DocumentImportException("Expected TAG:VTYPE:VALUE in tag, " +
                        "found " + tag
                );
            }
            return tag.substring(tag.lastIndexOf(":") + 1);
        }
    }

}
