/*
 * Builds the service combo values from every installed service that is a sequence database
 * service, is set up, and supports modifying at least one query type. Checking that support also
 * stores the service's per-type options in the shared registry, so building this list fills the
 * registry as a side effect. It fails when no service qualifies, and it picks a preferred default.
 */
package com.nordedex.plugins.sequenceSearchOperation.adddatabaseoptions;

import com.nordedex.geneious.publicapi.databaseservice.SequenceDatabaseSuperService;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.util.ArrayList;
import java.util.List;

class ServiceChoiceList {
    private final List<Options.OptionValue> serviceValues;
    private final Options.OptionValue defaultValue;

    List<Options.OptionValue> getValues() {
        return serviceValues;
    }

    Options.OptionValue getDefaultValue() {
        return defaultValue;
    }

    ServiceChoiceList(DatabaseTypeRegistry typeRegistry) throws DocumentOperationException {
        serviceValues = new ArrayList<Options.OptionValue>();
        Options.OptionValue blastValue = null;
        for(GeneiousService service : PluginUtilities.getGeneiousServices()) {
            if(service instanceof SequenceDatabaseSuperService) {
                SequenceDatabaseSuperService sdService = (SequenceDatabaseSuperService)service;
                if(!sdService.isSetUp()) {
                    continue;
                }
                // Registration doubles as the filter: services that support no query type are left
                // out of the combo.
                if (!typeRegistry.registerService(sdService)) {
                    continue;
                }
                String serviceID = sdService.getUniqueID();
                // The value's name is the unique ID, which later lookups use as the service key.
                Options.OptionValue serviceOptionValue = new Options.OptionValue(serviceID, sdService.getName());
                if(serviceID.equals("Custom BLAST")) {
                    blastValue = serviceOptionValue;
                }
                serviceValues.add(serviceOptionValue);
            }
        }

        // With no usable service the options cannot be built, so construction fails with a message
        // telling the user how to set one up.
        if (serviceValues.isEmpty()) {
            throw new DocumentOperationException("Adding databases is not currently available: No services are set up which support modifying databases.\n\n" +
                    "Select Tools > Add/Remove Databases > Setup Search Services to set up new services.");
        }

        // Prefers the service with the fixed ID checked above; otherwise the first one found.
        if(blastValue != null) {
            defaultValue = blastValue;
        } else {
            defaultValue = serviceValues.get(0);
        }
    }
}
