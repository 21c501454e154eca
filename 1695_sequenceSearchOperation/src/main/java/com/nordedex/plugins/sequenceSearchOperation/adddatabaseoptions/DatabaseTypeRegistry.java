/*
 * Holds the four query types a database can be built for, each with its display value, whether it
 * is a sequence type, and the add-database options each service supplies for it. ServiceChoices
 * registers services through addService. AddDatabaseOptions then reads the value lists, attaches
 * the collected options as hidden child options and looks up the options for a chosen type and
 * service. Lookups compare option values by identity, so callers must pass the OptionValue objects
 * this registry created.
 */
package com.nordedex.plugins.sequenceSearchOperation.adddatabaseoptions;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.SequenceDatabaseSuperService;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Used for finding which database options and which services are suitable given the type of database we want to create.
 *
 */
class DatabaseTypeRegistry {

    private final List<QueryTypeEntry> queryTypes = new ArrayList<QueryTypeEntry>();
    private final List<Options.OptionValue> allValues;
    /**
     * Only the sequence types, Nucleotide and Protein; these are the types offered when building
     * from a file.
     */
    private final List<Options.OptionValue> supportedValues;


    private class QueryTypeEntry {
        private final DatabaseService.SequenceSearchQueryType queryType;
        private final boolean isSequence;
        /**
         * Keyed by service unique ID; a value may be null when the service returns no options for
         * this type.
         */
        private final Map<String, Options> optionsByService;
        private final Options.OptionValue optionValue;
        /**
         * Appended to the service ID to give each child options block a distinct name per type.
         */
        private final String optionSuffix;

        QueryTypeEntry(DatabaseService.SequenceSearchQueryType queryType, boolean isSequence, String name, String optionSuffix) {
            this.queryType = queryType;
            this.isSequence = isSequence;
            this.optionValue = new Options.OptionValue(queryType.name(), name);
            this.optionSuffix = optionSuffix;
            optionsByService = new HashMap<String, Options>();
        }

        /**
         * Registers the service's options only if it can modify databases of this type, and
         * reports whether it did.
         */
        boolean addServiceOptions(SequenceDatabaseSuperService service) {
            if(service.supportsModifyingDatabases(queryType)) {
                String serviceId = service.getUniqueID();
                optionsByService.put(serviceId, service.getAddDatabaseOptions(queryType));
                return true;
            }
            return false;
        }
    }

    DatabaseTypeRegistry() {
        // Order matters: the first entry, Nucleotide, is what getDefaultValue returns.
        queryTypes.add(new QueryTypeEntry(DatabaseService.SequenceSearchQueryType.NUCLEOTIDE, true, "Nucleotide", "Nucleotide"));
        queryTypes.add(new QueryTypeEntry(DatabaseService.SequenceSearchQueryType.PROTEIN, true, "Protein", "Protein"));
        queryTypes.add(new QueryTypeEntry(DatabaseService.SequenceSearchQueryType.NUCLEOTIDE_ALIGNMENT, false, "Nucleotide Alignments", "NucleotideAlignment"));
        queryTypes.add(new QueryTypeEntry(DatabaseService.SequenceSearchQueryType.PROTEIN_ALIGNMENT, false, "Protein Alignments", "ProteinAlignment"));

        allValues = new ArrayList<Options.OptionValue>();
        supportedValues = new ArrayList<Options.OptionValue>();
        for(QueryTypeEntry entry : queryTypes) {
            Options.OptionValue value = entry.optionValue;
            allValues.add(value);
            if(entry.isSequence) {
                supportedValues.add(entry.optionValue);
            }
        }
    }

    List<Options.OptionValue> getAllValues() {
        return allValues;
    }

    List<Options.OptionValue> getSupportedValues() {
        return supportedValues;
    }

    boolean addService(SequenceDatabaseSuperService service) {
        boolean addingService = false;
        for(QueryTypeEntry entry : queryTypes) {
            // The non-short-circuit |= lets every type register the service; the result is true if
            // any type accepted it.
            addingService |= entry.addServiceOptions(service);
        }
        return addingService;
    }

    Options.OptionValue getDefaultValue() {
        return allValues.get(0);
    }

    /**
     * A null or unknown type returns null. For example, PROTEIN with 3 selected documents gives
     * the label "Use 3 selected sequences".
     */
    SelectedDocumentsOption selectionFor(DatabaseService.SequenceSearchQueryType type, int selectedCount) {
        if(type == null) return null;
        for(QueryTypeEntry entry : queryTypes) {
            if(type == entry.queryType) {
                String name = "Use " + selectedCount + " selected " + (entry.isSequence ? "sequences" : "alignments");
                return new SelectedDocumentsOption(entry.optionValue, name, true);
            }
        }
        return null;
    }

    Options getOptionsFor(Options.OptionValue type, String service) {
        for(QueryTypeEntry entry : queryTypes) {
            // Matched by identity, so only values taken from this registry are found.
            if(type == entry.optionValue) {
                Options options = entry.optionsByService.get(service);
                return options;
            }
        }
        return null;
    }

    void addAllChildOptions(Options optionsToAddTo) {
        for(QueryTypeEntry entry : queryTypes) {
            for(Map.Entry<String, Options> optionsEntry : entry.optionsByService.entrySet()) {
                // Services that returned null options are skipped. A child name is the service ID
                // plus the suffix, for example an ID followed by "ProteinAlignment".
                if(optionsEntry.getValue() == null) continue;
                optionsToAddTo.addChildOptions(optionsEntry.getKey() + entry.optionSuffix, "", "", optionsEntry.getValue());
                optionsEntry.getValue().setVisible(false);
            }
        }
    }

    String getUnsupportedMessage(Options.OptionValue value, SequenceDatabaseSuperService service) {
        for(QueryTypeEntry entry : queryTypes) {
            // Returns null when the service supports the type or the value matches no entry.
            if(value == entry.optionValue && !service.supportsModifyingDatabases(entry.queryType)) {
                return "The selected service does not support adding " + entry.optionValue.getLabel();
            }
        }
        return null;
    }
}
