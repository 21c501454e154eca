/*
 * Gathers the searchable sequence databases from the service tree and builds display labels for
 * them. getDatabaseServiceEntries starts from services directly under a root and walks each
 * subtree depth-first with collectServiceEntries. The walk carries the nearest
 * SequenceDatabaseSuperService and the top-level service's name down, so every entry gets a
 * display name. Entries are keyed by service unique ID, so a later entry for the same ID replaces
 * an earlier one. getDatabaseLabel and describeQueryTypes turn one database's search programs into
 * an HTML label, and getAncestorSuperServiceId gives a key for grouping services under their super
 * service.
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
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.PluginLog;

public class ServiceSearchUtils {
    /**
     * When true, getDatabaseServiceEntries returns an empty map without reading the service list.
     */
    public static boolean disabled;

    /**
     * Appends an underscore to the ID, e.g. "blast" becomes "blast_", so the key never equals the
     * bare ID.
     */
    private static String toKey(String id) {
        return id + "_";
    }


    /**
     * Walks up starting from the service's parent, never testing the service itself, and returns
     * the key of the first SequenceDatabaseSuperService it meets. If it reaches an ancestor whose
     * own parent is null, it logs a warning and returns that ancestor's key instead. E.g. for
     * database D under super service S, the result is "S_". Null and root input are rejected with
     * IllegalArgumentException.
     */
    public static String getAncestorSuperServiceId(GeneiousService service) {
        if(service == null) {
            throw new IllegalArgumentException("Cannot provide this method with a null service");
        }
        if(service.getParentService() == null) {
            throw new IllegalArgumentException("The root service was provided to this method, which isn't valid. This method only works on descendants of the root service. Service provided was id=" + service.getUniqueID());
        }
        while(true) {
            GeneiousService parent = service.getParentService();
            if(parent instanceof SequenceDatabaseSuperService) {
                return toKey(parent.getUniqueID());
            }
            if(parent.getParentService() == null) {
                PluginLog.warn("No ancestor that was a SequenceDatabaseSuperService was found! Returning root's id");
                return toKey(parent.getUniqueID());
            }
            service = parent;
        }
    }


    /**
     * A non-editable entry wrapper around the databases users can search
     */
    public static final class ServiceEntry {

        /**
         * At least one of these two is meant to be set, as the getters assert. Which one depends
         * on the constructor used: a database with its super service, a database with a plain
         * name, or a super service alone.
         */
        private final DatabaseService databaseService;
        private final SequenceDatabaseSuperService superService;
        private String name;

        public DatabaseService getDatabaseService() {
            assert databaseService != null || superService != null;

            return databaseService;
        }

        public SequenceDatabaseSuperService getSuperService() {
            assert superService != null || databaseService != null;

            return superService;
        }

        public String getName() {
            return name;
        }

        /**
         * The display name is read from the super service, so superService must not be null here.
         */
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

        public ServiceEntry(SequenceDatabaseSuperService superService) {
            this.databaseService = null;
            this.superService = superService;
            name = superService.getName();
        }
    }

    /**
     * Only services whose grandparent is null, i.e. those directly under a root, are used as
     * starting points. Deeper services in the list are skipped here and are reached through the
     * recursion instead.
     */
    public static Map<String, ServiceEntry> getDatabaseServiceEntries() {
        Map<String, ServiceEntry> map = new HashMap<String, ServiceEntry>();
        if (disabled) {
            return map;
        }
        //add in the tree structure
        List<GeneiousService> rootServices = PluginUtilities.getGeneiousServices();
        for (GeneiousService child: rootServices) {
            GeneiousService grandParent = child.getParentService().getParentService();
            if(grandParent != null) {
                continue;
            }
            collectServiceEntries(map, child, null, null);
        }
        return map;
    }

    /**
     * A super service becomes the context for its whole subtree and gets its own entry only when
     * it has no children. A database service gets an entry only if it offers at least one search
     * program for any of the four query types. That entry is named after the nearest super service
     * or, if there is none, after the top-level service where the walk began. A childless super
     * service that is also a qualifying database ends up with the database entry, since that put
     * comes second under the same ID.
     */
    private static void collectServiceEntries(Map<String, ServiceEntry> serviceEntries, GeneiousService service, SequenceDatabaseSuperService parentSuperService, String parentSuperServiceName) {
        SequenceDatabaseSuperService currentSuperService = parentSuperService;
        if(service instanceof SequenceDatabaseSuperService) {
            currentSuperService = (SequenceDatabaseSuperService) service;
            if(service.getChildServices().isEmpty()) {
                serviceEntries.put(service.getUniqueID(), new ServiceEntry(currentSuperService));
            }
        }
        // Set only at the top-level call, so the top service's name is passed unchanged to all its
        // descendants.
        if(parentSuperServiceName == null) {
            parentSuperServiceName = service.getName();
        }

        if(service instanceof DatabaseService) {
            DatabaseService databaseService = (DatabaseService) service;
            boolean containsNucleotide = !databaseService.getSequenceSearchPrograms(DatabaseService.SequenceSearchQueryType.NUCLEOTIDE).isEmpty();
            boolean containsProtein = !databaseService.getSequenceSearchPrograms(DatabaseService.SequenceSearchQueryType.PROTEIN).isEmpty();
            boolean containsNucleotideAlignment = !databaseService.getSequenceSearchPrograms(DatabaseService.SequenceSearchQueryType.NUCLEOTIDE_ALIGNMENT).isEmpty();
            boolean containsProteinAlignment = !databaseService.getSequenceSearchPrograms(DatabaseService.SequenceSearchQueryType.PROTEIN_ALIGNMENT).isEmpty();

            if (containsNucleotide || containsProtein || containsNucleotideAlignment || containsProteinAlignment) {
                if(currentSuperService != null) {
                    serviceEntries.put(service.getUniqueID(), new ServiceEntry(databaseService, currentSuperService));
                } else {
                    serviceEntries.put(service.getUniqueID(), new ServiceEntry(databaseService, parentSuperServiceName));
                }
            }

        }

        for(GeneiousService child : service.getChildServices()) {
            collectServiceEntries(serviceEntries, child, currentSuperService, parentSuperServiceName);
        }
    }

    public static final String HTML_INDENT = "<html>&nbsp;&nbsp;";

    /**
     * The description is shown only when it is non-empty and name plus description are under 80
     * characters. E.g. a 10-character name fits with a 60-character description but not with a
     * 75-character one. The query summary is wrapped in parentheses only when it is non-empty.
     */
    public static String getDatabaseLabel(DatabaseService databaseService) {
        String supportedQueries = describeQueryTypes(databaseService);
        if (supportedQueries.length() > 0) {
            supportedQueries = " (" + supportedQueries + ")";
        }
        String name = databaseService.getName();
        String description = "";
        String s = databaseService.getDescription();
        if(name.length() + s.length() < 80 && s.length() > 0){
            description = "- " + s;
        }
        return HTML_INDENT + name + " <font color=\"gray\" size=\"2\">" + description + supportedQueries + "</font></html>";
    }

    /**
     * For every query type and each of its programs, inspects the document classes the program
     * accepts. A nucleotide class marks DNA and an amino-acid class marks AA: as single sequences
     * for the NUCLEOTIDE and PROTEIN query types, and as profiles for the two alignment types. So
     * which letter is added depends on the accepted document class, not on the query type's name.
     */
    public static String describeQueryTypes(DatabaseService service) {
        Set<DatabaseService.SequenceSearchQueryType> supportedQueries = new HashSet<DatabaseService.SequenceSearchQueryType>();
        for (DatabaseService.SequenceSearchQueryType queryType : DatabaseService.SequenceSearchQueryType.values()) {
            boolean isSingleSequence = queryType == DatabaseService.SequenceSearchQueryType.NUCLEOTIDE || queryType == DatabaseService.SequenceSearchQueryType.PROTEIN;
            for (String program : service.getSequenceSearchPrograms(queryType).keySet()) {
                DocumentSelectionSignature[] signatures = service.getDocumentTypesForSequenceSearch(queryType, program, service.getSequenceSearchOptions(program), false);
                for (DocumentSelectionSignature signature : signatures) {
                    for (DocumentSelectionSignature.DocumentSelectionSignatureAtom atom : signature.getSignature()) {
                        if (NucleotideSequenceDocument.class.isAssignableFrom(atom.selectionClass)) {
                            supportedQueries.add(isSingleSequence ? DatabaseService.SequenceSearchQueryType.NUCLEOTIDE : DatabaseService.SequenceSearchQueryType.NUCLEOTIDE_ALIGNMENT);
                        } else if (AminoAcidSequenceDocument.class.isAssignableFrom(atom.selectionClass)) {
                            supportedQueries.add(isSingleSequence ? DatabaseService.SequenceSearchQueryType.PROTEIN : DatabaseService.SequenceSearchQueryType.PROTEIN_ALIGNMENT);
                        }
                    }
                }
            }
        }
        // Fixed order joined by " or ", e.g. protein plus nucleotide alignment support gives "AA
        // or DNA profiles"; no support at all gives an empty string.
        StringBuilder builder = new StringBuilder();
        if(supportedQueries.contains(DatabaseService.SequenceSearchQueryType.PROTEIN)) {
            builder.append("AA");
        }
        if(supportedQueries.contains(DatabaseService.SequenceSearchQueryType.NUCLEOTIDE)) {
            if(builder.length() > 0) {
                builder.append(" or ");
            }
            builder.append("DNA");
        }
        if(supportedQueries.contains(DatabaseService.SequenceSearchQueryType.PROTEIN_ALIGNMENT)) {
            if(builder.length() > 0) {
                builder.append(" or ");
            }
            builder.append("AA profiles");
        }
        if(supportedQueries.contains(DatabaseService.SequenceSearchQueryType.NUCLEOTIDE_ALIGNMENT)) {
            if(builder.length() > 0) {
                builder.append(" or ");
            }
            builder.append("DNA profiles");
        }
        return builder.toString();
    }

}
