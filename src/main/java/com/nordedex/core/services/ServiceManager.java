/*
 * Static access point for the service tree. It holds the root Service and the current
 * ServiceViewController, looks up services by unique id after upgrading legacy ids, and passes
 * shutdown checks to the root. findService normalises the id and then searches depth first from
 * the root, returning the first match. setRootService must be called before findService can find
 * anything, and before canShutdownRoot or shutdownRoot, which dereference the root.
 */
package com.nordedex.core.services;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

public final class ServiceManager {

    /**
     * The default controller overrides nothing, so each of its methods throws
     * UnsupportedOperationException until setServiceView installs a working one.
     */
    private static ServiceViewController serviceView = new ServiceViewController() {

    };

    public static ServiceViewController getServiceView() {
        return serviceView;
    }

    public static void setServiceView(ServiceViewController serviceView) {
        ServiceManager.serviceView = serviceView;
    }

    /**
     * @return the main window helper, which knows the selected service and panel (see
     *         {@link ServiceRegistry#getHost()})
     */
    public static MainFrameHelper getInstance() {
        return ServiceRegistry.getHost();
    }

    /**
     * @return the node of the service tree with the given id (legacy ids are upgraded first), or
     *         null (see {@link ServiceRegistry#getServiceById(String)})
     */
    public static ServiceHandle getService(String uniqueId) {
        return ServiceRegistry.getServiceById(uniqueId);
    }

    /** Same as {@link #normaliseServiceId(String)}. */
    public static String upgradeServiceId(String uniqueId) {
        return normaliseServiceId(uniqueId);
    }

    public static Service getRootService() {
        return rootService;
    }

    public static void setRootService(Service rootService) {
        ServiceManager.rootService = rootService;
    }

    /**
     * Searches depth first, parent before children. A null service gives null, and a node with a
     * null id is logged and not matched, but its children are still searched.
     */
    static Service findServiceByUniqueId(Service service, String uniqueId) {
        if(service == null) {
            return null;
        }
        GeneiousService geneiousService = service.getInternalService();
        String serviceUniqueId = geneiousService.getUniqueID();
        if(serviceUniqueId == null) {
            Logs.warning("service ="+geneiousService.getName() + " has null unique ID");
        }
        if (serviceUniqueId != null && serviceUniqueId.equals(uniqueId)) {
            return service;
        }
        for (Service child : service.getChildServices()) {
            Service result = findServiceByUniqueId(child, uniqueId);
            if (result != null) return result;
        }
        return null;
    }

    /**
     * Null stays null. A fixed set of old ids is mapped to their current forms, and any other id
     * passes through unchanged.
     */
    public static String normaliseServiceId(String uniqueId){
        if(uniqueId == null){
            return null;
        }
        // Map old service ids to their current ones
        if(uniqueId.equals("EMBL_pubmed")){
            uniqueId = "NCBI_pubmed";
        }else if(uniqueId.equals("NCBI BLAST")){
            uniqueId = "NCBI_blast";
        }else if(uniqueId.equals("ncbiblast_blastp")){
            uniqueId = "NCBI_blastp";
        }else if(uniqueId.equals("ncbiblast_blastn")){
            uniqueId = "NCBI_blastn";
        }else if(uniqueId.equals("ncbiblast_blastx")){
            uniqueId = "NCBI_blastx";
        }else if(uniqueId.equals("ncbiblast_blasttn")){
            uniqueId = "NCBI_blasttn";
        }else if(uniqueId.equals("ncbiblast_blasttx")){
            uniqueId = "NCBI_blasttx";
        }else if(uniqueId.equals("ncbiblast_blasttx")){
            uniqueId = "NCBI_blasttx";
        }else if(uniqueId.equals("NCBI_popset_gbc")){
            uniqueId = "NCBI_popset";
        } else if (uniqueId.equals("EMBL_UniProt")) {
            uniqueId = "UniProt";
        }else if (!uniqueId.equals(collaborationPrefix) && uniqueId.startsWith(collaborationPrefix) && uniqueId.charAt(collaborationPrefix.length()) != '_'){
            uniqueId = collaborationPrefix + '_' + uniqueId.substring(collaborationPrefix.length());
        }
        return uniqueId;
    }

    private static String collaborationPrefix = "BMCollaboration";

    private static Service rootService;

    public static Service findService(final String uniqueId) {
        return findServiceByUniqueId(rootService, normaliseServiceId(uniqueId));
    }

    /**
     * Throws NullPointerException if no root has been set; shutdownRoot behaves the same way.
     */
    public static boolean canShutdownRoot() {
        return rootService.canShutdown();
    }

    public static void shutdownRoot() {
        rootService.shutdown();
    }
}
