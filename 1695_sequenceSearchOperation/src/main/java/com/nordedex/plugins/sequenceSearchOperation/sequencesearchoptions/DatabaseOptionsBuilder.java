/*
 * Builds the database choices for a sequence search as one flattened option list per query type,
 * plus an optional default choice. For each super service that is set up, addEntryToGroups appends
 * a group to every query type's list, headed by the service option. Databases with search programs
 * for a query type are then added to the group just appended, and that group is sorted. Afterwards
 * the groups are ordered by header name and concatenated. The constructor throws when no usable
 * database remains, unless SearchServices.disabled is set.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.SequenceDatabaseSuperService;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceSearchOperation.SearchServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Results are read through the two getters; both fields are assigned only in the constructor.
 */
class DatabaseOptionsBuilder {

    /**
     * Placeholder appended to a group whose service has no database for a query type; the header's
     * name is used as a suffix so each service gets its own placeholder.
     */
    private static Options.OptionValue createNoDatabasesOption(String serviceName) {
        return new Options.OptionValue("noDatabasesAvailableForService" + serviceName, "<html>&nbsp;&nbsp;<span style=\"font-size:80%\">No databases for query</span></html>", "", false);
    }

    /**
     * Appended once after a query type's groups when none of them ends in an enabled option,
     * including when the query type has no groups at all.
     */
    static final Options.OptionValue noDatabasesAvailable = new Options.OptionValue("noDatabasesAvailable", "No services support query type");

    /**
     * Set while a service's databases are scanned, before that service's groups are sorted, so the
     * comparator can place it directly after the header; if several databases match, the last one
     * scanned wins, and it stays null if none matches.
     */
    private Options.OptionValue defaultOption;
    private Map<DatabaseService.SequenceSearchQueryType, List<Options.OptionValue>> optionsByQueryType;

    public Options.OptionValue getDefaultOption() {
        return defaultOption;
    }

    public Map<DatabaseService.SequenceSearchQueryType, List<Options.OptionValue>> getOptionsByQueryType() {
        return optionsByQueryType;
    }

