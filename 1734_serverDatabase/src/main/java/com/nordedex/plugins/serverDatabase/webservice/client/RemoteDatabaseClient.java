/*
 * Implements the server-database store by forwarding each operation to a SOAP web service and
 * converting between the plugin's own record types and the generated stub types, with millisecond
 * longs turned into java.sql.Timestamp values. The web-service port is created on first use with
 * MTOM, streaming attachments, session maintenance and chunked HTTP streaming. Every later call
 * reuses that port, as does the RemoteDatabaseAdapter built from it. getDatabaseName runs the
 * version checks and the login, and records whether a licence is active; isRemoteAccessEnabled
 * reports that flag. Most remote methods rethrow RemoteDatabaseException and WebServiceException
 * through the shared DatabaseExceptionHandler, while I/O and URN-parsing failures become
 * DatabaseServiceException directly.
 */
package com.nordedex.plugins.serverDatabase.webservice.client;

import com.nordedex.geneious.common.ApplicationVersion;
import com.nordedex.geneious.common.privateapi.ApplicationMode;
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
import com.nordedex.plugins.serverDatabase.AbstractServerDatabaseStore;
import com.nordedex.plugins.serverDatabase.AdditionalXmlRecord;
import com.nordedex.plugins.serverDatabase.AdditionalXmlResult;
import com.nordedex.plugins.serverDatabase.AdminDatabaseService;
import com.nordedex.plugins.serverDatabase.DatabaseExceptionHandler;
import com.nordedex.plugins.serverDatabase.DeletionSummary;
import com.nordedex.plugins.serverDatabase.DocumentSaveData;
import com.nordedex.plugins.serverDatabase.ElementStream;
import com.nordedex.plugins.serverDatabase.FileData;
import com.nordedex.plugins.serverDatabase.FolderDatabaseOps;
import com.nordedex.plugins.serverDatabase.FolderDetails;
import com.nordedex.plugins.serverDatabase.FolderNode;
import com.nordedex.plugins.serverDatabase.FolderRecord;
import com.nordedex.plugins.serverDatabase.IncorrectRoleException;
import com.nordedex.plugins.serverDatabase.InputStreamDataSource;
import com.nordedex.plugins.serverDatabase.RetrievedDocument;
import com.nordedex.plugins.serverDatabase.SafeSaxBuilder;
import com.nordedex.plugins.serverDatabase.SaveResult;
import com.nordedex.plugins.serverDatabase.SearchIndexer;
import com.nordedex.plugins.serverDatabase.ServerDatabasePlugin;
import com.nordedex.plugins.serverDatabase.ServerUserRecord;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.FileDataHandler;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.FileDataInDatabase;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.GeneiousDatabaseWebService;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.GeneiousDatabaseWebServiceService;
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
import com.nordedex.utilities.FileUtilities;
import com.nordedex.utilities.VersionUtilities;
import com.sun.xml.ws.developer.StreamingAttachmentFeature;
import com.sun.xml.ws.developer.StreamingDataHandler;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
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
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.MTOMFeature;

import jebl.util.Cancelable;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Remote flavour of AbstractServerDatabaseStore. Each instance holds one lazily created port and
 * one set of credentials, so every method runs in the session opened by getDatabaseName's login.
 */
public class RemoteDatabaseClient extends AbstractServerDatabaseStore {
    /**
     * getDatabaseName compares the login reply against this exact text. A match keeps the database
     * usable but clears licenceActivated.
     */
    public static final String NO_LICENCE_MESSAGE = "No Geneious Server Licence activated";

    /**
     * The server URL.
     */
    private URL serverUrl;
    /**
     * Stays null until the first getWebService call, then is reused for the client's lifetime.
     * Reads and writes go through synchronized getWebService.
     */
    private GeneiousDatabaseWebService webService;
    /**
     * Built at most once, by getDatabaseConnection, around the same cached port and exception
     * handler.
     */
    private RemoteDatabaseAdapter adapter;
    /**
     * May be overwritten inside createWebService with the name the server reports, when no name
     * was supplied and the server is new enough.
     */
    private String username;
    private String password;

    /**
     * Starts true, so remote access counts as enabled until a login reply says the licence is
     * missing.
     */
    private boolean licenceActivated = true;
    /**
     * Shared by almost every method to turn remote and transport failures into
     * DatabaseServiceException.
     */
    private DatabaseExceptionHandler exceptionTranslator;

    /**
     * Oldest server core version getDatabaseName accepts. A lower reported version produces the
     * "incompatible" message instead of a login.
     */
    private static final String MINIMUM_CORE_VERSION = "11.1.0";

    /**
     * Stores the connection settings only. No network traffic happens until the first call that
     * needs the port.
     */
    RemoteDatabaseClient(URL serverUrl, String username, String password, DatabaseExceptionHandler exceptionTranslator) {
        this.serverUrl = serverUrl;
        this.username = username;
        this.password = password;
        this.exceptionTranslator = exceptionTranslator;
    }

    /**
     * Synchronized so that concurrent first calls create only one port. If createWebService
     * throws, the field stays null and the next call tries again.
     */
    private synchronized GeneiousDatabaseWebService getWebService() {
        if(webService == null) {
            webService = createWebService();
        }
        return webService;
    }

