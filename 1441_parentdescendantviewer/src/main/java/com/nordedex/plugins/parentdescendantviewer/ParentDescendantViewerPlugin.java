/*
 * Registers a document viewer plugin with the host by supplying fixed name, description and
 * version strings, API version bounds, and a single factory that produces the parent/descendant
 * viewer. The help page is HTML assembled once in a static initializer when the class loads, so
 * getHelp hands back the same prebuilt text on every call without rebuilding it.
 */
package com.nordedex.plugins.parentdescendantviewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class ParentDescendantViewerPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Parent Descendant Viewer";
    }

    public String getDescription() {
        return "Allows viewing of and managing the parent descendant relationships between documents.";
    }

    public String getVersion() {
        return "2027.0.1";
    }

    /**
     * A new array holding one newly created factory is built on each call, so callers always
     * receive exactly one viewer factory and never share an array instance between calls.
     */
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {new ParentDescendantViewerFactory()};
    }

    /**
     * The upper API bound is returned as an int, while the lower bound below is returned as a
     * dotted string, so the two bounds use different types.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202701";
    }

    public String getHelp() {
        return helpText;
    }

    /**
     * Being static final with no initializer, this field must be assigned exactly once in the
     * static block below, before the class finishes initializing.
     */
    static final String helpText;
    static {
        // Fragments are appended in order, with the opening html tag first and the closing tag
        // last, so the whole text forms one HTML document.
        StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        sb.append("<h2>Parents and Descendants</h2>");
        sb.append("<p>Many documents in Geneious are the output of an operation run on a set of input documents. The input " +
                "documents of the operation are known as the <b>parents</b> of the output, and the output documents the " +
                "<b>descendants</b> (or <b>children</b>) of the input. Those parent documents may themselves be the " +
                "descendants of other documents, each with their own parents, and so on. This can result in a complex network " +
                "of relationships, which this viewer allows you navigate.</p>");
        sb.append("<h2>Active and Inactive Links</h2>");
        sb.append("<p>An <b>active link</b> between a child and its parents means that when you modify any of the parent documents, " +
                "you will be given the choice of propagating these changes to the child. If you choose to do this, the operation that produced the " +
                "child will be rerun and the child regenerated. When this modification affects a part of the parent involved in creating the " +
                "child, the change will be immediately visible in the child.</p> ");
        sb.append("<p><b>Inactive links</b> do not propagate changes from parent to child. Inactive links are created in two different ways; firstly, when you " +
                "choose not to propagate changes, that active link becomes <i>temporarily</i> inactive. Secondly, if an operation does not support creation " +
                "of active links, all links between its parents and children will be <i>permanently</i> inactive.</p>");
        sb.append("<p>Although you cannot activate permanently inactive links, you can reactivate temporarily deactivated ones; this is achieved " +
                "by right-clicking (windows, linux) or control-clicking (macos) on the child document and choosing \"Activate link to parent\". " +
                "Alternatively you can reactivate links to all children at once by choosing \"Show Operations\" and right- or control-clicking, " +
                "then selecting \"Reactivate all links for this operation\". You may also manually deactivate links in this fashion.</p>");
        sb.append("<p>Reactivating links immediately reruns the operation; note that depending on the size and type of the operation, this can be time consuming. " +
                "Also note that reactivating will cause any unsaved changes to any direct or indirect descendants to be overwritten.</p>");
        sb.append("</html>");
        // The finished text is stored once here, and the builder is not kept after class
        // initialization.
        helpText = sb.toString();
    }


}
