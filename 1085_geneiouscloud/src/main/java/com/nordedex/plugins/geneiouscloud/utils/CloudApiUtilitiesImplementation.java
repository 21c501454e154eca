/*
 * Wraps the authenticated Nucleus REST clients and the Geneious data-model connector behind one
 * object that lists, downloads, uploads, moves and deletes cloud folders and documents, and
 * manages their blobs and access lists. Most calls go through the api manager's call or run
 * wrapper, and document upload or update is passed to the connector with update options built once
 * from configuration. getDocument chooses between a full download and a lightweight summary
 * document based on the stored blobs, a parsed size string and the pipeline-mode flag. Folder
 * listing pages through results, then removes duplicate items, unfinished imports and, outside
 * pipeline mode, NGS items.
 */
package com.nordedex.plugins.geneiouscloud.utils;

import com.nordedex.geneious.nucleus.DocumentAndId;
import com.nordedex.geneious.nucleus.NucleusGeneiousDataModelConnector;
import com.nordedex.geneious.nucleus.RetryAlgorithm;
import com.nordedex.geneious.nucleus.RetryOptions;
import com.nordedex.geneious.nucleus.UpdateOptions;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.nucleus.rest.client.error.ForbiddenException;
import com.nordedex.nucleus.rest.client.util.AuthenticatedApiManager;
import com.nordedex.nucleus.rest.model.AccessControlList;
import com.nordedex.nucleus.rest.model.BlobInfo;
import com.nordedex.nucleus.rest.model.BlobRef;
import com.nordedex.nucleus.rest.model.CurrentUserInfo;
import com.nordedex.nucleus.rest.model.DocumentDeletionStatusContainer;
import com.nordedex.nucleus.rest.model.DocumentUpdates;
import com.nordedex.nucleus.rest.model.EntitiesParentsRequest;
import com.nordedex.nucleus.rest.model.EntityInfo;
import com.nordedex.nucleus.rest.model.EntityUpdateRequest;
import com.nordedex.nucleus.rest.model.FolderChildrenContainer;
import com.nordedex.nucleus.rest.model.FolderDetails;
import com.nordedex.nucleus.rest.model.FolderDetailsContainer;
import com.nordedex.nucleus.rest.model.FolderInfo;
import com.nordedex.nucleus.rest.model.FolderUpdates;
import com.nordedex.nucleus.rest.model.GenericFolderAccessControlList;
import com.nordedex.nucleus.rest.model.GroupPrincipal;
import com.nordedex.nucleus.rest.model.GroupPrincipalResponse;
import com.nordedex.nucleus.rest.model.Item;
import com.nordedex.nucleus.rest.model.NewFolder;
import com.nordedex.nucleus.rest.model.PrincipalPermissions;
import com.nordedex.nucleus.rest.model.UserPrincipal;
import com.nordedex.nucleus.rest.model.UserPrincipalResponse;
import com.nordedex.plugins.geneiouscloud.clouddb.GeneiousCloudSummaryDocument;
import com.nordedex.plugins.geneiouscloud.config.Configuration;
import com.nordedex.plugins.geneiouscloud.config.ConfigurationKeys;
import com.google.common.io.ByteStreams;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances hold no mutable state beyond the final collaborators set in the constructor.
 */
public class CloudApiUtilitiesImplementation {
    private static final Logger LOGGER = LoggerFactory.getLogger(CloudApiUtilitiesImplementation.class);

    /**
     * getDocument looks for a blob with this name to decide whether an entity is a Geneious
     * data-model document that can be downloaded in full regardless of size.
     */
    static final String ANNOTATED_DOCUMENT_ELEMENT_BLOB_NAME = "ANNOTATED_DOCUMENT_ELEMENT";
    /**
     * Handles document upload, update and full download; the public constructor builds one that
     * shares this instance's api manager.
     */
    private final NucleusGeneiousDataModelConnector connector;
    private final AuthenticatedApiManager authenticatedApiManager;
    private final Configuration configuration;
    /**
     * Built once from configuration and passed to every upload and update, so configuration
     * changes made later have no effect on this instance.
     */
    private final UpdateOptions updateOptions;

