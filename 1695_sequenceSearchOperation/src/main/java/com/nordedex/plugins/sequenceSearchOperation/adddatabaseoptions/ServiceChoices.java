/*
 * Collects the Geneious services that can hold sequence databases, for the service combo box. A
 * service is listed only if it resolves by its ID, is set up, and registers options for at least
 * one query type. Building the choices therefore also fills the registry. The service with ID
 * "Custom BLAST" is the default when present, otherwise the first listed one. If none qualifies,
 * the constructor throws with setup instructions.
 */
package com.nordedex.plugins.sequenceSearchOperation.adddatabaseoptions;

import com.nordedex.geneious.publicapi.databaseservice.SequenceDatabaseSuperService;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.util.ArrayList;
import java.util.List;

class ServiceChoices {

    private final List<Options.OptionValue> values = new ArrayList<Options.OptionValue>();
    private final Options.OptionValue defaultValue;

    List<Options.OptionValue> getValues() {
        return values;
    }

    Options.OptionValue getDefaultValue() {
        return defaultValue;
    }

    ServiceChoices(DatabaseTypeRegistry typeRegistry) throws DocumentOperationException {
        Options.OptionValue customBlastService = null;
        for(GeneiousService service : PluginUtilities.getGeneiousServices()) {
            if(!(service instanceof SequenceDatabaseSuperService)) continue;
            // Skips services whose unique ID does not resolve back to a registered service.
            if(PluginUtilities.getGeneiousService(service.getUniqueID()) == null) continue;
            SequenceDatabaseSuperService databaseService = (SequenceDatabaseSuperService)service;
            // Because && short-circuits, services that are not set up are never registered in the
            // registry.
            if(databaseService.isSetUp() && typeRegistry.addService(databaseService)) {
                String serviceID = databaseService.getUniqueID();
                // The value name is the unique ID, so AddDatabaseOptions can look the service up
                // again from the combo value.
                Options.OptionValue value = new Options.OptionValue(serviceID, databaseService.getName());

                if(serviceID.equals("Custom BLAST")) {
                    customBlastService = value;
                }

                values.add(value);
            }
        }
        if(values.isEmpty()) {
            throw new DocumentOperationException("<html><b>Custom BLAST has not been set up.</b><br><br>Before creating custom databases you must first install BLAST by going to <i>Tools > Add/Remove Databases > Set Up BLAST Services</i>.");
        }
        // Falls back to the first listed service when no "Custom BLAST" service qualified.
        defaultValue = customBlastService == null ? values.get(0) : customBlastService;
    }
}
