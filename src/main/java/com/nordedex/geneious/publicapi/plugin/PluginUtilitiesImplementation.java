/*
 * Backs the PluginUtilities API by delegating each call to an internal registry or manager, such
 * as the operation, importer, exporter, viewer, annotation-generator and graph registries, the
 * service registry, the plugin manager and the document archive. setImplementation() installs a
 * new instance as the active implementation. Most methods forward directly. The ones that add
 * logic are: the Geneious-format export, which clamps requested compatibility versions to what the
 * documents support; the service-tree walk; the lookups by unique ID; the query for remote
 * services that can run an operation; and a polling wait for service start-up that logs progress
 * while it waits.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.core.services.ServiceHandle;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.common.privateapi.ClipboardAccess;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseServiceActions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentSearchCache;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.GeneiousFileExporter;
import com.nordedex.iseek.application.ISeekServices;
import com.nordedex.iseek.application.DocumentArchive;
import com.nordedex.iseek.application.ExportOptions;
import com.nordedex.iseek.gui.DocumentChooserDialog;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.iseek.plugin.PluginInstaller;
import com.nordedex.iseek.plugin.SequenceAnnotationGeneratorRegistry;
import com.nordedex.iseek.plugin.SequenceGraphFactoryRegistry;
import com.nordedex.iseek.plugin.SequenceViewerExtensionRegistry;
import com.nordedex.iseek.plugin.TreeViewerExtensionRegistry;
import com.nordedex.iseek.plugin.fileexport.FileExporterManager;
import com.nordedex.iseek.plugin.fileimport.FileImporterManager;
import com.nordedex.iseek.plugin.ViewerFactories;
import com.nordedex.iseek.plugin.operations.RemoteServiceOperationOptions;
import com.nordedex.iseek.plugin.operations.OperationRegistry;
import com.nordedex.utilities.Utils;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.swing.JComponent;

import jebl.util.ProgressListener;

public class PluginUtilitiesImplementation implements PluginUtilities.Implementation {

    @Override
    public List<SequenceAnnotationGenerator> getSequenceAnnotationGenerators() {
        return SequenceAnnotationGeneratorRegistry.getGenerators();
    }

    public SequenceAlignmentDocument doAlignment(List<SequenceDocument> sequences, ProgressListener progressListener) throws DocumentOperationException {
        return OperationRegistry.alignSequences(sequences, progressListener);
    }

    public List<AnnotatedPluginDocument> importDocuments(File file, ProgressListener progress) throws IOException, DocumentImportException {
        return FileImporterManager.importFileAndReturn(file, progress);
    }

    public List<AnnotatedPluginDocument> importDocumentsToDatabase(File file, WritableDatabaseService destination, ProgressListener progress) throws DocumentImportException, IOException {
        return FileImporterManager.importFileToService(file, destination, progress);
    }

    public void exportDocumentsInGeneiousFormat(File outputFile, ProgressListener progressListener, Geneious.MajorVersion minimumVersionToTryToMakeCompatibleWith, Geneious.MajorVersion minimumVersionMustBeCompatibleWith, Geneious.MajorVersion minimumVersionToNotWarnAboutDataLossWhenImporting, AnnotatedPluginDocument... documents) throws IOException, DocumentOperationException {
        // An empty documents array fails with IOException before any version lookup.
        List<AnnotatedPluginDocument> docList = new ArrayList<AnnotatedPluginDocument>(Arrays.asList(documents));
        if(docList.size() == 0) {
            throw new IOException("No documents selected");
        }

        ExportOptions exportOptions = new ExportOptions();
        // Both version bounds cover the URNs of all documents: the oldest version they can be
        // serialized to, and the version in which their format last changed.
        Set<URN> urns = docList.stream().map(AnnotatedPluginDocument::getURN).collect(Collectors.toSet());
        Geneious.MajorVersion oldestSupportedExportVersion = DocumentArchive.getRequiredVersion(XMLSerializable.VersionSupportType.OldestVersionSerializableTo, urns);
        Geneious.MajorVersion formatLastChangedVersion = DocumentArchive.getRequiredVersion(XMLSerializable.VersionSupportType.FormatLastChanged, urns);
        // A hard requirement older than the oldest serializable version cannot be met, so export
        // stops here.
        if(minimumVersionMustBeCompatibleWith != null && minimumVersionMustBeCompatibleWith.compareTo(oldestSupportedExportVersion) < 0) {
            throw new DocumentOperationException("Documents can't be exported in a format compatible with " + minimumVersionMustBeCompatibleWith + ". Minimum supported version is " + oldestSupportedExportVersion);
        }
        // The hard requirement lowers the requested target when it is older, or supplies a target
        // when none was given.
        if(minimumVersionMustBeCompatibleWith != null && (minimumVersionToTryToMakeCompatibleWith == null || minimumVersionMustBeCompatibleWith.compareTo(minimumVersionToTryToMakeCompatibleWith) < 0)) {
            minimumVersionToTryToMakeCompatibleWith = minimumVersionMustBeCompatibleWith;
        }
        // The next three steps pull the target onto one of two bounds, the oldest serializable
        // version O and the format-last-changed version L. A target below O becomes O, a target
        // above L becomes L, and a target strictly between them becomes O. For example, with O < B
        // < L, requesting B exports for O, and requesting anything newer than L exports for L.
        if(minimumVersionToTryToMakeCompatibleWith != null && minimumVersionToTryToMakeCompatibleWith.compareTo(oldestSupportedExportVersion) < 0) {
            minimumVersionToTryToMakeCompatibleWith = oldestSupportedExportVersion;
        }
        if(minimumVersionToTryToMakeCompatibleWith != null && minimumVersionToTryToMakeCompatibleWith.compareTo(formatLastChangedVersion) > 0) {
            minimumVersionToTryToMakeCompatibleWith = formatLastChangedVersion;
        }
        if(minimumVersionToTryToMakeCompatibleWith != null && minimumVersionToTryToMakeCompatibleWith.compareTo(formatLastChangedVersion) < 0 && minimumVersionToTryToMakeCompatibleWith.compareTo(oldestSupportedExportVersion) > 0) {
            minimumVersionToTryToMakeCompatibleWith = oldestSupportedExportVersion;
        }

        // The no-warning version is checked against O on its own and passed through unchanged; it
        // is not clamped like the compatibility target.
        if(minimumVersionToNotWarnAboutDataLossWhenImporting != null) {
            if(minimumVersionToNotWarnAboutDataLossWhenImporting.compareTo(oldestSupportedExportVersion) < 0) {
                throw new DocumentOperationException("Documents can't be exported in a format compatible with " + minimumVersionToNotWarnAboutDataLossWhenImporting + ". Minimum supported version is " + oldestSupportedExportVersion);
            }
            exportOptions.setNoDataLossVersion(minimumVersionToNotWarnAboutDataLossWhenImporting);
        }
        if(minimumVersionToTryToMakeCompatibleWith != null) {
            // The target is paired with the running application's major version.
            exportOptions.setCompatibilityVersion(minimumVersionToTryToMakeCompatibleWith, Geneious.getMajorVersion());
        }
        // The options carry whichever of the two versions were set, and neither when all three
        // version arguments were null.
        DocumentArchive.exportDocumentsCore(outputFile, null, docList, progressListener, exportOptions);
    }

    public void exportDocumentsInGeneiousFormat(File outputFile, ProgressListener progressListener, AnnotatedPluginDocument[] documents) throws IOException {
        new GeneiousFileExporter().export(outputFile, documents, progressListener, null);
    }

    public void exportDocumentsInGeneiousFormat(OutputStream outputStream, ProgressListener progressListener, AnnotatedPluginDocument[] documents) throws IOException {
        DocumentArchive.exportDocumentsToStream(outputStream, Arrays.asList(documents), progressListener);
    }

    /**
     * Set this class as the implementation in the PluginUtilities class.
     */
    public static void setImplementation() {
        // Each call installs a new instance; the class has no fields, so instances are
        // interchangeable.
        PluginUtilities.setImplementation(new PluginUtilitiesImplementation());
    }

    @Override
    public GeneiousService getGeneiousService(String uniqueID) {
        // Returns null both for an unknown ID and for a registered service whose status is
        // anything other than AVAILABLE, so callers cannot tell the two cases apart.
        ServiceHandle handle = ServiceRegistry.getServiceById(uniqueID);
        if(handle == null) {
            return null;
        }
        if(handle.getStatus() != GeneiousService.ServiceStatus.AVAILABLE) {
            return null;
        }
        return handle.getService();
    }

    @Override
    public List<GeneiousService> getGeneiousServices() {
        // Walks the tree below the root; the root's own service is not included.
        ServiceHandle serviceRoot = ServiceRegistry.getRootService();
        List<GeneiousService> result = new ArrayList<GeneiousService>();
        addServicesRecursively(result, serviceRoot);
        return result;
    }

    @Override
    public List<DocumentFileExporter> getDocumentFileExporters() {
        return FileExporterManager.getDocumentFileExporters();
    }

    @Override
    public List<DocumentFileImporter> getDocumentFileImporters() {
        return FileImporterManager.getDocumentFileImporters();
    }

    private void addServicesRecursively(List<GeneiousService> list, ServiceHandle node) {
        // Depth-first, parent before children: for root → A → A1 and root → B, the list is [A, A1,
        // B].
        for (ServiceHandle child : node.getChildren()) {
            list.add(child.getService());
            addServicesRecursively(list, child);
        }
    }

    @Override
    public List<SequenceGraphFactory> getSequenceGraphFactories() {
        return SequenceGraphFactoryRegistry.getFactories();
    }

    @Override
    public List<TreeViewerExtension.Factory> getTreeViewerExtensionFactories() {
        return TreeViewerExtensionRegistry.getFactories();
    }

    @Override
    public List<SequenceViewerExtension.Factory> getSequenceViewerExtensionFactories() {
        return SequenceViewerExtensionRegistry.getFactories();
    }
    
    @Override
    public List<DocumentOperation> getDocumentOperations(){
        // Passes true here, whereas getCategoryOperation searches getOperations(false).
        return OperationRegistry.getOperations(true);
    }
    
    @Override
    public List<Assembler> getAssemblers() {
         return PluginManager.getAssemblers2();
    }

    @Override
    public DocumentSelectionOption.FolderOrDocuments displayDocumentSearchDialog(
            DocumentSearchCache searchCache,
            List<AnnotatedPluginDocument> extraDocuments,
            DocumentSelectionOption.FolderOrDocuments value,
            List<DocumentField> fieldsToDisplay,
            boolean allowMultipleSelection,
            boolean showUseAllButton,
            JComponent owner
    ) {
        // Returns the chosen folder or documents when showChooserDialog reports confirmation, and
        // null otherwise; the initial choice comes from value. This overload passes an empty
        // preference key and no type filter.
        DocumentChooserDialog dialog = new DocumentChooserDialog(searchCache);
        dialog.setFolderOption(value);
        if(dialog.showChooserDialog("", owner, extraDocuments, fieldsToDisplay, allowMultipleSelection, showUseAllButton)) {
            return dialog.getFolderOption();
        }
        return null;
    }

    @Override
    public DocumentSelectionOption.FolderOrDocuments displayDocumentSearchDialog(String preferenceKey, DocumentSearchCache searchCache, Set<DocumentType> documentTypes, DocumentFilter documentFilter, String documentTypeDescription, List<AnnotatedPluginDocument> extraDocuments, DocumentSelectionOption.FolderOrDocuments folderOrDocuments, List<DocumentField> fieldsToDisplay, boolean allowMultipleSelection, boolean showUseAllButton, JComponent owner) {
        // Same flow as the overload above, but limited by document types and filter, and using the
        // caller's preference key.
        DocumentChooserDialog dialog = new DocumentChooserDialog(searchCache, documentTypes, documentFilter, documentTypeDescription);
        dialog.setFolderOption(folderOrDocuments);
        if(dialog.showChooserDialog(preferenceKey, owner, extraDocuments, fieldsToDisplay, allowMultipleSelection, showUseAllButton)) {
            return dialog.getFolderOption();
        }
        return null;
    }

    @Override
    public DocumentOperation getDocumentOperation(String uniqueID) {
        return OperationRegistry.getOperation(uniqueID);
    }

    public SequenceAnnotationGenerator getSequenceAnnotationGenerator(String uniqueID) {
        return SequenceAnnotationGeneratorRegistry.getGenerator(uniqueID);
    }

    public List<DocumentViewerFactory> getDocumentViewerFactories(AnnotatedPluginDocument ... documents) {
        return ViewerFactories.getViewerFactories(documents);
    }

    @Override
    public DocumentOperation getCategoryOperation(GeneiousActionOptions.Category category) {
        // Returns the first operation, in registry order, whose action category equals the given
        // one.
        for (DocumentOperation documentOperation : OperationRegistry.getOperations(false)) {
             if(documentOperation.getActionOptions().getCategory().equals(category)) {
                 return documentOperation;
             }
        }
        // During tests a missing match throws instead of returning null, so an uninitialized
        // category shows up at once.
        if(TestGeneious.isRunningTest()) {
            throw new RuntimeException("Something needs to have properly initialized the category options");
        }
        return null;
    }

    @Override
    public List<WritableDatabaseService> getWritableDatabaseServiceRoots() {
        return ISeekServices.getWritableDatabaseServices();
    }

    @Override
    public void removeWritableDatabaseServiceRootListener(PluginUtilities.WritableDatabaseServicesListener listener) {
        ISeekServices.removeWritableDatabaseServicesListener(listener);
    }

    @Override
    public void addWritableDatabaseServiceRootListener(PluginUtilities.WritableDatabaseServicesListener listener) {
        ISeekServices.addWritableDatabaseServicesListener(listener);
    }

    @Override
    public void waitForGeneiousServiceInitializationToComplete() {
        // Must be called off the event dispatch thread, since it blocks in a sleep loop.
        Utils.assertIsNotDispatchThread();

        final AtomicBoolean finished = new AtomicBoolean(false);
        // The flag flips when the startup tracker fires an action event; the loop below polls it.
        ServiceHandle.startupTracker.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                finished.set(true);
            }
        });

        long startedWaiting = SystemUtilities.milliTime();
        long lastLogged = SystemUtilities.milliTime();
        while(!finished.get()) {
            long elapsed = SystemUtilities.milliTime() - startedWaiting;
            long logged = SystemUtilities.milliTime() - lastLogged;
            // Logging starts once more than 15 s have passed and then repeats at most every 5 s;
            // it never happens during tests. With 50 ms polls, the first message appears just
            // after 15 s and the next just after 20 s.
            if (elapsed > 15000 && logged > 5000 && !TestGeneious.isRunningTest()) {
                Set<String> uninitialisedServices = ServiceHandle.startupTracker.getUninitialisedServices();
                // When no uninitialised services are reported, only the elapsed time is logged;
                // otherwise their count and names follow.
                if (uninitialisedServices.isEmpty()) {
                    ActivityLog.log(3, "Waiting for Geneious to finish initializing" +
                            " (waited " + elapsed + " milliseconds so far)");
                } else {
                    ActivityLog.log(3, "Waiting for Geneious and all services to finish initializing" +
                            " (waited " + elapsed + " milliseconds so far)");
                    String asString = StringUtilities.join(", ", uninitialisedServices);
                    // Long name lists are cut to their first 200 characters plus "..."; the count
                    // still reflects the whole set.
                    if (asString.length() > 200) asString = asString.substring(0, 200) + "...";
                    ActivityLog.log("Uninitialised services: " + uninitialisedServices.size() + ": " + asString);
                }
                lastLogged = SystemUtilities.milliTime();
            }
            // Polls every 50 ms with no timeout, so the call returns only after the tracker has
            // fired.
            ThreadUtilities.sleep(50);
        }
    }

    @Override
    public DocumentFileImporter getDocumentFileImporter(String uniqueID) {
        // Linear search over the current importers: the first match wins and null means no match.
        // uniqueID must not be null, because equals is called on it.
        for(DocumentFileImporter importer : FileImporterManager.getDocumentFileImporters()) {
            if(uniqueID.equals(importer.getUniqueId())) {
                return importer;
            }
        }
        return null;
    }

    @Override
    public DocumentFileExporter getDocumentFileExporter(String uniqueID) {
        // Same first-match search as getDocumentFileImporter, over the file exporters.
        for(DocumentFileExporter exporter : FileExporterManager.getDocumentFileExporters()) {
            if(uniqueID.equals(exporter.getUniqueId())) {
                return exporter;
            }
        }
        return null;
    }

    @Override
    public DatabaseFolderImporter getDatabaseFolderImporter(String uniqueID) {
        // Same first-match search, over the database folder importers.
        for(DatabaseFolderImporter importer : FileImporterManager.getDatabaseFolderImporters()) {
            if(uniqueID.equals(importer.getUniqueId())) {
                return importer;
            }
        }
        return null;
    }

    @Override
    public List<GeneiousPlugin> getActiveGeneiousPlugins() {
        return PluginManager.getLoadedPlugins();
    }

    @Override
    public GeneiousPlugin getPluginForOperation(DocumentOperation operation) {
        return PluginManager.findPluginForOperation(operation);
    }

    @Override
    public GeneiousPlugin getPluginForAssembler(Assembler assembler) {
        return PluginManager.findPluginForAssembler(assembler);
    }

    @Override
    public GeneiousPlugin getPluginForSequenceAnnotationGenerator(SequenceAnnotationGenerator sequenceAnnotationGenerator) {
        return PluginManager.findPluginForGenerator(sequenceAnnotationGenerator);
    }

    @Override
    public boolean isConfiguringScript() {
        return ClipboardAccess.isConfiguringScript();
    }

    @Override
    public boolean isRunningFromScript() {
        return ClipboardAccess.isRunningFromScript();
    }

    @Override
    public void setRunningFromScript(boolean runningFromScript) {
        ClipboardAccess.setRunningFromScript(runningFromScript);
    }

    @Override
    public void setConfiguringScript(boolean configuringScript) {
        ClipboardAccess.setConfiguringScript(configuringScript);
    }

    public void installPluginSilently(File pluginFile) throws IOException {
        PluginInstaller.installPlugin(pluginFile);
    }

    @Override
    public Map<GeneiousService, Options> getGeneiousRemoteServicesThatCanRunOperation(DocumentOperation operation, AnnotatedPluginDocument[] documents) {
        // LinkedHashMap keeps the order in which PluginUtilities.getGeneiousServices lists the
        // services.
        Map<GeneiousService, Options> result = new LinkedHashMap<GeneiousService, Options>();
        for(GeneiousService service : PluginUtilities.getGeneiousServices()) {
            if(service instanceof GeneiousRemoteService) {
                GeneiousRemoteService remoteService = ((GeneiousRemoteService) service);
                if(remoteService.supportsOperation(operation)) {
                    // Options stay null unless the service is a grid service and the operation a
                    // grid operation. In that case they come from the service, for the operation's
                    // program name and a job description built from the documents. A null value
                    // still marks a service that supports the operation.
                    Options options = null;
                    if(service instanceof GeneiousGridService && operation instanceof GeneiousGridDocumentOperation) {
                        GeneiousGridDocumentOperation gridOperation = (GeneiousGridDocumentOperation)operation;
                        GeneiousGridService.JobInfo jobInfo =
                                GeneiousGridService.createJobInfo(gridOperation, documents);
                        options = ((GeneiousGridService) service).getOptions(gridOperation.getProgramName(), jobInfo);
                    }
                    result.put(remoteService, options);
                }
            }
        }
        return result;
    }

    @Override
    public void runJobForGeneiousGridOperation(GeneiousGridDocumentOperation operation, AnnotatedPluginDocument[] documents, ProgressListener progress, Options options, SequenceSelection sequenceSelection, DocumentOperation.OperationCallback callback) throws DocumentOperationException {
        // Options wrapped for a remote-service run are unwrapped one level, so the runner receives
        // the operation's own options.
        if(options instanceof RemoteServiceOperationOptions) {
            options = ((RemoteServiceOperationOptions)options).getWrappedOptions();
        }
        GeneiousGridDocumentOperationRunner.runJob(operation, documents, progress, options, sequenceSelection, callback);
    }

    public static void setCrashOnIconCreation(boolean crash) {
        // A static switch outside the interface that only forwards the flag to Icons.
        Icons.setCrashOnCreation(crash);
    }

    @Override
    public String askUserForNewFolderName(WritableDatabaseService parentService, Dialog parentDialog) {
        return WritableDatabaseServiceActions.NewFolderAction.askUserForNewFolderName(parentService, parentDialog);
    }
}
