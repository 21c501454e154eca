// Stand-in for org.jibble.epsgraphics.EpsGraphics2D (EpsGraphics2D library; not served by any registry).
package org.jibble.epsgraphics;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.xmlgraphics.java2d.GraphicContext;
import org.apache.xmlgraphics.java2d.ps.EPSDocumentGraphics2D;

/**
 * A Graphics2D that writes what is drawn on it to an Encapsulated PostScript stream; the writing is
 * done by the EPS graphics of Apache XML Graphics Commons.
 */
public class EpsGraphics2D extends EPSDocumentGraphics2D {

    /**
     * Starts an EPS document with the bounding box (minX, minY) to (maxX, maxY).
     *
     * @param title the document's title (not written)
     */
    public EpsGraphics2D(String title, OutputStream outputStream, int minX, int minY, int maxX, int maxY) throws IOException {
        super(false);
        setGraphicContext(new GraphicContext());
        setupDocument(outputStream, maxX - minX, maxY - minY);
        translate(-minX, -minY);
    }

    /**
     * @param accurateTextMode true to draw text as shapes (exact, but not selectable), false to write it as text
     */
    public void setAccurateTextMode(boolean accurateTextMode) {
        textAsShapes = accurateTextMode;
    }

    /**
     * Finishes the document; the stream is left open.
     */
    public void close() throws IOException {
        finish();
    }
}