    /**
     * Holds the same text as ANNOTATED_DOCUMENT_ELEMENT_BLOB_NAME but is public.
     */
    public static final String APD_BLOB_NAME = "ANNOTATED_DOCUMENT_ELEMENT";
    /**
     * 1024 * 1024 bytes; a document smaller than this, strictly less, is downloaded in full
     * instead of shown as a summary.
     */
    private static final int SIZE_LIMIT_BEFORE_USING_SUMMARY_SYSTEM = 1048576; // 1MB

    /**
     *
     * @param authenticatedApiManager The api manager
     * @param configuration see ConfigurationImplementation
     */
    public CloudApiUtilitiesImplementation(AuthenticatedApiManager authenticatedApiManager, Configuration configuration) {
        // Creates a fresh connector from the given api manager, passing true as its second
        // argument, then delegates to the package-level constructor.
        this(authenticatedApiManager, new NucleusGeneiousDataModelConnector(authenticatedApiManager, true), configuration);
    }

    /**
     * The connector is passed in here rather than built, so package code can supply its own.
     */
    CloudApiUtilitiesImplementation(AuthenticatedApiManager authenticatedApiManager, NucleusGeneiousDataModelConnector connector, Configuration configuration) {
        this.connector = connector;
        this.authenticatedApiManager = authenticatedApiManager;
        // The retry algorithm name must match a RetryAlgorithm constant exactly, otherwise valueOf
        // throws IllegalArgumentException and construction fails.
        this.updateOptions = UpdateOptions.create(
                (boolean)configuration.getProperty(ConfigurationKeys.SET_IMPORT_STATUS_TO_COMPLETE_KEY.getKey()).asBooleanOrCrash(),
                new RetryOptions(
                        RetryAlgorithm.valueOf((String)configuration.getProperty(ConfigurationKeys.UPLOAD_RETRY_ALGORITHM_KEY.getKey()).asStringOrCrash()),
                        (int) configuration.getProperty(ConfigurationKeys.UPLOAD_RETRIES_KEY.getKey()).asIntegerOrCrash(),
                        (int) configuration.getProperty(ConfigurationKeys.UPLOAD_BASE_RETRY_DELAY_S_KEY.getKey()).asIntegerOrCrash()
                )
        );
        this.configuration = configuration;
        LOGGER.info("Initialized CloudApiUtilitiesImplementation with server address " + UrlUtils.getSavedApiServerAddress());
    }

    /**
     * Returns only the data part of the create response.
     */
    public FolderDetails createFolder(NewFolder newFolder) throws ApiException {
        return authenticatedApiManager.call(() ->
                authenticatedApiManager.getNucleusCoreApi().createNewFolder(newFolder)
        ).getData();
    }

    /**
     * Empty include and exclude lists put no type filter on the listing.
     */
    public List<Item> getAllEntitiesInFolder(String folderId, boolean includeChildren) throws ApiException {
        return getAllItemsInFolder(folderId,
                Collections.emptyList(), // includeTypes
                Collections.emptyList(), // excludeTypes
                includeChildren);
    }

