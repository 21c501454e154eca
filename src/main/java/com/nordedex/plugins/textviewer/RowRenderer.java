package com.nordedex.plugins.textviewer;

import java.io.IOException;
import java.io.Writer;

/**
 * Callers append symbols one at a time until isLineEnd() reports true, then call writeRow(), which
 * also resets the row.
 */
interface RowRenderer {

    /**
     * Determine whether some output would signify the end of a viewer output line, e.g. if enough symbols have been
     * appended to reach the viewer line width.
     *
     * @return Whether appending more symbols to this renderer's buffer would mark the end of the current line in the
     * viewer.
     */
    boolean isLineEnd();

    /**
     * Append the specified symbol to this renderer.
     *
     * @param position Position of the symbol in the entire sequence.
     */
    void appendSymbol(int position);

    /**
     * Write the current line to the output, along with any side content such as start and end positions.
     *
     * @param writer Writer to receive the text output.
     * @param lineNumberWidth Maximum length for output line numbers.
     * @param rowWidth Maximum width for sequence rows. Allowance is made for line numbers and spacers beyond this
     *                 width.
     * @param trailingPad Number of extra trailing columns to pad towards the width of the full row. Note that the row
     *                    will be padded to full row width if the line end position is being displayed, but the content
     *                    padding requests only the extra spaces needed for this renderer: a value of 0 will add
     *                    enough spaces to pad the line to the content width (excluding line numbers) of the longest
     *                    row.
     */
    void writeRow(Writer writer, int lineNumberWidth, int rowWidth, int trailingPad) throws IOException;
}
