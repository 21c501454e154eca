/*
 * Backs the PluginUtilities static API. Most methods hand the call straight to an application
 * registry: the action, exporter, importer, annotation-generator or plugin registry, or the
 * service manager. The class keeps no state, so setImplementation can install a fresh instance at
 * any time. Service listing walks the service tree depth-first from its root, and the lookups by
 * id scan registry lists and return null when nothing matches.
 * waitForGeneiousServiceInitializationToComplete blocks its caller, polling a flag that an
 * initialisation listener sets.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.core.services.SelectableService;
import com.nordedex.core.services.ServiceManager;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentSearchCache;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.GeneiousFileExporter;
import com.nordedex.iseek.application.ISeekServices;
import com.nordedex.iseek.gui.DocumentSearchDialog;
import com.nordedex.iseek.plugin.SequenceGraphFactoryRegistry;
import com.nordedex.iseek.plugin.TreeViewerFactoryRegistry;
import com.nordedex.iseek.plugin.ActionRegistry;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.iseek.plugin.RemoteServiceOperationOptions;
import com.nordedex.iseek.plugin.ExporterRegistry;
import com.nordedex.iseek.plugin.DropEventHandler;
import com.nordedex.iseek.plugin.SequenceAnnotationGeneratorRegistry;
import com.nordedex.iseek.plugin.FactoryLookup;
import com.nordedex.utilities.EdtUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;

import jebl.util.ProgressListener;

import unnamed.DebugLog;

/**
 * Has no fields, so every method works only through the registries and static services it calls.
 */
@SuppressWarnings({"unchecked", "UnusedDeclaration"})
public class PluginUtilitiesImplementation implements PluginUtilities.Implementation {
    public PluginUtilitiesImplementation() {
    }

    public List<SequenceAnnotationGenerator> getSequenceAnnotationGenerators() {
        return SequenceAnnotationGeneratorRegistry.getGenerators();
    }

    public SequenceAlignmentDocument doAlignment(List<SequenceDocument> sequences, ProgressListener progress) throws DocumentOperationException {
        return ActionRegistry.align(sequences, progress);
    }

    public List<AnnotatedPluginDocument> importDocuments(File file, ProgressListener progress) throws IOException, DocumentImportException {
        return DropEventHandler.importFiles(file, progress);
    }

    public List<AnnotatedPluginDocument> importDocumentsToDatabase(File file, WritableDatabaseService service, ProgressListener progress) throws DocumentImportException, IOException {
        return DropEventHandler.importFilesToDatabase(file, service, progress);
    }

    // Builds a new exporter for each call, so no exporter state carries from one export to the
    // next.
    public void exportDocumentsInGeneiousFormat(File outputFile, ProgressListener progress, AnnotatedPluginDocument[] documentsToExport) throws IOException {
        GeneiousFileExporter exporter = new GeneiousFileExporter();
        exporter.export(outputFile, documentsToExport, progress, null);
    }


    // Each call hands PluginUtilities a new instance; because the class is stateless, any instance
    // behaves the same.
    public static void setImplementation() {
        PluginUtilities.setImplementation(new PluginUtilitiesImplementation());
    }

    /**
     * Get any Geneious service that has been added to Geneious using the service's unique id
     * @param serviceUniqueId  the unique ID of the service
     * @return the Service or null if it is not found or not available
     */
    public GeneiousService getGeneiousService(String serviceUniqueId) {
        SelectableService service = ServiceManager.getService(serviceUniqueId);
        // The null check must come first, since getStatus is called on the result; any status
        // other than AVAILABLE also yields null.
        if (service == null) {
            return null;
        } else if (service.getStatus() != GeneiousService.ServiceStatus.AVAILABLE) {
            return null;
        }
        return service.getGeneiousService();
    }

    public List<GeneiousService> getGeneiousServices() {
        // Only the root's descendants are collected, not the root itself.
        SelectableService root = ServiceManager.getRootService();
        List<GeneiousService> services = new ArrayList<GeneiousService>();
        addServicesRecursively(services, root);
        return services;

    }

    public List<DocumentFileExporter> getDocumentFileExporters() {
        return ExporterRegistry.getExporters();
    }

    public List<DocumentFileImporter> getDocumentFileImporters() {
        return DropEventHandler.getImporters();
    }

    // Adds children in depth-first pre-order, so each parent precedes its own children: for root
    // children A (with child A1) and B, the list becomes A, A1, B.
    private void addServicesRecursively(List<GeneiousService> services, SelectableService root) {
        for (SelectableService s : root.getChildren()) {
            services.add(s.getGeneiousService());
            addServicesRecursively(services, s);
        }
    }

