/*
 * Identifies a database service by the chain of service-tree labels from its top-level service
 * down, so it can be written as a slash-joined string and later turned back into a live service.
 * One constructor walks up the parents of a service. The others take labels and resolve the
 * service by matching the first label against the local database services, then descending one
 * child label at a time. Equality, hashing and prefix tests use only the labels, so a path whose
 * service could not be resolved still compares by its text.
 */
package com.nordedex.plugins.p2p.global;

import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Represents a path to a service.
 */
public class ServicePath {

    /**
     * List of the service tree labels making up this path. In order starting from the top-level service.
     */
    private final List<String> labels;

    /**
     * Null when the labels match no root service or a child label is still missing after the one
     * retry in findService.
     */
    private final WritableDatabaseService service;

    public ServicePath(WritableDatabaseService service) {
        this.service = service;
        LinkedList<String> labels = new LinkedList<String>();
        labels.add(service.getServiceTreeLabel(false, false));

        // Climbing stops at the first parent that is not a WritableDatabaseService, so the first
        // label belongs to the highest writable ancestor.
        while (service.getParentService() instanceof WritableDatabaseService) {
            service = (WritableDatabaseService)service.getParentService();
            // Prepending keeps the list root-first: a service "B" under a writable parent "A"
            // gives the labels [A, B].
            labels.addFirst(service.getServiceTreeLabel(false, false));
        }
        this.labels = Collections.unmodifiableList(labels);
    }

    public ServicePath(String pathString) {
        // Splits on "/", so "A/B" becomes the labels A and B, the reverse of toString.
        this(Arrays.asList(pathString.split("/")));
    }

    public ServicePath(List<String> labels) {
        this.labels = labels;
        service = resolveService(this);
    }

    /**
     * Copies the parent path's labels before appending, so superPath is not changed: superPath A
     * plus [B, C] gives A/B/C.
     */
    public ServicePath(ServicePath superPath, List<String> labels) {
        this.labels = new ArrayList<String>(superPath.labels);
        this.labels.addAll(labels);
        service = resolveService(this);
    }

    /**
     * Reuses the given path's label list rather than copying it, but resolves the service again.
     */
    protected ServicePath(ServicePath path) {
        this.labels = path.labels;
        service = resolveService(this);
    }

    public WritableDatabaseService getService() {
        return service;
    }

    @Override
    public String toString() {
        return StringUtilities.join("/", labels);
    }

    @Override
    public int hashCode() {
        return labels.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ServicePath && labels.equals(((ServicePath)obj).labels);
    }

    public boolean startsWith(ServicePath path) {
        List<String> labels = path.labels;
        // A path counts as starting with itself: [A, B, C] starts with [A, B] and with [A, B, C],
        // but not with [A, C].
        return this.labels.size() >= labels.size() && this.labels.subList(0, labels.size()).equals(labels);
    }

    private static WritableDatabaseService resolveService(ServicePath serviceLabel) {
        return findService(serviceLabel, true);
    }

    private static WritableDatabaseService findService(ServicePath serviceLabel, boolean retry) {
        // The label list must hold at least one entry, since get(0) throws on an empty list.
        String rootName = serviceLabel.labels.get(0);

        for(WritableDatabaseService rootService : PrivateApiUtilities.getLocalDatabaseServices()) {
            if(rootService.getServiceTreeLabel(false, false).equals(rootName)) {
                WritableDatabaseService currentService = rootService;
                List<String> labels = serviceLabel.labels.subList(1, serviceLabel.labels.size());
                for(String label : labels) {
                    //noinspection SuspiciousMethodCalls
                    currentService = currentService.getChildService(label);
                    if(currentService == null) {
                        if(retry) {
                            // At the first missing child, waits for service initialization to
                            // complete and searches once more with retry off, so a second miss
                            // returns null.
                            ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
                            return findService(serviceLabel, false);
                        }
                        else {
                            return null;
                        }
                    }
                }
                return currentService;
            }
        }
        // When no root service has the first label, returns null at once without waiting.
        return null;
    }
}
