package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.Font;

import javax.swing.JEditorPane;

/**
 * The program's text pane (with the edit support of {@link com.nordedex.components.GTextPane}), plus
 * creation of read-only HTML panes and the workaround for Java bug 6406218.
 */
public class GTextPane extends com.nordedex.components.GTextPane {

    private static boolean workAroundInitialized = false;

    static {
        initializeWorkAroundJavaBug6406218();
    }

    public GTextPane() {
        super();
    }

    /**
     * Workaround for Java bug 6406218: registers the HTML editor kit with this class's class loader,
     * so that HTML panes don't depend on the creating thread's context class loader. Runs once;
     * later calls do nothing.
     */
    public static synchronized void initializeWorkAroundJavaBug6406218() {
        if (workAroundInitialized) {
            return;
        }
        workAroundInitialized = true;
        JEditorPane.registerEditorKitForContentType("text/html", "javax.swing.text.html.HTMLEditorKit", GTextPane.class.getClassLoader());
    }

    /**
     * Creates a read-only, non-opaque pane showing HTML in the standard dialog font, whose links open
     * in the browser.
     *
     * @param html the HTML to show, with or without the surrounding html element
     * @return the pane
     */
    public static GTextPane createHtmlPane(String html) {
        GTextPane textPane = new GTextPane();
        textPane.setOpaque(false);
        textPane.setContentType("text/html");
        textPane.setEditable(false);
        Font font = GuiUtilities.getStandardDialogFont();
        textPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        textPane.setFont(font);
        textPane.setText(html);
        textPane.addHyperlinkListener(new DefaultHyperlinkListener());
        return textPane;
    }
}