    public DatabaseOptionsBuilder(final Map<SequenceDatabaseSuperService, Map<String, DatabaseService>> databasesByService) throws DocumentOperationException {
        boolean exists = false;
        // Local working map that shadows the field: each query type maps to a list of groups, with
        // one group appended per service in the service map's iteration order.
        Map<DatabaseService.SequenceSearchQueryType, LinkedList<List<Options.OptionValue>>> optionsByQueryType = new HashMap<DatabaseService.SequenceSearchQueryType, LinkedList<List<Options.OptionValue>>>();
        for (DatabaseService.SequenceSearchQueryType queryType : DatabaseService.SequenceSearchQueryType.values()) {   //one list of groups for each query type
            optionsByQueryType.put(queryType, new LinkedList<List<Options.OptionValue>>());
        }
        this.defaultOption = null;
        for (Map.Entry<SequenceDatabaseSuperService, Map<String, DatabaseService>> superServiceIteratorEntry : databasesByService.entrySet()) {
            Map<String, DatabaseService> databases = superServiceIteratorEntry.getValue();
            SequenceDatabaseSuperService superService = superServiceIteratorEntry.getKey();
            // A service that is not set up gets no group at all, unlike one whose databases map is
            // null, which gets a disabled group.
            if (!superService.isSetUp())
                continue;
            String serviceName = superService.getName();
            // The pro-only label takes precedence, so a pro-only service never gets the "(Not set
            // up)" suffix.
            if (superService.isProOnly())
                serviceName = License.proOnlyName(serviceName);
            else if (databases == null)
                serviceName += " (Not set up)";

            final Options.OptionValue superServiceOption = new Options.OptionValue(superService.getUniqueID(), serviceName, null, false);
            // True means every group just appended already holds a disabled note (no license, or
            // no databases), so this service's databases are skipped.
            boolean notSetUp = addEntryToGroups(optionsByQueryType, databases, superService, superServiceOption);


            if (notSetUp)
                continue;

            // databases cannot be null here, because addEntryToGroups returns true whenever it is
            // null.
            assert databases != null; //as it wasn't disabled

            //we will create a comparator for these options.  Need to do after this loop
            for (Map.Entry<String, DatabaseService> databaseIteratorEntry : databases.entrySet()) {
                DatabaseService database = databaseIteratorEntry.getValue();
                String databaseIdentifier = databaseIteratorEntry.getKey();
                String databaseName = SearchServices.getServiceLabel(database);

                for (Map.Entry<DatabaseService.SequenceSearchQueryType, LinkedList<List<Options.OptionValue>>> queryTypeIteratorEntry : optionsByQueryType.entrySet()) {
                    // A database is listed under each query type it has search programs for, so
                    // the same identifier can appear in several lists.
                    if (!database.getSequenceSearchPrograms(queryTypeIteratorEntry.getKey()).isEmpty()) {
                        exists = true;
                        Options.OptionValue entry = new Options.OptionValue(databaseIdentifier, databaseName);
                        // getLast is the group that addEntryToGroups appended for this service
                        // just above.
                        queryTypeIteratorEntry.getValue().getLast().add(entry);
                        if (queryTypeIteratorEntry.getKey() == DatabaseService.SequenceSearchQueryType.NUCLEOTIDE && database.getName().startsWith("Nucleotide collection")) {
                            defaultOption = entry;
                        }
                    }
                }
            }



            //want to sort this group
            Comparator<Options.OptionValue> comparator = new Comparator<Options.OptionValue>() {
                // Header first, then the default option, then the rest by label ignoring case;
                // e.g. header H, default D and databases "beta" and "Alpha" sort as H, D, Alpha,
                // beta.
                public int compareOptions(Options.OptionValue o1, Options.OptionValue o2) {
                    if (o1.equals(superServiceOption))
                        return Integer.MIN_VALUE;
                    if (o2.equals(superServiceOption))
                        return Integer.MAX_VALUE;
                    if (o1.equals(defaultOption))
                        return Integer.MIN_VALUE + 1;
                    if (o2.equals(defaultOption))
                        return Integer.MAX_VALUE - 1;
                    return o1.getLabel().compareToIgnoreCase(o2.getLabel());
                }

                public int compare(Options.OptionValue o, Options.OptionValue o1) {
                    return compareOptions(o, o1);
                }
            };
            // Only the last group of each list, this service's group, is sorted here; groups of
            // earlier services were sorted on their own pass.
            for (LinkedList<List<Options.OptionValue>> list : optionsByQueryType.values()) {
                List<Options.OptionValue> last = list.getLast();
                // Size 1 means no database of this service supports the query type, so the
                // placeholder becomes the group's last entry and isGroupDisabled sees it.
                if (last.size() == 1) { //i.e. only contains super service option
                    last.add(createNoDatabasesOption(last.get(0).getName()));
                }
                Collections.sort(last, comparator);
            }
        }


        // Orders groups by the header's name, which is the service's unique ID rather than its
        // label, ignoring case.
        Comparator<List<Options.OptionValue>> groupComparator = new Comparator<List<Options.OptionValue>>() {
            public int compareGroups(List<Options.OptionValue> o1, List<Options.OptionValue> o2) {
                if (o1.isEmpty() || o2.isEmpty())
                    return 0;
                else
                    return o1.get(0).getName().compareToIgnoreCase(o2.get(0).getName());
            }

            public int compare(List<Options.OptionValue> o, List<Options.OptionValue> o1) {
                return compareGroups(o, o1);
            }
        };

        boolean allQueryTypesAreDisabled = true;
        this.optionsByQueryType = new HashMap<DatabaseService.SequenceSearchQueryType, List<Options.OptionValue>>();
        for (Map.Entry<DatabaseService.SequenceSearchQueryType, LinkedList<List<Options.OptionValue>>> iteratorEntry : optionsByQueryType.entrySet()) {
            Collections.sort(iteratorEntry.getValue(), groupComparator);   //sort by the name of each group's first option
            List<Options.OptionValue> flattenedList = new ArrayList<Options.OptionValue>();
            boolean allDisabled = true;
            for (List<Options.OptionValue> group : iteratorEntry.getValue()) {
                flattenedList.addAll(group);
                // allDisabled starts true, so a query type with no groups also ends with
                // noDatabasesAvailable.
                allDisabled &= isGroupDisabled(group);
            }
            if (allDisabled)
                flattenedList.add(noDatabasesAvailable);
            else
                allQueryTypesAreDisabled = false;
            this.optionsByQueryType.put(iteratorEntry.getKey(), flattenedList);
        }
        // Parsed as (!allQueryTypesAreDisabled && exists) || SearchServices.disabled: it succeeds
        // when some query type has an enabled group and some database offered any search program,
        // or when searching is disabled.
        if (!allQueryTypesAreDisabled && exists || SearchServices.disabled) {
            return;
        }
        throw new DocumentOperationException("No services are available for searching. Please select Tools -> Add/Remove Databases -> Set Up Search Services");
    }

    /**
     * Judges a group only by its last option; an empty list would throw, but each group built here
     * starts with its header.
     */
    boolean isGroupDisabled(List<Options.OptionValue> options) {
        return !options.get(options.size()-1).isEnabled();
    }

    /**
     * Appends a new group to every query type's list, each starting with superServiceOption, and
     * returns true if it added a disabled note to them.
     */
    private boolean addEntryToGroups(Map<DatabaseService.SequenceSearchQueryType, LinkedList<List<Options.OptionValue>>> optionsByQueryType, Map<String, DatabaseService> serviceDatabases, SequenceDatabaseSuperService superService, Options.OptionValue superServiceOption) {
        boolean disabled = false;
        for (LinkedList<List<Options.OptionValue>> list : optionsByQueryType.values()) {
            List<Options.OptionValue> optionList = new LinkedList<Options.OptionValue>();
            list.add(optionList);
            optionList.add(superServiceOption);
            // The continue makes the missing-license note replace the not-set-up note for
            // unlicensed pro-only services.
            if (superService.isProOnly() && !License.isProVersion()) {
                optionList.add(new Options.OptionValue("proOnly"+superServiceOption.getName(), "<html>&nbsp;&nbsp;<span style=\"font-size:80%\">Database restricted - no active license</span></html>", null, false));
                disabled = true;
                continue;
            }
            if (serviceDatabases == null) {
                optionList.add(new Options.OptionValue("notSetUp"+superServiceOption.getName(), "<html>&nbsp;&nbsp;<span style=\"font-size:80%\">Click Add/Remove Databases for setup</span></html>", null, false));
                disabled = true;
            }
        }
        return disabled;
    }
}