    /**
     * Lists only direct children of the parent, so an entity nested deeper, an unfinished import,
     * or an NGS item outside pipeline mode gives null.
     */
    @Nullable
    public Item getItemForId(String entityId, String parentFolderId) throws ApiException {
        return getAllEntitiesInFolder(parentFolderId, false).stream()
                .filter(item -> item.getId().equals(entityId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Collects every page of children into one list, then applies deduplication and the
     * import-status and NGS filters once at the end.
     */
    public List<Item> getAllItemsInFolder(
            String folderId,
            List<String> includeTypes,
            List<String> excludeTypes,
            boolean includeChildren)
            throws ApiException {
        List<Item> downloadedItems = new ArrayList<>();
        while (true) {
            // Depth 0 is sent when nested children are wanted and 1 for direct children only.
            int depth = includeChildren ? 0 : 1;
            // The offset is the number of items gathered so far, so with a limit of 1000 the calls
            // ask for offsets 0, 1000, 2000 and so on until a page comes back empty.
            FolderChildrenContainer response = authenticatedApiManager.call(
                    () -> authenticatedApiManager.getNucleusCoreApi().listFolderChildren(
                            folderId,
                            depth,
                            includeTypes,
                            excludeTypes,
                            (long) downloadedItems.size(),
                            1000L, // limit
                            false, // shallow
                            Collections.EMPTY_LIST), // properties
                    false // show progress
            );
            List<Item> data = response.getData();
            // An empty or null page is the only exit from the loop.
            if (data == null || data.size() == 0) {
                // Folders are kept whatever their import status; other items are kept only when
                // hasFinishedImporting is true.
                return deduplicateItems(downloadedItems).stream()
                        .filter(item -> item.getType().equals(Item.TypeEnum.FOLDER) || hasFinishedImporting(item))
                        // NGS results and comparisons are only listed in pipeline mode
                        .filter(item -> configuration.isPipelineMode() ||
                                (item.getType() != Item.TypeEnum.NGSRESULT && item.getType() != Item.TypeEnum.NGSCOMPARISON))
                        .collect(Collectors.toList());
            } else {
                // Duplicates are kept here on purpose, so the next offset matches the server's
                // item count.
                downloadedItems.addAll(data);
            }
        }
    }

    /**
     * Removes repeats in place through the iterator, keeping the first occurrence of each ID, and
     * returns the same list object it was given.
     */
    private static List<Item> deduplicateItems(List<Item> results) {
        // It should not normally happen that we get duplicated folders or documents; this is a workaround at the Geneious level.
        // We dedupe folders and documents by ID separately because, depending on the filters you've specified on the search, it is possible for a document and a folder to have the same ID.
        Set<String> seenFolderIds = new TreeSet<>();
        Set<String> seenDocumentIds = new TreeSet<>();

        // The iterator's remove is used because removing through the list while iterating would
        // throw ConcurrentModificationException.
        for (ListIterator<Item> resultsIterator = results.listIterator(); resultsIterator.hasNext(); ) {
            Item item = resultsIterator.next();
            boolean isFolder = item.getType() == Item.TypeEnum.FOLDER;
            if (isFolder) {
                if (!seenFolderIds.add(item.getId())) {
                    resultsIterator.remove();
                }
            } else {
                if (!seenDocumentIds.add(item.getId())) {
                    resultsIterator.remove();
                }
            }
        }
        //noinspection AssignmentOrReturnOfFieldWithMutableType
        return results;
    }

    /**
     * Only the exact value "InProgress" counts as unfinished, so a missing importStatus entry
     * makes the item count as finished.
     */
    private static boolean hasFinishedImporting(Item item) {
        return !"InProgress".equals(item.getMetadata().get("importStatus"));
    }

    /**
     * Returns null when the entity info call gives null; otherwise returns either the full
     * document under its cloud URN or a summary document built from the entity info.
     */
    @Nullable
    public AnnotatedPluginDocument getDocument(String entityId, boolean downloadRegardlessOfSize, ProgressListener progressListener) throws ApiException, DocumentOperationException {
        EntityInfo info = authenticatedApiManager.call(() -> authenticatedApiManager.getNucleusDataApi().getEntityInfo(entityId));
        if(info == null) {
            return null;
        }
        URN urn = NucleusGeneiousDataModelConnector.getCloudUrn(entityId);

        // True when any blob has the data-model element name.
        boolean isGeneiousDataModelDoc = info.getBlobs().stream()
                .map(BlobInfo::getBlobName)
                .anyMatch(x -> x.equals(ANNOTATED_DOCUMENT_ELEMENT_BLOB_NAME));
        // document_size is a formatted string such as "512 KB"; an unparseable or missing value
        // gives null, which counts as not small.
        Long docSize = getNumberOfBytesFromString((String) info.getMetadata().get("document_size"));
        // For example "512 KB" parses to 524288, below 1048576, so the document is loaded; "1,024
        // KB" parses to exactly 1048576 and is not.
        boolean smallEnoughToLoadOnTheFly = docSize != null && docSize < SIZE_LIMIT_BEFORE_USING_SUMMARY_SYSTEM;
        // Any one of the four conditions is enough to download the full document instead of
        // building a summary.
        if (isGeneiousDataModelDoc || smallEnoughToLoadOnTheFly || downloadRegardlessOfSize || configuration.isPipelineMode()) {
            AnnotatedPluginDocument document = connector.downloadDocument(entityId);
            // Documents not stored in the data-model form have their cross-document references and
            // parent operation record removed and are then saved locally.
            if (!isGeneiousDataModelDoc) {
                stripReferences(document);
                PluginDocument internalPluginDoc = document.getDocumentOrNull();
                document.saveDocument();
                LOGGER.debug("saved " + internalPluginDoc.getName());
            }
            // When the downloaded document carries a different URN, its XML is given the cloud URN
            // and pushed back so the returned document matches the entity ID.
            if (!urn.equals(document.getURN())) {
                Element apdXml = document.toXMLExcludingInternalPluginDocument();
                PrivateApiUtilities.assignNewDocumentUrnAndGetOriginalUrn(apdXml, urn);
                document.documentChanged(apdXml);
            }
            return document;
        } else {
            // Larger documents are turned into an Item and shown as a summary document without
            // downloading their data.
            Item item = CloudFileUtilities.entityInfoToItem(info);
            return createSummaryDocumentForItem(urn, item);
        }
    }

    /**
     * Clears the parent operation record, then clears sequence references for alignments and
     * referenced URNs for nucleotide graph sequences; other document classes only lose the
     * operation record.
     */
    public void stripReferences(AnnotatedPluginDocument newDoc) {
        newDoc.setParentOperationRecord(null);
        final Class<? extends PluginDocument> docClass = newDoc.getDocumentClass();
        // A summary document reaching this point raises IllegalStateException after the operation
        // record has already been cleared.
        if(GeneiousCloudSummaryDocument.class.isAssignableFrom(docClass)) {
            throw new IllegalStateException("Should never receive a Cloud Summary from inside a Cloud Summary");
        }
        if (SequenceAlignmentDocument.class.isAssignableFrom(docClass)) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)newDoc.getDocumentOrNull();
            stripReferencesFromAlignment(alignment);
        } else if (DefaultNucleotideGraphSequence.class.isAssignableFrom(docClass)){
            DefaultNucleotideGraphSequence graphDoc = (DefaultNucleotideGraphSequence)newDoc.getDocumentOrNull();
            graphDoc.clearReferencedDocumentUrns();
        }
    }
    /**
     * Sets the referenced document of every sequence index to null.
     */
    private static void stripReferencesFromAlignment(SequenceAlignmentDocument alignmentDocument) {
        for(int i = 0; i < alignmentDocument.getNumberOfSequences(); i++) {
            alignmentDocument.setReferencedDocument(i, null);
        }
    }

    /**
     * Parses strings like "12 B", "3KB" or "1,200 MB" into a byte count using powers of 1024;
     * returns null for null input, for text that does not match the whole pattern, or for an
     * unknown prefix.
     */
    @Nullable
    static Long getNumberOfBytesFromString(@Nullable String bytesAsString) {
        if(bytesAsString == null) {
            return null;
        }
        // Commas are removed first so thousands separators do not break the digit group.
        bytesAsString = bytesAsString.replace(",", "");
        // The whole string must match: digits, optional whitespace, at most one prefix character
        // and a final "B"; decimals such as "1.5 MB" do not match and give null.
        Matcher matcher =
                Pattern.compile("(\\d+)\\s*(.?)B").matcher(bytesAsString);
        if(matcher.matches()) {
            long multiplier = 1L;
            String bytePrefix = matcher.group(2);
            // Prefixes are case-sensitive, so "kB" gives null through the last branch.
            if("K".equals(bytePrefix)) {
                multiplier = 1024L;
            } else if("M".equals(bytePrefix)) {
                multiplier = 1024 * 1024;
            } else if("G".equals(bytePrefix)) {
                multiplier = 1024 * 1024 * 1024;
            } else if(!bytePrefix.isEmpty()) {
                // Any other single character before "B" is an unknown unit and gives null.
                return null;
            }
            // For example "2 MB" gives 1048576 * 2 = 2097152.
            return multiplier * Integer.parseInt(matcher.group(1));
        }
        return null;
    }

    /**
     * Wraps the item in a summary document whose XML is produced on demand through the element
     * provider.
     */
    private static AnnotatedPluginDocument createSummaryDocumentForItem(URN urn, Item item) {
        GeneiousCloudSummaryDocument doc = new GeneiousCloudSummaryDocument(item);
        // The progress listener argument is ignored; the provider returns the summary's XML each
        // time it is asked.
        final ElementProvider elementProvider = progressListener -> doc.toXML();
        return createUpdateableApdFromSummaryDocument(
                doc,
                elementProvider,
                urn
        );
    }

    /**
     * Builds a temporary document only to get its annotated XML, stamps the given URN into that
     * XML, and rebuilds the document from the XML and the element provider.
     */
    private static AnnotatedPluginDocument createUpdateableApdFromSummaryDocument(GeneiousCloudSummaryDocument pluginDocument, ElementProvider elementProvider, URN urn) {
        AnnotatedPluginDocument apd = DocumentUtilities.createAnnotatedPluginDocument(pluginDocument);
        Element annotatedDocumentElement = apd.toXMLExcludingInternalPluginDocument();
        try {
            PrivateApiUtilities.assignNewDocumentUrnAndGetOriginalUrn(annotatedDocumentElement, urn);
            // The null URN argument leaves the URN already written into the XML to identify the
            // document.
            apd = DocumentUtilities.createAnnotatedPluginDocument(annotatedDocumentElement, elementProvider, (URN) null);
        } catch (XMLSerializationException e) {
            // The checked serialization error is rethrown unchecked with the URN in the message.
            throw new IllegalStateException("Couldn't create document for " + urn + ": " + e.getMessage());
        }
        return apd;
    }

    /**
     * Add the given document to the given folder on the cloud.  Creates it as a new document.
     *
     * @param documentId the ID to use for the document, may be null
     * @param folderId the ID of the folder to add the document to.  Can be null, in which case it is uploaded as a temporary document
     * @param document the document to add
     * @return the added document and its ID
     * @throws DocumentOperationException         if there was a problem exporting the document
     * @throws com.nordedex.nucleus.rest.client.error.ApiException if there was a problem adding the document to the cloud
     * @throws IOException                        if there was a problem exporting the document
     */
    public DocumentAndId addDocument(@Nullable String documentId, @Nullable String folderId, AnnotatedPluginDocument document)
            throws DocumentOperationException, ApiException, IOException {

        // A null folder sends the upload down the temporary-document path instead of the folder
        // path.
        if (folderId == null) {
            return connector.uploadAndReturnTempDocument(documentId, document, updateOptions);
        }
        return connector.uploadAndReturnDocument(documentId, folderId, document, updateOptions);
    }

    /**
     * Updates an existing cloud document through the connector with the shared update options and
     * returns the connector's result.
     */
    public AnnotatedPluginDocument saveDocument(EntityInfo documentEntityInfo, AnnotatedPluginDocument document)
            throws DocumentOperationException, ApiException, IOException {
        // Summary documents are refused before any call is made, with the user-facing message
        // carried in the exception.
        if(GeneiousCloudSummaryDocument.class.isAssignableFrom(document.getDocumentClass())) {
            throw new DocumentOperationException("Cannot save changes to a Summary.  Please download it first to convert it to a editable document");
        }
        return connector.updateDocumentOnCloud(documentEntityInfo, document, updateOptions);
    }

    /**
     * Single call returning the raw folder information.
     */
    public FolderInfo getFolderInformation(String folderId) throws ApiException {
        return this.authenticatedApiManager.call(() -> this.authenticatedApiManager.getNucleusCoreApi().getFolderInfo(folderId));
    }

    /**
     * Picks the item's data blob, streams it into a temporary file named after the blob's original
     * file, and returns that file.
     */
    public File downloadItemDataToFile(Item item, boolean showProgress, ProgressListener progressListener) throws IOException, ApiException {

        BlobRef dataBlob = detectDataBlob(item);
        // An unknown content length becomes Long.MAX_VALUE, which downloadInputStreamToFile treats
        // as indeterminate progress.
        long size = dataBlob.getContentLength() != null ? dataBlob.getContentLength() : Long.MAX_VALUE;

        try(InputStream inputStream = authenticatedApiManager.call(() ->
                authenticatedApiManager.getNucleusDataApi().getEntityData(item.getId(), dataBlob.getBlobName(), null))) {
            // Falls back to a fixed base name when the blob has no original file name.
            String nameOfOrignalFile = dataBlob.getOriginalFilename();
            if(nameOfOrignalFile == null) {
                nameOfOrignalFile = "tempCloudFile";
            }
            // The try-with-resources closes the server stream after the copy, whether or not the
            // copy fails.
            return downloadInputStreamToFile(nameOfOrignalFile, inputStream, size, showProgress, progressListener);
        }
    }

    /**
     * Prefers a SEQUENCE_BINARY_DATA blob over a FILE blob, matching names case-insensitively;
     * throws ApiException if the item has neither.
     */
    private BlobRef detectDataBlob(Item item) throws ApiException {
        List<BlobRef> blobRefs = item.getBlobRefs();
        // When the item carries no blob references they are fetched once from the entity info and
        // stored back on the item, so later calls reuse them.
        if (item.getBlobRefs().isEmpty()) {
            EntityInfo info = getEntityInfo(item.getId());
            blobRefs = info.getBlobs().stream().map(CloudFileUtilities::blobInfoToBlobRef).collect(Collectors.toList());
            item.setBlobRefs(new ArrayList<>(blobRefs));
        }

        // AtomicReference holders are used because the lambda below can only capture effectively
        // final variables; if several blobs match a name, the last one wins.
        AtomicReference<BlobRef> foundSequenceData = new AtomicReference<>();
        AtomicReference<BlobRef> foundFileData = new AtomicReference<>();

        blobRefs.forEach(ref -> {
            if (ref.getBlobName().equalsIgnoreCase("SEQUENCE_BINARY_DATA")) {
                foundSequenceData.set(ref);
            }
            if (ref.getBlobName().equalsIgnoreCase("FILE")) {
                foundFileData.set(ref);
            }
        });

        // FILE is only used when there is no SEQUENCE_BINARY_DATA blob
        if (foundFileData.get() != null && foundSequenceData.get() == null) {
            // Reached only when a FILE blob exists and no sequence blob does.
            LOGGER.info("Using FILE blob to download file " + item.getMetadata().get("name"));
            return foundFileData.get();
        }

        // A sequence blob is returned here even when a FILE blob also exists.
        if (foundSequenceData.get() != null) {
            LOGGER.info("Using SEQUENCE_BINARY_DATA blob to download file " + item.getMetadata().get("name"));
            return foundSequenceData.get();
        }

        // No usable blob means the item's data cannot be fetched, so the call fails.
        throw new ApiException("Could not detect a data blob on item with ID "
                        + item.getId() + ". Unable to retrieve data for this document");
    }

    /**
     * Copies the stream into a new temporary file through a progress-reporting buffered stream and
     * returns the file.
     */
    private static File downloadInputStreamToFile(String nameForTempFile, InputStream inputStream, long expectedSize, boolean showProgress, ProgressListener progressListener) throws IOException {
        File tempFile = FileUtilities.createTempFile(nameForTempFile, true);
        final String msg = "Downloading " + nameForTempFile;
        final ProgressInputStream stream;
        // With showProgress false the byte counts go to the empty listener, so the caller's
        // listener gets no message, title or progress from the copy.
        if (showProgress) {
            progressListener.setMessage(msg);
            progressListener.setTitle(msg);
            stream = new ProgressInputStream(progressListener, new BufferedInputStream(inputStream), expectedSize);
        } else {
            stream = new ProgressInputStream(ProgressListener.EMPTY, new BufferedInputStream(inputStream), expectedSize);
        }
        // Indeterminate progress is set on the given listener whenever the size is unknown, even
        // when showProgress is false.
        if(expectedSize == Long.MAX_VALUE) {
            progressListener.setIndeterminateProgress();
        }
        // The output stream is closed by try-with-resources before the file is returned.
        try(BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(tempFile))) {
            ByteStreams.copy(stream, out);
        } finally {
            // The wrapping input stream is closed in the finally block even if the copy throws.
            GeneralUtilities.attemptClose(stream);
        }
        return tempFile;
    }

