/*
 * Exposes the application's plugin registries, services and import/export machinery through the
 * PluginUtilities.Implementation interface, mostly by passing each call straight to a static
 * manager. setImplementation installs an instance, after which PluginUtilities callers reach these
 * methods. A few methods do their own work: lookups scan a registry list for a matching id or
 * category, getGeneiousServices walks the service tree recursively, and
 * waitForGeneiousServiceInitializationToComplete blocks the caller until the service registry
 * reports ready. None of them keep state between calls.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.core.services.Service;
import com.nordedex.core.services.ServiceManager;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.GeneiousFileExporter;
import com.nordedex.iseek.application.ISeekServices;
import com.nordedex.iseek.plugin.DocumentViewerManager;
import com.nordedex.iseek.plugin.FileExportManager;
import com.nordedex.iseek.plugin.FileImporterManager;
import com.nordedex.iseek.plugin.OperationManager;
import com.nordedex.iseek.plugin.SequenceAnnotationGeneratorManager;
import com.nordedex.iseek.plugin.SequenceGraphFactoryManager;
import com.nordedex.iseek.plugin.TreeViewerExtensionFactoryManager;
import com.nordedex.utilities.Utils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.util.ProgressListener;

/**
 * Provides implementation for PluginUtilities class.
 *
 */
@SuppressWarnings({"JavaDoc"})
public class PluginUtilitiesImplementation implements PluginUtilities.Implementation {

    public List<SequenceAnnotationGenerator> getSequenceAnnotationGenerators() {
        return SequenceAnnotationGeneratorManager.getGenerators();
    }

    public SequenceAlignmentDocument doAlignment(List<SequenceDocument> sequences, ProgressListener progressListener) throws DocumentOperationException {
        return OperationManager.performAlignment(sequences, progressListener);
    }

    public List<AnnotatedPluginDocument> importDocuments(File file, ProgressListener progressListener) throws IOException, DocumentImportException {
        return FileImporterManager.importDocuments(file, progressListener);
    }

    public void exportDocumentsInGeneiousFormat(File file, boolean compressed, AnnotatedPluginDocument[] documents) throws IOException {
        // The compressed flag becomes the exporter's constructor argument, 0 when compressed and
        // -1 otherwise; the export runs with the empty progress listener and a null last argument.
        new GeneiousFileExporter( compressed ? 0 : -1  ).export(file,
                    documents, ProgressListener.EMPTY, null);
    }

    /**
     * Installs this class as the PluginUtilities implementation.
     */
    public static void setImplementation() {
        // Each call installs a new instance; this has to run before PluginUtilities calls can
        // reach the methods below.
        PluginUtilities.setImplementation(new PluginUtilitiesImplementation());
    }

    public GeneiousService getGeneiousService(String id) {
        // Returns null in two cases: no service has this id, or the service exists but its status
        // is anything other than AVAILABLE.
        Service service = ServiceManager.findService(id);
        if(service == null) {
            return null;
        }
        if(service.getStatus() != GeneiousService.ServiceStatus.AVAILABLE) {
            return null;
        }
        return service.getInternalService();
    }

    public List<GeneiousService> getGeneiousServices() {
        // The root service itself is never added; only its descendants are collected.
        Service root = ServiceManager.getRootService();
        List<GeneiousService> children = new ArrayList<GeneiousService>();
        addChildServices(children, root);
        return children;
    }

    public List<DocumentFileExporter> getDocumentFileExporters() {
        return FileExportManager.getExporters();
    }

    public List<DocumentFileImporter> getDocumentFileImporters() {
        return FileImporterManager.getRegisteredImporters();
    }

    // Walks the tree depth first and adds each child before its own descendants, so root→A→A1 plus
    // root→B yields [A, A1, B].
    private void addChildServices(List<GeneiousService> serviceList, Service parent) {
        List<Service> children = parent.getChildServices();
        for (Service child : children) {
            serviceList.add(child.getInternalService());
            // recurse so that nested services are included as well
            addChildServices(serviceList, child);
        }
    }

