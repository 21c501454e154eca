/*
 * Registers a Geneious plugin whose only contribution is a single document viewer for exploring
 * and managing parent and descendant links between documents. The host reads the plugin's name,
 * description, HTML help, version and API bounds from the getters, and gets the viewer through a
 * factory array.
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

    /**
     * Package-private, so other classes in this package can reuse the same help page. The string
     * is HTML, so its tags, entities and escaped quotes must stay well formed when edited.
     */
    static final String HELP_TEXT = "<html><h2>Parents and Descendants</h2><p>Many documents in Geneious are the output of an operation " +
            "run on a set of input documents. The input documents of the operation are known as the <b>parents</b> of the output, and the output documents the <b>descendants</b> (or <b>children</b>) of the input. Those parent documents may themselves be the " +
            "descendants of other documents, each with their own parents, and so on. This can result in a complex network of relationships, which this viewer allows you navigate.</p>" +
            "<h2>Active and Inactive Links</h2>" +
            "<p>An <b>active link</b> between a child and its parents means that when you modify any of the parent documents, you will be given the choice of propagating " +
            "these changes to the child. If you choose to do this, the operation that produced the child will be rerun and the child regenerated. When this modification affects a part of the parent involved in " +
            "creating the child, the change will be immediately visible in the child.</p> " +

            "<p><b>Inactive links</b> do not propagate changes from parent to child. Inactive links are created in two different ways; " +
            "firstly, when you choose not to propagate changes, that active link becomes <i>temporarily</i> inactive. Secondly, if an operation does not support creation of active links, all links between its parents and children will be <i>permanently</i> inactive.</p>" +

            "<p>Although you cannot activate permanently inactive links, you can reactivate temporarily deactivated ones; " +
            "this is achieved by right-clicking (windows, linux) or control-clicking (macos) on the child document and choosing \"Activate link to parent\". " +
            "Alternatively you can reactivate links to all children at once by choosing \"Show Operations\" and right- or control-clicking, then selecting " +
            "\"Reactivate all links for this operation\". You may also manually deactivate links in this fashion.</p>" +

            "<p>Reactivating links immediately reruns the operation; note that depending on the size and type of the operation, this can be time consuming. Also " +
            "note that reactivating will cause any unsaved changes to any direct or indirect descendants to be overwritten.</p></html>";

    @Override
    public String getHelp() {
        // Returns the shared constant rather than building text, so editing HELP_TEXT is the only
        // way to change this page.
        return HELP_TEXT;
    }

    @Override
    public String getVersion() {
        // The plugin's own release string, separate from the API bounds declared below.
        return "2020.0.5";
    }

    @Override
    public String getMinimumApiVersion() {
        // The lower API bound is a dotted string, while the upper bound below is a bare integer;
        // update both together when the required API changes.
        return "4.202005";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Builds a new array with a new factory on each call, and this factory is the plugin's
        // only viewer; any further viewers would be appended here.
        return new DocumentViewerFactory[] {
                new ParentDescendantViewerFactory()
        };
    }
}
