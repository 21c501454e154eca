/*
 * Connects the plugin's database layer to a remote server over a SOAP web service. Each operation
 * converts the plugin's own types (URN, Timestamp, JDOM Element, FolderInformation and others)
 * into the generated Remote* stub types, calls the server, and converts the reply back. One port
 * is built lazily by getWebService and shared by every method and by the WebServiceStorage from
 * getStorage. Session maintenance on that port keeps every call in the same server session that
 * login2 sends the credentials over. Uploads wrap elements and files as DataHandlers that report
 * progress, downloads unwrap DataHandlers into open InputStreams, and RemoteDatabaseException and
 * WebServiceException are mapped to DatabaseServiceException through the DatabaseErrorMapper given
 * at construction.
 */
package com.nordedex.plugins.serverDatabase.webservice.client;

import com.nordedex.geneious.common.F;
import com.nordedex.geneious.common.privateapi.p;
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
import com.nordedex.plugins.serverDatabase.DatabaseConnection;
import com.nordedex.plugins.serverDatabase.DatabaseErrorMapper;
import com.nordedex.plugins.serverDatabase.DatabaseEvents;
import com.nordedex.plugins.serverDatabase.DocumentElementRecord;
import com.nordedex.plugins.serverDatabase.ElementStream;
import com.nordedex.plugins.serverDatabase.FolderInformation;
import com.nordedex.plugins.serverDatabase.FolderRow;
import com.nordedex.plugins.serverDatabase.IncorrectRoleException;
import com.nordedex.plugins.serverDatabase.InputStreamDataSource;
import com.nordedex.plugins.serverDatabase.RemovalResult;
import com.nordedex.plugins.serverDatabase.SaveOperation;
import com.nordedex.plugins.serverDatabase.SaveResult;
import com.nordedex.plugins.serverDatabase.ServerDatabasePlugin;
import com.nordedex.plugins.serverDatabase.ServerSaxBuilder;
import com.nordedex.plugins.serverDatabase.SpecialElementTimestamp;
import com.nordedex.plugins.serverDatabase.Storage;
import com.nordedex.plugins.serverDatabase.StoredDocumentRecord;
import com.nordedex.plugins.serverDatabase.TimestampedMap;
import com.nordedex.plugins.serverDatabase.XmlUtilities;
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
import com.nordedex.utilities.O;
import com.nordedex.utilities.w;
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
import javax.xml.ws.spi.Provider;

import jebl.util.Cancelable;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * One instance holds one server URL, one set of credentials, one cached port and the login state
 * for that port. Most public methods follow the same shape: call the port, convert the result, and
 * send both RemoteDatabaseException and WebServiceException through errorMapper, so callers only
 * ever see DatabaseServiceException for remote failures.
 */
public class GeneiousDatabaseClient extends DatabaseConnection {
    /**
     * login2 compares the server's login reply against this exact text. On a match loggedIn
     * becomes false, but the text is still returned to the caller.
     */
    public static final String NO_LICENCE_MESSAGE = "No Geneious Server Licence activated";
    /**
     * Location handed to the generated service class when the port is first built; only
     * createWebService reads it.
     */
    private URL serverUrl;
    /**
     * Cached port, null until getWebService first runs; after that the same instance serves every
     * call. It is only assigned inside the synchronized getWebService.
     */
    private GeneiousDatabaseWebService webService;
    /**
     * Built on first use by getStorage around the same cached port, so storage calls share the
     * client's session.
     */
    private WebServiceStorage storage;
    /**
     * When it is null or empty at construction, createWebService may replace it with the name the
     * server reports, so getUsername can return a different value from the constructor argument.
     */
    private String username;
    private String password;
    /**
     * Starts true and is changed only by login2, which sets it to false when the reply equals
     * NO_LICENCE_MESSAGE and to true after any other reply. The early returns in login2
     * (incompatible server, minimum version, WebServiceException) leave it unchanged.
     */
    private boolean loggedIn = true;
    private DatabaseErrorMapper errorMapper;
    /**
     * login2 returns the unsupported-version message when O.compare of the server's core version
     * against this value is negative.
     */
    private static final String REQUIRED_CORE_VERSION = "11.1.0";

    /**
     * Only stores the arguments and makes no network call, so a wrong URL or unreachable server
     * shows up later, at login2 or at whichever call first builds the port.
     */
    GeneiousDatabaseClient(URL serverUrl, String username, String password, DatabaseErrorMapper errorMapper) {
        this.serverUrl = serverUrl;
        this.username = username;
        this.password = password;
        this.errorMapper = errorMapper;
    }

    /**
     * Builds and caches the port on first use. Being synchronized, concurrent first calls create
     * only one port. If createWebService throws, the field stays null and the next call tries
     * again.
     */
    private synchronized GeneiousDatabaseWebService getWebService() {
        if (webService == null) {
            webService = createWebService();
        }
        return webService;
    }

    /**
     * Builds the port with MTOM and streaming attachments so binary payloads travel as attachments
     * instead of inline XML. The streaming feature gets the directory path from w.j(), eager
     * parsing off, and a memory threshold of 10000 * 1000 = 10,000,000 bytes.
     */
    private GeneiousDatabaseWebService createWebService() throws WebServiceException {
        GeneiousDatabaseWebService webService = new GeneiousDatabaseWebServiceService(serverUrl).getGeneiousDatabaseWebServicePort(
                new MTOMFeature(),
                new StreamingAttachmentFeature(w.j().getAbsolutePath(), false, 10000 * 1000));

        // The generated port also implements BindingProvider, which is how its request context is
        // reached for the transport settings below.
        BindingProvider bp = (BindingProvider) webService;
        Map<String, Object> requestContext = bp.getRequestContext();
        // This is required to make sure the webservice uses the same session
        requestContext.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, true);
        // Sets the JAX-WS RI chunk size for HTTP streaming to 8 * 1024 = 8192 bytes, so large
        // uploads are sent in pieces as they are read instead of being buffered whole first.
        requestContext.put("com.sun.xml.ws.transport.http.client.streaming.chunk.size", 8 * 1024);