    /**
     * The old parent is sent together with the new one, so the caller must know the document's
     * current folder.
     */
    public void moveFile(String id, String oldParentId, String newParentId) throws ApiException {
        DocumentUpdates documentUpdates = new DocumentUpdates();
        documentUpdates.setNewParentID(newParentId);
        documentUpdates.setOldParentID(oldParentId);
        authenticatedApiManager.call(() ->
                authenticatedApiManager.getNucleusDataApi()
                        .moveDocument(id, documentUpdates));
    }

    /**
     * Returns the permanent flag from the deletion status in the response.
     */
    public boolean removeFile(String fileId) throws ApiException {
        return authenticatedApiManager.call(() ->
                authenticatedApiManager.getNucleusDataApi()
                        .deleteDocument(fileId, true)).getData().getPermanent();
    }

    /**
     * A null name is sent as is in the folder update, alongside the old and new parent IDs.
     */
    public void moveFolder(String folderId, String parentId, String newParentId, @Nullable String name) throws ApiException {
        FolderUpdates folderUpdates = new FolderUpdates();
        folderUpdates.setName(name);
        folderUpdates.setOldParentID(parentId);
        folderUpdates.setNewParentID(newParentId);
        authenticatedApiManager.call(() ->
                authenticatedApiManager.getNucleusCoreApi()
                .moveFolder(folderId, folderUpdates));
    }

