/*
 * Finds the searchable sequence database services in the plugin service tree, turns a FASTA string
 * into query documents, and describes which query types a service accepts. getSearchServices
 * starts a recursive walk at each service just below the root. The walk records one ServiceEntry
 * per searchable DatabaseService, and one per super service without children, keyed by unique id.
 * A super service met on the way becomes the display owner of everything beneath it; otherwise the
 * top-level service's name is used. The static disabled flag makes getSearchServices return an
 * empty map. importQueryFasta and getQueryTypeDescription are separate helpers.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.SequenceDatabaseSuperService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.io.FastaImporter;
import jebl.evolution.io.IllegalCharacterPolicy;
import jebl.evolution.io.ImportException;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.sequences.SequenceType;

public class SearchServiceUtils {
    /**
     * Climbs the parent chain until the service's parent is the root, the service with no parent.
     * For a tree root > A > B > C, passing C yields A's id followed by an underscore. The passed
     * service must not be the root, since the loop reads its parent's parent.
     */
    static String getServiceKeyPrefix(GeneiousService service) {
        while (service.getParentService().getParentService() != null) {
            service = service.getParentService();
        }
        // service is now the top level service
        return service.getUniqueID() + '_';
    }

    /**
     * When true, getSearchServices returns an empty map without reading the service tree.
     */
    static boolean disabled = false;

    static Map<String, ServiceEntry> getSearchServices() {
        final Map<String, ServiceEntry> searchServices = new HashMap<String, ServiceEntry>();
        if(disabled) {
            return searchServices;
        }
        for(GeneiousService service : (List<GeneiousService>) (List) PluginUtilities.getGeneiousServices()) {
            final GeneiousService parent = service.getParentService();
            // Only services whose parent is the root start a walk; addServices reaches the deeper
            // services through recursion from their top-level ancestor.
            if(parent.getParentService() == null) {
                // Starting with no super service and no name lets the top-level service supply
                // both.
                addServices(searchServices, service, null, null);
            }
        }
        return searchServices;
    }

    /**
     * Adds entries to the searchServices for the searchable DatabaseServices in the service tree
     * and for super services that have no child services
     */
    private static void addServices(Map<String, ServiceEntry> searchServices, GeneiousService service, SequenceDatabaseSuperService superService, String name) {

        // The nearest super service on the path wins, because a deeper one replaces the value
        // passed down for its own subtree.
        if(service instanceof SequenceDatabaseSuperService) {
            // used as the super service for all children
            superService = (SequenceDatabaseSuperService) service;
            // super services without children are listed on their own
            if(service.getChildServices().isEmpty()) {
                // This entry has no search service, so getSearchService returns null for it.
                searchServices.put(service.getUniqueID(), new ServiceEntry(superService));
            }
        }

        // Only the top-level name is kept. Deeper services inherit it, so a database service with
        // no super service is listed under its top-level ancestor's name.
        if(name == null) {
            // save for all children
            name = service.getName();
        }

        if(service instanceof DatabaseService) {
            // See if the service has any query types
            DatabaseService databaseService = (DatabaseService) service;

            // A service is listed when any of the four query types has at least one search
            // program. For example, a service that has only protein alignment programs still
            // qualifies.
            final boolean hasNucleotideQuery = !databaseService.getSequenceSearchPrograms(DatabaseService.SequenceSearchQueryType.NUCLEOTIDE).isEmpty();
            final boolean hasProteinQuery = !databaseService.getSequenceSearchPrograms(DatabaseService.SequenceSearchQueryType.PROTEIN).isEmpty();
            final boolean hasNucleotideAlignment = !databaseService.getSequenceSearchPrograms(DatabaseService.SequenceSearchQueryType.NUCLEOTIDE_ALIGNMENT).isEmpty();
            final boolean hasProteinAlignment = !databaseService.getSequenceSearchPrograms(DatabaseService.SequenceSearchQueryType.PROTEIN_ALIGNMENT).isEmpty();
            final boolean hasQuery = hasNucleotideQuery || hasProteinQuery || hasNucleotideAlignment || hasProteinAlignment;
            if(hasQuery) {
                // This uses the same unique id key as the childless super service entry above. A
                // childless super service that is also a searchable DatabaseService therefore ends
                // up with this two-service entry.
                if(superService != null) {
                    // we have a super service
                    searchServices.put(service.getUniqueID(), new ServiceEntry(databaseService, superService));
                }
                else {
                    // no super service, so use the name of the top level service
                    searchServices.put(service.getUniqueID(), new ServiceEntry(databaseService, name));
                }
            }
        }
        // The possibly updated super service and name are passed as parameters, so a super service
        // found in one subtree does not affect its siblings.
        for(GeneiousService child : (List<GeneiousService>) (List) service.getChildServices()) {
            addServices(searchServices, child, superService, name);
        }
    }

    /**
     * Takes a fasta string and returns a list of sequences via the fasta importer
     * @param importIllegalCharacters ask the user what to do about illegal characters when importing
     */
    static List<AnnotatedPluginDocument> importQueryFasta(String fasta, boolean importIllegalCharacters, SequenceType sequenceType) throws DocumentOperationException {
        List<AnnotatedPluginDocument> queries;
        String message = null;
        try {
            // The importer reads from a file, so the string is written to a temporary file first.
            // deleteOnExit removes that file at JVM shutdown at the latest.
            File queryFile = File.createTempFile("query", ".FASTA");
            queryFile.deleteOnExit(); // Just to make sure it gets deleted
            FileUtilities.writeTextToFile(queryFile, fasta);
            FastaImporter importer = new FastaImporter(queryFile, sequenceType);
            if (importIllegalCharacters)
                importer.setIllegalCharacterPolicy(IllegalCharacterPolicy.askUser);
            List<Sequence> importedSequences = importer.importSequences();
            queries = new ArrayList<AnnotatedPluginDocument>();
            for (Sequence importedSequence : importedSequences) {
                // Each imported sequence becomes a new document named after its FASTA taxon, typed
                // as the importer detected it and dated with the current time.
                queries.add(DocumentUtilities.createAnnotatedPluginDocument(
                        SequenceUtilities.createSequenceDocument(importedSequence.getSequenceType(),
                                importedSequence.getTaxon().getName(), "A query sequence imported from FASTA", importedSequence.getString(), new Date())));
            }
        } catch(IOException e) {
            // IO and import failures are not thrown here. They leave an empty list and keep their
            // message for the single error below.
            queries = Collections.emptyList();
            message = e.getMessage();
        } catch (ImportException e) {
            queries = Collections.emptyList();
            message = e.getMessage();
        }

        // An import that succeeds but yields no sequences also reaches this error, only without
        // details appended.
        if(queries.isEmpty()) {
            String error = "Failed to read FASTA format query, please remove any '>' characters from the query if it is not FASTA format.";
            if(message != null) {
                error += "\n\nDetails: "+message;
            }
            throw new DocumentOperationException(error);
        }
        return queries;
    }

    /**
     * Pairs a search service with the super service or the name it is displayed under. Each
     * constructor fills searchService, superService or both, and the asserts in the getters check
     * that at least one of them is set.
     */
    static final class ServiceEntry {

        private final DatabaseService searchService;
        private final SequenceDatabaseSuperService superService;
        /**
         * Taken from the super service when there is one, otherwise from the name given by the
         * caller.
         */
        private String displayName;

        public ServiceEntry(DatabaseService searchService, SequenceDatabaseSuperService superService) {
            this.searchService = searchService;
            this.superService = superService;
            // superService must be non-null here because its name is read.
            this.displayName = superService.getName();
        }

        /**
         * Used for search services without a super service
         */
        public ServiceEntry(DatabaseService searchService, String displayName) {
            this.searchService = searchService;
            this.superService = null;
            this.displayName = displayName;
        }

        /**
         * Used for super services that have no child services
         */
        public ServiceEntry(SequenceDatabaseSuperService superService) {
            this.searchService = null;
            this.superService = superService;
            this.displayName = superService.getName();
        }

        /**
         * If there is no search service then the super service must exist.
         */
        public DatabaseService getSearchService() {
            assert searchService != null || superService != null;
            // The assert is checked only when assertions are enabled, and callers must still
            // handle a null return for super-service-only entries.
            return searchService;
        }

        public SequenceDatabaseSuperService getSuperService() {
            assert superService != null || searchService != null;
            return superService;
        }
    }

    /**
     * Report the query types for this service
     * @param service service to report the query types on
     * @return string containing the the query types
     */
    public static String getQueryTypeDescription(DatabaseService service) {
        Set<DatabaseService.SequenceSearchQueryType> supportedQueryTypes = new HashSet<DatabaseService.SequenceSearchQueryType>();
        for (DatabaseService.SequenceSearchQueryType queryType : DatabaseService.SequenceSearchQueryType.values()) {
            // Only NUCLEOTIDE and PROTEIN count as direct sequence queries. For every other query
            // type, a matching sequence document is counted as a profile of that kind.
            boolean isBlast = queryType == DatabaseService.SequenceSearchQueryType.NUCLEOTIDE || queryType == DatabaseService.SequenceSearchQueryType.PROTEIN;
            for (String programId : (Set<String>) (Set) service.getSequenceSearchPrograms(queryType).keySet()) {
                // Scan through the document types for sequence search
                DocumentSelectionSignature[] signatures = service.getDocumentTypesForSequenceSearch(queryType, programId, service.getSequenceSearchOptions(programId), false);
                for (DocumentSelectionSignature signature : signatures) {
                    // Each atom is checked on its own, so a signature that accepts both nucleotide
                    // and protein documents adds both types.
                    for (DocumentSelectionSignature.DocumentSelectionSignatureAtom sigAtom : signature.getSignature()) {
                        if (NucleotideSequenceDocument.class.isAssignableFrom(sigAtom.selectionClass)) {
                            // Nucleotide documents for alignment query types count as profiles
                            supportedQueryTypes.add(isBlast ? DatabaseService.SequenceSearchQueryType.NUCLEOTIDE : DatabaseService.SequenceSearchQueryType.NUCLEOTIDE_ALIGNMENT);
                        } else if(AminoAcidSequenceDocument.class.isAssignableFrom(sigAtom.selectionClass)) {
                            // Protein documents for alignment query types count as profiles
                            supportedQueryTypes.add(isBlast ? DatabaseService.SequenceSearchQueryType.PROTEIN : DatabaseService.SequenceSearchQueryType.PROTEIN_ALIGNMENT);
                        }
                    }
                }
            }
        }

        // Types are joined with " or " in a fixed order: AA, DNA, AA profiles, DNA profiles. For
        // example, support for nucleotide queries and protein alignments gives "DNA or AA
        // profiles". A service with no matching programs yields an empty string.
        StringBuilder queryTypeDescription = new StringBuilder();

        if (supportedQueryTypes.contains(DatabaseService.SequenceSearchQueryType.PROTEIN)) {
            queryTypeDescription.append("AA");
        }
        if (supportedQueryTypes.contains(DatabaseService.SequenceSearchQueryType.NUCLEOTIDE)) {
            if (queryTypeDescription.length() > 0) {
                queryTypeDescription.append(" or ");
            }
            queryTypeDescription.append("DNA");
        }
        if (supportedQueryTypes.contains(DatabaseService.SequenceSearchQueryType.PROTEIN_ALIGNMENT)) {
            if (queryTypeDescription.length() > 0) {
                queryTypeDescription.append(" or ");
            }
            queryTypeDescription.append("AA profiles");
        }
        if (supportedQueryTypes.contains(DatabaseService.SequenceSearchQueryType.NUCLEOTIDE_ALIGNMENT)) {
            if (queryTypeDescription.length() > 0) {
                queryTypeDescription.append(" or ");
            }
            queryTypeDescription.append("DNA profiles");
        }
        return queryTypeDescription.toString();
    }
}
