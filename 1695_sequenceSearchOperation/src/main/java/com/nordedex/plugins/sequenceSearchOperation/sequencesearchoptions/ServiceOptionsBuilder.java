/*
 * Converts a map of super services to their databases into one flat combo list per query type. In
 * each list, a disabled service header is followed by that service's indented HTML database
 * entries, or by a disabled placeholder. Service blocks are sorted by header name, and entries
 * within a block by name with the header first. noDatabasesOption is appended when every block of
 * a query type ends in a placeholder. An exception is raised when no query type is usable, unless
 * the registry is disabled.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService.SequenceSearchQueryType;
import com.nordedex.geneious.publicapi.databaseservice.SequenceDatabaseSuperService;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options.OptionValue;
import com.nordedex.plugins.sequenceSearchOperation.SearchServiceRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class ServiceOptionsBuilder {
    /** Used to indicate a service supports no databases for a query type */
    private static final OptionValue noDatabasesForServiceOption = new OptionValue("noDatabasesAvailableForService",
            "<html>&nbsp;&nbsp;<font size=\"2\">No databases for query</font></html>", "", false);

    /** Used to indicate a query type is not supported by any services */
    static final OptionValue noDatabasesOption = new OptionValue("noDatabasesAvailable", "No services support query type");

    /** Used to indicate a service is not set up */
    private static final OptionValue notSetUpOption = new OptionValue("notSetUp",
            "<html>&nbsp;&nbsp;<font size=\"2\">Click Add/Remove Databases for setup</font></html>", null, false);

    /**
     * The nucleotide database whose label starts with "nr"; with several such databases the last
     * one visited wins, and a name like "nrdb" also matches.
     */
    private OptionValue defaultOption;
    /**
     * Keyed by every SequenceSearchQueryType value, each list containing all service blocks in
     * order.
     */
    private Map<SequenceSearchQueryType, List<OptionValue>> optionsByQueryType;

    /** Returns the default selected service and database. This may be null */
    public OptionValue getDefaultOption() {
        return defaultOption;
    }

    /** Returns a map of lists of options for each query type. */
    public Map<SequenceSearchQueryType, List<OptionValue>> getOptionsByQueryType() {
        return optionsByQueryType;
    }

    /**
     * Creates a ServiceOptionsBuilder for servicesMap
     *
     * @param servicesMap map providing setup status and references to for all services available to search. Mapping
     *                    of superService--> map of databaseID --> DatabaseService. If the superService is not set up
     *                    the map will be null.
     * @throws DocumentOperationException if no services are available for searching.
     */
    @SuppressWarnings("ConstantConditions")
    public ServiceOptionsBuilder(Map<SequenceDatabaseSuperService, Map<String, DatabaseService>> servicesMap)
            throws DocumentOperationException {
        // Becomes true once any database offers a program for any query type.
        boolean hasServices = false;
        // Per query type, a list of per-service blocks; each service appends exactly one block to
        // every query type, so getLast always means the current service's block.
        Map<SequenceSearchQueryType, LinkedList<List<OptionValue>>> allServiceHeaders = new HashMap<
                SequenceSearchQueryType, LinkedList<List<OptionValue>>>();
        for(SequenceSearchQueryType queryType : SequenceSearchQueryType.values()) {
            allServiceHeaders.put(queryType, new LinkedList<List<OptionValue>>());
        }
        defaultOption = null;
        for(Map.Entry<SequenceDatabaseSuperService, Map<String, DatabaseService>> entry : servicesMap.entrySet()) {
            Map<String, DatabaseService> serviceDatabases = entry.getValue();

            SequenceDatabaseSuperService service = entry.getKey();
            String serviceName = service.getName();
            // The pro-only name takes precedence over the "(Not set up)" suffix.
            if(service.isProOnly()) {
                serviceName = License.proOnlyName(serviceName);
            } else if(serviceDatabases == null) {
                serviceName += " (Not set up)";
            }
            final OptionValue serviceOption = new OptionValue(service.getUniqueID(), serviceName, null, false);

            // True means every block for this service got a placeholder, so its databases are not
            // listed.
            if(addServiceEntry(allServiceHeaders, serviceDatabases, service, serviceOption)) {
                continue;
            }
            assert serviceDatabases != null;
            for(final Map.Entry<String, DatabaseService> databaseEntry : serviceDatabases.entrySet()) {
                DatabaseService database = databaseEntry.getValue();
                String databaseId = databaseEntry.getKey();
                // Example label: name "db1", description "Sample set" and described types "X" give
                // "<html>&nbsp;&nbsp;db1 <font color="gray" size="2">- Sample set
                // (X)</font></html>". An empty description, or one of 50 or more characters, is
                // left out.
                String queryPrograms = SearchServiceRegistry.describeQueryTypes(database);
                if(queryPrograms.length() > 0) {
                    queryPrograms = " (" + queryPrograms + ")";
                }
                String name = database.getName();
                String desc = "";
                String description = database.getDescription();
                if(description.length() < 50 && description.length() > 0) {
                    desc = "- " + description;
                }
                String label = "<html>&nbsp;&nbsp;" + name + " <font color=\"gray\" size=\"2\">" + desc +
                        queryPrograms + "</font></html>";
                // The database joins the block of each query type for which it has at least one
                // program, with a fresh OptionValue per type.
                for(Map.Entry<SequenceSearchQueryType, LinkedList<List<OptionValue>>> linkedHeaders
                        : allServiceHeaders.entrySet()) {
                    Map<String, String> supportedSequenceSearchPrograms = database.getSequenceSearchPrograms(
                            linkedHeaders.getKey());
                    if(!supportedSequenceSearchPrograms.isEmpty()) {
                        hasServices = true;
                        OptionValue databaseOption = new OptionValue(databaseId, label);
                        List<OptionValue> optionValues = linkedHeaders.getValue().getLast();
                        optionValues.add(databaseOption);
                        if(linkedHeaders.getKey() == SequenceSearchQueryType.NUCLEOTIDE &&
                                label.startsWith("<html>&nbsp;&nbsp;nr")) {
                            defaultOption = databaseOption;
                        }
                    }
                }
            }

            // Puts this service's header first and orders the other entries by name, ignoring
            // case.
            Comparator<OptionValue> optionValueComparator = new Comparator<OptionValue>() {
                public int compare(OptionValue o1, OptionValue o2) {
                    if(o1 == serviceOption) {
                        return Integer.MIN_VALUE;
                    } else if(o2 == serviceOption) {
                        return Integer.MAX_VALUE;
                    } else {
                        return o1.getName().compareToIgnoreCase(o2.getName());
                    }
                }
            };
            for(LinkedList<List<OptionValue>> listsByServices : allServiceHeaders.values()) {
                List<OptionValue> optionsForLastService = listsByServices.getLast();
                // A block holding only its header has no database for that query type, so it gets
                // the shared placeholder.
                if(optionsForLastService.size() == 1) {
                    optionsForLastService.add(noDatabasesForServiceOption);
                }
                Collections.sort(optionsForLastService, optionValueComparator);
            }
        }

        // Orders blocks by the name of their first entry, which is the header, that is the super
        // service's unique ID; an empty block compares equal to anything.
        Comparator<List<OptionValue>> listOptionsComparator = new Comparator<List<OptionValue>>() {
            public int compare(List<OptionValue> o1, List<OptionValue> o2) {
                if(o1.isEmpty() || o2.isEmpty()) {
                    return 0;
                }
                return o1.get(0).getName().compareToIgnoreCase(o2.get(0).getName());
            }
        };
        // Stays true only if every query type ends up with noDatabasesOption appended.
        boolean allQueryTypesCovered = true;
        optionsByQueryType = new HashMap<SequenceSearchQueryType, List<OptionValue>>();
        for(Map.Entry<SequenceSearchQueryType, LinkedList<List<OptionValue>>> entry
                : allServiceHeaders.entrySet()) {
            Collections.sort(entry.getValue(), listOptionsComparator);
            List<OptionValue> fullList = new ArrayList<OptionValue>();
            boolean hasNoValidServices = true;
            for(List<OptionValue> options : entry.getValue()) {
                fullList.addAll(options);
                // A query type counts as unsupported only when every one of its blocks ends in a
                // placeholder.
                hasNoValidServices = hasNoValidServices && endsWithPlaceholder(options);
            }
            if(hasNoValidServices) {
                fullList.add(noDatabasesOption);
            } else {
                allQueryTypesCovered = false;
            }
            optionsByQueryType.put(entry.getKey(), fullList);
        }
        // Not thrown while SearchServiceRegistry.disabled is set.
        if((allQueryTypesCovered || !hasServices) && !SearchServiceRegistry.disabled) {
            throw new DocumentOperationException("No services are available for searching. Please select Tools -> " +
                    "Add/Remove Databases -> Set Up Search Services");
        }
    }

    /**
     * Recognises the two shared placeholders by identity, reading the last entry of a block that
     * is expected to be non-empty.
     */
    boolean endsWithPlaceholder(List<OptionValue> options) {
        final OptionValue optionValue = options.get(options.size() - 1);
        return optionValue == noDatabasesForServiceOption || optionValue == notSetUpOption;
    }

    /**
     * Appends a new block starting with the header to every query type. A pro-only service without
     * a pro licence gets a fresh "only available" placeholder; otherwise a service that is not set
     * up gets the shared setup placeholder. The result does not depend on query type, so it holds
     * for every block added.
     */
    private boolean addServiceEntry(final Map<SequenceSearchQueryType, LinkedList<List<OptionValue>>> allServiceHeaders,
                                    Map<String, DatabaseService> serviceDatabases,
                                    SequenceDatabaseSuperService service, OptionValue serviceOption) {
        boolean hasPlaceholder = false;
        for(LinkedList<List<OptionValue>> lists : allServiceHeaders.values()) {
            List<OptionValue> serviceOptionValues = new LinkedList<OptionValue>();
            lists.add(serviceOptionValues);
            serviceOptionValues.add(serviceOption);
            if(service.isProOnly() && !License.isProVersion()){
                serviceOptionValues.add(
                        new OptionValue("proOnly", "<html>&nbsp;&nbsp;<font size=\"2\">Only available in " +
                                License.proVersionName() + "</font></html>", null, false));
                hasPlaceholder = true;
            } else if(serviceDatabases == null) {
                serviceOptionValues.add(notSetUpOption);
                hasPlaceholder = true;
            }
        }
        return hasPlaceholder;
    }
}
