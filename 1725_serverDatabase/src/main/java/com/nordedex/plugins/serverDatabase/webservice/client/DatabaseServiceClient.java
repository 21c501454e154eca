/*
 * Implements ServerDatabaseApi by forwarding each operation to a GeneiousDatabaseWebService stub
 * and converting between the stub's Remote* transfer objects and the plugin's own types, such as
 * URN, Timestamp, FolderInfo, DeletionResult and SaveResult. Most methods follow the same pattern:
 * turn the arguments into strings or lists, make one remote call, map the reply, and pass
 * RemoteDatabaseException or WebServiceException through the shared exceptionTranslator, while
 * IOException and MalformedURNException are wrapped directly. Uploads go through toRemoteDocument,
 * which wraps document XML and attached files as DataHandler streams with split progress, and
 * callers release those streams in a finally block through disposeStreams. Downloads open streams
 * from the returned DataHandlers, using StreamingDataHandler.readOnce when the handler supports
 * it. The stored credentials are sent only by getServerName's login call, after two version
 * checks, and clearCache sends the logout.
 */
package com.nordedex.plugins.serverDatabase.webservice.client;

import com.nordedex.geneious.common.GeneiousVersion;
import com.nordedex.geneious.privateApi.ElementInputStream;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.plugins.serverDatabase.ServerDatabaseApi;
import com.nordedex.plugins.serverDatabase.IncorrectRoleException;
import com.nordedex.plugins.serverDatabase.InputStreamDataSource;
import com.nordedex.plugins.serverDatabase.DeletionResult;
import com.nordedex.plugins.serverDatabase.FolderInfo;
import com.nordedex.plugins.serverDatabase.ServerDatabasePlugin;
import com.nordedex.plugins.serverDatabase.TrackedInputStream;
import com.nordedex.plugins.serverDatabase.DatabaseService2;
import com.nordedex.plugins.serverDatabase.TimestampedEntries;
import com.nordedex.plugins.serverDatabase.SaveResult;
import com.nordedex.plugins.serverDatabase.Utf8SaxBuilder;
import com.nordedex.plugins.serverDatabase.IndexedDocumentRow;
import com.nordedex.plugins.serverDatabase.ExceptionTranslator;
import com.nordedex.plugins.serverDatabase.DocumentIndexer;
import com.nordedex.plugins.serverDatabase.DocumentRecord;
import com.nordedex.plugins.serverDatabase.ServerDocumentInfo;
import com.nordedex.plugins.serverDatabase.XmlOutputs;
import com.nordedex.plugins.serverDatabase.EntryRecord;
import com.nordedex.plugins.serverDatabase.ElementStream;
import com.nordedex.plugins.serverDatabase.SpecialElement;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.FileDataHandler;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.FileDataInDatabase;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.GeneiousDatabaseWebService;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteAdditionalXml;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteAnnotatedPluginDocument;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteCountForFolder;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteDatabaseException;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteDocumentElement;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteDocumentRemovalResult;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteDocumentTimestamp;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteElementTimestamp;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteFolderInformation;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteFolderRow;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteFolderTree;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteSaveDocumentResult;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteSearchField;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteStreamHandler;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteStreamHandlerWithId;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.UrnsToFolderId;
import com.nordedex.plugins.serverDatabase.PluginDocumentData;
import com.nordedex.utilities.VersionUtilities;
import com.sun.xml.ws.developer.StreamingDataHandler;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlMimeType;
import javax.xml.ws.WebServiceException;

import jebl.util.Cancelable;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Communicates with the database via a web service.
 */
public class DatabaseServiceClient implements ServerDatabaseApi {
    /**
     * Remote stub used by every call in this class. The same instance is also handed to
     * databaseCache, so both objects talk over one connection.
     */
    private GeneiousDatabaseWebService webService;
    /**
     * Built once in the constructor and returned by getConfig. No other method in this class uses
     * it.
     */
    private UserDatabaseClient databaseCache;
    /**
     * Held for the life of the client. Only getServerName sends them to the server; getUsername
     * exposes the name.
     */
    private String username;
    private String password;
    /**
     * Shared converter from RemoteDatabaseException and WebServiceException to
     * DatabaseServiceException, so callers of the checked methods only ever see
     * DatabaseServiceException for remote failures.
     */
    private ExceptionTranslator exceptionTranslator;

    /**
     * Lowest server core version getServerName accepts. VersionUtilities.compareVersions checks it
     * against the version the server reports, so "7.0.2" is refused and "7.0.3" or later continues
     * to login.
     */
    private static final String MIN_CORE_VERSION = "7.0.3";

    /**
     * Package-private. It builds the UserDatabaseClient from the same stub and translator, so the
     * wrapper returned by getConfig shares this client's connection and error handling.
     */
    DatabaseServiceClient(GeneiousDatabaseWebService webService, String username, String password, ExceptionTranslator exceptionTranslator) {
        this.webService = webService;
        this.databaseCache = new UserDatabaseClient(webService, exceptionTranslator);
        this.username = username;
        this.password = password;
        this.exceptionTranslator = exceptionTranslator;
    }

    public String getUsername() {
        return username;
    }

    public ExceptionTranslator getExceptionTranslator() {
        return exceptionTranslator;
    }

    /**
     * Returns the same UserDatabaseClient instance on every call. A new one is never created here.
     */
    @Override
    public DatabaseService2 getConfig() {
        return databaseCache;
    }

    /**
     * Never throws for a WebServiceException. Every outcome comes back as text: the login reply on
     * success, or a message when a version check or the remote call fails. Callers therefore
     * cannot tell success from failure by the return type alone.
     */
    @Override
    public String getServerName() {
        try {
            String minimumSupportedVersionOfGeneious = webService.getMinimumSupportedVersionOfGeneious();

            // First check: this client's Geneious version against the minimum the server supports.
            // If the client is older, the message names the required version, and neither the
            // core-version check nor the login is run.
            if (VersionUtilities.compareVersions(GeneiousVersion.getVersion(), minimumSupportedVersionOfGeneious) < 0) {
                return "The database server requires Geneious version " + minimumSupportedVersionOfGeneious;
            }

            // Second check: the server's core version against MIN_CORE_VERSION. For example, a
            // server reporting "7.0.2" compares below "7.0.3", so the upgrade message is returned
            // and no login takes place.
            if (VersionUtilities.compareVersions(webService.getGeneiousCoreVersion(), MIN_CORE_VERSION) < 0) {
                return "The server is incompatible with this version of Geneious and requires upgrading.  Contact your administrator and get them to upgrade the server";
            }

            // Login is reached only after both checks pass, and its return value is passed
            // straight back to the caller.
            return webService.login(username, password);
        } catch (WebServiceException e) {
            // A transport failure is returned as its message text instead of being thrown.
            return e.getMessage();
        }
    }

