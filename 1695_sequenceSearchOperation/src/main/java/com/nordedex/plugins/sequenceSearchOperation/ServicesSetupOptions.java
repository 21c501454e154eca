/*
 * Builds an options page with one child page per super service that has setup options, plus a
 * combo box for choosing among them. The selection accessors and validation all work through the
 * chosen page. Construction throws when no service contributes setup options.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.publicapi.databaseservice.SequenceDatabaseSuperService;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.SequenceSearchOptions;

import java.util.Collections;

/**
 * Lets the user pick a sequence database super service and edit its setup options.
 */
public class ServicesSetupOptions extends Options {

    private Option serviceChooser;

    public ServicesSetupOptions() throws DocumentOperationException {
        super(SequenceSearchOptions.class);

        for (GeneiousService geneiousService : PluginUtilities.getGeneiousServices()) {
            // Only services that PluginUtilities can look up again by their ID are offered. Child
            // pages are keyed by that unique ID.
            if ((Object) geneiousService instanceof SequenceDatabaseSuperService && PluginUtilities.getGeneiousService(geneiousService.getUniqueID()) != null) {
                SequenceDatabaseSuperService service = (SequenceDatabaseSuperService) (Object) geneiousService;
                Options setupOptions = service.getSetupOptions();
                if (setupOptions != null) {
                    addChildOptions(geneiousService.getUniqueID(), geneiousService.getName(), "", setupOptions);
                }
            }
        }
        // Fails here rather than showing a chooser with nothing in it.
        if (getChildOptions().isEmpty()) {
            throw new DocumentOperationException("No services are available to be set up");
        }

        serviceChooser = this.addChildOptionsPageChooser("serviceChooser", "Service:", Collections.<OptionValue>emptyList(), PageChooserType.COMBO_BOX, true);
    }

    /**
     * getSelectedServiceOptions uses this name as the key under which the child options were
     * added, that is, a service's unique ID.
     */
    public String getSelectedServiceId() {
        return ((OptionValue) serviceChooser.getValue()).getName();
    }

    public Options getSelectedServiceOptions() {
        return getChildOptions().get(getSelectedServiceId());
    }

    /**
     * Only the selected service's page is checked; the other pages are not validated.
     */
    @Override
    public String verifyOptionsAreValid() {
        return getSelectedServiceOptions().verifyOptionsAreValid();
    }
}
