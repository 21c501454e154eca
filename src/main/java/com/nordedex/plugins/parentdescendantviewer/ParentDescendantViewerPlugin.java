/*
 * Plugin entry point that supplies the name, description, version range and help text, and
 * contributes one viewer factory, ParentDescendantViewerFactory. The HELP text is package-visible
 * so that the factory's getHelp returns the same string as the plugin's getHelp. As a result, the
 * plugin listing and the lineage viewer show identical help. The factory in turn builds a
 * ParentDescendantViewer for the selected document, where the parent and descendant lists
 * described in the help are shown.
 */
package com.nordedex.plugins.parentdescendantviewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

/**
 * Plugin to provide a viewer that can be used to navigate the parent descendant relationships between documents.
 */
public class ParentDescendantViewerPlugin extends NordedexGeneiousPlugin {
    /**
     * HTML rendered by the host's help display, so markup such as h2, b and i formats the text.
     * Because it is a single concatenated constant, adding a paragraph means adding another quoted
     * fragment inside the html element. It is also the only place where the active and inactive
     * link behaviour is explained to users.
     */
    static final String HELP =
            "<html><h2>Parents and Descendants</h2><p>" +
            "Many documents in Geneious are the output of an operation run on a set of input documents. " +
            "The input documents of the operation are known as the <b>parents</b> of the output, " +
            "and the output documents the <b>descendants</b> (or <b>children</b>) of the input. " +
            "Those parent documents may themselves be the descendants of other documents, each with their own parents, and so on. " +
            "This can result in a complex network of relationships, which this viewer allows you navigate.</p>" +
            "<h2>Active and Inactive Links</h2>" +
            "<p>An <b>active link</b> between a child and its parents means that when you modify any of the parent documents, you will be given the choice of propagating these changes to the child. " +
            "If you choose to do this, the operation that produced the child will be rerun and the child regenerated. " +
            "When this modification affects a part of the parent involved in creating the child, the change will be immediately visible in the child.</p> " +

            "<p><b>Inactive links</b> do not propagate changes from parent to child. Inactive links are created in two different ways; firstly, " +
            "when you choose not to propagate changes, that active link becomes <i>temporarily</i> inactive. Secondly, if an operation does not " +
            "support creation of active links, all links between its parents and children will be <i>permanently</i> inactive.</p>" +
            "<p>Although you cannot activate permanently inactive links, you can reactivate temporarily deactivated ones; this is achieved by right-clicking (windows, linux) or control-clicking (macos) on the child document " +
            "and choosing \"Activate link to parent\". Alternatively you can reactivate links to all children at once by choosing \"Show Operations\" and right- or control-clicking, " +
            "then selecting \"Reactivate all links for this operation\". You may also manually deactivate links in this fashion.</p>" +
            "<p>Reactivating links immediately reruns the operation; note that depending on the size and type of the operation, this can be time consuming. " +
            "Also note that reactivating will cause any unsaved changes to any direct or indirect descendants to be overwritten.</p>" +
            "</html>";

    @Override
    public String getName(){
        return "Parent Descendant Viewer";
    }

    public String getDescription() {
        return "Allows viewing of and managing the parent descendant relationships between documents.";
    }

    @Override
    public String getHelp() {
        return HELP;
    }

    /**
     * Plugin version reported to the host. It is kept separate from the API bounds below, which
     * limit the host versions the plugin loads under.
     */
    public String getVersion() {
        return "8.0.5";
    }

    /**
     * The minimum API version is given as a string and the maximum as an int; each method returns
     * its value exactly as declared.
     */
    public String getMinimumApiVersion() {
        return "4.805";
    }

    public int getMaximumApiVersion() {
        return 4;
    }


    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call builds a new factory instance, and the array always holds exactly one factory,
        // so this plugin adds the lineage viewer and nothing else.
        return new DocumentViewerFactory[]{
            new ParentDescendantViewerFactory()
        };
    }
}