    /**
     * MTOM sends binary payloads as attachments rather than inline base64.
     * StreamingAttachmentFeature buffers attachments beyond the 10000000-byte in-memory threshold
     * in the temporary directory instead of holding them in memory.
     */
    private GeneiousDatabaseWebService createWebService() throws WebServiceException {
        GeneiousDatabaseWebService webService = new GeneiousDatabaseWebServiceService(serverUrl)
                .getGeneiousDatabaseWebServicePort(new MTOMFeature(), new StreamingAttachmentFeature(FileUtilities.getTempDirectory().getAbsolutePath(), false, 10000000));
        BindingProvider bindingProvider = (BindingProvider) webService;
        // Keeps the HTTP session across calls, so the session created by login is sent with every
        // later request on this port.
        bindingProvider.getRequestContext().put(BindingProvider.SESSION_MAINTAIN_PROPERTY, true);
        // Sets the HTTP chunk size used when streaming request bodies, so large uploads are sent
        // in 8192-byte chunks instead of being buffered whole.
        bindingProvider.getRequestContext().put("com.sun.xml.ws.transport.http.client.streaming.chunk.size", 8192);
        // The core version is read first, and getUsername is only asked of servers at 5.5.0 or
        // later. Example: username "" and server "5.6.0" give a comparison of 0 or more, so the
        // server's name is stored. With "5.4.0" the empty name stays.
        if((username == null || username.length() == 0) && VersionUtilities.compareVersions(webService.getGeneiousCoreVersion(), "5.5.0") >= 0) {
            username = webService.getUsername();
        }
        return webService;
    }

    /**
     * Reflects any server-supplied name only after the port has been created.
     */
    public String getUsername() {
        return username;
    }

    public DatabaseExceptionHandler getExceptionTranslator() {
        return exceptionTranslator;
    }

    /**
     * Synchronized so that only one adapter is ever built. The first call also forces port
     * creation, which can throw WebServiceException.
     */
    @Override
    public synchronized AdminDatabaseService getDatabaseConnection() {
        if(adapter == null) {
            adapter = new RemoteDatabaseAdapter(getWebService(), exceptionTranslator);
        }
        return adapter;
    }

    /**
     * Runs its checks in order: port creation, minimum client version, minimum core version, then
     * login. It returns the first failure's message. A WebServiceException at any step is returned
     * as text rather than thrown, so callers always get a string or null.
     */
    @Override
    public String getDatabaseName() {
        try {
            // Shared by the missing-operation case and the core-version check.
            final String unsupported = "The server is incompatible with this version of Geneious and requires upgrading.  Contact your administrator and get them to upgrade the server";
            GeneiousDatabaseWebService webService;
            try {
                webService = getWebService();
            } catch(Error e) {
                // Creating the port calls getGeneiousCoreVersion. A server whose service
                // description lacks an operation the stub expects raises an Error with this
                // prefix, which is reported as the incompatibility message. Any other Error is
                // rethrown unchanged.
                if(e.getMessage().startsWith("Undefined operation name")) {
                    return unsupported;    
                }
                throw e;
            }
            String minimumVersion = webService.getMinimumSupportedVersionOfGeneious();
            // The client's own version must not be below the server's minimum. Example: client
            // "10.2.0" against minimum "11.0.0" compares negative, so the required version is
            // returned and no login is attempted.
            if(VersionUtilities.compareVersions(ApplicationVersion.getVersion(), minimumVersion) < 0) {
                return "The database server requires Geneious version " + minimumVersion;
            }

            // getWebService returns the port cached above, so this adds no second connection
            // setup.
            String coreVersion = getWebService().getGeneiousCoreVersion();

            // Example: server core "11.0.5" against "11.1.0" compares negative and gives the
            // unsupported message.
            if(VersionUtilities.compareVersions(coreVersion, MINIMUM_CORE_VERSION) < 0) {
                return unsupported;
            }
            // The login runs only after both version checks pass. Its reply becomes the method's
            // result, except for the no-licence text handled below.
            String message = getWebService().login(username, password);
            if(NO_LICENCE_MESSAGE.equals(message)) {
                licenceActivated = false;
                return null; // not disable access to database
            }
            else {
                // Reset on each successful check, so a later login after licence activation turns
                // remote access back on.
                licenceActivated = true;
                return message;
            }
        } catch(WebServiceException e) {
            return e.getMessage();
        }
    }

