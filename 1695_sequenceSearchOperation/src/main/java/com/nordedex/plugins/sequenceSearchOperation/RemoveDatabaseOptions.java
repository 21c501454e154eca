/*
 * Builds a combo box of removable databases, grouped by super service and sorted by label within
 * each group. It confirms deletion during validation and exposes the selection to
 * RemoveDatabaseOperation. Databases come from SearchServices and are listed only if their super
 * service can modify databases for at least one query type. If none qualify, a single placeholder
 * is shown and validation rejects it.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.SequenceDatabaseSuperService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class RemoveDatabaseOptions extends Options {
    /**
     * Database values are named by service unique ID, which getSelectedService resolves; group
     * headers are named by the super service name.
     */
    private final ComboBoxOption<OptionValue> databaseOption;
    private static final OptionValue NO_DATABASES_OPTION = new OptionValue("noDatbases", "No databases available");
    /**
     * This is set only in verifyOptionsAreValid and read by RemoveDatabaseOperation after
     * validation.
     */
    private boolean cancelled = false;

    public RemoveDatabaseOptions() {
        super(RemoveDatabaseOptions.class);

        Map<String, SearchServices.ServiceEntry> searchableService = SearchServices.getSearchableServices();
        List<OptionValue> optionValues = new ArrayList<OptionValue>();

        Multimap<SequenceDatabaseSuperService, OptionValue> databasesByParent = ArrayListMultimap.create();
        for(Map.Entry<String, SearchServices.ServiceEntry> serviceEntryEntry : searchableService.entrySet()) {
            DatabaseService databaseService = serviceEntryEntry.getValue().getDatabaseService();
            // Entries without a database service are skipped entirely.
            if(databaseService != null) {
                SequenceDatabaseSuperService superService = serviceEntryEntry.getValue().getSuperService();
                if(supportsRemoval(superService)) {
                    databasesByParent.put(serviceEntryEntry.getValue().getSuperService(), new OptionValue(serviceEntryEntry.getKey(), SearchServices.getServiceLabel(databaseService)));
                }
            }
        }
        if(databasesByParent.isEmpty()) {
            optionValues.add(NO_DATABASES_OPTION);
        }
        else {
            // Groups follow the multimap's key order, which is not sorted.
            for(Map.Entry<SequenceDatabaseSuperService, Collection<OptionValue>> entry : databasesByParent.asMap().entrySet()) {
                SequenceDatabaseSuperService superService = entry.getKey();
                if(superService != null) {
                    // Each group opens with an entry named after its super service, built with an
                    // empty description and the false flag, ahead of that group's databases.
                    optionValues.add(new OptionValue(superService.getName(), superService.getName(), "", false));
                }
                List<OptionValue> databases = new ArrayList<OptionValue>(entry.getValue());
                // Sorting within a group ignores case, so labels "beta", "Alpha" and "gamma" come
                // out as "Alpha", "beta", "gamma".
                Collections.sort(databases, new Comparator<OptionValue>() {
                    public int compareByLabel(OptionValue o, OptionValue o2) {
                        return o.getLabel().compareToIgnoreCase(o2.getLabel());
                    }

                    @Override
                    public int compare(OptionValue o, OptionValue o1) {
                        return compareByLabel(o, o1);
                    }
                });
                optionValues.addAll(databases);
            }
        }
        // The default is the first value: either the placeholder or the first group's header.
        databaseOption = addComboBoxOption("database", "Database:", optionValues, optionValues.get(0));
        if(optionValues.isEmpty()) {
            databaseOption.setEnabled(false);
        }
    }

    private boolean supportsRemoval(SequenceDatabaseSuperService superService) {
        // This is true if any SequenceSearchQueryType allows modification, and false if none does.
        for (DatabaseService.SequenceSearchQueryType sequenceSearchQueryType : DatabaseService.SequenceSearchQueryType.values()) {
            if (superService.supportsModifyingDatabases(sequenceSearchQueryType)) {
                return true;
            }
        }
        return false;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public String verifyOptionsAreValid() {
        // Identity comparison works because the placeholder is the single static instance.
        if(databaseOption.getValue() == NO_DATABASES_OPTION) {
            return "There are no databases available to be removed";
        }
        // Non-interactive runs skip the dialog, so cancelled stays false and deletion proceeds.
        if(!PrivateApiUtilities.isNonInteractive()) {
            String deleteText = "Delete Database";
            // Any answer other than the delete button, including closing the dialog, sets
            // cancelled. The method still returns null, so the operation runs and sees the flag.
            if(!deleteText.equals(Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{deleteText, "Cancel"}, "Confirm Delete", getPanel(), Dialogs.DialogIcon.WARNING), "<html><b>Are you sure you want to delete this database?</b><br><br>This operation cannot be undone and if the database is on a server it will be removed for all other users.</html>"))) {
                cancelled = true;
            }
        }
        return null;
    }

    DatabaseService getSelectedService() {
        // The service is looked up by the option's name, the unique ID, and the cast expects it to
        // be a DatabaseService.
        return (DatabaseService)PluginUtilities.getGeneiousService(databaseOption.getValue().getName());
    }
}