    public List<SequenceGraphFactory> getSequenceGraphFactories() {
        return SequenceGraphFactoryManager.getFactories();
    }

    public List<TreeViewerExtension.Factory> getTreeViewerExtensionFactories() {
        return TreeViewerExtensionFactoryManager.getFactories();
    }

    public List<DocumentOperation> getDocumentOperations() {
        return OperationManager.getOperations(true);
    }

    public DocumentOperation getDocumentOperation(String operationId) {
        return OperationManager.getOperationById(operationId);
    }

    public SequenceAnnotationGenerator getSequenceAnnotationGenerator(String id) {
        return SequenceAnnotationGeneratorManager.getGeneratorById(id);
    }

    public List<DocumentViewerFactory> getDocumentViewerFactories(AnnotatedPluginDocument... annotatedPluginDocuments) {
        return DocumentViewerManager.getViewerFactories(annotatedPluginDocuments);
    }

    public DocumentOperation getCategoryOperation(GeneiousActionOptions.Category category) {
        // Returns the first operation whose category equals the argument, in the order
        // getOperations(false) lists them, or null when none match.
        List<DocumentOperation> operations = OperationManager.getOperations(false);
        for (DocumentOperation operation : operations) {
            if (operation.getActionOptions().getCategory().equals(category)) {
                return operation;
            }
        }
        return null;
    }

    public List<WritableDatabaseService> getWritableDatabaseServiceRoots() {
        return ISeekServices.getLocalDatabaseServices();
    }

    public void removeWritableDatabaseServiceRootListener(PluginUtilities.WritableDatabaseServicesListener listener) {
        ISeekServices.removeLocalDatabaseSevicesListener(listener);
    }

    public void addWritableDatabaseServiceRootListener(PluginUtilities.WritableDatabaseServicesListener listener) {
        ISeekServices.addLocalDatabaseSevicesListener(listener);
    }

    public void waitForGeneiousServiceInitializationToComplete() {
        // The method polls until the registry reports ready, so it must not run on the event
        // dispatch thread, where blocking would freeze the UI.
        Utils.assertIsNotDispatchThread();
        // An AtomicBoolean lets this polling thread see the flag set by the ready listener, which
        // may run on another thread.
        final AtomicBoolean done = new AtomicBoolean(false);

        Service.ServiceRegistry.addReadyListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                done.set(true);
            }
        });
        
        long startWait = System.currentTimeMillis();
        long lastHeartbeat = System.currentTimeMillis();
        while(!done.get()) {
            long msWaiting = System.currentTimeMillis() - startWait;
            long msSinceLastHeatbeat = System.currentTimeMillis() - lastHeartbeat;
            // Nothing is logged for the first 10 s; after that a line appears at most once every 5
            // s, for example near 10.05 s, 15.1 s and 20.15 s.
            if(msWaiting > 10000 && msSinceLastHeatbeat > 5000) {
                Logs.temp("Waiting for all services to be initialized (waited "+msWaiting+" milliseconds so far)");
                Logs.temp("Uninitialised services: "+StringUtilities.join(", ", Service.ServiceRegistry.getServiceNames()));
                lastHeartbeat = System.currentTimeMillis();
            }
            // Rechecks the flag every 50 ms; with no timeout, the loop runs until the ready
            // listener fires.
            ThreadUtilities.sleep(50);
        }
    }

    public DocumentFileImporter getDocumentFileImporter(String importerId) {
        // importerId must not be null because equals is called on it; returns null when no
        // registered importer has that unique id.
        for (DocumentFileImporter importer : FileImporterManager.getRegisteredImporters()) {
            if (importerId.equals(importer.getUniqueId())) {
                return importer;
            }
        }
        return null;
    }

    public DocumentFileExporter getDocumentFileExporter(String exporterId) {
        // Uses the same first-match lookup as the importer version: exporterId must not be null,
        // and the result is null when nothing matches.
        for (DocumentFileExporter exporter : FileExportManager.getExporters()) {
            if (exporterId.equals(exporter.getUniqueId())) {
                return exporter;
            }
        }
        return null;
    }

}