    /**
     * The result of the delete call is discarded.
     */
    public void removeFolder(String folderId) throws ApiException {
        authenticatedApiManager.call(() ->
                authenticatedApiManager.getNucleusCoreApi()
                        .deleteFolder(folderId, true));
    }

    /**
     * A null access list from the server gives an empty list rather than null.
     */
    public List<PrincipalPermissions> getAccessControlList(String folderId) throws ApiException {
        AccessControlList controlList = authenticatedApiManager.call(() ->
                authenticatedApiManager.getNucleusCoreApi()
                .listFolderAccessControls(folderId).getData());
        if (controlList != null) {
            return controlList.getEntries();
        }
        return Collections.emptyList();
    }

    /**
     * Makes one request at offset 0 (the list is still empty) with a limit of 100, so the result
     * holds at most 100 users.
     */
    public List<UserPrincipal> getUserList(String orgId) throws ApiException {
        List<UserPrincipal> results = new ArrayList<>();
        UserPrincipalResponse response = authenticatedApiManager.call(() -> authenticatedApiManager.getNucleusCoreApi().listUsersInOrg(orgId, results.size(), 100, null, null));
        List<UserPrincipal> users = response.getData();
        results.addAll(users);
        return results;
    }

    /**
     * Makes one request at offset 0 with a limit of 100, so the result holds at most 100 groups.
     */
    public List<GroupPrincipal> getGroupList(String orgId) throws ApiException {
        List<GroupPrincipal> results = new ArrayList<>();
        GroupPrincipalResponse response = authenticatedApiManager.call(() -> authenticatedApiManager.getNucleusCoreApi().listGroupsInOrg(orgId, results.size(), 100, null, null));
        List<GroupPrincipal> groups = response.getData();
        results.addAll(groups);
        return results;
    }

