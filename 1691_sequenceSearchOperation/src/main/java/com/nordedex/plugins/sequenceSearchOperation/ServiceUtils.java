/*
 * Finds the services that can run sequence searches and labels them for display.
 * getSearchableServices starts a depth-first walk at each direct child of the root service. The
 * walk records, keyed by unique ID, every database service with a search program for at least one
 * of the four query types, plus each childless super service. Each ServiceEntry is named after the
 * nearest enclosing SequenceDatabaseSuperService, or else the top-level service.
 * getRootIdForService finds the nearest such ancestor of a given service and returns its key form.
 * getServiceLabel builds an HTML list label from a service's name, short description and accepted
 * query kinds.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.SequenceDatabaseSuperService;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServiceUtils {

    /**
     * When set, service discovery is skipped and no searchable services are returned.
     */
    public static boolean skipDiscovery = false;

    /**
     * HTML prefix of two non-breaking spaces that indents each label; getServiceLabel closes the
     * html tag it opens.
     */
    public static final String htmlIndent = "<html>&nbsp;&nbsp;";

    /**
     * The service itself is never tested, only its ancestors, nearest first. The first
     * SequenceDatabaseSuperService found gives the key, e.g. ID "abc" becomes "abc_". With no such
     * ancestor, the root's key is returned after a warning.
     */
    public static String getRootIdForService(GeneiousService service) {
        // Null or parentless input is rejected, because the walk needs at least one ancestor.
        if(service == null) {
            throw new IllegalArgumentException("Cannot provide this method with a null service");
        }
        if(service.getParentService() == null) {
            throw new IllegalArgumentException("The root service was provided to this method, which isn't valid. " +
                    "This method only works on descendants of the root service. Service provided was id=" + service.getUniqueID());
        }
        do {
            service = service.getParentService();
            if(service instanceof SequenceDatabaseSuperService) {
                return toServiceKey(service.getUniqueID());
            }
        } while(service.getParentService() != null);
        Logs.warning("No ancestor that was a SequenceDatabaseSuperService was found! Returning root's id");
        return toServiceKey(service.getUniqueID());
    }

    private static String toServiceKey(String uniqueId) {
        return uniqueId + "_";
    }

    /**
     * Returns a new mutable map, empty when skipDiscovery is set.
     */
    public static Map<String, ServiceEntry> getSearchableServices() {
        Map<String, ServiceEntry> servicesCandidates = new HashMap<String, ServiceEntry>();
        if(skipDiscovery) {
            return servicesCandidates;
        }
        List<GeneiousService> allServices = PluginUtilities.getGeneiousServices();
        for (GeneiousService currentService : allServices) {
            if (currentService.getParentService() == null) {
                // The assert fires only with assertions enabled; otherwise parentless services are
                // skipped quietly.
                assert false : ("Service with no parent was encountered, we might want to check exactly why that is still in the list: it was " + currentService);
                continue;
            }
            // Only children of the root start a walk; deeper services are reached through the
            // recursion in collectServices.
            if (currentService.getParentService().getParentService() == null) {   // Parent is the root
                collectServices(servicesCandidates, currentService, null, null);
            }
        }
        return servicesCandidates;
    }

    /**
     * currentSuperService and rootStem are passed down as parameters, so a super service found in
     * one branch labels only its own subtree. rootStem is set once, from the top-level service's
     * name.
     */
    private static void collectServices(Map<String, ServiceEntry> result, GeneiousService current,
                                        SequenceDatabaseSuperService currentSuperService, String rootStem) {
        if (current instanceof SequenceDatabaseSuperService) {
            currentSuperService = (SequenceDatabaseSuperService) current;
            // A childless super service is listed on its own so it can still be chosen. If it is
            // also a searchable DatabaseService, the put below replaces this entry under the same
            // ID.
            if(current.getChildServices().isEmpty()) {
                result.put(current.getUniqueID(), new ServiceEntry(currentSuperService));
            }
        }
        if(rootStem == null) {
            rootStem = current.getName();
        }
        if (current instanceof DatabaseService) {
            DatabaseService current2 = (DatabaseService) current;
            // A service counts as searchable when any of the four query types has at least one
            // search program.
            boolean nucSearchable = !current2.getSequenceSearchPrograms(DatabaseService.SequenceSearchQueryType.NUCLEOTIDE).isEmpty();
            boolean aaSearchable = !current2.getSequenceSearchPrograms(DatabaseService.SequenceSearchQueryType.PROTEIN).isEmpty();
            boolean nucAlignSearchable = !(current2.getSequenceSearchPrograms(DatabaseService.SequenceSearchQueryType.NUCLEOTIDE_ALIGNMENT).isEmpty());
            boolean aaAlignSearchable = !(current2.getSequenceSearchPrograms(DatabaseService.SequenceSearchQueryType.PROTEIN_ALIGNMENT).isEmpty());

            if (nucSearchable || aaSearchable || nucAlignSearchable || aaAlignSearchable) {
                // Inside a super service the entry takes that super service's name; otherwise it
                // takes the top-level name.
                if(currentSuperService != null) {
                    result.put(current.getUniqueID(), new ServiceEntry(current2, currentSuperService));
                } else {
                    result.put(current.getUniqueID(), new ServiceEntry(current2, rootStem));
                }
            }
        }

        // Children are visited depth-first; a later put with an ID already in the map replaces the
        // earlier entry.
        List<GeneiousService> children = current.getChildServices();
        for (GeneiousService child : children) {
            collectServices(result, child, currentSuperService, rootStem);
        }
    }

    /**
     * One searchable target: a database service, a super service, or both, with the display name
     * fixed at construction.
     */
    public static final class ServiceEntry {
        private final DatabaseService databaseService;
        private final SequenceDatabaseSuperService superService;
        /**
         * Not final, but nothing here changes it after construction.
         */
        private String name;

        public ServiceEntry(DatabaseService databaseService, SequenceDatabaseSuperService superService) {
            this.databaseService = databaseService;
            this.superService = superService;
            name = superService.getName();
        }

        public ServiceEntry(DatabaseService databaseService, String name) {
            this.databaseService = databaseService;
            this.superService = null;
            this.name = name;
        }

        /**
         * Entry for a childless super service; getDatabaseService returns null for it.
         */
        public ServiceEntry(SequenceDatabaseSuperService superService) {
            this.databaseService = null;
            this.superService = superService;
            name = superService.getName();
        }

        public DatabaseService getDatabaseService() {
            // The asserts check only that one of the two services is set; either getter may still
            // return null.
            assert (databaseService != null || superService != null);
            return databaseService;
        }

        public SequenceDatabaseSuperService getSuperService() {
            assert (databaseService != null || superService != null);
            return superService;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * The description is shown only when it is non-empty and its length plus the name's is under
     * 80. A 20-character name with a 50-character description shows "- " and the description
     * before the query kinds. The font size is 80 or 90 percent depending on g.d().
     */
    public static String getServiceLabel(DatabaseService service) {
        String queryTypeDescription = getQueryTypeNames(service);
        if (queryTypeDescription.length() > 0) {
          queryTypeDescription = " (" + queryTypeDescription + ")";
        }
        String serviceName = service.getName();
        String description = "";
        String fullDescription = service.getDescription();
        if (fullDescription.length() + serviceName.length() < 80 && fullDescription.length() > 0) {
          description = "- " + fullDescription;
        }

        return htmlIndent + serviceName + " <span style=\"color:gray; font-size:"
                + (com.nordedex.geneious.laf.g.d() ? 80 : 90) +
                "%\">"+description + queryTypeDescription + "</font></html>";
    }

    /**
     * Accepted query kinds come from each program's document signatures, not from the query type
     * alone. A nucleotide atom counts as DNA when its program is listed under NUCLEOTIDE or
     * PROTEIN, and as DNA profiles under either alignment type. Atoms of other classes add
     * nothing.
     */
    public static String getQueryTypeNames(DatabaseService service) {
        Set<DatabaseService.SequenceSearchQueryType> types = new HashSet<DatabaseService.SequenceSearchQueryType>();
        for(DatabaseService.SequenceSearchQueryType type : DatabaseService.SequenceSearchQueryType.values()) {
            boolean isSequenceType = type == DatabaseService.SequenceSearchQueryType.NUCLEOTIDE || type == DatabaseService.SequenceSearchQueryType.PROTEIN;
            for(String searchName : service.getSequenceSearchPrograms(type).keySet()) {
                DocumentSelectionSignature[] signatures = service.getDocumentTypesForSequenceSearch(type, searchName,
                        service.getSequenceSearchOptions(searchName), false);
                for(DocumentSelectionSignature signature : signatures) {
                    for (DocumentSelectionSignature.DocumentSelectionSignatureAtom atom : signature.getSignature()) {
                        if (NucleotideSequenceDocument.class.isAssignableFrom(atom.selectionClass)) {
                            types.add(isSequenceType ? DatabaseService.SequenceSearchQueryType.NUCLEOTIDE : DatabaseService.SequenceSearchQueryType.NUCLEOTIDE_ALIGNMENT);
                        } else if (AminoAcidSequenceDocument.class.isAssignableFrom(atom.selectionClass)) {
                            types.add(isSequenceType ? DatabaseService.SequenceSearchQueryType.PROTEIN : DatabaseService.SequenceSearchQueryType.PROTEIN_ALIGNMENT);
                        }
                    }
                }
            }
        }
        // Parts are joined in the fixed order AA, DNA, AA profiles, DNA profiles with " or ":
        // types NUCLEOTIDE and PROTEIN_ALIGNMENT give "DNA or AA profiles", and no types give an
        // empty string.
        StringBuilder description = new StringBuilder();
        if (types.contains(DatabaseService.SequenceSearchQueryType.PROTEIN)) description.append("AA");
        if (types.contains(DatabaseService.SequenceSearchQueryType.NUCLEOTIDE)) {
            if(description.length() > 0) description.append(" or ");
            description.append("DNA");
        }
        if (types.contains(DatabaseService.SequenceSearchQueryType.PROTEIN_ALIGNMENT)) {
            if(description.length() > 0) description.append(" or ");
            description.append("AA profiles");
        }
        if (types.contains(DatabaseService.SequenceSearchQueryType.NUCLEOTIDE_ALIGNMENT)) {
            if(description.length() > 0) description.append(" or ");
            description.append("DNA profiles");
        }
        return description.toString();
    }
}