    /**
     * Sends groupId, filename, schemaId and the two boolean flags to createChildFolderInDatabase,
     * then maps the returned RemoteFolderInformation through toFolderInfo.
     */
    @Override
    public FolderInfo queryRecords(int groupId, String filename, int schemaId, boolean isRecursive, boolean searchChildrenOfMatches, int minNumReadsForLeaf) throws DatabaseServiceException {
        try {
            return toFolderInfo(webService.createChildFolderInDatabase(groupId, filename, schemaId, isRecursive, searchChildrenOfMatches));
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Forwards all three integers to moveToDatabaseFolder. The method returns nothing, so success
     * is signalled only by the absence of an exception.
     */
    @Override
    public void updateLinks(int id, int numberOfDocuments, int minNumReadsForLeaf) throws DatabaseServiceException {
        try {
            webService.moveToDatabaseFolder(id, numberOfDocuments, minNumReadsForLeaf);
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Flattens the folder-id-to-URN-set map into one UrnsToFolderId per key before making the
     * single remote call. For example, {5: {a, b}, 7: {c}} becomes two entries: folder 5 with two
     * URN strings and folder 7 with one. The reply is mapped through toRemovalResult.
     */
    @Override
    public DeletionResult fetchUrnGroups(int modCount, int minNumReadsForLeaf, Map<Integer, Set<URN>> urnGroups) throws IncorrectRoleException, DatabaseServiceException {
        List<UrnsToFolderId> serviceUrnGroups = new ArrayList<UrnsToFolderId>(urnGroups.size());
        for(Map.Entry<Integer, Set<URN>> entry : urnGroups.entrySet()) {
            UrnsToFolderId urnsToFolderId = new UrnsToFolderId();
            urnsToFolderId.setFolderId(entry.getKey());

            // URN strings are appended to the list returned by getUrnStrings; there is no setter
            // call. The order within each set follows that set's iteration order.
            List<String> urnStrings = urnsToFolderId.getUrnStrings();
            for(URN urn : entry.getValue()) {
                urnStrings.add(urn.toString());
            }

            serviceUrnGroups.add(urnsToFolderId);
        }

        // The conversion above runs outside the try block, so only the remote call and the result
        // mapping are covered by the exception translation.
        try {
            return toRemovalResult(webService.deleteChildFolderFromDatabase(modCount, minNumReadsForLeaf, serviceUrnGroups));
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Converts the list returned by getHiddenFolderNamesFromDatabase into an array of the same
     * length and order. An empty reply gives an empty array.
     */
    @Override
    public String[] listDatabaseNames() throws DatabaseServiceException {
        try {
            List<String> hiddenDocuments = webService.getHiddenFolderNamesFromDatabase();
            return hiddenDocuments.toArray(new String[hiddenDocuments.size()]);
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Maps each RemoteFolderInformation through toFolderInfo and keeps the server's order. An
     * empty reply gives an empty list.
     */
    @Override
    public List<FolderInfo> getRecordList(@SuppressWarnings({"unused"}) int modCount) throws DatabaseServiceException {
        try {
            List<FolderInfo> result = new ArrayList<FolderInfo>();
            List<RemoteFolderInformation> hiddenFolderRows = webService.getHiddenFolderDetailsForUser();

            for(RemoteFolderInformation remoteRow : hiddenFolderRows) {
                result.add(toFolderInfo(remoteRow));
            }
            return result;
        } catch(RemoteDatabaseException e) {
            throw  exceptionTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw  exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * containsMode is passed straight to the server. If the server returns null, the caller gets
     * null instead of a FolderInfo.
     */
    @Override
    public FolderInfo findRecordByName(String name, boolean containsMode, @SuppressWarnings({"unused"}) int hiddenMode) throws DatabaseServiceException {
        try {
            RemoteFolderInformation result = webService.getHiddenFolderInformationFromDatabase(name, containsMode);
            return result == null ? null : toFolderInfo(result);
        } catch(RemoteDatabaseException e) {
                throw  exceptionTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw  exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Shared mapper for folder rows. The modified value is passed to the java.sql.Timestamp(long)
     * constructor, so it is treated as milliseconds since the epoch; the same conversion is used
     * throughout this class.
     */
    private static FolderInfo toFolderInfo(RemoteFolderInformation remoteRow) {
        return new FolderInfo(remoteRow.getFolderId(), remoteRow.getName(), remoteRow.getGroupId(), new Timestamp(remoteRow.getModified()), remoteRow.getFolderViewUrnString());
    }

    /**
     * Forwards the id and new name to renameFolderInDatabase and returns nothing.
     */
    @Override
    public void setRecordName(int id, String name) throws DatabaseServiceException {
        try {
            webService.renameFolderInDatabase(id, name);
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Sends modCount, minNumReadsForLeaf and the URN string to moveDocumentToThisDatabaseFolder,
     * and wraps the long it returns as a Timestamp.
     */
    @Override
    public Timestamp getLastModified(int modCount, int minNumReadsForLeaf, URN urn, ProgressListener progress) throws DatabaseServiceException {
        try {
            long timestamp = webService.moveDocumentToThisDatabaseFolder(modCount, minNumReadsForLeaf, urn.toString());
            return new Timestamp(timestamp);
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Sends modCount and the URN string to removeDocumentFromDatabase. The reply is converted by
     * toRemovalResult, so a malformed URN in the reply becomes a DatabaseServiceException.
     */
    @Override
    public DeletionResult fetchByUrn(int modCount, URN urn) throws DatabaseServiceException {
        try {
            return toRemovalResult(webService.removeDocumentFromDatabase(modCount, urn.toString()));
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Builds a DeletionResult from three lists: removed URN strings, and two parallel lists
     * holding the still-referenced URN strings and their timestamps.
     */
    private static DeletionResult toRemovalResult(RemoteDocumentRemovalResult remoteRemovalResult) throws DatabaseServiceException {
        try {
            DeletionResult result = new DeletionResult();
            List<String> documentsRemoved = remoteRemovalResult.getDocumentsRemoved();
            for(String urn : documentsRemoved) {
                result.documentsRemoved.add(new URN(urn));
            }
            List<String> docsStillReferenced = remoteRemovalResult.getDocumentsStillReferenced();
            List<Long> timestampsOfSR = remoteRemovalResult.getTimestampsOfDocsStillReferenced();
            // The size check runs only when assertions are enabled with -ea. Without them, the
            // loop bound below decides how many pairs are kept.
            assert(docsStillReferenced.size() == timestampsOfSR.size());

            // Pairs entries by index up to the shorter list. For example, three still-referenced
            // URNs with two timestamps produce two map entries, and the third URN is dropped.
            for(int i = 0; i < Math.min(docsStillReferenced.size(), timestampsOfSR.size()); i++) {
                result.stillReferenced.put(new URN(docsStillReferenced.get(i)), new Timestamp(timestampsOfSR.get(i)));
            }
            return result;

        } catch (MalformedURNException e) {
            // A single malformed URN string aborts the whole conversion, so no partial
            // DeletionResult is returned.
            throw new DatabaseServiceException(e, "Received invalid urn string: " + e.getMessage(), false);
        }
    }

    /**
     * Fetches the stored XML element for each URN in a single call, then parses each element on
     * its own. A parse or read failure for one document is recorded and skipped, so the returned
     * list can be shorter than the reply.
     */
    @Override
    public List<ServerDocumentInfo> fetchItems(List<URN> urns, @SuppressWarnings({"unused"}) int modCount, @SuppressWarnings({"unused"}) Cancelable cancelable) throws DatabaseServiceException {
        try {
            List<RemoteDocumentElement> docs = webService.getDocumentElementsForUrns(toUrnStrings(urns));
            List<ServerDocumentInfo> result = new ArrayList<ServerDocumentInfo>(docs.size());
            StringBuilder badURNs = new StringBuilder();
            for(RemoteDocumentElement info : docs) {
                try {
                    // A fresh builder is created for each element instead of sharing one across
                    // the loop.
                    SAXBuilder builder = new Utf8SaxBuilder();

                    DataHandler h = info.getElementStreamHandler();
                    InputStream in;
                    // StreamingDataHandler.readOnce gives a stream that can be read only once;
                    // other handlers are read through getInputStream. This same choice is repeated
                    // wherever this class reads a handler.
                    if(h instanceof StreamingDataHandler) {
                        in = ((StreamingDataHandler)h).readOnce();
                    } else {
                        in = h.getInputStream();
                    }
                    Document doc = builder.build(in);
                    Element element = doc.getRootElement();
                    
                    // Each result carries the URN string, the parsed root element and the server's
                    // modification time.
                    ServerDocumentInfo serverInfo = new ServerDocumentInfo(info.getUrnString(), element, new Timestamp(info.getModified()));
                    result.add(serverInfo);
                } catch (IOException e) {
                    e.printStackTrace();
                    badURNs.append(info.getUrnString()).append("\n");
                } catch(JDOMException ex) {
                    ex.printStackTrace();
                    badURNs.append(info.getUrnString()).append("\n");
                }
            }
            // The dialog appears only when at least one URN failed, the runtime is interactive,
            // and no test is running. In every case the failed documents are simply absent from
            // the result.
            if (badURNs.length() > 0 && !com.nordedex.geneious.common.privateapi.RuntimeEnvironment.isNonInteractive() && !TestGeneious.isRunningTest()) {
                Dialogs.showMessageDialog("Documents matching the following urns could not be retrieved because they have become corrupted:\n" + badURNs.toString());
            }
            return result;
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Converts URNs to their string form in the same order. An empty list gives an empty list.
     */
    private static List<String> toUrnStrings(List<URN> urns) {
        List<String> urnStrings = new ArrayList<String>();

        for(URN urn : urns) {
            urnStrings.add(urn.toString());
        }
        return urnStrings;
    }

    /**
     * Stops at the first malformed string, so either every string converts or a
     * MalformedURNException is thrown.
     */
    private static List<URN> toUrns(List<String> urnStrings) throws MalformedURNException {
        List<URN> urns = new ArrayList<URN>();
        for(String urnString : urnStrings) {
            urns.add(new URN(urnString));
        }
        return urns;
    }

    @Override
    @SuppressWarnings("deprecation")
    public SaveResult fetchSequences(int parentId, PluginDocumentData document, boolean rename, ProgressListener progress, @SuppressWarnings({"unused"}) int modCount) throws DatabaseServiceException {
        RemoteAnnotatedPluginDocument remoteDocument = null;
        try {
            // The progress is split 0.7/0.3, and the first listener drives the reading of the
            // upload streams built by toRemoteDocument.
            List<ProgressListener> progressSplit = ProgressListener.createSplitProgress(progress, new double[] {0.7, 0.3});
            
            remoteDocument = toRemoteDocument(document, (ProgressListener) progressSplit.get(0));

            List<URN> removedUrns = new ArrayList<URN>();
            // Declared final and assigned in exactly one of the two branches below.
            final Timestamp timestamp;
            // The server's core version is fetched on every save to choose which remote call to
            // use.
            String coreVersion = webService.getGeneiousCoreVersion();

            // Servers at core version 5.6.6 or later use the call that also returns the URNs of
            // documents removed as part of the save. For older servers, for example "5.6.5", only
            // a timestamp comes back and removedUrns stays empty.
            if (VersionUtilities.compareVersions(coreVersion, "5.6.6") >= 0) {
                RemoteSaveDocumentResult remoteResult = webService.saveDocumentInDatabaseWithResult(parentId, remoteDocument, rename);
                timestamp = new Timestamp(remoteResult.getTime());

                for (String removedUrnString : remoteResult.getUrnStringsOfRemovedDocuments()) {
                    removedUrns.add(new URN(removedUrnString));
                }
            }
            else {
                timestamp = new Timestamp(webService.saveDocumentInDatabase(parentId, remoteDocument, rename));
            }
            return new SaveResult(timestamp, removedUrns);
        }
        catch (IOException ex) {
            // I/O failures while building or sending the streams are wrapped directly, without the
            // translator.
            throw new DatabaseServiceException(ex, ex.getMessage(), false);
        }
        catch (MalformedURNException e) {
            throw new DatabaseServiceException(e, "Received bad URN string from server: " + e.getMessage(), false);
        }
        catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
        catch(WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
        finally {
            // Runs on success and on every failure. remoteDocument is still null if
            // toRemoteDocument threw, and disposeStreams does nothing in that case.
            disposeStreams(remoteDocument);
        }
    }

    /**
     * Builds the transfer object for an upload. When document.xml is null, only the
     * annotated-document stream is sent and it takes the whole progress. Otherwise the annotated,
     * plugin and file streams each get their own share of progress based on their byte sizes, and
     * files already identified by id are listed without any content.
     */
    static RemoteAnnotatedPluginDocument toRemoteDocument(PluginDocumentData document, ProgressListener progress) throws DatabaseServiceException, IOException {
        Element xmlWithoutDbInfo = document.xmlExcludingInternal;
        Element xml = document.xml;
        RemoteAnnotatedPluginDocument remoteDocument = new RemoteAnnotatedPluginDocument();
        remoteDocument.setUnread(document.unread);
        remoteDocument.setUrnString(document.urn.toString());
        // Strongly referenced documents are sent as URN strings alongside the document.
        for(URN urn : document.stronglyReferencedDocuments) {
            remoteDocument.getRefUrnStrings().add(urn.toString());
        }

        // The annotated-document stream is always built from xmlExcludingInternal, whichever
        // branch is taken below.
        ElementStream plainStream = new ElementStream(xmlWithoutDbInfo);

        InputStream documentStreamHandler;
        if(xml == null) {
            // The size is measured with ProgressListener.EMPTY so that measuring reports nothing.
            // That size then becomes the expected total for the progress wrapper.
            documentStreamHandler = new ProgressInputStream(progress, plainStream, plainStream.getSize(ProgressListener.EMPTY));
            remoteDocument.setAnnotatedDocumentHandler(toDataHandler(documentStreamHandler));
        } else {

            ElementInputStream additionalStream = new ElementInputStream(xml, XmlOutputs.createXmlOutputter());
            // Slot layout: index 0 is the annotated stream, index 1 is the plugin stream, and
            // files occupy index 2 onward. For example, 3 files give 5 slots.
            int progressLength = 2 + document.files.size();

            double[] sizes = new double[progressLength];
            sizes[0] = plainStream.getSize(ProgressListener.EMPTY);
            sizes[1] = additionalStream.getSize(ProgressListener.EMPTY);

            int count = 2;

            // Both loops below iterate this one LinkedHashMap, so the file order used to fill
            // sizes is the same order used to assign progress indexes and handlers.
            Map<String, InputStream> usedFiles = new LinkedHashMap<String, InputStream>();
            usedFiles.putAll(document.files);
            for(Map.Entry<String, InputStream> usedFile : usedFiles.entrySet()) {
                // Every value in document.files must be a TrackedInputStream, or the cast throws
                // ClassCastException. Its totalBytes becomes that file's progress weight.
                sizes[count++] = ((TrackedInputStream)usedFile.getValue()).totalBytes;
            }

            // The byte sizes are passed as the split, so larger streams take a larger share of the
            // overall progress.
            List<ProgressListener> progressSplit = ProgressListener.createSplitProgress(progress,  sizes);

            // Index 0 and index 1 must match the order in which sizes[0] and sizes[1] were filled
            // above.
            remoteDocument.setAnnotatedDocumentHandler(toDataHandlerWithProgress(plainStream, sizes, progressSplit, 0));
            remoteDocument.setPluginDocumentHandler(toDataHandlerWithProgress(additionalStream, sizes, progressSplit, 1));
            // Starts at 2, just as count did, so each file's handler uses the same slot as its
            // size.
            int offset = 2;
            List<FileDataHandler> handlers = remoteDocument.getFileHandlers();
            for(Map.Entry<String, InputStream> usedFile : usedFiles.entrySet()) {
                FileDataHandler handler = new FileDataHandler();
                handler.setPathInXml(usedFile.getKey());
                handler.setHandler(toDataHandlerWithProgress(usedFile.getValue(), sizes, progressSplit, offset++));
                handlers.add(handler);
            }
            // Entries in fileIds are sent as a path plus an integer id, with no stream. This is
            // done only in the branch where document.xml is not null.
            List<FileDataInDatabase> ignored = remoteDocument.getFileDataInDatabase();
            for(Map.Entry<String, Integer> ignoredFile : document.fileIds.entrySet()) {
                FileDataInDatabase remoteIgnored = new FileDataInDatabase();
                remoteIgnored.setPathInXml(ignoredFile.getKey());
                remoteIgnored.setId(ignoredFile.getValue());
                ignored.add(remoteIgnored);
            }
        }

        return remoteDocument;
    }

    /**
     * Wraps the stream so that reading it advances listener i, with sizes[i] truncated to a long
     * as the expected length. i must be a valid index into both sizes and progress.
     */
    private static DataHandler toDataHandlerWithProgress(InputStream inputStream, double[] sizes, List<ProgressListener> progress, int i) {

        return toDataHandler(new ProgressInputStream(progress.get(i), inputStream, (long)sizes[i]));
    }

    @XmlMimeType(value = "application/octet-stream")
    private static DataHandler toDataHandler(InputStream inputStream) {
        return new DataHandler(new InputStreamDataSource(inputStream));
    }

    /**
     * Uploads the additional-XML entries for one document in a single batch. The first 20% of
     * progress covers building the entry streams, and the remaining 80% starts just before the
     * remote call. Every stream opened here is closed in the finally block, whether the save
     * succeeds or fails.
     */
    @Override
    public Timestamp saveDocument(URN newUrn, Map<String, ElementProvider> additionalXml, int modCount, String folderViewUrn, ProgressListener progress) throws DatabaseServiceException {
        List<RemoteStreamHandlerWithId> entries = new ArrayList<RemoteStreamHandlerWithId>();
        List<Closeable> closeableStreams = new ArrayList<Closeable>();

        try {
            CompositeProgressListener generalProgress = new CompositeProgressListener(progress, new double[]{0.2, 0.8});
            // The first beginSubtask moves into the 0.2 part, and the second call further down
            // moves into the 0.8 part. Calling them in a different order would report progress
            // against the wrong portion.
            generalProgress.beginSubtask();

            // The 0.2 part is divided evenly among the entries. For example, 4 entries take 5% of
            // the total each.
            CompositeProgressListener fileProgress = new CompositeProgressListener(generalProgress, additionalXml.size());
            for(Map.Entry<String, ElementProvider> entry : additionalXml.entrySet()) {
                fileProgress.beginSubtask();

                RemoteStreamHandlerWithId handler = new RemoteStreamHandlerWithId();
                handler.setId(entry.getKey());
                entries.add(handler);

                ElementProvider provider = entry.getValue();
                // A null provider still produces an entry that carries only its id, with no size
                // and no stream.
                if(provider != null) {
                    // Building the element reports into the current entry's subtask.
                    ElementInputStream providerStream = new ElementStream(provider.getElement(fileProgress));
                    // The stream is registered for closing before it is used, so the finally block
                    // still closes it if measuring or a later entry throws.
                    closeableStreams.add(providerStream);

                    // The size is measured with ProgressListener.EMPTY so that measuring does not
                    // advance the progress.
                    handler.setSize(providerStream.getSize(ProgressListener.EMPTY));
                    handler.setHandler(toDataHandler(providerStream));
                }
            }

            generalProgress.beginSubtask();

            // The returned long is the new modification time in milliseconds.
            long timestamp = webService.saveBatchAdditionalXml(newUrn.toString(), entries, modCount, folderViewUrn);
            return new Timestamp(timestamp);
        }
        catch (IOException ex) {
            throw new DatabaseServiceException(ex, ex.getMessage(), false);
        }
        catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
        catch(WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
        finally {
            // Every stream registered above is closed through attemptClose.
            for(Closeable stream : closeableStreams) {
                GeneralUtilities.attemptClose(stream);
            }
        }
    }

    /**
     * Returns one TrackedInputStream per id in the server's reply, each carrying the size reported
     * by the server. The streams are left open, so the caller owns them and must read and close
     * them. Duplicate ids keep the last stream, and a null server timestamp becomes a null
     * Timestamp.
     */
    @Override
    public TimestampedEntries<String, TrackedInputStream> fetchFields(URN urn, List<String> keys, @SuppressWarnings({"unused"}) ProgressListener progress, int modCount, String folderViewUrn) throws DatabaseServiceException {
        try {
            Map<String, TrackedInputStream> result = new HashMap<String, TrackedInputStream>();
            RemoteAdditionalXml remoteXml = webService.getBatchAdditionalXmlWithTimestamp(urn.toString(), keys, modCount, folderViewUrn);

            for(RemoteStreamHandlerWithId entry : remoteXml.getXmlStreams()) {
                DataHandler handler = entry.getHandler();
                result.put(entry.getId(), new TrackedInputStream(entry.getSize(), handler instanceof StreamingDataHandler ? ((StreamingDataHandler)handler).readOnce() : handler.getInputStream()));
            }
            return new TimestampedEntries<String, TrackedInputStream>(toTimestamp(remoteXml.getTimestamp()), result);
        }
        catch (IOException ex) {
            throw new DatabaseServiceException(ex, ex.getMessage(), false);
        }
        catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
        catch(WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    @Override
    public List<String> listNames(@SuppressWarnings({"unused"}) ProgressListener progress, int modCount, String folderViewUrn) throws DatabaseServiceException {
        try {
            // The server's list is returned directly, without copying.
            return webService.getPotentialAdditionalXmlKeys(modCount, folderViewUrn);
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    @Override
    public String getServerVersion() throws DatabaseServiceException {
        try {
            // The string returned by getNewHiddenElementName is passed straight back as the
            // result.
            return webService.getNewHiddenElementName();
        } catch(RemoteDatabaseException e) {
            throw  exceptionTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw  exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Serialises the element into an ElementStream and sends it under elementName through
     * updateSpecialElementInDatabase. The stream is closed in the finally block whatever the
     * outcome.
     */
    @Override
    public Timestamp saveXml(int minNumReadsForLeaf, Element element, String elementName) throws DatabaseServiceException {
        InputStream dataStream = null;
        try {
            dataStream = new ElementStream(element);
            return new Timestamp(webService.updateSpecialElementInDatabase(minNumReadsForLeaf, toDataHandler(dataStream), elementName));
        }
        catch (IOException ex) {
            throw new DatabaseServiceException(ex, ex.getMessage(), false);
        }
        catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
        catch(WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
        finally {
            GeneralUtilities.attemptClose(dataStream);
        }
    }

    /**
     * Same flow as saveXml, except the name and stream go to addHiddenSpecialToDatabase.
     */
    @Override
    public Timestamp saveXmlWithName(int minNumReadsForLeaf, String name, Element element, ProgressListener progress) throws DatabaseServiceException {
       InputStream dataStream = null;
        try {
            dataStream = new ElementStream(element);
            return new Timestamp(webService.addHiddenSpecialToDatabase(minNumReadsForLeaf, name, toDataHandler(dataStream)));
        }
        catch (IOException ex) {
            throw new DatabaseServiceException(ex, ex.getMessage(), false);
        }
        catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
        catch(WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
        finally {
            GeneralUtilities.attemptClose(dataStream);
        }
    }

    @Override
    public String[] listFieldsOf(int minNumReadsForLeaf) throws DatabaseServiceException {
        try {
            // The server's names are copied into an array of the same length and order.
            List<String> fromDatabase = webService.getNamesOfSpecialElements(minNumReadsForLeaf);
            return fromDatabase.toArray(new String[fromDatabase.size()]);
        }
        catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
        catch(WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Returns null when the server has no handler for elementName. Otherwise the open stream is
     * handed to the caller, who must close it.
     */
    @Override
    public InputStream openDataStream(int minNumReadsForLeaf, String elementName) throws DatabaseServiceException {
        try {
            DataHandler fromDatabase = webService.getSpecialElementFromDatabase(minNumReadsForLeaf, elementName);
            if(fromDatabase != null) {
                if (fromDatabase instanceof StreamingDataHandler) {
                    return ((StreamingDataHandler)fromDatabase).readOnce();
                }
                return fromDatabase.getInputStream();
            }
            return null;
        }
        catch (IOException ex) {
            throw new DatabaseServiceException(ex, ex.getMessage(), false);
        }
        catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
        catch(WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    @Override
    public boolean hasData(int minNumReadsForLeaf, String elementName) throws DatabaseServiceException {
        try {
            // The boolean from removeSpecialElementFromDatabase is returned as the result.
            return webService.removeSpecialElementFromDatabase(minNumReadsForLeaf, elementName);
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * A null URN string from the server becomes null, and a malformed one becomes a
     * DatabaseServiceException.
     */
    @Override
    public URN getUrn(int minNumReadsForLeaf) throws DatabaseServiceException {
        String urnString = null;
        try {
            urnString = webService.getFolderViewDocumentUrn(minNumReadsForLeaf);
            return urnString == null ? null : new URN(urnString);
        } catch (MalformedURNException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    @Override
    public void refreshUrn(int minNumReadsForLeaf, URN urn, ProgressListener progress) throws DatabaseServiceException {
        try {
            // Sends the URN as a string to setFolderViewDocument and returns nothing.
            webService.setFolderViewDocument(minNumReadsForLeaf, urn.toString());
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    @Override
    public int getCount() throws DatabaseServiceException {
        try {
            // Returns the integer from getNewDocId.
            return webService.getNewDocId();
        } catch(RemoteDatabaseException e) {
            throw  exceptionTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw  exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Uses the same upload preparation and cleanup as fetchSequences, but calls
     * addNewDocumentToDatabase. A negative reply turns into a null return, so callers must handle
     * null.
     */
    @Override
    public Timestamp saveSequence(int modCount, int parentId, PluginDocumentData document, ProgressListener progress, @SuppressWarnings({"unused"}) int minNumReadsForLeaf) throws DatabaseServiceException {
        RemoteAnnotatedPluginDocument remoteDocument = null;
        try {
            List<ProgressListener> progressSplit = ProgressListener.createSplitProgress(progress, new double[]{0.7, 0.3});
            remoteDocument = toRemoteDocument(document, progressSplit.get(0));
            long timestamp = webService.addNewDocumentToDatabase(modCount, parentId, remoteDocument);

            // For example, a reply of -1 returns null, while 0 returns a Timestamp at the epoch.
            if(timestamp < 0) {
                return null;
            }
            return new Timestamp(timestamp);
        }
        catch (IOException ex) {
            throw new DatabaseServiceException(ex, ex.getMessage(), false);
        }
        catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
        catch(WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
        finally {
            disposeStreams(remoteDocument);
        }
    }

    /**
     * Asks each handler of an upload document for its stream and closes every stream obtained. The
     * three try blocks are independent, so a failure on one group does not stop the others. The
     * file handlers share one block, though, so an IOException there ends collection for the
     * remaining files.
     */
    private void disposeStreams(RemoteAnnotatedPluginDocument remoteDocument) {
        if(remoteDocument != null) {
            List<InputStream> streams = new ArrayList<InputStream>();

            try {
                DataHandler handler = remoteDocument.getAnnotatedDocumentHandler();
                streams.add(handler instanceof StreamingDataHandler ? ((StreamingDataHandler)handler).readOnce() : handler.getInputStream());
            } catch(IOException e) {
                // skip streams that cannot be opened
            }
            try {
                DataHandler handler = remoteDocument.getPluginDocumentHandler();
                // Only the plugin handler is null-checked, since toRemoteDocument sets it only
                // when document.xml is present. In that case the file-handler list is also empty.
                if(handler != null) {
                    streams.add(handler instanceof StreamingDataHandler ? ((StreamingDataHandler)handler).readOnce() : handler.getInputStream());
                }
            } catch(IOException e) {
                // skip streams that cannot be opened
            }
            try {
                for (FileDataHandler fileDataHandler : remoteDocument.getFileHandlers()) {
                    DataHandler handler = fileDataHandler.getHandler();
                    streams.add(handler instanceof StreamingDataHandler ? ((StreamingDataHandler)handler).readOnce() : handler.getInputStream());
                }
            } catch(IOException e) {
                // skip streams that cannot be opened
            }

            // Streams collected before any failure are still closed.
            for(InputStream stream : streams) {
                GeneralUtilities.attemptClose(stream);
            }
        }
    }

    /**
     * The server groups the given URNs by folder id. Each group's strings are converted back to
     * URNs, and a malformed string aborts the whole call. A folder id repeated in the reply keeps
     * its last group.
     */
    @Override
    public Map<Integer, List<URN>> mapUrnsToIds(List<URN> urns) throws DatabaseServiceException {
        try {
            Map<Integer, List<URN>> result = new HashMap<Integer, List<URN>>();
            List<UrnsToFolderId> folderViewsOfUrns = webService.getFolderIdsOfDocumentUrns(toUrnStrings(urns));

            for(UrnsToFolderId folderToUrns : folderViewsOfUrns) {
                result.put(folderToUrns.getFolderId(), toUrns(folderToUrns.getUrnStrings()));
            }
            return result;
        }
        catch (MalformedURNException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
        catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
        catch(WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    @Override
    public List<URN> searchUrns(List<Integer> dbIds, URN[] folderViews, Query query, @SuppressWarnings({"unused"}) Cancelable cancelable) throws DatabaseServiceException {
        try {
            // The query is serialised to an element named "query" and then to a string, because
            // the server receives the query as XML text.
            Element queryXml = XMLSerializer.classToXML("query", query);
            String xmlString = XmlOutputs.createXmlOutputter().outputString(queryXml);
            // folderViews must not be null, since Arrays.asList would throw on a null array.
            List<String> result = webService.getUrnsForDocumentsFromFoldersMatchingQuery(dbIds, toUrnStrings(Arrays.asList(folderViews)), xmlString);
            return toUrns(result);
        }
        catch (MalformedURNException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
        catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
        catch(WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Builds a map from each search field's code to its field XML. When a code is repeated, the
     * last entry wins.
     */
    @Override
    public Map<String, String> getProperties() throws DatabaseServiceException {
        try {
            List<RemoteSearchField> fields = webService.getSearchFieldsFromDatabase();

            Map<String, String> result = new HashMap<String, String>(fields.size());
            for(RemoteSearchField field : fields) {
                result.put(field.getCode(), field.getFieldXml());
            }
            return result;
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    @Override
    public Map<Integer, Integer> countByIds(Collection<Integer> folderIds, @SuppressWarnings({"UnusedParameters"}) int minNumReadsForLeaf) throws DatabaseServiceException {
        try {
            // The folder ids are copied into an ArrayList for the remote call. Folders absent from
            // the reply are also absent from the returned map.
            List<RemoteCountForFolder> countsFromDatabase = webService.getReadCount(new ArrayList<Integer>(folderIds));
            Map<Integer, Integer> result = new HashMap<Integer, Integer>(countsFromDatabase.size());

            for(RemoteCountForFolder remoteCountForFolder : countsFromDatabase) {
                result.put(remoteCountForFolder.getFolderId(), remoteCountForFolder.getCount());
            }
            return result;
        } catch(RemoteDatabaseException e) {
            throw  exceptionTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw  exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    @Override
    public Map<Integer, Integer> mapIds(Collection<Integer> integers) throws DatabaseServiceException {
        try {
                // Same mapping as countByIds, but the counts come from getFolderDocumentCount.
                List<RemoteCountForFolder> countsFromDatabase = webService.getFolderDocumentCount(new ArrayList<Integer>(integers));
                Map<Integer, Integer> result = new HashMap<Integer, Integer>(countsFromDatabase.size());

                for(RemoteCountForFolder remoteCountForFolder : countsFromDatabase) {
                    result.put(remoteCountForFolder.getFolderId(), remoteCountForFolder.getCount());
                }
                return result;
        } catch(RemoteDatabaseException e) {
            throw  exceptionTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw  exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    @Override
    public List<IndexedDocumentRow> listByTime(@SuppressWarnings("UnusedParameters") int parentId, long timestamp) throws DatabaseServiceException {
        try {
            // Only the timestamp is sent to the server. Each returned row is converted by
            // toHiddenDocument, and the server's order is kept.
            List<RemoteFolderRow> currentFolderDetails = webService.getCurrentFolderDetails(timestamp);
            List<IndexedDocumentRow> result = new ArrayList<IndexedDocumentRow>(currentFolderDetails.size());

            for(RemoteFolderRow remoteFolderRow : currentFolderDetails) {
                IndexedDocumentRow row = toHiddenDocument(remoteFolderRow);
                result.add(row);
            }
            return result;
        } catch(RemoteDatabaseException e) {
            throw  exceptionTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw  exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    private static IndexedDocumentRow toHiddenDocument(RemoteFolderRow remoteRow) {
        // Copies the row's ids, name, hidden flag and group, turns the retrieved time into a
        // Timestamp, and keeps the folder-view URN string.
        return new IndexedDocumentRow(remoteRow.getFolderId(), remoteRow.getParentFolderId(), remoteRow.getName(), remoteRow.isHidden(), remoteRow.getGroupId(), new Timestamp(remoteRow.getRetrievedTimestamp()), remoteRow.getFolderViewUrnString());
    }

    /**
     * Builds one record per document with its id, URN, modification time and two optional XML
     * timestamps. The optional timestamps go through toTimestamp, so either one may be null.
     */
    @Override
    public List<DocumentRecord> listRange(int folderId, int modCount) throws DatabaseServiceException {
        try {
            List<RemoteDocumentTimestamp> timestamps = webService.getDocumentTimestampsForFolder(folderId, modCount);
            List<DocumentRecord> xmls = new ArrayList<DocumentRecord>(timestamps.size());
            for(RemoteDocumentTimestamp timestamp : timestamps) {
                xmls.add(new DocumentRecord(timestamp.getId(), timestamp.getUrn(), new Timestamp(timestamp.getTimestamp()), toTimestamp(timestamp.getGlobalXmlTimestamp()),
                        toTimestamp(timestamp.getUserXmlTimestamp())));
            }
            return xmls;
        } catch(RemoteDatabaseException e) {
            throw  exceptionTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw  exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Converts a nullable millisecond value: null stays null, and any other value becomes a
     * Timestamp.
     */
    private Timestamp toTimestamp(Long value) {
        return value == null ? null : new Timestamp(value);
    }

    /**
     * Maps each RemoteElementTimestamp to a SpecialElement with its folder id, modification time
     * and name, keeping the server's order.
     */
    @Override
    public List<SpecialElement> listChildren(int parentFolderId) throws DatabaseServiceException {
        try {
            List<RemoteElementTimestamp> elements = webService.getSpecialElementTimestampsForFolder(parentFolderId);
            List<SpecialElement> specialElements = new ArrayList<SpecialElement>(elements.size());

            for(RemoteElementTimestamp remoteSpecialElement : elements) {
                SpecialElement element = new SpecialElement(remoteSpecialElement.getFolderId(), new Timestamp(remoteSpecialElement.getModified()), remoteSpecialElement.getName());
                specialElements.add(element);
            }
            return specialElements;
        } catch(RemoteDatabaseException e) {
            throw  exceptionTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw  exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Same mapping as listChildren, applied to every special element the server returns.
     */
    @Override
    public List<SpecialElement> listAll() throws DatabaseServiceException {
        try {
            List<RemoteElementTimestamp> specialElementTimestamps = webService.getAllSpecialElementTimestamps();
            List<SpecialElement> result = new ArrayList<SpecialElement>(specialElementTimestamps.size());

            for(RemoteElementTimestamp remoteSpecialElement : specialElementTimestamps) {
                SpecialElement element = new SpecialElement(remoteSpecialElement.getFolderId(), new Timestamp(remoteSpecialElement.getModified()), remoteSpecialElement.getName());
                result.add(element);
            }

            return result;
        } catch(RemoteDatabaseException e) {
            throw  exceptionTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw  exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    @Override
    public EntryRecord getEntry(int id) throws DatabaseServiceException {
        try {
            // The whole tree arrives in one remote call and is converted recursively by
            // toFolderTree.
            return toFolderTree(webService.retrieveFolderTreeInformation(id));
        } catch(RemoteDatabaseException e) {
            throw  exceptionTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw  exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Recurses once per child, so the recursion depth equals the tree depth. A node with no
     * children gets an empty list, and each node's root row goes through toFolderInfo.
     */
    private static EntryRecord toFolderTree(RemoteFolderTree remoteFolderTree) {
        List<EntryRecord> subFolderTrees = new ArrayList<EntryRecord>(remoteFolderTree.getChildren().size());
        for(RemoteFolderTree subTree : remoteFolderTree.getChildren()) {
            subFolderTrees.add(toFolderTree(subTree));
        }
        return new EntryRecord(toFolderInfo(remoteFolderTree.getRoot()), subFolderTrees);
    }

    @Override
    public TrackedInputStream getById(Integer documentId) throws DatabaseServiceException {
        try {
            RemoteStreamHandler streamHandler = webService.getPluginElementStreamForDocumentId(documentId);
            DataHandler handler = streamHandler.getHandler();
            return new TrackedInputStream(streamHandler.getSize(), handler instanceof StreamingDataHandler ? ((StreamingDataHandler) handler).readOnce() : handler.getInputStream());
        }
        catch (IOException ex) {
            throw new DatabaseServiceException(ex, ex.getMessage(), false);
        }
        catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
        catch(WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    @Override
    public TrackedInputStream getByName(String elementName) throws DatabaseServiceException {
        try {
            // elementName is passed as the URN argument of getPluginElementStreamForUrn. The
            // returned stream is wrapped the same way as in getById.
            RemoteStreamHandler streamHandler = webService.getPluginElementStreamForUrn(elementName);
            DataHandler handler = streamHandler.getHandler();

            return new TrackedInputStream(streamHandler.getSize(), handler instanceof StreamingDataHandler ? ((StreamingDataHandler) handler).readOnce() : handler.getInputStream());
        }
        catch (IOException ex) {
            throw new DatabaseServiceException(ex, ex.getMessage(), false);
        }
        catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
        catch(WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    @Override
    public List<Integer> filterIds(List<Integer> ids) throws DatabaseServiceException {
        try {
            // The server's list is returned directly.
            return webService.markFileIdsAsNeeded(ids);
        } catch(RemoteDatabaseException e) {
            throw  exceptionTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw  exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Returns null when the server has no stream for fileId. Otherwise the caller owns the
     * returned stream.
     */
    @Override
    public TrackedInputStream getByIndex(int fileId) throws DatabaseServiceException {
        try {
            RemoteStreamHandler fileHandler = webService.getFileDataInputStream(fileId);

            if(fileHandler == null) {
                return null;
            }
            DataHandler dataHandler = fileHandler.getHandler();
            return new TrackedInputStream(fileHandler.getSize(), dataHandler instanceof StreamingDataHandler ? ((StreamingDataHandler)dataHandler).readOnce() : dataHandler.getInputStream());
        }
        catch (IOException ex) {
            throw new DatabaseServiceException(ex, ex.getMessage(), false);
        }
        catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
        catch(WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Unlike getByIndex, a missing stream is an error here. The handler must be a
     * StreamingDataHandler, otherwise an unchecked IllegalStateException is thrown without
     * translation.
     */
    public void moveFileDataTo(int fileId, File targetLocation) throws DatabaseServiceException {
        try {
            RemoteStreamHandler fileHandler = webService.getFileDataInputStream(fileId);
            if(fileHandler == null) {
                throw new DatabaseServiceException("Data stream for " + fileId + " did not exist.", false);
            }

            DataHandler handler = fileHandler.getHandler();
            if(!(handler instanceof StreamingDataHandler)) {
                throw new IllegalStateException("Should be using StreamingDataHandler");
            }
            ((StreamingDataHandler)handler).moveTo(targetLocation);
            ((StreamingDataHandler)handler).close();

        }
        catch (IOException ex) {
            throw new DatabaseServiceException(ex, ex.getMessage(), false);
        }
        catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
        catch(WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * The only effect is a remote logout. A failure is logged at INFO level and never thrown, so
     * clearing always completes.
     */
    @Override
    public void clearCache() {
        //Notify the server that we've logged out
        try {
            webService.logout();
        } catch (WebServiceException e) {
            // The logger is named after ServerDatabasePlugin, not this class.
            Logger.getLogger(ServerDatabasePlugin.class.getName()).log(Level.INFO, "Failed to log out from database server", e);
        }
    }

    /**
     * Forwards both flags unchanged to the server.
     */
    public void setStoreFileDataLocally(boolean storeFileDataLocally1, boolean storeFileDataLocally2) throws DatabaseServiceException {
        try {
            webService.setStoreFileDataLocally(storeFileDataLocally1, storeFileDataLocally2);
        } catch(RemoteDatabaseException e) {
            throw  exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    @Override
    public String resolveName(String propertyName) throws DatabaseServiceException {
        try {
            // Returns the server's value for the property name.
            return webService.getMetadataPropertyValue(propertyName);
        } catch(RemoteDatabaseException e) {
            throw  exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    @Override
    public void renameRecord(String name, String value) throws DatabaseServiceException {
        try {
            // The name and value are sent unchanged to setMetadataPropertyValue.
            webService.setMetadataPropertyValue(name, value);
        } catch(RemoteDatabaseException e) {
            throw  exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    @Override
    public void setOption(DocumentIndexer.SearchOption option, int count) {
        // no-op for the web service client
    }

    @Override
    public void flush() {
        // no-op for the web service client
    }

    @Override
    public int getIdCount(Integer changelistNo) throws DatabaseServiceException {
        try {
            // Returns the server's count of documents still pending indexing.
            return webService.getNumberOfPendingDocumentsToBeIndexed();
        } catch(RemoteDatabaseException e) {
            throw  exceptionTranslator.getDatabaseServiceException(e);
        }
    }
}