    /**
     * Sends the whole permission list as the folder's new access control list.
     */
    public void replaceFolderAccessControls(String folderID, List<PrincipalPermissions> permissions) throws ApiException {
        GenericFolderAccessControlList accessControlList = new GenericFolderAccessControlList();
        accessControlList.entries(permissions);
        authenticatedApiManager.run(() ->
                authenticatedApiManager.getNucleusCoreApi().replaceFolderAccessControls(folderID, accessControlList));
    }

    /**
     * Uses the two-argument form of call with true, unlike the plain lookup in getDocument.
     */
    public EntityInfo getEntityInfo(String entityId) throws ApiException {
        return authenticatedApiManager.call(() ->
                authenticatedApiManager.getNucleusDataApi().getEntityInfo(entityId), true);
    }

    /**
     * Uses run, so nothing is returned to the caller.
     */
    public void updateEntityInfo(String entityId, EntityUpdateRequest request) throws ApiException {
        authenticatedApiManager.run(() ->
                authenticatedApiManager.getNucleusDataApi().updateEntityInfo(entityId, request));
    }

    /**
     * Uploads the stream as the named blob; the stream is passed to the client rather than closed
     * here.
     */
    public void putBlob(String entityId, String name, InputStream stream) throws ApiException {
        authenticatedApiManager.run(() ->
                authenticatedApiManager.getNucleusDataApi().putEntityData(entityId, name, stream), true);
    }

