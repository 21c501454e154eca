package com.nordedex.geneious.publicapi.components;

import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;

/**
 * JEditorPane with the java bug 6406218 workaround.
 *
 */
@SuppressWarnings("serial")
public class GEditorPane extends JEditorPane {
    static {
        // Runs once, when the class is first loaded and before any GEditorPane is built, using the
        // same setup as GTextPane. The constructors therefore need no per-instance workaround.
        GTextPane.initializeWorkAroundJavaBug6406218();
    }

    public GEditorPane() {
        super();
    }

    /**
     * The resource will be loaded from the url synchronously
     *
     * @param initialPage - url of original page to place in the editor
     * @throws IOException If there was a problem loading the resource
     */
    public GEditorPane(URL initialPage) throws IOException {
        super(initialPage);
    }

    /**
     * The resource will be loaded from the sting synchronously
     *
     * @param initialPage - string containing url of original page to place in the editor
     * @throws IOException If there was a problem loading the resource
     * @throws java.net.MalformedURLException if invalid url passed
     */
    public GEditorPane(String initialPage) throws IOException {
        super(initialPage);
    }

    /**
     * Creates an editor with the text of a particular content type
     *
     * @param type - the type of the content i.e. "text/plain" or "text/html"
     * @param text - the text to be loaded
     */
    public GEditorPane(String type, String text) {
        super(type, text);
    }
}
