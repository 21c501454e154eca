/*
 * Builds the database rows of a sequence search combo box, one list per query type, from a map of
 * super-services to their databases. Every super-service adds one group per query type. A group is
 * a disabled header row, followed by either a placeholder row or that service's databases sorted
 * by name. The groups are then sorted and joined into one list per query type. The constructor
 * throws when no query type has a usable database. DatabaseSelector reads the lists and the
 * default row through the two getters.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.SequenceDatabaseSuperService;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.Options.OptionValue;
import com.nordedex.plugins.sequenceSearchOperation.ServiceSearchUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class DatabaseChoices {

    /**
     * Fills a query type's group when a set-up service has no database offering a program for that
     * type. The ID carries the header's name, so placeholder rows from different services get
     * different IDs. Like header rows, it is created with false as its last argument, the state
     * that endsDisabled reads.
     */
    private static OptionValue createNoDatabasesOption(final String superServiceId) {
        return new OptionValue("noDatabasesAvailableForService" + superServiceId, "<html>&nbsp;&nbsp;<font size=\"2\">No databases for query</font></html>", "", false);
    }

    /**
     * Sentinel row appended to a query type's list when every group in it ends with a disabled
     * row. DatabaseSelector finds it by reference comparison.
     */
    static final OptionValue NO_DATABASES = new OptionValue("noDatabasesAvailable", "No services support query type");
    /**
     * Last NUCLEOTIDE database row whose label starts with the indented "nr" prefix, or null when
     * no label matches.
     */
    private Options.OptionValue defaultDatabase;
    /**
     * Maps every query type to its joined list of rows, which may end with NO_DATABASES.
     */
    private Map<DatabaseService.SequenceSearchQueryType, List<Options.OptionValue>> queryTypeValues;

    public Options.OptionValue getDefaultDatabase() {
        return defaultDatabase;
    }

    public Map<DatabaseService.SequenceSearchQueryType, List<Options.OptionValue>> getQueryTypeValues() {
        return queryTypeValues;
    }

    /**
     * A null map value marks a super-service that is not set up; a non-null map goes from database
     * ID to database service.
     */
    public DatabaseChoices(Map<SequenceDatabaseSuperService, Map<String, DatabaseService>> tree) throws DocumentOperationException {
        int servicesWithRows = 0;
        // One list of groups per query type. Each super-service appends exactly one group to every
        // list, so getLast() is always the group of the service being processed.
        Map<DatabaseService.SequenceSearchQueryType, LinkedList<List<Options.OptionValue>>> queryTypeOptionGroups = new HashMap<DatabaseService.SequenceSearchQueryType, LinkedList<List<OptionValue>>>();
        for (DatabaseService.SequenceSearchQueryType type : DatabaseService.SequenceSearchQueryType.values()) {
            queryTypeOptionGroups.put(type, new LinkedList<List<OptionValue>>());
        }


        this.defaultDatabase = null;
        for (Map.Entry<SequenceDatabaseSuperService, Map<String, DatabaseService>> serviceToDatabases : tree.entrySet()) {

            Map<String, DatabaseService> databases = serviceToDatabases.getValue();
            SequenceDatabaseSuperService superService = serviceToDatabases.getKey();
            String superServiceName = superService.getName();
            // Pro-only services get the pro-only label form and never the "(Not set up)" suffix,
            // even when their database map is null.
            if (superService.isProOnly()) {
                superServiceName = License.proOnlyName(superServiceName);
            } else {
                if(databases == null) {
                    superServiceName += " (Not set up)";
                }
            }
            final OptionValue superServiceOption = new OptionValue(superService.getUniqueID(), superServiceName, null, false);

            // Both placeholder conditions are the same for every query type, so either all groups
            // get a placeholder or none do.
            if(addSuperServiceRows(queryTypeOptionGroups, databases, superService, superServiceOption)) {
                continue; //A placeholder row was added, there are no databases to list
            }
            // A null database map always leads to a placeholder, so reaching here means the map is
            // non-null.
            assert databases != null;

            for (Map.Entry<String, DatabaseService> dbServiceEntry : databases.entrySet()) {
                DatabaseService databaseService = dbServiceEntry.getValue();
                String id = dbServiceEntry.getKey();
                String label = ServiceSearchUtils.getDatabaseLabel(databaseService);
                for (Map.Entry<DatabaseService.SequenceSearchQueryType, LinkedList<List<Options.OptionValue>>> optionGroups : queryTypeOptionGroups.entrySet()) {
                    // A database is listed under each query type for which it reports at least one
                    // program, so it can appear in several lists.
                    Map<String, String> programs = databaseService.getSequenceSearchPrograms(optionGroups.getKey());
                    if (programs.isEmpty())
                        continue;
                    // Counts rows, not services: a database listed under two query types adds 2.
                    servicesWithRows++;
                    Options.OptionValue option = new Options.OptionValue(id, label);
                    optionGroups.getValue().getLast().add(option);
                    // Later matches overwrite earlier ones, so the last matching row in iteration
                    // order becomes the default.
                    if(optionGroups.getKey() == DatabaseService.SequenceSearchQueryType.NUCLEOTIDE && label.startsWith("<html>&nbsp;&nbsp;nr"))
                        this.defaultDatabase = option;
                }
            }
            //Sort the added options, keeping the service's header row first.
            Comparator<OptionValue> comparator = new Comparator<OptionValue>() {
                public int compare(OptionValue o1, OptionValue o2) {
                    // The header row compares below everything else, so it stays at index 0 after
                    // sorting.
                    if (o1 == superServiceOption) {
                        return Integer.MIN_VALUE;
                    } else if (o2 == superServiceOption) {
                        return Integer.MAX_VALUE;
                    } else {
                        // Sorts by option name, the database ID, ignoring case; the label is not
                        // used.
                        return o1.getName().compareToIgnoreCase(o2.getName());
                    }
                }
            };
            for (LinkedList<List<OptionValue>> typeGroups : queryTypeOptionGroups.values()) {

                final List<OptionValue> group = typeGroups.getLast();

                // A size of 1 means only the header was added, because no database offered a
                // program for this query type.
                if(group.size() == 1) {
                    group.add(createNoDatabasesOption(group.get(0).getName()));
                }
                Collections.sort(group, comparator);
            }
        }

        // Every group starts with its header row, so groups end up ordered by super-service ID,
        // ignoring case. The empty-list branch returns "equal".
        Comparator<List<Options.OptionValue>> busyListsShallPrecede = new Comparator<List<Options.OptionValue>>() {
            public int compare(List<Options.OptionValue> o1, List<Options.OptionValue> o2) {
                if (o1.isEmpty() || o2.isEmpty()) {
                    return 0;
                }
                return o1.get(0).getName().compareToIgnoreCase(o2.get(0).getName());
            }
        };
        boolean allDisabled = true;
        this.queryTypeValues = new HashMap<DatabaseService.SequenceSearchQueryType, List<Options.OptionValue>>();
        for (Map.Entry<DatabaseService.SequenceSearchQueryType, LinkedList<List<Options.OptionValue>>> typeToOptionGroups : queryTypeOptionGroups.entrySet()) {
            final List<List<OptionValue>> optionLists = typeToOptionGroups.getValue();
            // Example: nucleotide groups [A header, A "not set up" placeholder] and [B header, B
            // db]. B's group ends with an enabled row, so capable becomes false, NO_DATABASES is
            // not added and allDisabled becomes false.
            Collections.sort(optionLists, busyListsShallPrecede);
            List<OptionValue> allOptions = new ArrayList<OptionValue>();
            boolean capable = true;
            for (List<OptionValue> optionList : optionLists) {
                allOptions.addAll(optionList);
                // A query type gets NO_DATABASES only if every group ends disabled. With zero
                // groups, capable stays true and the list is just [NO_DATABASES].
                capable &= endsDisabled(optionList);
            }
            if(capable) {
                allOptions.add(NO_DATABASES);
            }else {
                allDisabled = false;
            }
            this.queryTypeValues.put(typeToOptionGroups.getKey(), allOptions);
        }
        // Fails when every query type got NO_DATABASES, or when no database row was added at all.
        // The check is skipped while ServiceSearchUtils.disabled is set.
        if((allDisabled || servicesWithRows == 0) && !ServiceSearchUtils.disabled) {
            throw new DocumentOperationException("No services are available for searching. Please select Tools -> Add/Remove Databases -> Set Up Search Services");
        }
    }

    /**
     * The list must be non-empty. Groups built here always hold at least their header row.
     */
    boolean endsDisabled(List<OptionValue> subCategory) {
        return !subCategory.get(subCategory.size() - 1).isEnabled();
    }

    /**
     * Starts a new group for the service in every query type's list, seeded with the shared header
     * option. Adds a disabled placeholder when the service is pro-only without a pro license, or
     * not set up. Returns true when placeholders were added, telling the caller not to list
     * databases.
     */
    private boolean addSuperServiceRows(Map<DatabaseService.SequenceSearchQueryType, LinkedList<List<Options.OptionValue>>> queryTypeOptionGroups, Map<String, DatabaseService> databases, SequenceDatabaseSuperService superService, final OptionValue superServiceOption) {
        boolean placeholderAdded = false;
        for (final LinkedList<List<OptionValue>> typeGroups : queryTypeOptionGroups.values()) {
            final List<OptionValue> value = new LinkedList<OptionValue>();
            typeGroups.add(value);
            value.add(superServiceOption);
            if (superService.isProOnly() && !License.isProVersion()) {
                value.add(new OptionValue("proOnly" + superServiceOption.getName(), "<html>&nbsp;&nbsp;<font size=\"2\">Database restricted - no active license</font></html>", null, false));
                placeholderAdded = true;
            } else if(databases == null){
                value.add(new OptionValue("notSetUp" + superServiceOption.getName(), "<html>&nbsp;&nbsp;<font size=\"2\">Click Add/Remove Databases for setup</font></html>", null, false));
                placeholderAdded = true;
            }
        }
        return placeholderAdded;
    }
}