    /**
     * The caller gets the raw stream and must close it.
     */
    public InputStream getBlob(String entityId, String blobName) throws ApiException {
        return authenticatedApiManager.call(() ->
                authenticatedApiManager.getNucleusDataApi().getEntityData(entityId, blobName, null), true);
    }

    /**
     * Removes the named blobs with a multi-blob put whose upload lists are empty.
     */
    public void deleteBlob(String entityId, List<String> blobsToDelete) throws ApiException {
        authenticatedApiManager.run(() ->
                authenticatedApiManager.getNucleusDataApi().putMultipleEntityData(entityId, null, Collections.emptyList(), Collections.emptyList(), blobsToDelete));
    }

    /**
     * Returns the blob list held by the fetched entity info.
     */
    public List<BlobInfo> getBlobs(String entityId) throws ApiException {
        EntityInfo entityInfo = getEntityInfo(entityId);
        //noinspection AssignmentOrReturnOfFieldWithMutableType
        return entityInfo.getBlobs();
    }

    /**
     * Sends the IDs in one request and returns the server's map of entity IDs to parent IDs.
     */
    public Map<String,String> getEntitiesParents(List<String> entityIds) throws ApiException, CantAccessParentsException {
        EntitiesParentsRequest request = new EntitiesParentsRequest();
        request.setChildIDs(entityIds);
        try {
            return authenticatedApiManager.call(() -> authenticatedApiManager.getNucleusDataApi().getEntitiesParents(request), true);
        } catch (ForbiddenException e) {
            // A forbidden response is rethrown as CantAccessParentsException; other API errors
            // pass through unchanged.
            throw new CantAccessParentsException(e);
        }
    }

    /**
     * Costs one entity info call and keeps the server's blob order.
     */
    public List<String> getBlobNames(String entityId) throws ApiException {
        return getBlobs(entityId).stream().map(BlobInfo::getBlobName).collect(Collectors.toList());
    }

    /**
     * Delegates directly to the api manager without the call wrapper.
     */
    public CurrentUserInfo getCurrentUserInfo() throws ApiException {
        return authenticatedApiManager.getCurrentUserInfo();
    }

}
