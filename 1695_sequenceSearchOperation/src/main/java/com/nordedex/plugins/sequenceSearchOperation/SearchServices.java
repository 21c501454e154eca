/*
 * Finds the services that can run sequence searches and builds display labels for them.
 * getSearchableServices starts from every second-level service and walks the service tree
 * recursively. For each qualifying database service it records an entry keyed by unique ID, tied
 * either to the nearest SequenceDatabaseSuperService above it or to the name of the second-level
 * service it came from. A super-service with no children gets an entry of its own. getServiceLabel
 * and getSequenceTypeLabel build HTML labels that name the kinds of query a service accepts. The
 * static disabled flag turns discovery off.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService.SequenceSearchQueryType;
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

import static com.nordedex.geneious.publicapi.databaseservice.DatabaseService.SequenceSearchQueryType.NUCLEOTIDE;
import static com.nordedex.geneious.publicapi.databaseservice.DatabaseService.SequenceSearchQueryType.NUCLEOTIDE_ALIGNMENT;
import static com.nordedex.geneious.publicapi.databaseservice.DatabaseService.SequenceSearchQueryType.PROTEIN;
import static com.nordedex.geneious.publicapi.databaseservice.DatabaseService.SequenceSearchQueryType.PROTEIN_ALIGNMENT;

public class SearchServices {
    /**
     * When true, getSearchableServices returns an empty map without looking at any service.
     */
    public static boolean disabled = false;
    public static final String HTML_INDENT = "<html>&nbsp;&nbsp;";

    /**
     * Returns the key of the nearest SequenceDatabaseSuperService strictly above the given
     * service; if there is none it logs and returns the root's key, and it rejects a null service
     * or the root itself.
     */
    public static String getAncestorSuperServiceId(GeneiousService service) {
        if (service == null) {
            throw new IllegalArgumentException("Cannot provide this method with a null service");
        }
        if (service.getParentService() == null) {
            throw new IllegalArgumentException("The root service was provided to this method, which isn't valid. This method only works on descendants of the root service. Service provided was id=" + service.getUniqueID());
        }

        // The first step goes to the parent, so the service passed in is never matched. The root
        // is still tested, because the instanceof check runs before the loop condition.
        do {
            service = service.getParentService();
            if(service instanceof SequenceDatabaseSuperService)
            {
                return toKey(service.getUniqueID());
            }
        } while (service.getParentService() != null);
        com.nordedex.geneious.common.b.b.e("No ancestor that was a SequenceDatabaseSuperService was found! Returning root's id");
        // The loop only ends here once service is the root.
        return toKey(service.getUniqueID());
    }

    private static String toKey(String uniqueID) {
        // Keys are the unique ID with an underscore appended, e.g. "abc" becomes "abc_", so they
        // never equal the raw IDs used as map keys in getSearchableServices.
        return uniqueID+"_";
    }

    public static Map<String, ServiceEntry> getSearchableServices() {
        Map<String, ServiceEntry> services = new HashMap<String, ServiceEntry>();
        if(disabled) {
            return services;
        }
        for(GeneiousService service : PluginUtilities.getGeneiousServices()) {
            // A service with no parent is skipped; the assertion only fires when assertions are
            // enabled.
            if(service.getParentService() == null) {
                assert false : "Service with no parent was encountered, we might want to check exactly why that is still in the list: it was " + service;
                continue;
            }
            // A null grandparent means the parent is the root, so each second-level service starts
            // its own walk with no super-service and no name.
            if(service.getParentService().getParentService() == null) {   //Anything at the second level is considered a "super-service"
                collectServices(services, service, null, null);
            }
        }
        return services;
    }

    @SuppressWarnings("unchecked")
    private static void collectServices(Map<String, ServiceEntry> services, GeneiousService service, SequenceDatabaseSuperService currentSuperService, String currentSuperServiceName) {
        if(service instanceof SequenceDatabaseSuperService) {
            currentSuperService = (SequenceDatabaseSuperService)service;
            // A childless super-service is recorded on its own, with a null database service.
            if(service.getChildServices().isEmpty()) {
                services.put(service.getUniqueID(), new ServiceEntry((SequenceDatabaseSuperService)service));
            }
        }
        // Only the first call of each walk sets the name, so every descendant inherits the
        // second-level service's name.
        if(currentSuperServiceName == null) {
            currentSuperServiceName = service.getName();
        }
        if(service instanceof DatabaseService) {
            DatabaseService databaseService = (DatabaseService)service;
            // A database service qualifies if any one of the four query types offers at least one
            // program.
            boolean supportsNucleotide = !databaseService.getSequenceSearchPrograms(DatabaseService.SequenceSearchQueryType.NUCLEOTIDE).isEmpty();
            boolean supportsPeptide = !databaseService.getSequenceSearchPrograms(DatabaseService.SequenceSearchQueryType.PROTEIN).isEmpty();
            boolean supportsNucProfiles = !databaseService.getSequenceSearchPrograms(DatabaseService.SequenceSearchQueryType.NUCLEOTIDE_ALIGNMENT).isEmpty();
            boolean supportsProtProfiles = !databaseService.getSequenceSearchPrograms(DatabaseService.SequenceSearchQueryType.PROTEIN_ALIGNMENT).isEmpty();
            if(supportsNucleotide || supportsPeptide || supportsNucProfiles || supportsProtProfiles) {
                // Entries below a super-service take that super-service's name, and others take
                // the inherited name. If the node is itself a childless super-service, this put
                // replaces the entry stored just above under the same ID.
                if(currentSuperService == null) {
                    services.put(service.getUniqueID(), new ServiceEntry(databaseService, currentSuperServiceName));
                }
                else {
                    services.put(service.getUniqueID(), new ServiceEntry(databaseService, currentSuperService));
                }
            }
        }
        // Depth-first recursion; a child only sees a super-service set by itself or by an
        // ancestor, never one from a sibling.
        for(GeneiousService childService : service.getChildServices()) {
            collectServices(services, childService, currentSuperService, currentSuperServiceName);
        }
    }

    public static String getServiceLabel(DatabaseService service) {
        String sequenceTypeLabel = getSequenceTypeLabel(service);
        // The type label is wrapped in parentheses only when it is non-empty, e.g. "AA" becomes "
        // (AA)".
        if(sequenceTypeLabel.length() > 0) {
            sequenceTypeLabel = " (" + sequenceTypeLabel + ")";
        }

        String serviceName = service.getName();
        String serviceDescription = "";
        String description = service.getDescription();
        // The description is shown only if it is non-empty and name plus description are shorter
        // than 80 characters, e.g. lengths 30 and 45 (75) show it, but 30 and 50 (80) do not.
        if(description.length() + serviceName.length() < 80 && description.length() > 0) {
            serviceDescription = "- " + description;
        }
        return HTML_INDENT + serviceName + " <span style=\"color:gray; font-size:80%\">" + serviceDescription + sequenceTypeLabel + "</font></html>";
    }

    public static String getSequenceTypeLabel(DatabaseService service) {
        Set<SequenceSearchQueryType> supportedTypes = new HashSet<SequenceSearchQueryType>();
        // Every program of every query type is inspected. The query type decides between sequence
        // and profile, while the document class accepted in each signature atom decides between
        // nucleotide and protein. For example, a PROTEIN_ALIGNMENT program that accepts nucleotide
        // documents adds NUCLEOTIDE_ALIGNMENT.
        for(SequenceSearchQueryType type : SequenceSearchQueryType.values()) {
            boolean isSequenceSearch = type == NUCLEOTIDE || type == PROTEIN;
            for(String program : service.getSequenceSearchPrograms(type).keySet()) {
                for(DocumentSelectionSignature signature : service.getDocumentTypesForSequenceSearch(type, program, service.getSequenceSearchOptions(program), false)) {
                    for(DocumentSelectionSignature.DocumentSelectionSignatureAtom signatureAtom : signature.getSignature()) {
                        if(NucleotideSequenceDocument.class.isAssignableFrom(signatureAtom.selectionClass)) {
                            supportedTypes.add(isSequenceSearch ? NUCLEOTIDE : NUCLEOTIDE_ALIGNMENT);
                        }
                        else if(AminoAcidSequenceDocument.class.isAssignableFrom(signatureAtom.selectionClass)) {
                            supportedTypes.add(isSequenceSearch ? PROTEIN : PROTEIN_ALIGNMENT);
                        }
                    }
                }
            }
        }

        // Parts always appear in the order AA, DNA, AA profiles, DNA profiles, joined with " or ".
        // For example, {PROTEIN, NUCLEOTIDE_ALIGNMENT} gives "AA or DNA profiles", and an empty
        // set gives "".
        StringBuilder label = new StringBuilder();
        if(supportedTypes.contains(SequenceSearchQueryType.PROTEIN)) {
            label.append("AA");
        }
        if(supportedTypes.contains(SequenceSearchQueryType.NUCLEOTIDE)) {
            if(label.length() > 0) {
                label.append(" or ");
            }
            label.append("DNA");
        }
        if(supportedTypes.contains(SequenceSearchQueryType.PROTEIN_ALIGNMENT)) {
            if(label.length() > 0) {
                label.append(" or ");
            }
            label.append("AA profiles");

        }
        if(supportedTypes.contains(SequenceSearchQueryType.NUCLEOTIDE_ALIGNMENT)) {
            if(label.length() > 0) {
                label.append(" or ");
            }
            label.append("DNA profiles");
        }
        return label.toString();
    }

    /**
     * Each entry holds a database service, a super-service, or both, plus a display name. The
     * (service, super-service) and super-service-only constructors take the name from the
     * super-service, which must therefore be non-null. The (service, name) constructor leaves the
     * super-service null.
     */
    public static final class ServiceEntry {
        private final DatabaseService databaseService;
        private final SequenceDatabaseSuperService superService;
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

        public ServiceEntry(SequenceDatabaseSuperService superService) {
            this.databaseService = null;
            this.superService = superService;
            name = superService.getName();
        }

        public DatabaseService getDatabaseService() {
            // Both getters assert that at least one of the two references is set.
            assert superService != null || databaseService != null;
            return databaseService;
        }

        public SequenceDatabaseSuperService getSuperService() {
            assert superService != null || databaseService != null;
            return superService;
        }

        public String getName() {
            return name;
        }
    }

}