    @Override
    public List<SequenceGraphFactory> getSequenceGraphFactories() {
        return SequenceGraphFactoryRegistry.getSequenceGraphFactories();
    }

    @Override
    public List<TreeViewerExtension.Factory> getTreeViewerExtensionFactories() {
        return TreeViewerFactoryRegistry.getTreeViewerFactories();
    }

    public List<DocumentOperation> getDocumentOperations() {
        // Passes true, whereas getCategoryOperation scans the list from getOperations(false).
        return ActionRegistry.getOperations(true);
    }

    public List<Assembler> getAssemblers() {
        return PluginManager.getAssemblers2();
    }

    public DocumentSelectionOption.FolderOrDocuments displayDocumentSearchDialog(
            DocumentSearchCache searchCache,
            List<AnnotatedPluginDocument> documentsToSearch,
            DocumentSelectionOption.FolderOrDocuments selectionOfDocuments,
            List<DocumentField> displayFields,
            boolean showAllTab,
            boolean showDocsInSelectionMenuItem,
            JComponent rootSelectionPanel
    ){
        // The dialog is preselected with the caller's current selection before it is shown.
        DocumentSearchDialog searchDialog = new DocumentSearchDialog(
                searchCache, documentsToSearch, displayFields, showAllTab, showDocsInSelectionMenuItem);
        searchDialog.setSelection(selectionOfDocuments);
        // The result is read only when showDialog returns true; otherwise null is returned, so
        // callers must treat null as no new selection.
        if(searchDialog.showDialog(rootSelectionPanel)){
            return searchDialog.getSelection();
        }
        return null;
    }

    public DocumentOperation getDocumentOperation(String operationId) {
        return ActionRegistry.getOperation(operationId);
    }

    public SequenceAnnotationGenerator getSequenceAnnotationGenerator(String generatorId) {
        return SequenceAnnotationGeneratorRegistry.getGenerator(generatorId);
    }

    public List<DocumentViewerFactory> getDocumentViewerFactories(AnnotatedPluginDocument... documents) {
        return FactoryLookup.getViewerFactories(documents);
    }

    public DocumentOperation getCategoryOperation(GeneiousActionOptions.Category category) {
        // Returns the first operation in registry order whose category equals the one asked for,
        // and null if none does.
        for (DocumentOperation operation : ActionRegistry.getOperations(false)) {
            if (operation.getActionOptions().getCategory().equals(category)) {
                return operation;
            }
        }
        return null;
    }

    @Override
    public List<WritableDatabaseService> getWritableDatabaseServiceRoots() {
        return ISeekServices.getWritableServices();
    }

    // Registration goes straight to ISeekServices; this class keeps no listener list of its own.
    @Override
    public void removeWritableDatabaseServiceRootListener(PluginUtilities.WritableDatabaseServicesListener listener) {
        ISeekServices.removeWritableServicesListener(listener);
    }

    @Override
    public void addWritableDatabaseServiceRootListener(PluginUtilities.WritableDatabaseServicesListener listener) {
        ISeekServices.addWritableServicesListener(listener);
    }

