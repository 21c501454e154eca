/*
 * Options panel with one child page per sequence database super service that offers setup options,
 * plus a combo box to pick the page. Each page is keyed by the service's unique id, so the chosen
 * page's name is the id that ServicesSetupOperation looks up. Construction throws a
 * DocumentOperationException when no service offers setup options.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.publicapi.databaseservice.SequenceDatabaseSuperService;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.util.Collections;
import java.util.List;

public class ServicesSetupOptions extends Options {
    private Option serviceChooser;

    public ServicesSetupOptions() throws DocumentOperationException {
        super(SequenceSearchOptions.class);
        for(GeneiousService service : (List<GeneiousService>) (List) PluginUtilities.getGeneiousServices()) {
            // A service is kept only if it can still be looked up by its id, and services whose
            // setup options are null are skipped.
            if(service instanceof SequenceDatabaseSuperService && PluginUtilities.getGeneiousService(service.getUniqueID()) != null) {
                SequenceDatabaseSuperService superService = (SequenceDatabaseSuperService) service;
                Options options = superService.getSetupOptions();
                if(options != null) {
                    addChildOptions(service.getUniqueID(),
                            service.getName(), "", options);
                }
            }
        }
        if(getChildOptions().isEmpty()) {
            throw new DocumentOperationException("No services are available to be set up");
        }
        // The chooser is added after all child pages have been added.
        serviceChooser = addChildOptionsPageChooser(
                "serviceChooser", "Service:", Collections.<String>emptyList(), PageChooserType.COMBO_BOX, true);
    }

    public String getSelectedServiceId() {
        return ((OptionValue) serviceChooser.getValue()).getName();
    }

    public Options getSelectedServiceOptions() {
        return getChildOptions().get(getSelectedServiceId());
    }

    @Override
    public String verifyOptionsAreValid() {
        // Validity is delegated to the page of the currently chosen service.
        return getSelectedServiceOptions().verifyOptionsAreValid();
    }
}
