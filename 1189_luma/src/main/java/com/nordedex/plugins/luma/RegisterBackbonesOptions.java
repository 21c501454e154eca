/*
 * Builds the options panel shown before backbones are registered. It holds a label naming the
 * single backbone or counting several, and a warning row with a help button that is shown only
 * when at least one input document already carries Luma metadata.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.util.ArrayList;
import java.util.List;

public class RegisterBackbonesOptions extends Options {
    public RegisterBackbonesOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        boolean hasMetadata = false;
        List<String> names = new ArrayList<>();
        for (AnnotatedPluginDocument document : documents) {
            // OR-accumulates, so one document with metadata is enough to show the warning; the
            // loop runs to the end because every name is still needed for the label.
            hasMetadata |= LumaUtils.hasLumaMetadata(document);
            names.add(document.getName());
        }
        // One document named X gives "Registering backbone X."; three give "Registering 3
        // backbones."; none gives "Registering 0 backbones."
        addLabel("Registering " + (names.size() == 1 ? "backbone " + names.get(0) : names.size() + " backbones") + ".");
        Options labelHolder = new Options(AbstractSendConstructDesignsOptions.class);
        labelHolder.beginAlignHorizontally("", false);
        labelHolder.addLabelWithIcon("Some sequences already have Luma meta-data", StandardIcons.warning.getIcons());
        labelHolder.addHelpButton("Backbone Resubmission", "<html>All backbones will be submitted and assigned new Luma IDs even if they have been submitted previously.<br><br></html>");
        labelHolder.endAlignHorizontally();
        addChildOptions("label", null, null, labelHolder);
        labelHolder.setVisible(hasMetadata);
    }
}