    // Has no timeout: the loop runs until the initialisation listener fires.
    // EdtUtilities.initialise is called before the listener is added.
    public void waitForGeneiousServiceInitializationToComplete() {
        EdtUtilities.initialise();
        // An AtomicBoolean, so that a set made on the listener's thread is seen by the polling
        // loop; it is final so the anonymous listener can capture it.
        final AtomicBoolean isComplete = new AtomicBoolean(false);
        SelectableService.initialisationService.addInitialisationListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                isComplete.set(true);
            }
        });
        long startTime = System.currentTimeMillis();
        long lastWarningTime = System.currentTimeMillis();
        while(!isComplete.get()) {
            long sinceStart = System.currentTimeMillis() - startTime;
            long timeToWarnIfNotService = 5000;
            // No message is logged in the first 10 seconds, and after that at most one every 5
            // seconds. Because lastWarningTime starts at the loop start, the first check past
            // 10,000 ms logs, e.g. at 10,050 ms, and the next is due after about 15,050 ms.
            if(sinceStart > 10000 && (System.currentTimeMillis() - lastWarningTime) > timeToWarnIfNotService) {
                Set<String> uninitialised = SelectableService.initialisationService.getUninitialisedServices();
                // An empty set means no named service is pending, so only the general wait message
                // is logged.
                if(uninitialised.isEmpty()) {
                    DebugLog.log(3, "Waiting for Geneious to finish initializing (waited " + sinceStart + " milliseconds so far)");
                } else {
                    DebugLog.log(3, "Waiting for Geneious and all services to finish initializing (waited " + sinceStart + " milliseconds so far)");
                    String joinedServiceNames = StringUtilities.join(", ", uninitialised);
                    // Caps the logged name list at 200 characters plus "...", while the count
                    // before it still reports every uninitialised service.
                    if(joinedServiceNames.length() > 200) {
                        joinedServiceNames = joinedServiceNames.substring(0,200) + "...";
                    }
                    DebugLog.log("Uninitialised services: " + uninitialised.size() + ": " + joinedServiceNames);
                }
                lastWarningTime = System.currentTimeMillis();
            }
            // Polls every 50 ms, so completion is noticed up to about 50 ms after the listener
            // fires.
            ThreadUtilities.sleep(50);
        }
    }

    // importerId must be non-null, since equals is called on it; the first importer with a
    // matching unique id wins, and null is returned if none matches.
    public DocumentFileImporter getDocumentFileImporter(String importerId) {
        for(DocumentFileImporter importer : DropEventHandler.getImporters()) {
            if(importerId.equals(importer.getUniqueId())) {
                return importer;
            }
        }
        return null;
    }

    // exterId must be non-null for the same reason; the first exporter in registry order with a
    // matching id is returned, else null.
    public DocumentFileExporter getDocumentFileExporter(String exterId) {
        for(DocumentFileExporter exporter : ExporterRegistry.getExporters()) {
            if(exterId.equals(exporter.getUniqueId())) {
                return exporter;
            }
        }
        return null;
    }

    public List<GeneiousPlugin> getActiveGeneiousPlugins() {
        return PluginManager.getLoadedPlugins();
    }

    @Override
    public GeneiousPlugin getPluginForOperation(DocumentOperation operation) {
        return PluginManager.getPluginForOperation(operation);
    }

    @Override
    public GeneiousPlugin getPluginForAssembler(Assembler assembler) {
        return PluginManager.getPluginForAssembler(assembler);
    }

    @Override
    public GeneiousPlugin getPluginForSequenceAnnotationGenerator(SequenceAnnotationGenerator generator) {
        return PluginManager.getPluginForGenerator(generator);
    }

    @Override
    public Map<GeneiousService, Options> getGeneiousRemoteServicesThatCanRunOperation(DocumentOperation operation, AnnotatedPluginDocument[] documents) {
        Map<GeneiousService, Options> servicesToOptions = new LinkedHashMap<GeneiousService, Options>();
        for (GeneiousService service : PluginUtilities.getGeneiousServices()) {
            if (service instanceof GeneiousRemoteService) {
                GeneiousRemoteService remoteService = ((GeneiousRemoteService)service);
                if (remoteService.supportsOperation(operation)) {
                    Options options = null;
                    if (remoteService instanceof GeneiousGridService && operation instanceof GeneiousGridDocumentOperation) {
                        GeneiousGridDocumentOperation gridOperation = (GeneiousGridDocumentOperation) operation;
                        // Job info is built inside the loop, once for each matching grid service,
                        // from the same operation and documents.
                        GeneiousGridService.JobInfo jobInfo = GeneiousGridService.createJobInfo(gridOperation, documents);
                        options = ((GeneiousGridService) remoteService).getOptions(gridOperation.getProgramName(), jobInfo);
                    }
                    servicesToOptions.put(remoteService, options);
                }
            }
        }
        return servicesToOptions;
    }

    @Override
    public void runJobForGeneiousGridOperation(GeneiousGridDocumentOperation operation, AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options, SequenceSelection sequenceSelection, DocumentOperation.OperationCallback operationCallback) throws DocumentOperationException {
        // Wrapped remote-service options are unwrapped to the inner operation options before the
        // run. Any other Options, including null, which fails instanceof, are passed on unchanged.
        if (options instanceof RemoteServiceOperationOptions){
            options = ((RemoteServiceOperationOptions)options).getOperationOptions();
        }
        GeneiousGridDocumentOperationRunner.run(operation, documents, progressListener, options, sequenceSelection, operationCallback);
    }

    /**
     * Get the number of icons that have been created.
     *
     * @return the number of icons created.
     */
    public static int getNumberOfIconsCreated() {
        return Icons.getCreatedCount();
    }
}