    /**
     * Asks the server to rebuild its index. Only RemoteDatabaseException is translated here, so a
     * WebServiceException escapes unchecked.
     */
    @Override
    public void upgradeSchema() throws DatabaseServiceException {
        try {
            getWebService().rebuildIndex();
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Nothing is released here. The server session is ended by flushCache's logout.
     */
    @Override
    public void disconnect() {
        // nothing needed
    }

    /**
     * The role argument is not part of the remote call. The server's reply for the new child
     * folder is converted by toFolderInformation.
     */
    @Override
    public FolderRecord createFolder(int parentId, String folderName, int userId, boolean hidden, boolean isSubscribed, int role) throws DatabaseServiceException {
        try {
            return toFolderInformation(getWebService().createChildFolderInDatabase(parentId, folderName, userId, hidden, isSubscribed));
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Parent and role are sent as given, and the server applies the move.
     */
    @Override
    public void moveFolder(int folderIdToMove, int newParentFolderId, int role)  throws DatabaseServiceException {
        try {
            getWebService().moveToDatabaseFolder(folderIdToMove, newParentFolderId, role);
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Flattens the map into one UrnsToFolderId per target folder, with URNs as strings, and sends
     * it with deleteChildFolderFromDatabase. The reply's removed and still-referenced documents
     * become a DeletionSummary. An empty map sends an empty list.
     */
    @Override
    public DeletionSummary getVisibleDocuments(int sourceFolderId, int groupId, Map<Integer, Set<URN>> urnsByTargetFolderId) throws IncorrectRoleException, DatabaseServiceException {
        List<UrnsToFolderId> list = new ArrayList<UrnsToFolderId>(urnsByTargetFolderId.size());
        for(Map.Entry<Integer, Set<URN>> entry : urnsByTargetFolderId.entrySet()) {
            UrnsToFolderId utf = new UrnsToFolderId();
            utf.setFolderId(entry.getKey());
            // The URN strings are added through the list returned by the getter, filling the stub
            // in place.
            List<String> list2 = utf.getUrnStrings();
            for(URN u : entry.getValue()) {
                list2.add(u.toString());
            }
            list.add(utf);
        }
        try {
            RemoteDocumentRemovalResult result = getWebService().deleteChildFolderFromDatabase(sourceFolderId, groupId, list);
            return toDocumentRemovalResult(result);
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Copies the server's list from getHiddenFolderNamesFromDatabase into an array of the same
     * size, preserving order.
     */
    @Override
    public String[] getGroupNames() throws DatabaseServiceException {
        try {
            List<String> hiddenFolderNames = getWebService().getHiddenFolderNamesFromDatabase();
            return hiddenFolderNames.toArray(new String[hiddenFolderNames.size()]);
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * groupId is not sent. The server returns the folder list from getHiddenFolderDetailsForUser,
     * and each entry is converted in order.
     */
    @Override
    public List<FolderRecord> getFolders(int groupId) throws DatabaseServiceException {
        try {
            List<RemoteFolderInformation> information = getWebService().getHiddenFolderDetailsForUser();
            List<FolderRecord> infoList = new ArrayList<FolderRecord>();
            for(RemoteFolderInformation info : information) {
                infoList.add(toFolderInformation(info));
            }
            return infoList;
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * The name and create flag go to getHiddenFolderInformationFromDatabase. A null reply is
     * passed back as null rather than converted.
     */
    @Override
    public FolderRecord getOrCreateFolder(String name, boolean create, int userId) throws DatabaseServiceException {
        try {
            RemoteFolderInformation info = getWebService().getHiddenFolderInformationFromDatabase(name, create);
            if(info == null) {
                return null;
            }
            return toFolderInformation(info);
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Maps the stub field by field. The two modification times arrive as epoch milliseconds. The
     * colour-modified value is only wrapped when present, so a null there stays null in the
     * FolderRecord.
     */
    private static FolderRecord toFolderInformation(RemoteFolderInformation information) throws DatabaseServiceException {
        return new FolderRecord(information.getFolderId(), information.getName(),
                information.getGroupId(),
                information.getParentId(),
                new Timestamp(information.getModified()), information.getFolderViewUrnString(), information.getFolderColourXmlString(), information.getFolderColourModified() == null ? null : new Timestamp(information.getFolderColourModified()));
    }

    /**
     * Forwards the id and new name to renameFolderInDatabase. Nothing is returned, and failures
     * surface only as exceptions.
     */
    @Override
    public void renameFolder(int folderId, String newName) throws DatabaseServiceException {
        try {
            getWebService().renameFolderInDatabase(folderId, newName);
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Calls moveDocumentToThisDatabaseFolder with the target folder, group and URN string. The
     * long it returns, in epoch milliseconds, becomes the returned Timestamp.
     */
    @Override
    public Timestamp updateDocument(int newParentFolderId, int groupId, URN urnOfDocumentToMove, ProgressListener progress) throws DatabaseServiceException {
        try {
            long result = getWebService().moveDocumentToThisDatabaseFolder(newParentFolderId, groupId, urnOfDocumentToMove.toString());
            return new Timestamp(result);
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Sends removeDocumentFromDatabase with the folder id and URN string, and converts the reply
     * into a DeletionSummary.
     */
    @Override
    public DeletionSummary getDocumentRecord(int topFolderId, URN urnToBeDeleted) throws DatabaseServiceException {
        try {
            RemoteDocumentRemovalResult result = getWebService().removeDocumentFromDatabase(topFolderId, urnToBeDeleted.toString());
            return toDocumentRemovalResult(result);
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Removed URNs are copied as is. Still-referenced URNs and their timestamps come as two
     * parallel lists paired by index. Any malformed URN string aborts the whole conversion with a
     * DatabaseServiceException.
     */
    private static DeletionSummary toDocumentRemovalResult(RemoteDocumentRemovalResult result) throws DatabaseServiceException {
        try {
            DeletionSummary deletionSummary = new DeletionSummary();
            for(String urnString : result.getDocumentsRemoved()) {
                deletionSummary.removedDocuments.add(new URN(urnString));
            }
            List<String> urnsStillReferenced = result.getDocumentsStillReferenced();
            List<Long> timestamps = result.getTimestampsOfDocsStillReferenced();
            // Checked only when assertions are enabled. Otherwise the loop below pairs only up to
            // the shorter list. Example: 3 URNs and 2 timestamps give 2 map entries.
            assert urnsStillReferenced.size() == timestamps.size();

            for (int i = 0; i < Math.min(urnsStillReferenced.size(), timestamps.size()); i++) {
                Timestamp timestamp = new Timestamp(timestamps.get(i));
                deletionSummary.referencedDocuments.put(new URN(urnsStillReferenced.get(i)), timestamp);
            }
            return deletionSummary;
        } catch (MalformedURNException e) {
            throw new DatabaseServiceException(e, "Received invalid urn string: " + e.getMessage(), false);
        }
    }

    /**
     * Fetches all requested elements in one call and parses each into a JDOM root with
     * SafeSaxBuilder. A document whose stream or XML fails is logged and skipped, so the returned
     * list can be shorter than the URN list.
     */
    @Override
    public List<RetrievedDocument> fetchDocuments(List<URN> urns, int userId, Cancelable cancelable) throws DatabaseServiceException {
        try {
            List<RemoteDocumentElement> results = getWebService().getDocumentElementsForUrns(urnsToStrings(urns));
            List<RetrievedDocument> docs = new ArrayList<RetrievedDocument>(results.size());
            StringBuilder corruptDocumentUrns = new StringBuilder();
            for(RemoteDocumentElement doc : results) {
                try {
                    // A fresh builder per document keeps one document's parse state out of the
                    // next.
                    SAXBuilder saxBuilder = new SafeSaxBuilder();
                    DataHandler streamHandler = doc.getElementStreamHandler();
                    // A streaming handler's content can be read only once, hence readOnce. Plain
                    // handlers supply their stream through getInputStream.
                    InputStream elementStream = streamHandler instanceof StreamingDataHandler ? ((StreamingDataHandler)streamHandler).readOnce() : streamHandler.getInputStream();
                    Document document = saxBuilder.build(elementStream);
                    docs.add(new RetrievedDocument(doc.getUrnString(), document.getRootElement(), new Timestamp(doc.getModified())));
                } catch (IOException e) {
                    e.printStackTrace();
                    // Failed URNs are collected, one per line, for the single dialog shown after
                    // the loop.
                    corruptDocumentUrns.append(doc.getUrnString()).append("\n");
                } catch (JDOMException e) {
                    e.printStackTrace();
                    corruptDocumentUrns.append(doc.getUrnString()).append("\n");
                }
            }

            // The dialog appears only when something failed and the application is neither
            // headless nor running tests, so automated runs never block on it.
            if(corruptDocumentUrns.length() > 0 && !ApplicationMode.isHeadless() && !TestGeneious.isRunningTest()) {
                Dialogs.showMessageDialog("Documents matching the following urns could not be retrieved because they have become corrupted:\n" + corruptDocumentUrns.toString());
            }
            return docs;
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Converts each URN with toString, keeping input order so that server replies can be matched
     * positionally.
     */
    private static List<String> urnsToStrings(List<URN> urns) {
        List<String> strings = new ArrayList<String>();
        for(URN urn : urns) {
            strings.add(urn.toString());
        }
        return strings;
    }

    /**
     * Parses in order. The first malformed string throws, so no partial list is ever returned.
     */
    private static List<URN> stringsToUrns(List<String> strings) throws MalformedURNException {
        List<URN> urns = new ArrayList<URN>();
        for(String string : strings) {
            urns.add(new URN(string));
        }
        return urns;
    }

    /**
     * Uploads one document to a folder. The first 70% of the progress listener tracks the bytes
     * streamed out by toRemoteDocument's handlers. The server's reply supplies the save time and,
     * on new enough servers, URNs it removed. The finally block closes the document's streams
     * whether the call succeeded or not.
     */
    @Override
    public SaveResult queryDocuments(
            int folderIdToSaveTo,
            final DocumentSaveData documentData, boolean update, ProgressListener progressListener,
            int userId)
            throws DatabaseServiceException {
        RemoteAnnotatedPluginDocument document = null;
        try {
            // createSplitProgress with .7 and .3 returns two listeners, and only the first is
            // handed to the upload streams.
            document = toRemoteDocument(documentData, ProgressListener.createSplitProgress(progressListener, .7, .3).get(0));
            List<URN> failedUpdatedUrns = new ArrayList<URN>();
            Timestamp timestamp;

            // Asks the server for its core version on every save. Servers at 5.6.6 or later use
            // the call that also lists removed documents; older ones return only a time, and
            // failedUpdatedUrns stays empty.
            if(VersionUtilities.compareVersions(getWebService().getGeneiousCoreVersion(), "5.6.6") >= 0) {
                RemoteSaveDocumentResult result = getWebService().saveDocumentInDatabaseWithResult(folderIdToSaveTo, document, update);
                timestamp = new Timestamp(result.getTime());
                for(String urn : result.getUrnStringsOfRemovedDocuments()) {
                    // A malformed URN string here is reported through the MalformedURNException
                    // branch below.
                    failedUpdatedUrns.add(new URN(urn));
                }
            }
            else {
                long time = getWebService().saveDocumentInDatabase(folderIdToSaveTo, document, update);
                timestamp = new Timestamp(time);
            }
            return new SaveResult(timestamp, failedUpdatedUrns);
        } catch(IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(),false);
        } catch (MalformedURNException e) {
            throw new DatabaseServiceException(e, "Received bad URN string from server: " + e.getMessage(), false);
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } finally {
            // document stays null if toRemoteDocument threw, in which case there are no streams to
            // release.
            if(document != null) releaseStreams(document);
        }
    }

    /**
     * Builds the stub for an upload, setting the unread flag, the URN and the referenced URNs as
     * strings. Without a plugin element, only the annotated element is attached, and the whole
     * listener covers it. Otherwise the annotated element, the plugin element and each file each
     * get their own listener. Files already stored on the server are listed by id instead of
     * uploaded.
     */
    static RemoteAnnotatedPluginDocument toRemoteDocument(
            final DocumentSaveData documentData,
            ProgressListener progress)
            throws DatabaseServiceException, IOException {
        Element annotatedDocument = documentData.annotatedElement;
        Element pluginDocument = documentData.pluginElement;
        RemoteAnnotatedPluginDocument document = new RemoteAnnotatedPluginDocument();
        document.setUnread(documentData.unread);
        document.setUrnString(documentData.urn.toString());
        for(URN reference : documentData.refUrns) {
            document.getRefUrnStrings().add(reference.toString());
        }

        // Serializes the annotated element into a readable stream, and its size drives progress in
        // both branches.
        ElementStream annotatedDocumentStream = new ElementStream(annotatedDocument);

        if(pluginDocument == null) {
            // Sizes are measured with the EMPTY listener, so measuring does not move the visible
            // progress. The ProgressInputStream reports as the web-service stack reads the bytes.
            DataHandler annotatedDocumentHandler = toDataHandler(new ProgressInputStream(progress, annotatedDocumentStream, annotatedDocumentStream.getSize(ProgressListener.EMPTY)));
            document.setAnnotatedDocumentHandler(annotatedDocumentHandler);
        }
        else {
            ElementInputStream pluginStream = new ElementInputStream(pluginDocument, FolderDatabaseOps.createXmlOutputter());

            // Index layout: 0 is the annotated element, 1 the plugin element, 2 onward one slot
            // per file. Example: two files give length 4, with files at 2 and 3.
            double[] sizes = new double[2 + documentData.fileHandlers.size()];
            sizes[0] = annotatedDocumentStream.getSize(ProgressListener.EMPTY);
            sizes[1] = pluginStream.getSize(ProgressListener.EMPTY);

            int pos = 2;

            // Both loops below iterate this single copy in the same order, so the pos-th size and
            // listener always belong to the pos-th file.
            Map<String, FileData> fileData = new LinkedHashMap<String, FileData>();
            fileData.putAll(documentData.fileHandlers);
            for(Map.Entry<String, FileData> fileEntry : fileData.entrySet()) {
                FileData fd = fileEntry.getValue();
                sizes[pos++] = fd.size;
            }
            // One listener per entry in sizes, so the progresses index matches the sizes index.
            List<ProgressListener> progresses = ProgressListener.createSplitProgress(progress, sizes);
            DataHandler annotatedDocumentHandler = createProgressDataHandler(annotatedDocumentStream, sizes, progresses, 0);
            document.setAnnotatedDocumentHandler(annotatedDocumentHandler);
            DataHandler pluginDocumentHandler = createProgressDataHandler(pluginStream, sizes, progresses, 1);
            document.setPluginDocumentHandler(pluginDocumentHandler);
            // Restarts at the first file slot for the second pass over the same entries.
            pos = 2;
            List<FileDataHandler> fileHandlers = document.getFileHandlers();
            for(Map.Entry<String, FileData> fileEntry : fileData.entrySet()) {
                FileDataHandler fileDataHandler = new FileDataHandler();
                fileDataHandler.setPathInXml(fileEntry.getKey());
                fileDataHandler.setHandler(createProgressDataHandler(fileEntry.getValue(), sizes, progresses, pos++));
                fileHandlers.add(fileDataHandler);
            }
            // Files with a known database id are sent as path and id only, with no data stream.
            // This happens only in the plugin-element branch.
            List<FileDataInDatabase> fileDataInDatabase = document.getFileDataInDatabase();
            for(Map.Entry<String, Integer> fileEntry : documentData.fileDataIds.entrySet()) {
                FileDataInDatabase fd = new FileDataInDatabase();
                fd.setPathInXml(fileEntry.getKey());
                fd.setId(fileEntry.getValue());
                fileDataInDatabase.add(fd);
            }
        }
        return document;
    }

    /**
     * Wraps the stream so that reading it advances the listener at the same index, using that
     * slot's size, cast to long, as the total.
     */
    private static DataHandler createProgressDataHandler(InputStream stream, double[] sizes, List<ProgressListener> progresses, int pos) {
        return toDataHandler(new ProgressInputStream(progresses.get(pos), stream, (long)sizes[pos]));
   }

    /**
     * Wraps a stream as a DataHandler without reading it. The data is pulled only when the
     * web-service call serializes the handler.
     */
    @XmlMimeType("application/octet-stream")
    private static DataHandler toDataHandler(final InputStream elementStream) {
        return new DataHandler(new InputStreamDataSource(elementStream)); // a handler to bridge dataHandlers with streams
    }

    /**
     * Saves a batch of extra XML elements for one URN, keyed by id. The first 20% of progress
     * covers building the element streams, split evenly across providers. The remaining 80% starts
     * just before the upload call. Every stream created is closed in the finally block, even after
     * a failure.
     */
    @Override
    public Timestamp saveDocument(URN urn, Map<String, ElementProvider> elementProviderMap, int userId, String appId, ProgressListener progress
    ) throws DatabaseServiceException {
        List<RemoteStreamHandlerWithId> strhandlers = new ArrayList<RemoteStreamHandlerWithId>();
        List<ElementStream> list = new ArrayList<ElementStream>();
        try {
            // Two subtasks weighted .2 and .8 of the caller's progress.
            final CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progress, .2, .8);
            compositeProgressListener.beginSubtask();
            // One equal subtask per map entry. Example: 4 providers each take a quarter of the
            // first 20%.
            final CompositeProgressListener elementsProgress = new CompositeProgressListener(compositeProgressListener, elementProviderMap.size());
            for(Map.Entry<String, ElementProvider> elementEntry : elementProviderMap.entrySet()) {
                elementsProgress.beginSubtask();
                RemoteStreamHandlerWithId hander = new RemoteStreamHandlerWithId();
                hander.setId(elementEntry.getKey());
                strhandlers.add(hander);
                ElementProvider provider = elementEntry.getValue();
                // A null provider still leaves its handler in the list with only the id set, so
                // the id is sent with no size or data.
                if(provider == null) continue;
                ElementStream stream = new ElementStream(provider.getElement(elementsProgress));
                list.add(stream);
                // The size is measured before the handler wraps the same stream, without consuming
                // it.
                hander.setSize(stream.getSize(ProgressListener.EMPTY));
                hander.setHandler(toDataHandler(stream));
            }
            // Moves into the 80% subtask, so the remote save is attributed to the upload share.
            compositeProgressListener.beginSubtask();
            long timestamp = getWebService().saveBatchAdditionalXml(urn.toString(), strhandlers, userId, appId);
            return new Timestamp(timestamp);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } finally {
            for(Closeable stream : list) {
                GeneralUtilities.attemptClose(stream);
            }
        }
    }

    /**
     * Fetches extra XML streams for a URN and returns them keyed by id with the server's
     * timestamp, which may be null. The returned FileData streams are left open, and the caller
     * must read and close them.
     */
    @Override
    public AdditionalXmlResult<String, FileData> fetchXmlElements(URN urn, List<String> ids, ProgressListener progress, int userId, String appId) throws DatabaseServiceException {
        try {
            Map<String, FileData> list = new HashMap<String, FileData>();
            RemoteAdditionalXml result = getWebService().getBatchAdditionalXmlWithTimestamp(
                    urn.toString(), ids, userId, appId);
            for(RemoteStreamHandlerWithId handler : result.getXmlStreams()) {
                DataHandler dataHandler = handler.getHandler();
                // Streaming handlers use readOnce, since their content cannot be read a second
                // time.
                FileData fileData = new FileData(handler.getSize(), dataHandler instanceof StreamingDataHandler ? ((StreamingDataHandler)dataHandler).readOnce() : dataHandler.getInputStream());
                list.put(handler.getId(), fileData);
            }
            return new AdditionalXmlResult<String, FileData>(toTimestamp(result.getTimestamp()), list);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Returns the list from getPotentialAdditionalXmlKeys as received, without copying.
     */
    @Override
    public List<String> listDocumentIds(ProgressListener progress, int userId, String appId) throws DatabaseServiceException {
        try {
            return getWebService().getPotentialAdditionalXmlKeys(userId, appId);
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Returns the string produced by getNewHiddenElementName.
     */
    @Override
    public String getServerVersion() throws DatabaseServiceException {
        try {
            return getWebService().getNewHiddenElementName();
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Serializes the element and uploads it with updateSpecialElementInDatabase under the given
     * file name. The stream is closed in finally after the call, whatever the outcome.
     */
    @Override
    public Timestamp saveElement(int folderId, Element xmlElement, String fileName) throws DatabaseServiceException {
        ElementStream stream = null;
        try {
            stream = new ElementStream(xmlElement);
            long time = getWebService().updateSpecialElementInDatabase(folderId, toDataHandler(stream), fileName);
            return new Timestamp(time);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } finally {
            GeneralUtilities.attemptClose(stream);
        }
    }

    /**
     * Serializes the XML and uploads it with addHiddenSpecialToDatabase for the user and schema
     * type. The returned epoch milliseconds become the Timestamp.
     */
    @Override
    public Timestamp saveXmlElement(int userId, String schemaType, Element xml, ProgressListener progressListener) throws DatabaseServiceException {
        ElementStream stream = null;
        try {
            stream = new ElementStream(xml);
            long timestamp = getWebService().addHiddenSpecialToDatabase(userId, schemaType, toDataHandler(stream));
            return new Timestamp(timestamp);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } finally {
            GeneralUtilities.attemptClose(stream);
        }
    }

    /**
     * Copies the names from getNamesOfSpecialElements for the user into an array, preserving
     * order.
     */
    @Override
    public String[] getFieldNames(int userId) throws DatabaseServiceException {
        try {
            List<String> names = getWebService().getNamesOfSpecialElements(userId);
            return names.toArray(new String[names.size()]);
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Returns null when the server has no such element. Otherwise it returns an open stream that
     * the caller is responsible for reading and closing.
     */
    @Override
    public InputStream openDocumentStream(int folderId, String elementName) throws DatabaseServiceException {
        try {
            DataHandler elementStream = getWebService().getSpecialElementFromDatabase(folderId, elementName);
            if(elementStream == null) {
                return null;
            }
            return elementStream instanceof StreamingDataHandler ? ((StreamingDataHandler)elementStream).readOnce() : elementStream.getInputStream();
        }catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Returns the boolean reply from removeSpecialElementFromDatabase for this user and name.
     */
    @Override
    public boolean hasMetaData(int userId, String name) throws DatabaseServiceException {
        try {
            return getWebService().removeSpecialElementFromDatabase(userId, name);
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Returns null when the server reports no URN. A string that does not parse as a URN becomes a
     * DatabaseServiceException carrying the parser's message.
     */
    @Override
    public URN getUrn(int userId) throws DatabaseServiceException {
        try {
            String docUrn = getWebService().getFolderViewDocumentUrn(userId);
            if(docUrn == null) {
                return null;
            }
            return new URN(docUrn);
        } catch (MalformedURNException e) {
            throw new DatabaseServiceException(e,e.getMessage(),false);
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Sends setFolderViewDocument with the folder id and the URN as a string.
     */
    @Override
    public void deleteDocument(int folderId, URN urn, ProgressListener progress) throws DatabaseServiceException {
        try {
            getWebService().setFolderViewDocument(folderId, urn.toString());
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Returns the integer from getNewDocId.
     */
    @Override
    public int getDocumentCount() throws DatabaseServiceException {
        try {
            return getWebService().getNewDocId();
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Uploads a new document with addNewDocumentToDatabase. A negative reply is returned as null
     * rather than a Timestamp. Streams are released in finally, as in queryDocuments.
     */
    @Override
    public Timestamp saveDocumentChanges(int toFolderId, int userId, DocumentSaveData documentData, ProgressListener progressListener
    , int role) throws DatabaseServiceException {
        RemoteAnnotatedPluginDocument document = null;
        try {
            document = toRemoteDocument(documentData, ProgressListener.createSplitProgress(progressListener, .7, .3).get(0));
            long result = getWebService().addNewDocumentToDatabase(toFolderId, userId, document);
            // Example: a reply of -1 yields null, and 0 or more becomes a Timestamp.
            if(result < 0) {
                return null;
            }
            return new Timestamp(result);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(),false);
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } finally {
            if(document != null) releaseStreams(document);
        }
    }

    /**
     * Obtains the stream behind each handler of an uploaded document and closes it. The annotated,
     * plugin and file groups each sit in their own try block, so an IOException in one group does
     * not skip the others. Within the file loop, though, a failure stops the remaining files.
     */
    private void releaseStreams(RemoteAnnotatedPluginDocument document) {
        if(document != null) {
            List<InputStream> streams = new ArrayList<InputStream>();
            try {

                // close any streams still held by the document
                DataHandler annotatedDocumentHandler = document.getAnnotatedDocumentHandler();
                // toRemoteDocument always sets this handler, so no null check is made here.
                streams.add(annotatedDocumentHandler instanceof StreamingDataHandler ? ((StreamingDataHandler)annotatedDocumentHandler).readOnce() : annotatedDocumentHandler.getInputStream());
            } catch(IOException e) {
            }
            try {
                DataHandler annotatedDocumentHandler = document.getPluginDocumentHandler();
                // The plugin handler is null when the document was built without a plugin element.
                if(annotatedDocumentHandler != null)streams.add(annotatedDocumentHandler instanceof StreamingDataHandler ? ((StreamingDataHandler)annotatedDocumentHandler).readOnce() : annotatedDocumentHandler.getInputStream());
            } catch(IOException e) {
            }
            try {
                List<FileDataHandler> fileHandlers = document.getFileHandlers();
                for(FileDataHandler fileHandler : fileHandlers) {
                    DataHandler streamHandler = fileHandler.getHandler();
                    streams.add(streamHandler instanceof StreamingDataHandler ? ((StreamingDataHandler)streamHandler).readOnce() : streamHandler.getInputStream());
                }
            } catch(IOException e) {
            }
            // Closing happens after all streams are collected, so an error while collecting one
            // group does not leave earlier ones open.
            for(InputStream stream : streams) {
                GeneralUtilities.attemptClose(stream);
            }
        }
    }


    /**
     * Asks the server which folder holds each URN and returns the groups keyed by folder id. If
     * the server repeated a folder id, the later group would replace the earlier one in the map.
     */
    @Override
    public Map<Integer, List<URN>> groupUrnsByFolder(List<URN> urns) throws DatabaseServiceException {
        try {
            Map<Integer, List<URN>> result = new HashMap<Integer, List<URN>>();
            List<UrnsToFolderId> utfs = getWebService().getFolderIdsOfDocumentUrns(urnsToStrings(urns));
            for(UrnsToFolderId utf : utfs) {
                List<String> stringUrns = utf.getUrnStrings();
                List<URN> urnObjects = stringsToUrns(stringUrns);
                result.put(utf.getFolderId(), urnObjects);
            }
            return result;
        } catch (MalformedURNException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Serializes the query to an XML string with root "query", using the shared outputter, and
     * sends it with the folder ids and URN filter. urns must be non-null, because Arrays.asList
     * rejects a null array.
     */
    @Override
    public List<URN> searchDocuments(List<Integer> folderIds, URN[] urns, Query query, Cancelable cancelable) throws DatabaseServiceException {
        try {
            String queryString = FolderDatabaseOps.createXmlOutputter().outputString(XMLSerializer.classToXML("query", query));
            List<String> strings = getWebService().getUrnsForDocumentsFromFoldersMatchingQuery(folderIds, urnsToStrings(Arrays.asList(urns)), queryString);
            return stringsToUrns(strings);
        } catch (MalformedURNException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Maps each search field's code to its XML definition. If the server repeated a code, the last
     * entry would win.
     */
    @Override
    public Map<String, String> getProperties() throws DatabaseServiceException {
        try {
            List<RemoteSearchField> fields = getWebService().getSearchFieldsFromDatabase();
            Map<String, String> result = new HashMap<String, String>(fields.size());
            for(RemoteSearchField field : fields) {
                result.put(field.getCode(), field.getFieldXml());
            }
            return result;
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Sends the folder ids as a list to getReadCount. Folders absent from the reply are absent
     * from the map.
     */
    @Override
    public Map<Integer, Integer> getFolderCounts(Collection<Integer> folderIds, int userId)  throws DatabaseServiceException {
        try {
            List<RemoteCountForFolder> counts = getWebService().getReadCount(new ArrayList<Integer>(folderIds));
            Map<Integer, Integer> result = new HashMap<Integer, Integer>(counts.size());
            for(RemoteCountForFolder count : counts) {
                result.put(count.getFolderId(), count.getCount());
            }
            return result;
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Same shape as getFolderCounts, but the counts come from getFolderDocumentCount.
     */
    @Override
    public Map<Integer, Integer> getDocumentCounts(Collection<Integer> folderIds) throws DatabaseServiceException {
        try {
            List<RemoteCountForFolder> counts = getWebService().getFolderDocumentCount(new ArrayList<Integer>(folderIds));
            Map<Integer, Integer> result = new HashMap<Integer, Integer>(counts.size());
            for(RemoteCountForFolder count : counts) {
                result.put(count.getFolderId(), count.getCount());
            }
            return result;
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Passes time, in epoch milliseconds, to getCurrentFolderDetails. Each row is converted in the
     * server's order.
     */
    @Override
    public List<FolderDetails> getChangesSince(int groupId, long time) throws DatabaseServiceException {
        try {
            List<RemoteFolderRow> rows = getWebService().getCurrentFolderDetails(time);
            List<FolderDetails> details = new ArrayList<FolderDetails>(rows.size());
            for(RemoteFolderRow row : rows) {
                details.add(new FolderDetails(row.getFolderId(),
                        row.getParentFolderId(),
                        row.getName(), row.isHidden(), row.getGroupId(),
                        new Timestamp(row.getRetrievedTimestamp()),
                        row.getFolderViewUrnString()
                ));
            }
            return details;
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Sends userId and groupId to getDocumentTimestampsForFolder. The document timestamp is always
     * set, while the global and user XML timestamps may be null.
     */
    @Override
    public List<AdditionalXmlRecord> listChildren(int userId, int groupId) throws DatabaseServiceException {
        try {
            List<RemoteDocumentTimestamp> list = getWebService().getDocumentTimestampsForFolder(userId, groupId);
            List<AdditionalXmlRecord> results = new ArrayList<AdditionalXmlRecord>(list.size());
            for(RemoteDocumentTimestamp doc : list) {
                results.add(new AdditionalXmlRecord(doc.getId(), doc.getUrn(), new Timestamp(doc.getTimestamp()),
                        toTimestamp(doc.getGlobalXmlTimestamp()), toTimestamp(doc.getUserXmlTimestamp())));
            }
            return results;
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Keeps a missing server timestamp as null instead of failing on unboxing.
     */
    private Timestamp toTimestamp(Long timestamp) {
        return timestamp == null ? null : new Timestamp(timestamp);
    }

    /**
     * Converts the special-element timestamps for one folder into ServerUserRecord entries,
     * keeping the folder id, modification time and name.
     */
    @Override
    public List<ServerUserRecord> getPermissions(int folderId) throws DatabaseServiceException {
        try {
            List<RemoteElementTimestamp> current = getWebService().getSpecialElementTimestampsForFolder(folderId);
            List<ServerUserRecord> records = new ArrayList<ServerUserRecord>(current.size());
            for(RemoteElementTimestamp ts : current) {
                records.add(new ServerUserRecord(ts.getFolderId(), new Timestamp(ts.getModified()), ts.getName()));
            }
            return records;
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Same conversion as getPermissions, applied to the server-wide list.
     */
    @Override
    public List<ServerUserRecord> getAllPermissions() throws DatabaseServiceException {
        try {
            List<RemoteElementTimestamp> current = getWebService().getAllSpecialElementTimestamps();
            List<ServerUserRecord> records = new ArrayList<ServerUserRecord>(current.size());
            for(RemoteElementTimestamp ts : current) {
                records.add(new ServerUserRecord(ts.getFolderId(), new Timestamp(ts.getModified()), ts.getName()));
            }
            return records;
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Fetches the folder subtree rooted at folderId and converts it recursively.
     */
    @Override
    public FolderNode getFolderInfo(int folderId) throws DatabaseServiceException {
        try {
            return toFolderTreeInformation(getWebService().retrieveFolderTreeInformation(folderId));
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Converts depth first, children before the root's own record. Recursion depth equals the
     * tree's depth.
     */
    private static FolderNode toFolderTreeInformation(RemoteFolderTree folderTree) throws DatabaseServiceException {
        List<FolderNode> children = new ArrayList<FolderNode>(folderTree.getChildren().size());
        for(RemoteFolderTree child : folderTree.getChildren()) {
            children.add(toFolderTreeInformation(child));
        }
        return new FolderNode(toFolderInformation(folderTree.getRoot()), children);
    }

    /**
     * Returns the plugin element stream for a document id with its size. The caller owns and must
     * close the stream.
     */
    @Override
    public FileData getElementByDocumentId(Integer documentId) throws DatabaseServiceException {
        try {
            RemoteStreamHandler handler = getWebService().getPluginElementStreamForDocumentId(documentId);
            DataHandler handler2 = handler.getHandler();
            return new FileData(handler.getSize(), handler2 instanceof StreamingDataHandler ? ((StreamingDataHandler)handler2).readOnce() : handler2.getInputStream());
        } catch(IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Same as getElementByDocumentId, but the element is looked up by URN string.
     */
    @Override
    public FileData getElementByUrn(String urn) throws DatabaseServiceException {
        try {
            RemoteStreamHandler handler = getWebService().getPluginElementStreamForUrn(urn);
            DataHandler handler2 = handler.getHandler();
            return new FileData(handler.getSize(), handler2 instanceof StreamingDataHandler ? ((StreamingDataHandler)handler2).readOnce() : handler2.getInputStream());
        } catch(IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Returns the list from markFileIdsAsNeeded unchanged.
     */
    @Override
    public List<Integer> getExistingIds(List<Integer> ids) throws DatabaseServiceException {
        try {
            return getWebService().markFileIdsAsNeeded(ids);
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Returns null when the server has no stream for this id. Otherwise the caller receives an
     * open stream to close.
     */
    @Override
    public FileData getElementRecord(int id) throws DatabaseServiceException {
        try {
            RemoteStreamHandler handler = getWebService().getFileDataInputStream(id);
            if(handler == null) {
                return null;
            }
            DataHandler handler2 = handler.getHandler();
            return new FileData(handler.getSize(), handler2 instanceof StreamingDataHandler ? ((StreamingDataHandler)handler2).readOnce() : handler2.getInputStream());
        } catch(IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Writes a file-data attachment straight to destination with moveTo, instead of copying
     * through memory. It needs a StreamingDataHandler; any other handler raises an unchecked
     * IllegalStateException. A missing stream raises DatabaseServiceException.
     */
    public void downloadFileDataTo(int id, File destination) throws DatabaseServiceException {
        try {
            RemoteStreamHandler handler = getWebService().getFileDataInputStream(id);
            if(handler == null) {
                throw new DatabaseServiceException("Data stream for " + id + " did not exist.", false);
            }
            DataHandler handler2 = handler.getHandler();
            if(!(handler2 instanceof StreamingDataHandler)) {
                throw new IllegalStateException("Should be using StreamingDataHandler");
            }
            ((StreamingDataHandler)handler2).moveTo(destination);
            StreamingDataHandler sdh = (StreamingDataHandler)handler2;
            sdh.close();
        } catch(IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Ends the server session. A transport failure is logged at INFO and swallowed, and the cached
     * port is kept.
     */
    @Override
    public void flushCache() {
        try {
            getWebService().logout();
        } catch (WebServiceException e) {
            Logger.getLogger(ServerDatabasePlugin.class.getName()).log(Level.INFO, "Failed to log out from database server", e);
        }
    }

    /**
     * Forwards both flags to setStoreFileDataLocally unchanged.
     */
    public void setStoreFileDataLocally2(boolean databaseSide, boolean applyToAllExistingFiles) throws DatabaseServiceException {
        try {
            getWebService().setStoreFileDataLocally(databaseSide, applyToAllExistingFiles);
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Returns the server's value for the named metadata property.
     */
    @Override
    public String getMetaData2(String name) throws DatabaseServiceException {
        try {
            return getWebService().getMetadataPropertyValue(name);
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Stores the value on the server under name with setMetadataPropertyValue.
     */
    @Override
    public void setMetaData(String name, String value) throws DatabaseServiceException {
        try {
            getWebService().setMetadataPropertyValue(name, value);
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Does nothing for this remote store.
     */
    @Override
    public void applyOption(SearchIndexer.DocumentResolver resolver, int option) {
        // not implemented
    }

    /**
     * Returns the count from getNumberOfPendingDocumentsToBeIndexed. userId is not sent.
     */
    @Override
    public int getRoleId(Integer userId) throws DatabaseServiceException {
        try {
            return getWebService().getNumberOfPendingDocumentsToBeIndexed();
        } catch (RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Returns the server's isThereAnySuperAdmin answer as the locked state.
     */
    @Override
    protected Boolean computeDatabaseLocked() throws DatabaseServiceException {
        try {
            return getWebService().isThereAnySuperAdmin();
        } catch(RemoteDatabaseException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw exceptionTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Reports the flag set by the most recent getDatabaseName login, and is true before any login.
     */
    @Override
    public boolean isRemoteAccessEnabled() {
        return licenceActivated;
    }
}
