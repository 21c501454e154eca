/*
 * Gathers one parenthesised feature block, fed a line at a time, and splits it into the header and
 * body of a FeatureParser.Section. Bracket depth and the quote flag persist between feedLine
 * calls, so a block and its quoted values may span lines. Callers feed lines until feedLine
 * returns true and then call toSection.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.parsers;

class BracketTracker {
    private int depth = 0;
    private int topLevelCount = 0;
    private boolean inQuotes = false;
    private StringBuilder buffer = new StringBuilder();
    private StringBuilder sectionBuffer = null;
    private final boolean multiBlock;

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Single-block mode writes every line to sectionBuffer, so buffer is never written and the
     * header stays empty.
     */
    BracketTracker(boolean multiBlock) {
        this.multiBlock = multiBlock;
        if(!multiBlock) {
            sectionBuffer = new StringBuilder();
        }
    }

    /**
     * Trimming drops the separator that a multi-block body starts with: feeding (A 1) "x" 5) in
     * multi-block mode gives header (A 1) and body "x" 5.
     */
    FeatureParser.Section toSection() {
        return new FeatureParser.Section(buffer.toString().trim(), sectionBuffer.toString().trim());
    }

    /**
     *
     * @param line
     * @return true if the line completed the current block
     */
    boolean feedLine(String line) {
        StringBuilder buf = sectionBuffer != null ? sectionBuffer : buffer;
        int sectionStart = 0;
        for(int i=0; i < line.length(); i++) {
            char c = line.charAt(i);
            if(c == '"') {
                inQuotes = !inQuotes;
                continue;
            }
            if(!inQuotes) {
                if(c == '(') {
                    depth++;
                } else if(c == ')') {
                    depth--;
                    if(depth == 0) {
                        // Single-block mode ends at this bracket and keeps only the text after the
                        // first "(CObList) " in what was collected.
                        if(!multiBlock) {
                            if(buf.length() != 0) buf.append(LINE_SEPARATOR);
                            buf.append(line.substring(0, i));
                            String section = buf.toString();
                            String marker = "(CObList) ";
                            sectionBuffer = new StringBuilder(section.substring(section.indexOf(marker) + marker.length()));
                            return true;
                        } else {
                            topLevelCount++;
                            if(topLevelCount != 1) {
                                buf.append(LINE_SEPARATOR).append(line.substring(sectionStart, i));
                                return true;
                            } else {
                                // First top-level close: the group through its ')' becomes the
                                // header and the rest of the line starts the body. Depth goes back
                                // to 1 because the block's own bracket is still open, so the next
                                // return to 0 ends the block.
                                buf.append(line.substring(0, i+1));
                                buf = sectionBuffer = new StringBuilder();
                                sectionStart = i+1;
                                depth++; // account for the bracket we thought was finished
                            }
                        }
                    }
                }
            }
        }
        if(buf.length() != 0) buf.append(LINE_SEPARATOR);
        buf.append(line.substring(sectionStart));
        return false;
    }
}
