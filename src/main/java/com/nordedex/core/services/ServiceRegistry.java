package com.nordedex.core.services;

import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.util.Arrays;
import java.util.List;

/**
 * Static holder for the process-wide root service handle and host frame helper; all lookups walk
 * the tree from the root.
 */
public final class ServiceRegistry {
    
    /**
     * Starts as an empty anonymous helper so getHost never returns null before setHost is called.
     */
    private static MainFrameHelper host = new MainFrameHelper() {};
    
    
    public static MainFrameHelper getHost() {
        return host;
    }
    
    
    public static void setHost(MainFrameHelper host) {
        ServiceRegistry.host = host;
    }


    /** Same as {@link #setHost(MainFrameHelper)}. */
    public static void setMainFrameHelper(MainFrameHelper host) {
        setHost(host);
    }

    /** Same as {@link #getHost()}: the main window helper, which knows the selected service. */
    public static MainFrameHelper getInstance() {
        return getHost();
    }

    /** The tree-wide notifier; its ready listeners are told once no service is initializing. */
    public static final ServiceHandle.Notifications instance = ServiceHandle.notifications;

    /**
     * Sets the root of the service tree; the root must be a {@link ServiceHandle}.
     */
    public static void setRoot(ServiceNode root) {
        setRootService((ServiceHandle) root);
    }

    /** Same as {@link #getServiceById(String)}. */
    public static ServiceNode findById(String id) {
        return getServiceById(id);
    }

    /** Same as {@link #getServiceById(String)}. */
    public static GeneiousServiceWrapper findServiceById(String id) {
        return getServiceById(id);
    }

    /**
     * @return the service tree node with the given id, or null if there is none or it is not a
     *         {@link ServiceWrapper}
     */
    public static ServiceWrapper findService(String id) {
        ServiceHandle handle = getServiceById(id);
        return handle instanceof ServiceWrapper ? (ServiceWrapper) handle : null;
    }

    /** Same as {@link #findService(String)}. */
    public static ServiceWrapper getServiceWrapper(String id) {
        return findService(id);
    }

    /**
     * @return true if there is no root service yet or the root service agrees to shut down
     */
    public static boolean canShutdown() {
        return rootService == null || rootService.canShutdown();
    }

    /** Shuts down the root service (and with it the whole tree), if there is one. */
    public static void shutdown() {
        if (rootService != null) {
            rootService.shutdown();
        }
    }

    public static ServiceHandle getRootService() {
        return rootService;
    }

    public static void setRootService(ServiceHandle rootService) {
        ServiceRegistry.rootService = rootService;
    }
    
    
    /**
     * The id is normalized first, so legacy ids such as "NCBI BLAST" still find the service now
     * registered as "NCBI_blast".
     */
    public static ServiceHandle getServiceById(String id) {
        return findService(rootService, normalizeServiceId(id));
    }
    
    
    public static boolean isReady() {
        if(rootService == null) {
            return false;
        }
        return rootService.isReady();
    }
    
    
    /**
     * Throws NullPointerException if called before setRootService; unlike isReady there is no null
     * check.
     */
    public static void refreshServices() {
        rootService.refresh();
    }
    
    
    /**
     * Depth-first search returning the first handle whose service unique ID equals id; null when
     * nothing matches, when either argument is null, or when a service on the path is shutting
     * down.
     */
    static ServiceHandle findService(ServiceHandle container, String id) {
        if (container == null || id == null) {
            return null;
        }

        GeneiousService cDm = container.getService();
        // A service that has started shutting down is skipped along with its whole subtree.
        if(cDm.hasShutdownOrStartedShuttingDown()) {
            return null;
        }
        
        final String uniqueId = cDm.getUniqueID();
        if (uniqueId == null) {
            // A null ID is only logged; the search still descends into this service's children.
            ActivityLog.error("service =" + cDm.getName() + " has null unique ID");
        }
        
        if(uniqueId != null && uniqueId.equals(id)) {
            return container;
        }

        // Writable database subtrees are pruned by prefix: a container "abc" is searched for id
        // "abc/x" but skipped for "xyz".
        if (cDm instanceof WritableDatabaseService && uniqueId != null) {
            // If the unique ID doesn't match then any wdbs that aren't a parent of the handle we want can be ignored.
            // Any parents will have the current wdb's unique ID as a prefix of the handle we want.
            if (!id.startsWith(uniqueId)) {
                return null;
            }
        }
        
        // Children are searched in order, so the first match wins when two services share an ID.
        for (ServiceHandle child : container.getChildren()) {
            ServiceHandle handle = findService(child, id);
            if(handle != null) {
                return handle;
            }
        }
        
        return null;
    }
    
    
    /* 
     * Maps legacy or inconsistent service IDs to the IDs the services currently use.
     */
    public static String normalizeServiceId(String serviceID) {
        if (serviceID == null) {
            return null;
        } else if (serviceID.equals("EMBL_pubmed")) {
            return "NCBI_pubmed";
        } else if (serviceID.equals("NCBI BLAST")) {
            return "NCBI_blast";
        } else if (serviceID.equals("ncbiblast_blastp")) {
            return "NCBI_blastp";
        } else if (serviceID.equals("ncbiblast_blastn")) {
            return "NCBI_blastn";
        } else if (serviceID.equals("ncbiblast_blastx")) {
            return "NCBI_blastx";
        } else if (serviceID.equals("ncbiblast_blasttn")) {
            return "NCBI_blasttn";
        } else if (serviceID.equals("ncbiblast_blasttx")) {
            return "NCBI_blasttx";
        } else if (serviceID.equals("ncbiblast_blasttx")) {
            return "NCBI_blasttx";
        } else if (serviceID.equals("NCBI_popset_gbc")) {
            return "NCBI_popset";
        } else if (serviceID.equals("EMBL_UniProt")) {
            return "UniProt";
        } else if (serviceID.equals("EuPathDB")) {
            return "EuPathDB Service";
        //Ensure all Collaboration prefixes are followed by an underscore
        } else if (!serviceID.equals(collaborationPrefix) && serviceID.startsWith(collaborationPrefix)
                && serviceID.charAt(collaborationPrefix.length()) != '_') {
            return collaborationPrefix + "_" + serviceID.substring(collaborationPrefix.length());
        } else if (nucleotideDatabases.contains(serviceID)) {
            return serviceID + ".nt";
        } else if(proteinDatabases.contains(serviceID)) {
            return serviceID + ".aa";
        }
        return serviceID;
    }
    private static String collaborationPrefix = "BMCollaboration";
    private static final List<String> nucleotideDatabases = Arrays.asList("NCBI_wgs", "NCBI_est_human",
            "NCBI_htgs", "NCBI_dbsts", "NCBI_gss", "NCBI_pat", "NCBI_month", "NCBI_env_nt", "NCBI_nr",
            "NCBI_est_others", "NCBI_pdb", "NCBI_est", "NCBI_refseq_genomic", "NCBI_est_mouse", "NCBI_chromosome");
    private static final List<String> proteinDatabases = Arrays.asList("NCBI_env_nr", "NCBI_swissprot",
            "NCBI_refseq_protein");
    
    private static ServiceHandle rootService;
}
