/*
 * Builds the registration dialog, which shows a label naming the backbone or giving a count of the
 * selection. It also holds a warning with a help button, shown only when at least one selected
 * document already carries Luma data.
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
        boolean hasLumaMetadata = false;
        List<String> names = new ArrayList<>();
        for(AnnotatedPluginDocument document : documents) {
            // The OR-assignment makes the flag stick once any document has Luma data, and every
            // document is still checked.
            hasLumaMetadata |= LumaUtils.hasLumaData(document);
            names.add(document.getName());
        }

        // One document "A" gives "backbone A", while three give "3 backbones"; an empty selection
        // would read "0 backbones".
        String nameLabel = names.size() == 1 ? "backbone " + names.get(0) : names.size() + " backbones";
        addLabel("Registering " + nameLabel + ".");

        Options alreadySentWarning = new Options(AbstractSendConstructDesignsOptions.class);
        alreadySentWarning.beginAlignHorizontally("", false);
        alreadySentWarning.addLabelWithIcon("Some sequences already have Luma meta-data", StandardIcons.warning.getIcons());
        alreadySentWarning.addHelpButton("Backbone Resubmission", "<html>All backbones will be submitted and assigned new Luma IDs even if they have been submitted previously.<br><br></html>");
        alreadySentWarning.endAlignHorizontally();
        addChildOptions("label", null, null, alreadySentWarning);
        // The warning is always added to the dialog and only its visibility depends on the flag.
        alreadySentWarning.setVisible(hasLumaMetadata);
    }
}
