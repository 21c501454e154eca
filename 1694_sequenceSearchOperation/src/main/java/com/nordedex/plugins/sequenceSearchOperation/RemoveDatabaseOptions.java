/*
 * Builds the options panel for removing a database: one combo box listing every search service
 * that SearchServiceUtils reports. Each entry is labelled with the service name and, when it has a
 * super service, that name in parentheses, e.g. "Name (Super)". When no entries are found, a
 * disabled placeholder is shown and verifyOptionsAreValid rejects it.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RemoveDatabaseOptions extends Options {

    private final ComboBoxOption<OptionValue> databaseOption;

    /**
     * Sentinel entry, compared by identity in the constructor and in verifyOptionsAreValid.
     */
    private static final OptionValue NO_DATABASES_VALUE = new OptionValue("noDatbases", "No databases available");
    public RemoveDatabaseOptions() {
        super(RemoveDatabaseOptions.class);
        Map<String, SearchServiceUtils.ServiceEntry> serviceMap = SearchServiceUtils.getSearchServices();
        List<OptionValue> options = new ArrayList<OptionValue>();
        for(Map.Entry<String, SearchServiceUtils.ServiceEntry> searchServiceEntry:serviceMap.entrySet()){
            //databases combo box
            DatabaseService service = searchServiceEntry.getValue().getSearchService();
            // Entries with no search service are skipped and never appear in the list.
            if (service == null) {
                continue;
            }
            String serviceName = service.getName();
            if(searchServiceEntry.getValue().getSuperService()!= null)
            {
                serviceName+= " ("+searchServiceEntry.getValue().getSuperService().getName()+")";
            }
            // Stores the map key as the option's name; getSelectedDatabase later passes it to
            // PluginUtilities.getGeneiousService to look the service up again.
            options.add(new OptionValue(searchServiceEntry.getKey(), serviceName));
        }
        if(options.isEmpty()) {
            options.add(NO_DATABASES_VALUE);
        }
        // The first entry is the default; after the placeholder step the list is never empty, so
        // get(0) is always valid.
        databaseOption = addComboBoxOption("database", "Database:", options,options.get(0));
        if(options.get(0) == NO_DATABASES_VALUE) {
            databaseOption.setEnabled(false);
        }
        
    }

    @Override
    public String verifyOptionsAreValid() {
        if(databaseOption.getValue() == NO_DATABASES_VALUE) {
            return "There are no databases available to be removed";
        }
        return null;
    }

    DatabaseService getSelectedDatabase(){
        return (DatabaseService)PluginUtilities.getGeneiousService(databaseOption.getValue().getName());

    }
}
