/*
 * Builds the backbone registration panel. It shows a summary label that names a single backbone or
 * counts several. Below that is a warning row with a help button, visible only when at least one
 * selected document already carries Luma notes.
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
        boolean shouldShowAlreadySubmittedWarning = false;
        List<String> names = new ArrayList<>();
        for (AnnotatedPluginDocument document : documents) {
            // The |= keeps the flag true once any document has Luma notes.
            shouldShowAlreadySubmittedWarning |= LumaUtilities.hasLumaNotes(document);
            names.add(document.getName());
        }
        
        // For one document named "vec1" the label reads "Registering backbone vec1."; for three
        // documents it reads "Registering 3 backbones.".
        addLabel("Registering " + (names.size() == 1 ? "backbone " + names.get(0) :
                names.size() + " backbones") + ".");
        
        Options warningOptions = new Options(AbstractSendConstructDesignsOptions.class);
        warningOptions.beginAlignHorizontally("", false);
        warningOptions.addLabelWithIcon("Some sequences already have Luma meta-data",  StandardIcons.warning.getIcons());
        warningOptions.addHelpButton("Backbone Resubmission", "<html>All backbones will be submitted and assigned new Luma IDs even if they have been submitted previously.<br><br></html>");

        warningOptions.endAlignHorizontally();
        
        addChildOptions("label", null, null, warningOptions);
        // The warning row is always added but hidden unless needed, so the panel layout is the
        // same either way.
        warningOptions.setVisible(shouldShowAlreadySubmittedWarning);
    }
    

}
