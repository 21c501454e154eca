package unnamed;

import jebl.util.Cancelable;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Base for SAX handlers that receive a downloaded or imported XML document as it is parsed.
 */
public abstract class DocumentSaxHandler extends DefaultHandler {

    /**
     * Checked by the sanitising stream in front of the parser: when it is canceled the stream ends,
     * and so does the parse.
     */
    public final Cancelable sanitiserListener;

    protected DocumentSaxHandler(Cancelable sanitiserListener) {
        this.sanitiserListener = sanitiserListener;
    }
}