        // With no username supplied, the name is fetched from the server, but only when O.compare
        // of the server core version against "5.5.0" is not negative. Otherwise username stays
        // null or empty. Either way this adds remote calls while the port is being built.
        if((username == null || username.length() == 0) && O.compare(webService.getGeneiousCoreVersion(), "5.5.0") >= 0) {
            username = webService.getUsername();
        }
        return webService;
    }

    /**
     * Returns the constructor value, or the server-reported name once the port has been built with
     * an empty username.
     */
    public String getUsername() {
        return username;
    }

    public DatabaseErrorMapper getErrorMapper() {
        return errorMapper;
    }

    /**
     * Synchronized lazy creation. Because it goes through getWebService, the first call can also
     * build the port and so can throw WebServiceException from createWebService.
     */
    @Override
    public synchronized Storage getStorage() {
        if (storage == null) {
            storage = new WebServiceStorage(getWebService(), errorMapper);
        }
        return storage;
    }

    /**
     * Reports every outcome as a returned string instead of throwing: either the server's login
     * reply or a local error text. The steps run in a fixed order. First the port is built, then
     * F.a() is checked against the server's minimum, then the server core version against
     * REQUIRED_CORE_VERSION, and only then are the credentials sent. Any WebServiceException along
     * the way becomes the returned text.
     */
    @Override
    public String login2() {
        try {
            String unsupportedVersionErrorMessage = "The server is incompatible with this version of Geneious and requires upgrading.  Contact your administrator and get them to upgrade the server";
            // Saved so both finally blocks can put the caller's context class loader back after
            // the temporary switches below.
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            GeneiousDatabaseWebService webService;
            try {
                // The JAX-WS provider is found through the thread's context class loader, so while
                // the port is created that loader is set to the one that loaded
                // javax.xml.ws.spi.Provider.
                Thread.currentThread().setContextClassLoader(Provider.class.getClassLoader());
                webService = getWebService();
            }
            catch(Error e) {
                // An Error whose message starts with "Undefined operation name" is reported as an
                // incompatible server instead of being propagated. Any other Error is rethrown
                // after the finally block restores the loader.
                if(e.getMessage().startsWith("Undefined operation name")) {
                    return unsupportedVersionErrorMessage;
                }
                throw e;
            } finally {
                Thread.currentThread().setContextClassLoader(classLoader);
            }

            // When O.compare of F.a() against the server's minimum is negative, login stops here
            // and the message quotes the server's required value, for example "The database server
            // requires Geneious version 12.0" if the server sent "12.0".
            String minimumRequiredGeneiousVersion = webService.getMinimumSupportedVersionOfGeneious();
            if (O.compare(F.a(), minimumRequiredGeneiousVersion) < 0) {
                return "The database server requires Geneious version " + minimumRequiredGeneiousVersion;
            }
            // getWebService returns the port cached a few lines up, so this only costs the remote
            // version query.
            if (O.compare(getWebService().getGeneiousCoreVersion(), REQUIRED_CORE_VERSION) < 0) {
                return unsupportedVersionErrorMessage;
            }
            try {
                // The loader is switched again for the login call itself, which also goes through
                // the JAX-WS runtime.
                Thread.currentThread().setContextClassLoader(Provider.class.getClassLoader());
                String loginResult = getWebService().login(username, password);
                if(NO_LICENCE_MESSAGE.equals(loginResult)) {
                    // An unlicensed server does not count as a successful login.
                    loggedIn = false;
                    return loginResult;
                }
                loggedIn = true;
                return loginResult;
            } finally {
                Thread.currentThread().setContextClassLoader(classLoader);
            }

        } catch(WebServiceException e) {
            // This covers port creation, the version queries and the login call alike, and the
            // caller sees the exception's message as the login result. loggedIn is not touched on
            // this path.
            return e.getMessage();
        }
    }

    /**
     * Only RemoteDatabaseException is mapped here; a WebServiceException from this call reaches
     * the caller unchanged as an unchecked exception.
     */
    @Override
    public void rebuildIndex2() throws DatabaseServiceException {
        try {
            getWebService().rebuildIndex();
        } catch (RemoteDatabaseException e) {
            throw errorMapper.getDatabaseServiceException(e);
        }
    }

    /**
     * Sends the database id, name, parent id and flags, and converts the server's description of
     * the new folder with toFolder.
     */
    @Override
    public FolderInformation createChildFolder(int databaseId, String folderName, int parentFolderId, boolean isSearchFolder, boolean isHidden, int bundleId) throws DatabaseServiceException {
        try {
            return toFolder(getWebService().createChildFolderInDatabase(databaseId, folderName, parentFolderId, isSearchFolder, isHidden));
        } catch (RemoteDatabaseException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorMapper.getDatabaseServiceException(e);
        }
    }

    /**
     * Asks the server to move the folder between the two databases; nothing is returned, so
     * callers must refresh any cached folder data themselves.
     */
    @Override
    public void moveToFolder(int folderId, int sourceDatabaseId, int destinationDatabaseId) throws DatabaseServiceException {
        try {
            getWebService().moveToDatabaseFolder(folderId, sourceDatabaseId, destinationDatabaseId);
        } catch (RemoteDatabaseException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorMapper.getDatabaseServiceException(e);
        }
    }

    /**
     * Flattens the per-folder URN sets into one UrnsToFolderId per map entry, with each URN sent
     * as its string form, then asks the server to delete the folder and converts the reply with
     * toRemovalResult. An empty map sends an empty list.
     */
    @Override
    public RemovalResult deleteChildFolder(
            int folderId, int folderIdUserIsRemovingFrom, Map<Integer, Set<URN>> containedDocumentsByFolderId
    ) throws IncorrectRoleException, DatabaseServiceException {
        List<UrnsToFolderId> docWithOtherRefs = new ArrayList<>(containedDocumentsByFolderId.size());
        for (Map.Entry<Integer, Set<URN>> entry : containedDocumentsByFolderId.entrySet()) {
            UrnsToFolderId folderIds = new UrnsToFolderId();
            folderIds.setFolderId(entry.getKey());
            // URNs are added to the list returned by getUrnStrings instead of being set, relying
            // on that list being the entry's own, as generated JAXB list getters provide.
            List<String> urns = folderIds.getUrnStrings();
            for (URN urn : entry.getValue()) {
                urns.add(urn.toString());
            }
            docWithOtherRefs.add(folderIds);
        }
        try {
            return toRemovalResult(getWebService().deleteChildFolderFromDatabase(folderId, folderIdUserIsRemovingFrom, docWithOtherRefs));
        } catch (RemoteDatabaseException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorMapper.getDatabaseServiceException(e);
        }
    }

    /**
     * Copies the server's list into an array of the same size; an empty list gives an empty array,
     * not null.
     */
    @Override
    public String[] getHiddenFolderNames() throws DatabaseServiceException {
        try {
            List<String> hiddenFolderNames = getWebService().getHiddenFolderNamesFromDatabase();
            return hiddenFolderNames.toArray(new String[hiddenFolderNames.size()]);
        } catch (RemoteDatabaseException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorMapper.getDatabaseServiceException(e);
        }
    }

    /**
     * Converts every hidden folder the server returns for the current user with toFolder, keeping
     * the server's order.
     */
    @Override
    public List<FolderInformation> getHiddenFolders(int maxDepth) throws DatabaseServiceException {
        try {
            List<FolderInformation> folders = new ArrayList<FolderInformation>();
            for (RemoteFolderInformation jaxbFolder : getWebService().getHiddenFolderDetailsForUser()) {
                folders.add(toFolder(jaxbFolder));
            }
            return folders;
        } catch (RemoteDatabaseException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorMapper.getDatabaseServiceException(e);
        }
    }

    /**
     * The server is asked by name and search-folder flag only. A null reply means no such hidden
     * folder and is returned as null instead of raising an exception.
     */
    @Override
    public FolderInformation getHiddenFolder(String folderName, boolean isSearchFolder, int parentFolderId) throws DatabaseServiceException {
        try {
            RemoteFolderInformation hiddenFolderInformationFromDatabase = getWebService().getHiddenFolderInformationFromDatabase(folderName, isSearchFolder);
            if(hiddenFolderInformationFromDatabase == null) {
                return null;
            }
            return toFolder(hiddenFolderInformationFromDatabase);
        } catch (RemoteDatabaseException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorMapper.getDatabaseServiceException(e);
        }
    }

    /**
     * The modified time is always wrapped in a Timestamp, while the colour-modified time is
     * nullable and stays null when the server sent none. For example, getModified of 0 gives the
     * epoch Timestamp, and a null colour time gives a null field.
     */
    private static FolderInformation toFolder(RemoteFolderInformation folderInformation) throws DatabaseServiceException {
        return new FolderInformation(
                folderInformation.getFolderId(), folderInformation.getName(), folderInformation.getGroupId(),
                folderInformation.getParentId(), new Timestamp(folderInformation.getModified()),
                folderInformation.getFolderViewUrnString(), folderInformation.getFolderColourXmlString(),
                folderInformation.getFolderColourModified() == null ? null : new Timestamp(folderInformation.getFolderColourModified())
        );
    }

    /**
     * Sends the new name as given; the server decides whether the name is acceptable, and any
     * rejection arrives as a mapped exception.
     */
    @Override
    public void renameFolder(int folderId, String newName) throws DatabaseServiceException {
        try {
            getWebService().renameFolderInDatabase(folderId, newName);
        } catch (RemoteDatabaseException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorMapper.getDatabaseServiceException(e);
        }
    }

    /**
     * The server returns the document's new modification time as epoch milliseconds, which becomes
     * the returned Timestamp.
     */
    @Override
    public Timestamp moveDocumentToFolder(int sourceFolderId, int destinationFolderId, URN documentURN, ProgressListener progressListener) throws DatabaseServiceException {
        try {
            long newTimeStamp = getWebService().moveDocumentToThisDatabaseFolder(
                    sourceFolderId, destinationFolderId, documentURN.toString()
            );
            return new Timestamp(newTimeStamp);
        } catch (RemoteDatabaseException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorMapper.getDatabaseServiceException(e);
        }
    }

    /**
     * URNs are sent in their string form, and the server's reply is converted by toRemovalResult
     * into URNs removed outright and URNs still referenced elsewhere.
     */
    @Override
    public RemovalResult removeDocumentFromFolder(int folderId, URN documentURN) throws DatabaseServiceException {
        try {
            return toRemovalResult(getWebService().removeDocumentFromDatabase(folderId, documentURN.toString()));
        } catch (RemoteDatabaseException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorMapper.getDatabaseServiceException(e);
        }
    }

    /**
     * Builds a RemovalResult from the server's reply: removed URN strings become URNs, and the
     * still-referenced URNs are paired by index with the parallel list of their timestamps.
     */
    private static RemovalResult toRemovalResult(RemoteDocumentRemovalResult documentsRemoved) throws DatabaseServiceException {
        try {
            RemovalResult result = new RemovalResult();
            for (String urn : documentsRemoved.getDocumentsRemoved()) {
                result.removedUrns.add(new URN(urn));
            }
            List<String> referencedDocuments = documentsRemoved.getDocumentsStillReferenced();
            List<Long> referencedDocumentsTimestamps = documentsRemoved.getTimestampsOfDocsStillReferenced();
            assert referencedDocuments.size() == referencedDocumentsTimestamps.size();
            // The loop runs to the shorter length, so if the two lists differ while assertions are
            // off it never indexes past either end. For example, 3 URNs and 2 timestamps give 2
            // entries, and the third URN is dropped.
            for (int i = 0; i < Math.min(referencedDocuments.size(), referencedDocumentsTimestamps.size()); i++) {
                result.stillReferencedUrns.put(new URN(referencedDocuments.get(i)), new Timestamp(referencedDocumentsTimestamps.get(i)));
            }

            return result;
        } catch (MalformedURNException e) {
            // A single malformed URN string aborts the whole conversion, so no partial result is
            // returned.
            throw new DatabaseServiceException(e, "Received invalid urn string: " + e.getMessage(), false);
        }
    }

    /**
     * Fetches every requested element in one call, then parses each returned stream into a JDOM
     * root. A stream that fails to read or parse is skipped and its URN is collected, so the
     * result can be shorter than the request and contains no entry for the failed documents.
     */
    @Override
    public List<DocumentElementRecord> getDocumentElements(List<URN> urnsToRetrieve, int flags, Cancelable cancelable) throws DatabaseServiceException {
        try {
            List<RemoteDocumentElement> remoteElements = getWebService().getDocumentElementsForUrns(toUrnStrings(urnsToRetrieve));
            List<DocumentElementRecord> documentElements = new ArrayList<DocumentElementRecord>(remoteElements.size());
            StringBuilder missingDocuments = new StringBuilder();
            for (RemoteDocumentElement remoteElement : remoteElements) {
                try {
                    SAXBuilder builder = new ServerSaxBuilder();
                    DataHandler elementHandler = remoteElement.getElementStreamHandler();
                    // A StreamingDataHandler is read with readOnce, which hands over the
                    // attachment stream a single time; other handlers fall back to getInputStream.
                    InputStream elementStream = elementHandler instanceof StreamingDataHandler ? ((StreamingDataHandler)elementHandler).readOnce() : elementHandler.getInputStream();
                    Element root = builder.build(elementStream).getRootElement();
                    documentElements.add(new DocumentElementRecord(remoteElement.getUrnString(), root, new Timestamp(remoteElement.getModified())));
                } catch (IOException e) {
                    e.printStackTrace();
                    missingDocuments.append(remoteElement.getUrnString()).append("\n");
                } catch (JDOMException e) {
                    e.printStackTrace();
                    missingDocuments.append(remoteElement.getUrnString()).append("\n");
                }
            }
            // The corruption dialog is shown once for all failures, with one URN per line. It is
            // not shown when p.n() is true or a test is running, so in those cases the failures
            // appear only as printed stack traces.
            if(missingDocuments.length() > 0 && !p.n() && !TestGeneious.isRunningTest()) {
                Dialogs.showMessageDialog("Documents matching the following urns could not be retrieved because they have become corrupted:\n" + missingDocuments.toString());
            }
            return documentElements;
        } catch (RemoteDatabaseException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorMapper.getDatabaseServiceException(e);
        }
    }

    /**
     * Converts the URNs in order with URN.toString; an empty list gives an empty list.
     */
    private static List<String> toUrnStrings(List<URN> urns) {
        List<String> urnStrings = new ArrayList<String>();
        for (URN urn : urns) {
            urnStrings.add(urn.toString());
        }
        return urnStrings;
    }

    /**
     * Parses in order and stops at the first malformed string by letting MalformedURNException
     * escape; each caller turns that into a DatabaseServiceException.
     */
    private static List<URN> parseUrns(List<String> urnStrings) throws MalformedURNException {
        List<URN> urns = new ArrayList<URN>();
        for (String urnString : urnStrings) {
            urns.add(new URN(urnString));
        }
        return urns;
    }

    /**
     * The listener is split with weights 0.7 and 0.3, and the first part goes to toRemoteDocument,
     * whose streams report progress as the server reads them during the upload.
     */
    @Override
    public SaveResult saveDocument(int folderId, SaveOperation documentRecord, boolean saveAsNewVersion, ProgressListener progressListener, int flags) throws DatabaseServiceException {
        RemoteAnnotatedPluginDocument document = null;
        try {
            document = toRemoteDocument(documentRecord, ProgressListener.createSplitProgress(progressListener, new double[] { 0.7, 0.3 }).get(0));
            Timestamp time;
            List<URN> removedDocuments = new ArrayList<URN>();
            // When O.compare of the core version against "5.6.6" is not negative, the call that
            // also returns URNs of documents removed by the save is used. Otherwise the older call
            // returns only the time and removedDocuments stays empty. Each getGeneiousCoreVersion
            // call here is a separate remote request.
            if (O.compare(getWebService().getGeneiousCoreVersion(), "5.6.6") >= 0) {
                RemoteSaveDocumentResult result = getWebService().saveDocumentInDatabaseWithResult(folderId, document, saveAsNewVersion);
                time = new Timestamp(result.getTime());
                for (String urn : result.getUrnStringsOfRemovedDocuments()) {
                    removedDocuments.add(new URN(urn));
                }
            } else {
                time = new Timestamp(getWebService().saveDocumentInDatabase(folderId, document, saveAsNewVersion));
            }

            return new SaveResult(time, removedDocuments);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (MalformedURNException e) {
            throw new DatabaseServiceException(e, "Received bad URN string from server: " + e.getMessage(), false);
        } catch (RemoteDatabaseException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } finally {
            // Closes every stream attached to the built document whether the save succeeded or
            // failed. document is still null if toRemoteDocument threw, and closeStreams then does
            // nothing.
            closeStreams(document);
        }
    }

    /**
     * Turns a SaveOperation into the upload stub: URN, unread flag and referenced URNs as strings,
     * plus DataHandlers for the annotated element, the plugin element and each file to upload.
     * Every handler wraps its stream in a ProgressInputStream so progress follows how far the
     * server has read.
     */
    static RemoteAnnotatedPluginDocument toRemoteDocument(SaveOperation operation,
                                                                          ProgressListener progressListener) throws DatabaseServiceException, IOException {
        Element document = operation.documentElement;
        Element pluginDocument = operation.pluginDocumentElement;
        RemoteAnnotatedPluginDocument remoteDocument = new RemoteAnnotatedPluginDocument();
        remoteDocument.setUnread(operation.unread);
        remoteDocument.setUrnString(operation.urn.toString());
        for (URN ref : operation.referencedUrns) {
            remoteDocument.getRefUrnStrings().add(ref.toString());
        }

        ElementStream annotatedStream = new ElementStream(document);
        // Without a plugin element, only the annotated element is attached, and it gets the whole
        // listener with its measured size as the expected total.
        if (pluginDocument == null) {
            remoteDocument.setAnnotatedDocumentHandler(toDataHandler(new ProgressInputStream(progressListener, annotatedStream, annotatedStream.getSize(ProgressListener.EMPTY))));
        } else {
            ElementInputStream pluginStream = new ElementInputStream(pluginDocument, XmlUtilities.getOutputter());

            // One progress slot per stream: index 0 for the annotated element, 1 for the plugin
            // element, then one per file in map order. For example, sizes 400, 100 and 500 bytes
            // give weights 400/100/500, so the file covers half of the listener's range.
            double[] progressSizes = new double[2 + operation.filesToUpload.size()];

            progressSizes[0] = annotatedStream.getSize(ProgressListener.EMPTY);
            progressSizes[1] = pluginStream.getSize(ProgressListener.EMPTY);
            int index = 2;
            // The files are copied into a LinkedHashMap so both loops below iterate in the same
            // order, which keeps each file's handler paired with the size slot at the same index.
            Map<String, InputStream> fileToUpload = new LinkedHashMap<String, InputStream>();
            fileToUpload.putAll(operation.filesToUpload);
            for (Map.Entry<String, InputStream> entry : fileToUpload.entrySet()) {
                // Every upload stream must actually be a StoredDocumentRecord so its size can be
                // read here; any other InputStream type fails with ClassCastException before
                // anything is sent.
                StoredDocumentRecord streamInfo = (StoredDocumentRecord) entry.getValue();
                progressSizes[index++] = streamInfo.size;
            }

            List<ProgressListener> progressListeners = ProgressListener.createSplitProgress(progressListener, progressSizes);

            remoteDocument.setAnnotatedDocumentHandler(createSplitHandler(annotatedStream, progressSizes, progressListeners, 0));
            remoteDocument.setPluginDocumentHandler(createSplitHandler(pluginStream, progressSizes, progressListeners, 1));

            // Reset to 2 so the handler loop gives each file the same index the size loop used.
            index = 2;
            List<FileDataHandler> handlerList = remoteDocument.getFileHandlers();
            for (Map.Entry<String, InputStream> entry : fileToUpload.entrySet()) {
                FileDataHandler handler = new FileDataHandler();
                handler.setPathInXml(entry.getKey());

                InputStream inputStream = entry.getValue();
                handler.setHandler(createSplitHandler(inputStream, progressSizes, progressListeners, index++));
                handlerList.add(handler);
            }
            // Files already stored on the server are sent as their path in the XML plus their
            // numeric id, with no data stream attached.
            List<FileDataInDatabase> referencedFiles = remoteDocument.getFileDataInDatabase();
            for (Map.Entry<String, Integer> entry : operation.fileIdsInDatabase.entrySet()) {
                FileDataInDatabase fileDataInDatabase = new FileDataInDatabase();
                fileDataInDatabase.setPathInXml(entry.getKey());
                fileDataInDatabase.setId(entry.getValue());
                referencedFiles.add(fileDataInDatabase);
            }
        }

        return remoteDocument;
    }

    /**
     * sizes and listeners must share indices; the weight at index is cast back to a long and used
     * as that stream's expected length for progress.
     */
    private static DataHandler createSplitHandler(InputStream inputStream, double[] sizes, List<ProgressListener> listeners, int index) {
        return toDataHandler(new ProgressInputStream(listeners.get(index), inputStream, (long) sizes[index]));
    }

    /**
     * Wraps any InputStream as a DataHandler through InputStreamDataSource, with the annotation
     * declaring the payload as application/octet-stream for attachment handling.
     */
    @XmlMimeType("application/octet-stream")
    private static DataHandler toDataHandler(InputStream inputStream) {
        return new DataHandler(new InputStreamDataSource(inputStream));
    }

    /**
     * Progress is split 0.2 for building the XML of every key and 0.8 for the single upload call.
     * Every key becomes a RemoteStreamHandlerWithId, but only a non-null provider gets a size and
     * a handler, so a null provider sends its id with no data.
     */
    @Override
    public Timestamp saveAdditionalXml(URN urnsToRetrieve, Map<String, ElementProvider> keysAndElementProviders, int databaseId, String userGroupSetName, ProgressListener progressListener) throws DatabaseServiceException {
        List<RemoteStreamHandlerWithId> remoteStreams = new ArrayList<RemoteStreamHandlerWithId>();
        // Records each stream as it is created, so the finally block can close them even if
        // building a later element or the call itself fails.
        List<InputStream> inputStreams = new ArrayList<InputStream>();

        try {
            CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, new double[] { 0.2, 0.8 });
            compositeProgressListener.beginSubtask();
            CompositeProgressListener buildXmlProgress = new CompositeProgressListener(compositeProgressListener, keysAndElementProviders.size());
            for (Map.Entry<String, ElementProvider> additionalXml : keysAndElementProviders.entrySet()) {
                buildXmlProgress.beginSubtask();
                RemoteStreamHandlerWithId remoteStream = new RemoteStreamHandlerWithId();
                remoteStream.setId(additionalXml.getKey());
                remoteStreams.add(remoteStream);
                ElementProvider xmlElementProvider = additionalXml.getValue();
                if(xmlElementProvider != null) {
                    // The element is built here with buildXmlProgress, so each key advances its
                    // own share of the first subtask. Its size is then measured with
                    // ProgressListener.EMPTY, so measuring moves no progress.
                    ElementInputStream inputStream = new ElementStream(xmlElementProvider.getElement(buildXmlProgress));
                    inputStreams.add(inputStream);
                    long size = inputStream.getSize(ProgressListener.EMPTY);
                    remoteStream.setSize(size);
                    remoteStream.setHandler(toDataHandler(inputStream));
                }
            }

            // Starts the second subtask: one batch call carries all streams, and the epoch
            // milliseconds it returns become the timestamp.
            compositeProgressListener.beginSubtask();
            Timestamp timestamp = new Timestamp(getWebService().saveBatchAdditionalXml(urnsToRetrieve.toString(), remoteStreams, databaseId, userGroupSetName));
            return timestamp;
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (RemoteDatabaseException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } finally {
            for (Closeable inputStream : inputStreams) {
                GeneralUtilities.attemptClose(inputStream);
            }
        }
    }

    /**
     * Fetches all requested keys in one call and returns the streams keyed by their id, each with
     * the size the server reported. The streams are handed over open for the caller to read and
     * close. The overall timestamp goes through toTimestamp and is null when the server sends
     * none. If two streams share an id, the later one replaces the earlier in the map.
     */
    @Override
    public TimestampedMap<String, StoredDocumentRecord> getAdditionalXml(URN urn, List<String> keysToRetrieve, ProgressListener progressListener, int databaseId, String userGroupSetName) throws DatabaseServiceException {
        try {
            Map<String, StoredDocumentRecord> streams = new HashMap<String, StoredDocumentRecord>();
            RemoteAdditionalXml remoteAdditionalXml = getWebService().getBatchAdditionalXmlWithTimestamp(
                    urn.toString(), keysToRetrieve, databaseId, userGroupSetName);
            for (RemoteStreamHandlerWithId streamHandler : remoteAdditionalXml.getXmlStreams()) {
                DataHandler handler = streamHandler.getHandler();
                streams.put(streamHandler.getId(), new StoredDocumentRecord(
                        streamHandler.getSize(),
                        handler instanceof StreamingDataHandler ? ((StreamingDataHandler) handler).readOnce() : handler.getInputStream()
                ));
            }
            return new TimestampedMap<String, StoredDocumentRecord>(toTimestamp(remoteAdditionalXml.getTimestamp()), streams);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (RemoteDatabaseException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorMapper.getDatabaseServiceException(e);
        }
    }

    /**
     * Returns the server's list unchanged; the keys are possible keys for the given database and
     * user group set, not ones stored for any particular document.
     */
    @Override
    public List<String> getAdditionalXmlKeys(ProgressListener progressListener, int databaseId, String userGroupSetName) throws DatabaseServiceException {
        try {
            return getWebService().getPotentialAdditionalXmlKeys(databaseId, userGroupSetName);
        } catch (RemoteDatabaseException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorMapper.getDatabaseServiceException(e);
        }
    }

    /**
     * Returns the server's reply unchanged, so the name's format and uniqueness depend entirely on
     * the server.
     */
    @Override
    public String getNewHiddenElementName2() throws DatabaseServiceException {
        try {
            return getWebService().getNewHiddenElementName();
        } catch (RemoteDatabaseException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorMapper.getDatabaseServiceException(e);
        }
    }

    /**
     * Serializes the element through an ElementStream sent as an attachment, and closes that
     * stream in every case. The server's epoch milliseconds become the returned Timestamp.
     */
    @Override
    public Timestamp updateSpecialElement(int folderId, Element element, String name) throws DatabaseServiceException {
        ElementStream stream = null;
        try {
            stream = new ElementStream(element);
            return new Timestamp(getWebService().updateSpecialElementInDatabase(
                    folderId, toDataHandler(stream), name
            ));
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (RemoteDatabaseException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } finally {
            GeneralUtilities.attemptClose(stream);
        }
    }

    /**
     * Same upload pattern as updateSpecialElement, but through the server's add call for a hidden
     * special element. The stream is closed in the finally block, even after a failure.
     */
    @Override
    public Timestamp addHiddenSpecialElement(int folderId, String name, Element element, ProgressListener progressListener) throws DatabaseServiceException {
        ElementStream stream = null;
        try {
            stream = new ElementStream(element);
            long timestamp = getWebService().addHiddenSpecialToDatabase(
                    folderId, name, toDataHandler(stream)
            );
            return new Timestamp(timestamp);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (RemoteDatabaseException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } finally {
            GeneralUtilities.attemptClose(stream);
        }
    }

    /**
     * Converts the server's list of special element names for the folder into an array of the same
     * size.
     */
    @Override
    public String[] getSpecialElementNames(int folderId) throws DatabaseServiceException {
        try {
            List<String> list = getWebService().getNamesOfSpecialElements(folderId);
            return list.toArray(new String[list.size()]);
        } catch (RemoteDatabaseException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorMapper.getDatabaseServiceException(e);
        }
    }

    /**
     * A null handler means the folder has no element by that name, and null is returned. Otherwise
     * the open attachment stream is returned, and the caller must close it.
     */
    @Override
    public InputStream getSpecialElement(int folderId, String name) throws DatabaseServiceException {
        try {
            DataHandler handler = getWebService().getSpecialElementFromDatabase(folderId, name);
            if(handler == null) {
                return null;
            }
            return handler instanceof StreamingDataHandler ? ((StreamingDataHandler)handler).readOnce() : handler.getInputStream();
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (RemoteDatabaseException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorMapper.getDatabaseServiceException(e);
        }
    }

    /**
     * Passes on the server's boolean unchanged; callers can use it to tell whether anything was
     * removed.
     */
    @Override
    public boolean removeSpecialElement(int folderId, String name) throws DatabaseServiceException {
        try {
            return getWebService().removeSpecialElementFromDatabase(folderId, name);
        } catch (RemoteDatabaseException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorMapper.getDatabaseServiceException(e);
        }
    }

    /**
     * A null reply means the folder has no view document and is passed on as null. Any other
     * string must parse as a URN, or a DatabaseServiceException is thrown.
     */
    @Override
    public URN getFolderViewDocumentUrn2(int folderId) throws DatabaseServiceException {
        try {
            String urnString = getWebService().getFolderViewDocumentUrn(folderId);
            if(urnString == null) {
                return null;
            }
            URN urn = new URN(urnString);
            return urn;
        } catch (MalformedURNException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (RemoteDatabaseException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorMapper.getDatabaseServiceException(e);
        }
    }

    /**
     * folderViewUrn must be non-null, since toString is called on it before anything is sent.
     */
    @Override
    public void setFolderViewDocument2(int folderId, URN folderViewUrn, ProgressListener progressListener) throws DatabaseServiceException {
        try {
            getWebService().setFolderViewDocument(folderId, folderViewUrn.toString());
        } catch (RemoteDatabaseException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorMapper.getDatabaseServiceException(e);
        }
    }

    /**
     * The id comes from the server so that ids stay unique across every client of the same
     * database.
     */
    @Override
    public int getNewDocId2() throws DatabaseServiceException {
        try {
            return getWebService().getNewDocId();
        } catch (RemoteDatabaseException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorMapper.getDatabaseServiceException(e);
        }
    }

    /**
     * Uses the same 0.7 progress split and stream cleanup as saveDocument. A negative timestamp
     * from the server is returned as null instead of a Timestamp: -1 gives null, while 0 or more
     * gives a Timestamp.
     */
    @Override
    public Timestamp addNewDocument(int folderId, int docId, SaveOperation document, ProgressListener listener, int flags) throws DatabaseServiceException {
        RemoteAnnotatedPluginDocument remoteDocument = null;
        try {
            remoteDocument = toRemoteDocument(document, ProgressListener.createSplitProgress(listener, new double[] { 0.7, 0.3 }).get(0));
            long timestamp = getWebService().addNewDocumentToDatabase(folderId, docId, remoteDocument);
            if(timestamp < 0) {
                return null;
            }
            return new Timestamp(timestamp);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (RemoteDatabaseException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } finally {
            closeStreams(remoteDocument);
        }
    }

    /**
     * Recovers the stream behind each DataHandler in the document and closes them all. Collecting
     * and closing happen in two phases, so a failure to get a later stream still lets the ones
     * already collected be closed. Within the file group, one IOException stops collection of the
     * remaining files.
     */
    private void closeStreams(RemoteAnnotatedPluginDocument remoteAnnotatedPluginDocument) {
        if(remoteAnnotatedPluginDocument != null) {
            List<InputStream> inputStreams = new ArrayList<InputStream>();
            try {
                DataHandler handler = remoteAnnotatedPluginDocument.getAnnotatedDocumentHandler();
                inputStreams.add(handler instanceof StreamingDataHandler ? ((StreamingDataHandler)handler).readOnce() : handler.getInputStream());
            } catch (IOException e) {
                // Ignore.
            }

            try {
                DataHandler handler = remoteAnnotatedPluginDocument.getPluginDocumentHandler();
                // The plugin handler is null when toRemoteDocument had no plugin element, whereas
                // both branches there always set the annotated handler.
                if(handler != null) {
                    inputStreams.add(handler instanceof StreamingDataHandler ? ((StreamingDataHandler)handler).readOnce() : handler.getInputStream());
                }
            } catch (IOException e) {
                // Ignore.
            }

            try {
                for (FileDataHandler fileDataHandler : remoteAnnotatedPluginDocument.getFileHandlers()) {
                    DataHandler handler = fileDataHandler.getHandler();
                    inputStreams.add(handler instanceof StreamingDataHandler ? ((StreamingDataHandler)handler).readOnce() : handler.getInputStream());
                }
            } catch (IOException e) {
                // Ignore.
            }

            for (InputStream inputStream : inputStreams) {
                GeneralUtilities.attemptClose(inputStream);
            }
        }
    }

    /**
     * Groups the URNs by folder id as the server reported them. If the same folder id came back
     * twice, the later entry replaces the earlier one in the HashMap.
     */
    @Override
    public Map<Integer, List<URN>> getFolderIdsOfDocuments(List<URN> documentIds) throws DatabaseServiceException {
        try {
            Map<Integer, List<URN>> urns = new HashMap<Integer, List<URN>>();
            for (UrnsToFolderId urnsToFolder : getWebService().getFolderIdsOfDocumentUrns(toUrnStrings(documentIds))) {
                urns.put(urnsToFolder.getFolderId(), parseUrns(urnsToFolder.getUrnStrings()));
            }
            return urns;
        } catch (MalformedURNException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (RemoteDatabaseException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorMapper.getDatabaseServiceException(e);
        }
    }

    /**
     * The Query is serialized to an XML element named "query" and sent as a string, along with the
     * folder ids and the URN restriction. documentCodesToRestrictSearchTo must be non-null, since
     * Arrays.asList is called on it.
     */
    @Override
    public List<URN> getDocumentUrnsMatchingQuery(List<Integer> projectIds, URN[] documentCodesToRestrictSearchTo, Query queryToSearch, Cancelable cancelable) throws DatabaseServiceException {
        try {
            String queryXml = XmlUtilities.getOutputter().outputString(XMLSerializer.classToXML("query", queryToSearch));
            List<String> urns = getWebService().getUrnsForDocumentsFromFoldersMatchingQuery(projectIds, toUrnStrings(Arrays.asList(documentCodesToRestrictSearchTo)), queryXml);
            return parseUrns(urns);
        } catch (MalformedURNException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (RemoteDatabaseException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorMapper.getDatabaseServiceException(e);
        }
    }

    /**
     * Maps each field code to its XML description; if a code repeats, the last entry wins.
     */
    @Override
    public Map<String, String> getSearchFields() throws DatabaseServiceException {
        try {
            List<RemoteSearchField> searchFields = getWebService().getSearchFieldsFromDatabase();
            Map<String, String> toReturn = new HashMap<String, String>(searchFields.size());
            for (RemoteSearchField searchField : searchFields) {
                toReturn.put(searchField.getCode(), searchField.getFieldXml());
            }
            return toReturn;
        } catch (RemoteDatabaseException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorMapper.getDatabaseServiceException(e);
        }
    }

    /**
     * The folder ids are copied into a list for the stub. Folders missing from the reply are
     * absent from the returned map instead of being mapped to zero.
     */
    @Override
    public Map<Integer, Integer> getReadCounts(Collection<Integer> folderIds, int databaseId) throws DatabaseServiceException {
        try {
            List<RemoteCountForFolder> readCounts = getWebService().getReadCount(new ArrayList<Integer>(folderIds));
            Map<Integer, Integer> toReturn = new HashMap<Integer, Integer>(readCounts.size());
            for (RemoteCountForFolder count : readCounts) {
                toReturn.put(count.getFolderId(), count.getCount());
            }
            return toReturn;
        } catch (RemoteDatabaseException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorMapper.getDatabaseServiceException(e);
        }
    }

    /**
     * Same conversion as getReadCounts, but for document counts per folder; folders missing from
     * the reply are absent from the map.
     */
    @Override
    public Map<Integer, Integer> getFolderDocumentCounts(Collection<Integer> folderIds) throws DatabaseServiceException {
        try {
            List<RemoteCountForFolder> documentCounts = getWebService().getFolderDocumentCount(new ArrayList<Integer>(folderIds));
            Map<Integer, Integer> toReturn = new HashMap<Integer, Integer>(documentCounts.size());
            for (RemoteCountForFolder count : documentCounts) {
                toReturn.put(count.getFolderId(), count.getCount());
            }
            return toReturn;
        } catch (RemoteDatabaseException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorMapper.getDatabaseServiceException(e);
        }
    }

    /**
     * Passes minimumProjectTimestamp to the server unchanged and converts each row's retrieved
     * time, an epoch millisecond value, into a Timestamp, keeping the server's order.
     */
    @Override
    public List<FolderRow> getCurrentFolders(int databaseId, long minimumProjectTimestamp) throws DatabaseServiceException {
        try {
            List<RemoteFolderRow> folderRows = getWebService().getCurrentFolderDetails(minimumProjectTimestamp);
            List<FolderRow> toReturn = new ArrayList<FolderRow>(folderRows.size());
            for (RemoteFolderRow folderRow : folderRows) {
                toReturn.add(new FolderRow(
                        folderRow.getFolderId(),
                        folderRow.getParentFolderId(),
                        folderRow.getName(),
                        folderRow.isHidden(),
                        folderRow.getGroupId(),
                        new Timestamp(folderRow.getRetrievedTimestamp()),
                        folderRow.getFolderViewUrnString()
                ));
            }
            return toReturn;
        } catch (RemoteDatabaseException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorMapper.getDatabaseServiceException(e);
        }
    }

    /**
     * The main timestamp is always present and wrapped directly. The global and user XML
     * timestamps go through toTimestamp and stay null when the server sent none.
     */
    @Override
    public List<com.nordedex.plugins.serverDatabase.DocumentTimestamps> getDocumentTimestamps(int folderId, int databaseId) throws DatabaseServiceException {
        try {
            List<RemoteDocumentTimestamp> serverTimestamps = getWebService().getDocumentTimestampsForFolder(folderId, databaseId);
            List<com.nordedex.plugins.serverDatabase.DocumentTimestamps> toReturn = new ArrayList<com.nordedex.plugins.serverDatabase.DocumentTimestamps>(serverTimestamps.size());
            for (RemoteDocumentTimestamp timestamp : serverTimestamps) {
                toReturn.add(new com.nordedex.plugins.serverDatabase.DocumentTimestamps(
                        timestamp.getId(), timestamp.getUrn(), new Timestamp(timestamp.getTimestamp()),
                        toTimestamp(timestamp.getGlobalXmlTimestamp()), toTimestamp(timestamp.getUserXmlTimestamp())
                ));
            }
            return toReturn;
        } catch (RemoteDatabaseException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorMapper.getDatabaseServiceException(e);
        }
    }

    /**
     * Null-preserving conversion: null stays null, and for example 1000L becomes a Timestamp one
     * second after the epoch.
     */
    private Timestamp toTimestamp(Long time) {
        return time == null ? null : new Timestamp(time);
    }

    /**
     * Converts each entry's folder id, modified time and name, keeping the server's order.
     */
    @Override
    public List<SpecialElementTimestamp> getSpecialElementTimestamps(int folderId) throws DatabaseServiceException {
        try {
            List<RemoteElementTimestamp> serverTimestamps = getWebService().getSpecialElementTimestampsForFolder(folderId);
            List<SpecialElementTimestamp> toReturn = new ArrayList<SpecialElementTimestamp>(serverTimestamps.size());
            for (RemoteElementTimestamp timestamp : serverTimestamps) {
                toReturn.add(new SpecialElementTimestamp(
                        timestamp.getFolderId(), new Timestamp(timestamp.getModified()), timestamp.getName()
                ));
            }
            return toReturn;
        } catch (RemoteDatabaseException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorMapper.getDatabaseServiceException(e);
        }
    }

    /**
     * Same conversion as getSpecialElementTimestamps, but across every folder instead of one.
     */
    @Override
    public List<SpecialElementTimestamp> getAllSpecialElementTimestamps2() throws DatabaseServiceException {
        try {
            List<RemoteElementTimestamp> serverTimestamps = getWebService().getAllSpecialElementTimestamps();
            List<SpecialElementTimestamp> toReturn = new ArrayList<SpecialElementTimestamp>(serverTimestamps.size());
            for (RemoteElementTimestamp timestamp : serverTimestamps) {
                toReturn.add(new SpecialElementTimestamp(
                        timestamp.getFolderId(), new Timestamp(timestamp.getModified()), timestamp.getName()
                ));
            }
            return toReturn;
        } catch (RemoteDatabaseException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorMapper.getDatabaseServiceException(e);
        }
    }

    /**
     * Fetches the whole tree below the given folder id in one call, then converts it locally with
     * toFolderTree.
     */
    @Override
    public com.nordedex.plugins.serverDatabase.FolderTree getFolderTree(int id) throws DatabaseServiceException {
        try {
            return toFolderTree(getWebService().retrieveFolderTreeInformation(id));
        } catch (RemoteDatabaseException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorMapper.getDatabaseServiceException(e);
        }
    }

    /**
     * Converts depth-first, building each child subtree before its parent node, so the recursion
     * depth equals the tree depth. A leaf has an empty children list, not null.
     */
    private static com.nordedex.plugins.serverDatabase.FolderTree toFolderTree(RemoteFolderTree jaxbFolderTree) throws DatabaseServiceException {
        List<com.nordedex.plugins.serverDatabase.FolderTree> children = new ArrayList<com.nordedex.plugins.serverDatabase.FolderTree>(jaxbFolderTree.getChildren().size());
        for (RemoteFolderTree jaxbChild : jaxbFolderTree.getChildren()) {
            children.add(toFolderTree(jaxbChild));
        }
        return new com.nordedex.plugins.serverDatabase.FolderTree(toFolder(jaxbFolderTree.getRoot()), children);
    }

    /**
     * Returns the plugin element's attachment stream open, with the size the server reported, for
     * the caller to read and close.
     */
    @Override
    public StoredDocumentRecord getPluginStreamForDocumentId(Integer documentId) throws DatabaseServiceException {
        try {
            RemoteStreamHandler jaxbStream = getWebService().getPluginElementStreamForDocumentId(documentId);
            DataHandler handler = jaxbStream.getHandler();
            InputStream inputStream = handler instanceof StreamingDataHandler ? ((StreamingDataHandler)handler).readOnce() : handler.getInputStream();
            return new StoredDocumentRecord(jaxbStream.getSize(), inputStream);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (RemoteDatabaseException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorMapper.getDatabaseServiceException(e);
        }
    }

    /**
     * Same as getPluginStreamForDocumentId, but the document is looked up by its URN string.
     */
    @Override
    public StoredDocumentRecord getPluginStreamForUrn(String documentUrn) throws DatabaseServiceException {
        try {
            RemoteStreamHandler jaxbStream = getWebService().getPluginElementStreamForUrn(documentUrn);
            DataHandler handler = jaxbStream.getHandler();
            InputStream inputStream = handler instanceof StreamingDataHandler ? ((StreamingDataHandler)handler).readOnce() : handler.getInputStream();
            return new StoredDocumentRecord(jaxbStream.getSize(), inputStream);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (RemoteDatabaseException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorMapper.getDatabaseServiceException(e);
        }
    }

    /**
     * Passes the id list and the server's reply through unchanged.
     */
    @Override
    public List<Integer> markFileIdsAsNeeded2(List<Integer> fileIds) throws DatabaseServiceException {
        try {
            return getWebService().markFileIdsAsNeeded(fileIds);
        } catch (RemoteDatabaseException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorMapper.getDatabaseServiceException(e);
        }
    }

    /**
     * A null stub reply means no data exists for that id and is returned as null. Otherwise the
     * open stream and its size are returned.
     */
    @Override
    public StoredDocumentRecord getFileDataStream(int id) throws DatabaseServiceException {
        try {
            RemoteStreamHandler jaxbStream = getWebService().getFileDataInputStream(id);
            if(jaxbStream == null) {
                return null;
            }
            DataHandler handler = jaxbStream.getHandler();
            InputStream inputStream = handler instanceof StreamingDataHandler ? ((StreamingDataHandler)handler).readOnce() : handler.getInputStream();
            return new StoredDocumentRecord(jaxbStream.getSize(), inputStream);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (RemoteDatabaseException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorMapper.getDatabaseServiceException(e);
        }
    }

    /**
     * Unlike getFileDataStream, a missing stream is an error here. The handler must be a
     * StreamingDataHandler so the attachment can be moved straight into the destination file with
     * moveTo before the handler is closed. Any other handler type raises IllegalStateException,
     * which is not mapped.
     */
    public void saveFileDataToFile(int id, File destination) throws DatabaseServiceException {
        try {
            RemoteStreamHandler jaxbStream = getWebService().getFileDataInputStream(id);
            if(jaxbStream == null) {
                throw new DatabaseServiceException("Data stream for " + id + " did not exist.", false);
            }
            DataHandler handler = jaxbStream.getHandler();
            if(!(handler instanceof StreamingDataHandler)) {
                throw new IllegalStateException("Should be using StreamingDataHandler");
            }
            ((StreamingDataHandler)handler).moveTo(destination);
            ((StreamingDataHandler)handler).close();
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (RemoteDatabaseException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorMapper.getDatabaseServiceException(e);
        }
    }

    /**
     * Failures are only logged at INFO and never thrown, and loggedIn keeps its value whether or
     * not the call succeeds.
     */
    @Override
    public void logout2() {
        try {
            getWebService().logout();
        } catch (WebServiceException e) {
            Logger.getLogger(ServerDatabasePlugin.class.getName()).log(Level.INFO, "Failed to log out from database server", e);
        }
    }

    /**
     * Sends both flags to the server unchanged; the server acts on them.
     */
    public void setStoreFileDataLocally2(boolean storeFileDataLocally, boolean deleteLocalCopies) throws DatabaseServiceException {
        try {
            getWebService().setStoreFileDataLocally(storeFileDataLocally, deleteLocalCopies);
        } catch (RemoteDatabaseException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorMapper.getDatabaseServiceException(e);
        }
    }

    /**
     * Returns the server's value for the property name unchanged.
     */
    @Override
    public String getMetadataPropertyValue2(String name) throws DatabaseServiceException {
        try {
            return getWebService().getMetadataPropertyValue(name);
        } catch (RemoteDatabaseException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorMapper.getDatabaseServiceException(e);
        }
    }

    /**
     * Sends the name and value to the server unchanged; the property is stored on the server.
     */
    @Override
    public void setMetadataPropertyValue2(String name, String value) throws DatabaseServiceException {
        try {
            getWebService().setMetadataPropertyValue(name, value);
        } catch (RemoteDatabaseException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorMapper.getDatabaseServiceException(e);
        }
    }

    @Override
    public void handleEvent(DatabaseEvents.EventType eventType, int databaseId) {
        // nothing to do
    }

    @Override
    public void reset() {
        // nothing to do
    }

    /**
     * Uses a multi-catch for the same mapping that the other methods spell out as two catch
     * blocks.
     */
    @Override
    public int getPendingIndexCount(Integer databaseId) throws DatabaseServiceException {
        try {
            return getWebService().getNumberOfPendingDocumentsToBeIndexed();
        } catch(RemoteDatabaseException | WebServiceException e) {
            throw errorMapper.getDatabaseServiceException(e);
        }
    }

    /**
     * The server's Boolean is returned as it arrives, boxed.
     */
    @Override
    protected Boolean isSuperAdminPresent() throws DatabaseServiceException {
        try {
            return getWebService().isThereAnySuperAdmin();
        } catch (RemoteDatabaseException e) {
            throw errorMapper.getDatabaseServiceException(e);
        } catch (WebServiceException e) {
            throw errorMapper.getDatabaseServiceException(e);
        }
    }

    /**
     * Reflects only the last login2 outcome, not whether the server session is still alive. It
     * reads true before any login attempt because of the field's initial value.
     */
    @Override
    public boolean isLoggedIn() {
        return loggedIn;
    }
}
