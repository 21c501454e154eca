/*
 * Collects the given option sets under an Advanced section as collapsible children, each titled in
 * bold HTML and opened or collapsed by its own default. It also adds a Highlight edited regions
 * checkbox that starts from the context's value, notifies listeners when changed and is kept
 * hidden. ICON_IMG_TAG is an HTML image tag pointing at the cog icon's URL.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;

import org.virion.jam.util.SimpleListener;

public class SequenceViewerAdvancedOptions extends AbstractSequenceViewerOptions {

    public static final String ADVANCED_TITLE = "Advanced";
    public static final String LAYOUT_TITLE = "Layout";

    public static final String ICON_IMG_TAG = "<img src=\"" + IconUtilities.createIconUrl(IconUtilities.getIcons("cog16.png").getIcon16()) + "\">";

    public final Options.BooleanOption highlightEditedRegionsOption;

    public SequenceViewerAdvancedOptions(OptionsContext context, SequenceViewer sequenceViewer, AbstractSequenceViewerOptions... allCildOptions) {
        super(context, sequenceViewer);

        for (AbstractSequenceViewerOptions options : allCildOptions) {
            addCollapsibleChildOptions(options.getName(), "<html><b>"+options.getTitle()+"</b></html>", options.getDescription(), options, false, options.isCollapsedByDefault());
        }

        highlightEditedRegionsOption = addBooleanOption("highlightEditedRegions", "Highlight edited regions", context.highlightEditedRegions);
        highlightEditedRegionsOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                notifyChanged();
            }
        });
        highlightEditedRegionsOption.setVisible(false);
    }
}
