/*
 * Finds which registered database services can run sequence searches and how each should be
 * labelled, and builds a short text of the query kinds a service accepts. getSearchTargets starts
 * at every top-level service, meaning one whose parent has no parent. From there, collectServices
 * walks each subtree depth-first, carrying down the nearest SequenceDatabaseSuperService ancestor
 * and a display name taken from the top-level service. Results are keyed by each service's unique
 * ID. The static disabled flag turns discovery off.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.SequenceDatabaseSuperService;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SearchServiceRegistry {
    /**
     * Mutable global switch. When true, getSearchTargets returns an empty map; nothing in this
     * class resets it.
     */
    public static boolean disabled = false;

    /**
     * Climbs parent links until it reaches the service just below a root, the root being a service
     * with no parent. It returns that service's unique ID followed by '_'. Trace for root → A → B
     * → C starting at C: C moves up to B, B moves up to A, and A stops because its parent has no
     * parent, giving A's ID plus '_'. The given service must have a parent, since the loop
     * dereferences it.
     */
    public static String getTopLevelPrefix(GeneiousService service) {
        GeneiousService topLevel = service;
        while (topLevel.getParentService().getParentService() != null) {
            topLevel = topLevel.getParentService();
        }
        return topLevel.getUniqueID() + '_';
    }

    public static Map<String, ServiceSearchTarget> getSearchTargets() {
        Map<String, ServiceSearchTarget> searchTargets = new HashMap<String, ServiceSearchTarget>();

        if (disabled) {
            return searchTargets;
        }
        for (GeneiousService topLevelService : PluginUtilities.getGeneiousServices()) {
            // Same top-level test as getTopLevelPrefix. The null super service and null prefix let
            // collectServices start fresh for each subtree.
            if (topLevelService.getParentService().getParentService() == null) {
                collectServices(searchTargets, topLevelService, null, null);
            }
        }
        return searchTargets;
    }

    /**
     * A super service becomes the current super service for itself and all its descendants. A
     * super service with no children is itself a target with no database service. The prefix is
     * set once, at the top-level service, to that service's name and passed down unchanged.
     * Because the map is keyed by unique ID, a later put for the same service replaces an earlier
     * one. For example, a childless super service that also has search programs ends up with the
     * two-argument target.
     */
    private static void collectServices(Map<String, ServiceSearchTarget> searchTargets, GeneiousService service, SequenceDatabaseSuperService currentSuperService, String currentTopLevelPrefix) {
        if ((Object) service instanceof SequenceDatabaseSuperService) {
            currentSuperService = (SequenceDatabaseSuperService) (Object) service;
            if (service.getChildServices().isEmpty()) {
                searchTargets.put(service.getUniqueID(), new ServiceSearchTarget(currentSuperService));
            }
        }
        if (currentTopLevelPrefix == null) {
            currentTopLevelPrefix = service.getName(); // A default
        }
        if (service instanceof DatabaseService) {
            DatabaseService databaseService = (DatabaseService) service;
            // A database service qualifies if it offers at least one search program for any of the
            // four query types.
            boolean nti = !databaseService.getSequenceSearchPrograms(DatabaseService.SequenceSearchQueryType.NUCLEOTIDE).isEmpty();
            boolean ni = !databaseService.getSequenceSearchPrograms(DatabaseService.SequenceSearchQueryType.PROTEIN).isEmpty();
            boolean ntc = !databaseService.getSequenceSearchPrograms(DatabaseService.SequenceSearchQueryType.NUCLEOTIDE_ALIGNMENT).isEmpty();
            boolean nc = !databaseService.getSequenceSearchPrograms(DatabaseService.SequenceSearchQueryType.PROTEIN_ALIGNMENT).isEmpty();
            if (nti || ni || ntc || nc) {
                // Targets under a super service are labelled with the super service's name; all
                // others use the top-level service's name.
                if (currentSuperService != null) {
                    searchTargets.put(service.getUniqueID(), new ServiceSearchTarget(databaseService, currentSuperService));
                } else {
                    searchTargets.put(service.getUniqueID(), new ServiceSearchTarget(databaseService, currentTopLevelPrefix));
                }
            }
        }

        for (GeneiousService childService : service.getChildServices()) {
            collectServices(searchTargets, childService, currentSuperService, currentTopLevelPrefix);
        }
    }

    /**
     * For every query type and every program it offers, asks which document classes the program
     * accepts. A class that is a nucleotide or amino acid sequence document is recorded as a plain
     * sequence type when the query type is NUCLEOTIDE or PROTEIN, and as an alignment type
     * otherwise. Example: a PROTEIN_ALIGNMENT program accepting amino acid documents plus a
     * NUCLEOTIDE program accepting nucleotide documents gives "DNA or AA profiles". Returns an
     * empty string when nothing matches.
     */
    public static String describeQueryTypes(DatabaseService service) {
        Set<DatabaseService.SequenceSearchQueryType> documentTypes = new HashSet<DatabaseService.SequenceSearchQueryType>();
        for (DatabaseService.SequenceSearchQueryType queryType : DatabaseService.SequenceSearchQueryType.values()) {
            boolean nucleotides = queryType == DatabaseService.SequenceSearchQueryType.NUCLEOTIDE || queryType == DatabaseService.SequenceSearchQueryType.PROTEIN;
            for (String dbName : service.getSequenceSearchPrograms(queryType).keySet()) {
                DocumentSelectionSignature[] signatures = service.getDocumentTypesForSequenceSearch(queryType, dbName, service.getSequenceSearchOptions(dbName), false);
                for (DocumentSelectionSignature signature : signatures) {
                    for (DocumentSelectionSignature.DocumentSelectionSignatureAtom atom : signature.getSignature()) {
                        // Atoms whose class is neither kind of sequence document add nothing.
                        if (NucleotideSequenceDocument.class.isAssignableFrom(atom.selectionClass)) {
                            documentTypes.add(nucleotides ? DatabaseService.SequenceSearchQueryType.NUCLEOTIDE : DatabaseService.SequenceSearchQueryType.NUCLEOTIDE_ALIGNMENT);
                        } else if (AminoAcidSequenceDocument.class.isAssignableFrom(atom.selectionClass)) {
                            documentTypes.add(nucleotides ? DatabaseService.SequenceSearchQueryType.PROTEIN : DatabaseService.SequenceSearchQueryType.PROTEIN_ALIGNMENT);
                        }
                    }
                }
            }
        }
        // Labels are joined in a fixed order (AA, DNA, AA profiles, DNA profiles) with " or ",
        // whatever the set's iteration order.
        StringBuilder buf = new StringBuilder();
        if (documentTypes.contains(DatabaseService.SequenceSearchQueryType.PROTEIN)) {
            buf.append("AA");
        }
        if (documentTypes.contains(DatabaseService.SequenceSearchQueryType.NUCLEOTIDE)) {
            if (buf.length() > 0) {
                buf.append(" or ");
            }
            buf.append("DNA");
        }

        if (documentTypes.contains(DatabaseService.SequenceSearchQueryType.PROTEIN_ALIGNMENT)) {
            if (buf.length() > 0) {
                buf.append(" or ");
            }
            buf.append("AA profiles");
        }
        if (documentTypes.contains(DatabaseService.SequenceSearchQueryType.NUCLEOTIDE_ALIGNMENT)) {
            if (buf.length() > 0) {
                buf.append(" or ");
            }
            buf.append("DNA profiles");
        }
        return buf.toString();
    }

    /**
     * Takes one of three forms: a database service under a super service, labelled with the super
     * service's name; a standalone database service with a given label; or a childless super
     * service with no database service. getDatabaseService returns null for the third form, and
     * getSuperService returns null for the second.
     */
    @SuppressWarnings( { "ProtectedField", "PublicField" })
    public static final class ServiceSearchTarget
    {
        private final DatabaseService databaseService;
        private String displayName;

        private final SequenceDatabaseSuperService superService;

        public ServiceSearchTarget(DatabaseService databaseService, SequenceDatabaseSuperService superService)
        {
            this.databaseService = databaseService;
            this.superService = superService;
            this.displayName = superService.getName();
        }

        public ServiceSearchTarget(DatabaseService databaseService, String displayName)
        {
            this.databaseService = databaseService;
            this.superService = null;
            this.displayName = displayName;
        }

        public ServiceSearchTarget(SequenceDatabaseSuperService superService)
        {
            this.databaseService = null;
            this.superService = superService;
            this.displayName = superService.getName();
        }

        public DatabaseService getDatabaseService() {
            assert databaseService != null || superService != null;
            return databaseService;
        }

        public SequenceDatabaseSuperService getSuperService() {
            assert databaseService != null || superService != null;
            return superService;
        }
    }
}
