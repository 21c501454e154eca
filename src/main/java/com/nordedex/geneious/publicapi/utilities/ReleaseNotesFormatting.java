/*
 * Command-line tool that reads plain-text notes from the clipboard, rewrites them as HTML with
 * nested bullet lists, and puts the result back on the clipboard. main registers the GUI utilities
 * implementation first, then does the read, conversion and write in one runnable passed to
 * invokeNowOrWait.
 */
package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.utilities.Utils;

public class ReleaseNotesFormatting {

    public static void main(String[] args){
        GuiUtilitiesImplementation.setImplementation();
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                Utils.setClipboardText(toHtml(Utils.getClipboardText()));
            }
        });
    }

    /**
     * Lines starting with "_" or "[" are skipped. A line whose trimmed text starts with "*"
     * becomes an li at level 1, or level 2 if the raw line began with a space; substring(2) drops
     * the marker and one following character. For example, "* a", "  * b", "c" gives ul, li a, ul,
     * li b, two closing uls, then c.
     */
    private static String toHtml(String text) {
        int indentLevel = 0;

        StringBuilder buffer = new StringBuilder();

        for(String line : StringUtilities.splitIntoLines(text)) {
            if(line.startsWith("_") || line.startsWith("[")) {
                continue;
            }
            int newIndent = 0;
            boolean addPrefixTab = line.startsWith(" ");
            String trimmed = line.trim();
            boolean listItem = trimmed.startsWith("*");
            if(listItem) {
                trimmed = trimmed.substring(2);
                newIndent = addPrefixTab ? 2 : 1;
            }
            if(newIndent > indentLevel) {
                buffer.append("<ul>\n");
                indentLevel++;
            }
            // Moving from no open list straight to a level-2 item would need two opens, so it
            // throws instead.
            if(newIndent > indentLevel) {
                throw new IllegalStateException("Can't indent two levels in one line");
            }
            while(newIndent < indentLevel) {
                buffer.append("</ul>\n");
                indentLevel--;
            }

            if(listItem) {
                buffer.append("<li>");
            }

            buffer.append(removeBracketedText(trimmed));

            if(listItem) {
                buffer.append("</li>");
            }

            buffer.append("\n");
        }
        // Closes any lists still open after the last line.
        while(indentLevel > 0) {
            buffer.append("</ul>\n");
            indentLevel--;
        }
        return buffer.toString();
    }

    /**
     * Recursively removes each span from the first "[" to the first "]" after it, so "fix [x] now"
     * becomes "fix  now". If the first "]" comes before the first "[", as in "a] [b]", the text is
     * returned unchanged.
     */
    private static String removeBracketedText(String input) {
        int indexOfOpenBracket = input.indexOf('[');
        int indexOfCloseBracket = input.indexOf(']');
        if(indexOfOpenBracket >= 0 && indexOfCloseBracket > indexOfOpenBracket) {
            return removeBracketedText(input.substring(0, indexOfOpenBracket) + input.substring(indexOfCloseBracket + 1));
        } else {
            return input;
        }
    }
}
