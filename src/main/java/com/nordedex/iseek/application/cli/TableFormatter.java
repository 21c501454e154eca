package com.nordedex.iseek.application.cli;

import java.util.ArrayList;
import java.util.List;

/**
 * Formats rows of a plain text table for the console, e.g.
 * <pre>
 * +==========+=================+
 * |UNIQUE ID |DESCRIPTION      |
 * +==========+=================+
 * </pre>
 * Text longer than its column is wrapped onto further lines of the row.
 */
final class TableFormatter {
    private TableFormatter() {
    }

    /**
     * @param cells           the text of each column
     * @param widths          the width of each column in characters
     * @param lineCharacter   the character of the horizontal lines
     * @param columnSeparator the character between columns
     * @param corner          the character where lines and column separators meet
     * @param lineAbove       true to draw a line above the row
     * @param lineBelow       true to draw a line below the row
     * @return the row, ending with a line break
     */
    static String formatRow(String[] cells, int[] widths, char lineCharacter, char columnSeparator, char corner, boolean lineAbove, boolean lineBelow) {
        StringBuilder out = new StringBuilder();
        String line = horizontalLine(widths, lineCharacter, corner);
        if (lineAbove) {
            out.append(line);
        }
        List<List<String>> wrapped = new ArrayList<List<String>>();
        int height = 1;
        for (int i = 0; i < widths.length; i++) {
            List<String> cellLines = wrap(i < cells.length && cells[i] != null ? cells[i] : "", widths[i]);
            wrapped.add(cellLines);
            height = Math.max(height, cellLines.size());
        }
        for (int lineIndex = 0; lineIndex < height; lineIndex++) {
            out.append(columnSeparator);
            for (int i = 0; i < widths.length; i++) {
                List<String> cellLines = wrapped.get(i);
                String text = lineIndex < cellLines.size() ? cellLines.get(lineIndex) : "";
                out.append(text);
                for (int pad = text.length(); pad < widths[i]; pad++) {
                    out.append(' ');
                }
                out.append(columnSeparator);
            }
            out.append('\n');
        }
        if (lineBelow) {
            out.append(line);
        }
        return out.toString();
    }

    private static String horizontalLine(int[] widths, char lineCharacter, char corner) {
        StringBuilder line = new StringBuilder().append(corner);
        for (int width : widths) {
            for (int i = 0; i < width; i++) {
                line.append(lineCharacter);
            }
            line.append(corner);
        }
        return line.append('\n').toString();
    }

    /**
     * Breaks text into lines of at most width characters, at spaces where possible.
     */
    private static List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<String>();
        String rest = text.replace('\n', ' ').trim();
        if (width <= 0) {
            lines.add("");
            return lines;
        }
        while (rest.length() > width) {
            int breakAt = rest.lastIndexOf(' ', width);
            if (breakAt <= 0) {
                breakAt = width;
            }
            lines.add(rest.substring(0, breakAt).trim());
            rest = rest.substring(breakAt).trim();
        }
        lines.add(rest);
        return lines;
    }
}
