/*
 * Holds a fixed table of four query types, each pairing a selection type, a query type, a
 * sequence-or-alignment flag, a label and a key suffix. Services are registered one by one. Each
 * entry keeps the add-database options of every service that can modify databases of its type. The
 * options panel uses the table for the type combo values, for attaching and finding per-service
 * child options, and for checking a service against the selected documents' type.
 */
package com.nordedex.plugins.sequenceSearchOperation.adddatabaseoptions;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.SequenceDatabaseSuperService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceSearchOperation.SelectionType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps track of which options and OptionValues correspond to which query types.
 */
class DatabaseTypeRegistry {
    private final List<QueryTypeEntry> entries;
    private final List<Options.OptionValue> allValues;
    /**
     * Only the entries flagged as sequences: nucleotide and protein.
     */
    private final List<Options.OptionValue> sequenceValues;

    DatabaseTypeRegistry() {
        entries = new ArrayList<QueryTypeEntry>();
        entries.add(new QueryTypeEntry(SelectionType.ALL_NUCLEOTIDE, DatabaseService.SequenceSearchQueryType.NUCLEOTIDE, true, "Nucleotide", "Nucleotide"));
        entries.add(new QueryTypeEntry(SelectionType.ALL_PROTEIN, DatabaseService.SequenceSearchQueryType.PROTEIN, true, "Protein", "Protein"));
        entries.add(new QueryTypeEntry(SelectionType.ALL_NUCLEOTIDE_ALIGNMENTS, DatabaseService.SequenceSearchQueryType.NUCLEOTIDE_ALIGNMENT, false, "Nucleotide Alignments", "NucleotideAlignment"));
        entries.add(new QueryTypeEntry(SelectionType.ALL_PROTEIN_ALIGNMENTS, DatabaseService.SequenceSearchQueryType.PROTEIN_ALIGNMENT, false, "Protein Alignments", "ProteinAlignment"));

        allValues = new ArrayList<Options.OptionValue>();
        sequenceValues = new ArrayList<Options.OptionValue>();
        // Both lists keep table order, so index 0 is always the nucleotide value.
        for(QueryTypeEntry entry : entries) {
            Options.OptionValue optionValue = entry.optionValue;
            allValues.add(optionValue);
            if(entry.isSequence) {
                sequenceValues.add(entry.optionValue);
            }
        }        
    }

    List<Options.OptionValue> getValues() {
        return allValues;
    }

    List<Options.OptionValue> getSequenceValues() {
        return sequenceValues;
    }

    boolean registerService(SequenceDatabaseSuperService service) {
        boolean result = false;
        for(QueryTypeEntry entry : entries) {
            // The non-short-circuit |= lets every entry record options. The result is true when
            // the service supports at least one type: a protein-only service returns true with one
            // stored set.
            result |= entry.addOptionsFor(service);
        }
        return result;
    }

    Options.OptionValue getDefaultType() {
        return allValues.get(0);
    }

    /**Gets an option which describes the type of document selected.
     * @param count Number of documents selected
     * @return The option or <code>null</code> if unrecognised.*/
    SelectedDocumentsOption getSelectionOption(SelectionType selectionType, int count) {
        for (QueryTypeEntry entry : entries) {
            if (selectionType == entry.selectionType) {
                // For 3 protein-selection documents the label reads "Use 3 selected sequences",
                // and alignment types say "alignments". Selection types without an entry, such as
                // a mixture, fall through to null.
                String label = "Use " + count + " selected " + (entry.isSequence ? "sequences" : "alignments");
                return new SelectedDocumentsOption(entry.optionValue, label, true);
            }
        }
        return null;
    }

    Options getServiceOptions(Options.OptionValue value, String serviceID) {
        for(QueryTypeEntry entry : entries) {
            // Uses reference comparison, so value must be one of this registry's own OptionValue
            // objects. Returns null for an unknown value or for a service not registered for that
            // type.
            if(value == entry.optionValue) {
                return entry.optionsByService.get(serviceID);
            }
        }
        return null;
    }

    void addAllChildOptions(Options parentOptions) {
        for(QueryTypeEntry entry : entries) {
            for(Map.Entry<String, Options> serviceEntry : entry.optionsByService.entrySet()) {
                // A service may have returned null options for a supported type; those are
                // skipped.
                if(serviceEntry.getValue() == null) {
                    continue;
                }
                // Service ID plus suffix keeps keys distinct when one service supports several
                // types. Each set starts hidden, and the panel's type listener shows one at a
                // time.
                parentOptions.addChildOptions(serviceEntry.getKey() + entry.keySuffix, "", "", serviceEntry.getValue());
                serviceEntry.getValue().setVisible(false);
            }
        }
    }

    String verifyService(Options.OptionValue value, SequenceDatabaseSuperService service) {
        for(QueryTypeEntry entry : entries) {
            if(value == entry.optionValue) {
                // The message uses the entry's label, e.g. ending in "adding Protein Alignments".
                // Null means the service supports the type or the value is unknown.
                if(!service.supportsModifyingDatabases(entry.queryType)) {
                    return "The selected service does not support adding " + entry.optionValue.getLabel();
                }
            }
        }
        return null;
    }

    /**
     * One row of the table, plus the per-service options collected for its query type.
     */
    private class QueryTypeEntry {
        private final SelectionType selectionType;
        private final DatabaseService.SequenceSearchQueryType queryType;
        private final boolean isSequence;
        private final Map<String, Options> optionsByService;
        private final Options.OptionValue optionValue;
        private final String keySuffix;

        QueryTypeEntry(SelectionType selectionType, DatabaseService.SequenceSearchQueryType queryType, boolean isSequence, String label, String keySuffix) {
            this.selectionType = selectionType;
            this.queryType = queryType;
            this.isSequence = isSequence;
            // The value's name is the enum constant name, which lets callers map it back with
            // valueOf.
            this.optionValue = new Options.OptionValue(queryType.name(), label);
            this.keySuffix = keySuffix;
            optionsByService = new HashMap<String, Options>();
        }

        boolean addOptionsFor(SequenceDatabaseSuperService service) {
            if(service.supportsModifyingDatabases(queryType)) {
                String serviceID = service.getUniqueID();
                Options options = service.getAddDatabaseOptions(queryType);
                // Keyed by unique ID; registering the same service again replaces its earlier
                // options.
                optionsByService.put(serviceID, options);
                return true;
            } else {
                return false;
            }
        }
    }
}
