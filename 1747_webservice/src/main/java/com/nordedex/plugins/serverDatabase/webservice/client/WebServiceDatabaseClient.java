/*
 * Implements DatabaseService by forwarding each operation to a web-service stub and converting
 * between local types and the stub's remote types. Local URNs, Timestamps, JDOM Elements and
 * DocumentUploads become URN strings, millisecond longs and DataHandler streams, and results are
 * converted back. Uploads build a RemoteAnnotatedPluginDocument whose XML, file data and index
 * values are wrapped as stream handlers with split progress reporting. A finally block closes
 * those upload streams when the call returns or fails. Downloads unwrap DataHandlers into
 * InputStreams, using the single-read stream when the handler is a JAX-WS StreamingDataHandler.
 * Most remote and transport failures go through a shared DatabaseErrorTranslator, while malformed
 * URNs and local I/O errors become DatabaseServiceException directly.
 */
package com.nordedex.plugins.serverDatabase.webservice.client;

import com.nordedex.geneious.common.f;
import com.nordedex.geneious.privateApi.ElementInputStream;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectOutputStream;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.plugins.serverDatabase.DatabaseService;
import com.nordedex.plugins.serverDatabase.DatabaseErrorTranslator;
import com.nordedex.plugins.serverDatabase.DocumentElement;
import com.nordedex.plugins.serverDatabase.DocumentRemovalResult;
import com.nordedex.plugins.serverDatabase.DocumentTimestamp;
import com.nordedex.plugins.serverDatabase.DocumentUpload;
import com.nordedex.plugins.serverDatabase.ElementTimestamp;
import com.nordedex.plugins.serverDatabase.FolderInfo;
import com.nordedex.plugins.serverDatabase.FolderRow;
import com.nordedex.plugins.serverDatabase.FolderService;
import com.nordedex.plugins.serverDatabase.FolderTree;
import com.nordedex.plugins.serverDatabase.IncorrectRoleException;
import com.nordedex.plugins.serverDatabase.IndexFieldType;
import com.nordedex.plugins.serverDatabase.IndexValueConverter;
import com.nordedex.plugins.serverDatabase.InputStreamDataSource;
import com.nordedex.plugins.serverDatabase.ServerDatabasePlugin;
import com.nordedex.plugins.serverDatabase.SizedStream;
import com.nordedex.plugins.serverDatabase.XmlElementStream;
import com.nordedex.plugins.serverDatabase.XmlFormat;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.BooleanIndexValues;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.DateIndexValues;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.DoubleIndexValues;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.FileDataHandler;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.FileDataInDatabase;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.FloatIndexValues;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.GeneiousDatabaseWebService;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.IntegerIndexValues;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.ListBackedIndexValues;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.LongIndexValues;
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
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteSearchField;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteStreamHandler;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.StringIndexValues;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.UrnsToFolderId;
import com.nordedex.utilities.O;
import com.sun.xml.ws.developer.StreamingDataHandler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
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
import javax.activation.FileDataSource;
import javax.xml.bind.annotation.XmlMimeType;
import javax.xml.ws.WebServiceException;

import jebl.util.Cancelable;
import jebl.util.ProgressListener;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Each instance holds one stub, one set of credentials and one shared XML parser. Because the
 * parser is a field, getDocumentElements locks on it so that concurrent callers parse one at a
 * time.
 */
public class WebServiceDatabaseClient implements DatabaseService {

    /**
     * Built once in the constructor over the same stub and translator, and returned unchanged by
     * getFolderService.
     */
    private WebServiceFolderCache folderCache;
    private GeneiousDatabaseWebService webService;
    /**
     * The credentials are kept only so that login can pass them to the stub. getUsername exposes
     * the name, but the password never leaves this class.
     */
    private String username;
    private String password;
    /**
     * One parser serves all calls. A JDOM SAXBuilder instance is not meant for concurrent builds,
     * which is why its use below is synchronized.
     */
    private final SAXBuilder xmlBuilder = new FastSaxBuilder();

    /**
     * Turns RemoteDatabaseException and WebServiceException into DatabaseServiceException in most
     * methods below. The same instance is given to the folder cache, so both report errors the
     * same way.
     */
    private DatabaseErrorTranslator errorTranslator;

    /**
     * No network call is made here. The server is first contacted by login or by whichever
     * operation runs first.
     */
    WebServiceDatabaseClient(GeneiousDatabaseWebService webService, String username, String password, DatabaseErrorTranslator errorTranslator) {
        this.webService = webService;
        folderCache = new WebServiceFolderCache(webService, errorTranslator);
        this.username = username;
        this.password = password;
        this.errorTranslator = errorTranslator;
    }

    public String getUsername() {
        return username;
    }

    
    public DatabaseErrorTranslator getErrorTranslator() {
        return errorTranslator;
    }

    
    public FolderService getFolderService() {
        return folderCache;
    }

    
    /**
     * Returns a message string and never throws. On success it returns whatever webService.login
     * gives. It returns an explanation when either server check fails, and the exception message
     * on a WebServiceException. Both checks run before the credentials are sent, so a server that
     * fails them never receives the username or password.
     */
    public String login() {
        try {
            String minVersion = webService.getMinimumSupportedVersionOfGeneious();
            // A negative result from O.a for the local value against minVersion ends the login
            // here, with a message that names minVersion.
            if(O.a(f.a(), minVersion) < 0) {
                return "The database server requires Geneious version " + minVersion;
            }
            String geneiousCoreVersion = webService.getGeneiousCoreVersion();
            // The second check uses the server's core version against the fixed literal. A
            // negative result returns a message asking for the server to be upgraded instead of
            // the client.
            if(O.a(geneiousCoreVersion, "5.5.1") < 0) {
                return "The server is incompatible with this version of Geneious and requires upgrading.  Contact your administrator and get them to upgrade the server";
            }

            return webService.login(username, password);
        } catch (WebServiceException e) {
            return e.getMessage();
        }
    }

    
    /**
     * groupId, hidden and readOnly go straight to the server. The remote folder information that
     * comes back is converted by toFolderInfo, so its modified milliseconds become a Timestamp.
     */
    public FolderInfo createChildFolder(int parentFolderId, String folderName, int groupId, boolean hidden, boolean readOnly, int actionId) throws DatabaseServiceException {
        try {
            return toFolderInfo(webService.createChildFolderInDatabase(parentFolderId, folderName, groupId, hidden, readOnly));
        } catch(RemoteDatabaseException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        }
    }


    
    /**
     * Forwards the move together with the action id. The stub returns nothing, so no local state
     * changes here.
     */
    public void moveFolder(int childId, int newParentId, int actionID) throws DatabaseServiceException {
        try {
            webService.moveToDatabaseFolder(childId, newParentId, actionID);
        } catch(RemoteDatabaseException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        }
    }

    
    /**
     * Flattens docsInFolder into one UrnsToFolderId per folder, each carrying its URNs as strings.
     * The server's removal result is then parsed back into URN sets. For example, {5 -> {a, b}}
     * becomes one entry with folder id 5 and strings [a, b]. An empty map sends an empty list.
     */
    public DocumentRemovalResult deleteChildFolder(int parentFolderId, int childFolderId, Map<Integer, Set<URN>> docsInFolder) throws IncorrectRoleException, DatabaseServiceException {
        List<UrnsToFolderId> urnStrings = new ArrayList<UrnsToFolderId>(docsInFolder.size());
        for(Map.Entry<Integer, Set<URN>> entry : docsInFolder.entrySet()) {
            UrnsToFolderId toAdd = new UrnsToFolderId();
            toAdd.setFolderId(entry.getKey());
            // The stub exposes its list through the getter, the way JAXB-generated classes do, so
            // strings are added to it directly rather than set.
            List<String> urnStringForFolder = toAdd.getUrnStrings();
            for(URN urn : entry.getValue()) {
                urnStringForFolder.add(urn.toString());
            }
            urnStrings.add(toAdd);
        }
        try {
            // The conversion happens before the try block because it makes no remote call. Only
            // the stub call and the URN parsing can fail here.
            return toRemovalResult(webService.deleteChildFolderFromDatabase(parentFolderId, childFolderId, urnStrings));
        } catch(RemoteDatabaseException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        }
    }

    
    /**
     * Copies the server's list into an array of the same size. An empty list yields an empty
     * array.
     */
    public String[] getHiddenFolderNames() throws DatabaseServiceException {
        try {
            List<String> hiddenFolderNamesFromDatabase = webService.getHiddenFolderNamesFromDatabase();
            return hiddenFolderNamesFromDatabase.toArray(new String[hiddenFolderNamesFromDatabase.size()]);
        } catch(RemoteDatabaseException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        }
    }

    
    /**
     * Converts every RemoteFolderInformation that the server returns for the current user with
     * toFolderInfo, keeping the server's order.
     */
    public List<FolderInfo> getHiddenFolders(int hiddenParentId) throws DatabaseServiceException {
        try {
            List<FolderInfo> toReturn = new ArrayList<FolderInfo>();
            for (RemoteFolderInformation info : webService.getHiddenFolderDetailsForUser()) {
                toReturn.add(toFolderInfo(info));
            }
            return toReturn;
        } catch(RemoteDatabaseException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        }
    }

    
    /**
     * Returns null, instead of throwing, when the server finds no hidden folder for parentName and
     * isUserFolder.
     */
    public FolderInfo getHiddenFolder(String parentName, boolean isUserFolder, int hiddenParentId) throws DatabaseServiceException {
        try {
            RemoteFolderInformation folderInfo = webService.getHiddenFolderInformationFromDatabase(parentName, isUserFolder);
            if (folderInfo == null) {
                return null;
            }
            return toFolderInfo(folderInfo);
        } catch(RemoteDatabaseException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Shared converter for createChildFolder, the hidden-folder lookups and toFolderTree. Folder
     * id, name and group id copy across unchanged. The modified value, in milliseconds since the
     * epoch, becomes a java.sql.Timestamp; for example, 0 gives the epoch itself.
     */
    private static FolderInfo toFolderInfo(RemoteFolderInformation information) {
        return new FolderInfo(information.getFolderId(), information.getName(), information.getGroupId(), new Timestamp(information.getModified()));
    }

    
    /**
     * The rename is a single stub call with no return value.
     */
    public void renameFolder(int folderId, String newName) throws DatabaseServiceException {
        try {
            webService.renameFolderInDatabase(folderId, newName);
        } catch(RemoteDatabaseException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        }
    }

    
    /**
     * The server reports when the move took effect as a millisecond value, and that value becomes
     * the returned Timestamp.
     */
    public Timestamp moveDocument(int sourceFolder, int sinkFolder, URN documentToMove, ProgressListener progressListener) throws DatabaseServiceException {
        try {
            long modifiedTime = webService.moveDocumentToThisDatabaseFolder(sourceFolder, sinkFolder, documentToMove.toString());
            return new Timestamp(modifiedTime);
        } catch(RemoteDatabaseException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        }
    }

    
    /**
     * The server separates documents that were actually removed from those kept because other
     * documents still reference them. Both lists come back as URN strings and are parsed by
     * toRemovalResult.
     */
    public DocumentRemovalResult removeDocument(int folderId, URN documentURN) throws DatabaseServiceException {
        try {
            return toRemovalResult(webService.removeDocumentFromDatabase(folderId, documentURN.toString()));
        } catch(RemoteDatabaseException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Parses both string lists into URN objects in server order. One malformed string discards the
     * whole result and raises a DatabaseServiceException whose message includes the parser's text.
     */
    private static DocumentRemovalResult toRemovalResult(RemoteDocumentRemovalResult result) throws DatabaseServiceException {
        try {
            DocumentRemovalResult toReturn = new DocumentRemovalResult();
            for (String urn : result.getDocumentsRemoved()) {
                toReturn.documentsRemoved.add(new URN(urn));
            }
            for (String s: result.getDocumentsStillReferenced()) {
                toReturn.documentsStillReferenced.add(new URN(s));
            }
            return toReturn;
        } catch(MalformedURNException e) {
            throw new DatabaseServiceException(e, "Received invalid urn string: " + e.getMessage(), false);
        }
    }

    
    /**
     * Fetches every requested document in one call, then parses each returned XML stream into a
     * JDOM root element. A stream that fails to read or parse is skipped and its URN string is
     * recorded. The result can therefore be shorter than urnsToGet, while the other documents
     * still come back.
     */
    public List<DocumentElement> getDocumentElements(List<URN> urnsToGet, int action, Cancelable cancelable) throws DatabaseServiceException {
        //todo: maybe there is a way to get the cancellation of this to work?
        try {
            List<RemoteDocumentElement> webResponse = webService.getDocumentElementsForUrns(toUrnStrings(urnsToGet));

            // Sized to the reply, which is the upper bound because corrupt entries are left out.
            List<DocumentElement> toReturn = new ArrayList<DocumentElement>(webResponse.size());
            StringBuilder message = new StringBuilder();
            for (RemoteDocumentElement remoteElement : webResponse) {

                try {
                    Element rootElement;
                    // Locks the shared builder around both obtaining and parsing the stream. The
                    // DocumentElement is built after the lock is released, because it does not
                    // touch xmlBuilder.
                    synchronized(xmlBuilder) {
                        DataHandler data = remoteElement.getElementStreamHandler();

                        InputStream in;
                        // readOnce on a StreamingDataHandler returns the attachment stream without
                        // buffering it again and may be called only once. Any other handler falls
                        // back to getInputStream.
                        if(data instanceof StreamingDataHandler) {
                            in = ((StreamingDataHandler)data).readOnce();
                        } else {
                            in = data.getInputStream();
                        }

                        Document xmlDoc = xmlBuilder.build(in);
                        rootElement = xmlDoc.getRootElement();
                    }
                    // The remote modified value is in milliseconds and becomes the element's
                    // Timestamp, next to the URN string and the parsed root.
                    toReturn.add(new DocumentElement(
                                    remoteElement.getUrnString(),
                                    rootElement,
                                    new Timestamp(remoteElement.getModified())));
                }
                catch(IOException e) {
                    e.printStackTrace();
                    // Each failed URN goes on its own line, so that one dialog can list them all
                    // after the loop.
                    message.append(remoteElement.getUrnString()).append("\n");
                } catch (JDOMException e) {
                    e.printStackTrace();
                    message.append(remoteElement.getUrnString()).append("\n");
                }
            }

            // The dialog appears only when at least one document failed, the a.c() check is false
            // and no test is running. Otherwise the failures are only printed as stack traces.
            if(message.length() > 0 && !com.nordedex.geneious.common.privateapi.a.c() && !TestGeneious.isRunningTest()) {
                Dialogs.showMessageDialog("Documents matching the following urns could not be retrieved because they have become corrupted:\n" + message.toString());
            }
            return toReturn;
        } catch(RemoteDatabaseException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Keeps the list order. Both toUrnStrings and toUrns preserve order, so each result lines up
     * with its input.
     */
    private static List<String> toUrnStrings(List<URN> urns) {
        List<String> urnStrings = new ArrayList<String>();
        for(URN u : urns) {
            urnStrings.add(u.toString());
        }
        return urnStrings;
    }

    /**
     * Stops at the first malformed string with MalformedURNException. Callers turn that into a
     * DatabaseServiceException.
     */
    private static List<URN> toUrns(List<String> urnStrings) throws MalformedURNException {
        List<URN> toReturn = new ArrayList<URN>();
        for(String s : urnStrings) {
            toReturn.add(new URN(s));
        }
        return toReturn;
    }


    
    /**
     * Builds the remote document, sends it to folderID, and returns the server's millisecond
     * timestamp as a Timestamp. modifyDocument is passed through to the server unchanged. The
     * finally block closes the upload streams whether the call succeeds or fails.
     * closeDocumentStreams returns at once if remoteDocument is still null because the build
     * itself threw.
     */
    public Timestamp saveDocument(int folderID, DocumentUpload documentUpload, boolean modifyDocument, ProgressListener progressListener, int actionID) throws DatabaseServiceException {
        RemoteAnnotatedPluginDocument remoteDocument = null;
        try {
            // createSplitProgress divides the listener into a 0.7 share and a 0.3 share. Only the
            // first share is passed on, so reading the upload streams covers the first 70 percent
            // of the listener's range.
            remoteDocument = toRemoteDocument(documentUpload, ProgressListener.createSplitProgress(progressListener, new double[]{0.7, 0.3}).get(0));
            long timestamp = webService.saveDocumentInDatabase(folderID, remoteDocument, modifyDocument);
            return new Timestamp(timestamp);
        } catch (IOException e) {
            // Local I/O failures while preparing the upload are wrapped directly and do not go
            // through the translator.
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (RemoteDatabaseException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        } finally {
            closeDocumentStreams(remoteDocument);
        }
    }

    /**
     * Copies the upload's unread flag, URN and referenced URNs into a new stub object. It then
     * attaches the document XML and any file data as progress-tracked stream handlers. Finally it
     * adds each index field as a serialized field description plus values of the matching type.
     * Nothing is sent from here; the caller hands the result to the stub.
     */
    private static RemoteAnnotatedPluginDocument toRemoteDocument(DocumentUpload documentUpload,
                                                                  ProgressListener progressListener) throws DatabaseServiceException, IOException {
        final Element annotatedDocument = documentUpload.annotatedDocument;
        Element pluginDocument = documentUpload.pluginDocument;

        RemoteAnnotatedPluginDocument remoteDocument = new RemoteAnnotatedPluginDocument();
        remoteDocument.setUnread(documentUpload.unread);
        remoteDocument.setUrnString(documentUpload.urn.toString());
        for (URN urn : documentUpload.referencedUrns) {
            remoteDocument.getRefUrnStrings().add(urn.toString());
        }

        XmlElementStream xmlElementStream = new XmlElementStream(annotatedDocument);
        // Without a plugin document, only the annotated XML is attached, and its progress is
        // measured against its character count. File data and references to files already on the
        // server are attached only in the other branch.
        if(pluginDocument == null) {
            remoteDocument.setAnnotatedDocumentHandler(toDataHandler(new ProgressInputStream(progressListener, xmlElementStream, xmlElementStream.getCharacterCount(ProgressListener.EMPTY))));
        } else {
            ElementInputStream pluginDocStream = new ElementInputStream(pluginDocument, XmlFormat.getOutputter());
            // One weight slot per stream: slot 0 for the annotated XML, slot 1 for the plugin XML,
            // and one slot per file data entry from slot 2 on. With XML of 200 and 300 characters
            // and two files of 1000 and 500 bytes, the weights are [200, 300, 1000, 500]. The
            // first file then carries half of the total weight of 2000.
            double totalWeight = 2 + documentUpload.fileData.size(); // plus 2 for the plugin doc and annotations
            double[] weights = new double[(int)totalWeight];
            weights[0] = xmlElementStream.getCharacterCount(ProgressListener.EMPTY);
            weights[1] = pluginDocStream.getCharacterCount(ProgressListener.EMPTY);

            int i = 2;
            // Copying into a LinkedHashMap fixes one iteration order for both loops below. The
            // weight at slot i and the handler built at slot i therefore belong to the same file
            // entry.
            Map<String, SizedStream> fileDataInXML = new LinkedHashMap<String, SizedStream>();
            fileDataInXML.putAll(documentUpload.fileData);
            for (Map.Entry<String, SizedStream> fileDataInXMLEntry : fileDataInXML.entrySet()) {
                final SizedStream sizedStream = fileDataInXMLEntry.getValue();
                // sizedStream.size is both this file's weight and, through toDataHandlerAt, the
                // expected length that its progress stream reports against.
                weights[i++] = sizedStream.size;
            }

            // Each listener in the returned list matches the weight at the same index. The handler
            // loops below depend on that index match.
            List<ProgressListener> progressListeners = ProgressListener.createSplitProgress(progressListener, weights);
            // Slots 0 and 1 match the weights set above. Swapping them would pair each XML stream
            // with the other one's character count.
            remoteDocument.setAnnotatedDocumentHandler(toDataHandlerAt(xmlElementStream, weights, progressListeners, 0));
            remoteDocument.setPluginDocumentHandler(toDataHandlerAt(pluginDocStream, weights, progressListeners, 1));

            // Restarts at 2 so that the file handlers take the same slots their sizes were given
            // in the weights loop.
            i = 2;
            List<FileDataHandler> remoteHandlers = remoteDocument.getFileHandlers();
            for (Map.Entry<String, SizedStream> fileDataInXMLEntry : fileDataInXML.entrySet()) {
                FileDataHandler remoteHandler = new FileDataHandler();
                // The map key travels as pathInXml, so the receiver can match each stream to its
                // entry in the document's file data.
                remoteHandler.setPathInXml(fileDataInXMLEntry.getKey());
                remoteHandler.setHandler(toDataHandlerAt(fileDataInXMLEntry.getValue(), weights, progressListeners, i++));
                remoteHandlers.add(remoteHandler);
            }
            // Files already held by the server are sent only as pairs of path and id. They carry
            // no stream and have no progress weight.
            List<FileDataInDatabase> remoteFileDataInDatabase = remoteDocument.getFileDataInDatabase();
            for (Map.Entry<String, Integer> entry : documentUpload.fileDataInDatabase.entrySet()) {
                FileDataInDatabase fileInDb = new FileDataInDatabase();
                fileInDb.setPathInXml(entry.getKey());
                fileInDb.setId(entry.getValue());
                remoteFileDataInDatabase.add(fileInDb);
            }
        }

        // document fields
        for (Map.Entry<DocumentField, List<Object>> entry : documentUpload.indexValues.entrySet()) {
            // Each index field first sends its DocumentField, serialized to XML under the element
            // name documentField. Its values follow in a form chosen by the field's value type.
            DocumentField key = entry.getKey();
            List<DataHandler> docFieldHandlers = remoteDocument.getDocFieldHandlers();
            docFieldHandlers.add(toDataHandler(new XmlElementStream(XMLSerializer.classToXML("documentField", key))));

            // IndexFieldType.forValueType picks the branch. STRING values go through a temporary
            // file, the six other types handled below go into typed lists, and any other type
            // throws IllegalStateException.
            IndexFieldType fieldType = IndexFieldType.forValueType(key.getValueType());
            if(fieldType == IndexFieldType.STRING) {
                // String values are written one after another with writeUTF into a temporary file,
                // which is then sent as a file-backed handler. setSize records how many values
                // were written.
                File dataBuffer = FileUtilities.createTempFile("temp", ".data", true);
                GeneiousObjectOutputStream oos = new GeneiousObjectOutputStream(new BufferedOutputStream(new FileOutputStream(dataBuffer)), 10);
                for(Object value : entry.getValue()) {
                    oos.writeUTF(value.toString());
                }
                // Closing flushes the buffered stream before the file is given to FileDataSource.
                // Without it, the data sent could be incomplete.
                oos.close();

                StringIndexValues remoteValues = new StringIndexValues();
                remoteValues.setCode(key.getCode());
                remoteValues.setSerializedValues(new DataHandler(new FileDataSource(dataBuffer)));
                remoteValues.setSize(entry.getValue().size());

                remoteDocument.getStringIndexValues().add(remoteValues);
            } else {
                // values receives the converted entries, and collection is the stub's list of the
                // same type that the filled values object joins.
                ListBackedIndexValues values;
                List collection;
                if(fieldType == IndexFieldType.BOOLEAN) {
                    values = new BooleanIndexValues();
                    collection = remoteDocument.getBooleanIndexValues();
                } else if(fieldType == IndexFieldType.DATE) {
                    values = new DateIndexValues();
                    collection = remoteDocument.getDateIndexValues();
                } else if(fieldType == IndexFieldType.DOUBLE) {
                    values = new DoubleIndexValues();
                    collection = remoteDocument.getDoubleIndexValues();
                } else if(fieldType == IndexFieldType.FLOAT) {
                    values = new FloatIndexValues();
                    collection = remoteDocument.getFloatIndexValues();
                } else if(fieldType == IndexFieldType.INTEGER) {
                    values = new IntegerIndexValues();
                    collection = remoteDocument.getIntegerIndexValues();
                } else if(fieldType == IndexFieldType.LONG) {
                    values = new LongIndexValues();
                    collection = remoteDocument.getLongIndexValues();
                } else {
                    throw new IllegalStateException("Unsupported field type");
                }
                // The field code identifies which index the values belong to. String values set
                // the same code in their own branch.
                values.setCode(key.getCode());
                for (Object value : entry.getValue()) {
                    // IndexValueConverter.toIndexValue turns each raw value into the form required
                    // for its field type, in list order.
                    values.getValues().add(IndexValueConverter.toIndexValue(fieldType, key, value));
                }
                collection.add(values);
            }
        }
        return remoteDocument;
    }

    /**
     * Wraps the stream at one split index in a ProgressInputStream. It uses that index's listener
     * and that index's weight, cast to long, as the expected length; for example, a weight of
     * 1000.0 becomes 1000.
     */
    private static DataHandler toDataHandlerAt(InputStream in, double[] weights, List<ProgressListener> progressListeners, int index) {
        return toDataHandler(new ProgressInputStream(progressListeners.get(index), in, (long) weights[index]));
    }

    /**
     * Marks the handler as plain binary data and wraps the stream in an InputStreamDataSource, so
     * the stub can send it as an attachment.
     */
    @XmlMimeType("application/octet-stream")
    private static DataHandler toDataHandler(InputStream in) {
        return new DataHandler(new InputStreamDataSource(in));
    }

    
    /**
     * Streams the element through XmlElementStream to the server under forDocument and key. The
     * finally block closes the stream whether the call succeeds or fails, and attemptClose is
     * given null if the constructor threw.
     */
    public void saveAdditionalXml(URN forDocument, String key, Element xml, int action) throws DatabaseServiceException {
        XmlElementStream stream = null;
        try {
            stream = new XmlElementStream(xml);
            webService.saveAdditionalXml(forDocument.toString(), key, toDataHandler(stream));
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch(RemoteDatabaseException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        } finally {
            GeneralUtilities.attemptClose(stream);
        }
    }

    
    /**
     * Returns null when the server has nothing under that key. Otherwise it pairs the size
     * reported by the server with the open stream. The caller then owns the stream and must close
     * it.
     */
    public SizedStream getAdditionalXml(URN forDocument, String key, ProgressListener progressListener, int action) throws DatabaseServiceException {
        try {
            RemoteStreamHandler streamHandler = webService.getAdditionalXml(forDocument.toString(), key);
            if(streamHandler == null) {
                return null;
            }

            DataHandler handler = streamHandler.getHandler();
            InputStream in;
            if(handler instanceof StreamingDataHandler) {
                in = ((StreamingDataHandler)handler).readOnce();
            } else {
                in = handler.getInputStream();
            }
            return new SizedStream(streamHandler.getSize(), in);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch(RemoteDatabaseException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        }
    }

    
    /**
     * Returns the server's list as it is, with no copying or conversion.
     */
    public List<String> getAdditionalXmlKeys(ProgressListener progressListener, int action) throws DatabaseServiceException {
        try {
            return webService.getAdditionalXmlKeys();
        } catch(RemoteDatabaseException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        }
    }

    
    /**
     * Deletes the additional XML stored for forDocument under key with a single stub call.
     */
    public void deleteAdditionalXml(URN forDocument, String key, int action) throws DatabaseServiceException {
        try {
            webService.deleteAdditionalXml(forDocument.toString(), key);
        } catch(RemoteDatabaseException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        }
    }

    
    /**
     * The name is generated by the server, so asking here keeps it unique across clients of the
     * same database.
     */
    public String getNewHiddenElementName() throws DatabaseServiceException {
        try {
            return webService.getNewHiddenElementName();
        } catch(RemoteDatabaseException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        }
    }

    
   /**
    * Returns the server's millisecond modification time as a Timestamp. The XML stream is closed
    * after the call in every case.
    */
   public Timestamp updateSpecialElement(int folderId, Element element, String elementName) throws DatabaseServiceException {
       XmlElementStream stream = null;
       try {
            stream = new XmlElementStream(element);
            return new Timestamp(webService.updateSpecialElementInDatabase(folderId, toDataHandler(stream), elementName));
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch(RemoteDatabaseException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        } finally {
            GeneralUtilities.attemptClose(stream);
        }
   }


    
    /**
     * Works like updateSpecialElement, but the stub takes the element name before the data.
     * progressListener is not wrapped around this stream.
     */
    public Timestamp addHiddenSpecialElement(int folderId, String elementName, Element element, ProgressListener progressListener) throws DatabaseServiceException {
       XmlElementStream stream = null;
       try {
            stream = new XmlElementStream(element);
            return new Timestamp(webService.addHiddenSpecialToDatabase(folderId, elementName, toDataHandler(stream)));
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch(RemoteDatabaseException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        } finally {
            GeneralUtilities.attemptClose(stream);
        }
    }

    
    /**
     * Copies the server's names into an array of the same size. An empty list yields an empty
     * array.
     */
    public String[] getSpecialElementNames(int folderId) throws DatabaseServiceException {
        try {
            List<String> names = webService.getNamesOfSpecialElements(folderId);
            return names.toArray(new String[names.size()]);
        } catch(RemoteDatabaseException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        }
    }


    
    /**
     * Returns the raw stream, or null when the server has no element with that name. The caller
     * owns the stream and must close it.
     */
    public InputStream getSpecialElement(int folderId, String name) throws DatabaseServiceException {
        try {
            DataHandler handler = webService.getSpecialElementFromDatabase(folderId, name);
            if(handler == null) {
                return null;
            }
            if(handler instanceof StreamingDataHandler) {
                return ((StreamingDataHandler)handler).readOnce();
            } else {
                return handler.getInputStream();
            }
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch(RemoteDatabaseException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        }
    }

    
    /**
     * Returns the server's boolean as it is.
     */
    public boolean removeSpecialElement(int folderId, String name) throws DatabaseServiceException {
        try {
            return webService.removeSpecialElementFromDatabase(folderId, name);
        } catch(RemoteDatabaseException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        }
    }

    
   /**
    * A null from the server means the folder has no view document, and null is returned. A
    * malformed string raises DatabaseServiceException.
    */
   public URN getFolderViewDocument(int folderId) throws DatabaseServiceException {
       try {
           String urnString = webService.getFolderViewDocumentUrn(folderId);
           if(urnString == null) {
               return null;
           }
           return new URN(urnString);  
       } catch(MalformedURNException e) {
           throw new DatabaseServiceException(e, e.getMessage(), false);
       } catch(RemoteDatabaseException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        }
    }

    
   /**
    * Sends the new view document's URN as a string. The progress listener is not updated here.
    */
   public void setFolderViewDocument(int folderId, URN newFolderViewUrn, ProgressListener progressListener) throws DatabaseServiceException {
       try {
           webService.setFolderViewDocument(folderId, newFolderViewUrn.toString());
       } catch(RemoteDatabaseException e) {
           throw errorTranslator.getDatabaseServiceException(e);
       } catch(WebServiceException e) {
           throw errorTranslator.getDatabaseServiceException(e);
       }
   }

    
   /**
    * The id comes from the server, so ids stay distinct across clients.
    */
   public int getNewDocId() throws DatabaseServiceException {
       try {
           return webService.getNewDocId();
       } catch(RemoteDatabaseException e) {
           throw errorTranslator.getDatabaseServiceException(e);
       } catch(WebServiceException e) {
           throw errorTranslator.getDatabaseServiceException(e);
       }
    }

    
   /**
    * Follows the same upload path as saveDocument, adding placeInFolder and mapping a negative
    * server timestamp to null instead of a Timestamp. For example, -1 returns null, while 0 would
    * give the epoch. The finally block closes the upload streams in every case.
    */
   public Timestamp addNewDocument(int folderId, int placeInFolder, DocumentUpload documentUpload, ProgressListener progressListener, int action) throws DatabaseServiceException {
       RemoteAnnotatedPluginDocument annotatedDoc = null;
       try {
           annotatedDoc = toRemoteDocument(documentUpload,
                   ProgressListener.createSplitProgress(progressListener, new double[]{0.7, 0.3}).get(0));

           long timestamp = webService.addNewDocumentToDatabase(folderId, placeInFolder, annotatedDoc);
           if(timestamp < 0) {
               return null;
           }
           return new Timestamp(timestamp);
       } catch (IOException e) {
           throw new DatabaseServiceException(e, e.getMessage(), false);
       } catch (RemoteDatabaseException e) {
           throw errorTranslator.getDatabaseServiceException(e);
       } catch(WebServiceException e) {
           throw errorTranslator.getDatabaseServiceException(e);
       } finally {
           closeDocumentStreams(annotatedDoc);
       }
    }

    /**
     * Asks the annotated handler, the optional plugin handler and each file handler for its
     * stream, then closes every stream it gathered. Each group has its own catch, so an
     * IOException in one group skips only the rest of that group.
     */
    private void closeDocumentStreams(RemoteAnnotatedPluginDocument remoteDocument) {
        if(remoteDocument == null) {
            return;
        }
        
        // Streams are gathered first and closed afterwards, so a failure to obtain one stream does
        // not keep earlier ones from being closed.
        List<InputStream> closeables = new ArrayList<InputStream>();
        try {
            DataHandler annotatedDocumentHandler = remoteDocument.getAnnotatedDocumentHandler();
            if(annotatedDocumentHandler instanceof StreamingDataHandler) {
                closeables.add(((StreamingDataHandler)annotatedDocumentHandler).readOnce());
            } else {
                closeables.add(annotatedDocumentHandler.getInputStream());
            }
        } catch (IOException e) {}
        try {
            DataHandler pluginDocumentHandler = remoteDocument.getPluginDocumentHandler();
            if(pluginDocumentHandler != null) {
                if(pluginDocumentHandler instanceof StreamingDataHandler) {
                    closeables.add(((StreamingDataHandler)pluginDocumentHandler).readOnce());
                } else {
                    closeables.add(pluginDocumentHandler.getInputStream());
                }
            }
        } catch (IOException e) {}
        try {
            List<FileDataHandler> fileHandlers = remoteDocument.getFileHandlers();
            for (FileDataHandler handler : fileHandlers) {
                DataHandler dataHandler = handler.getHandler();
                if(dataHandler instanceof StreamingDataHandler) {
                    closeables.add(((StreamingDataHandler)dataHandler).readOnce());
                } else {
                    closeables.add(dataHandler.getInputStream());
                }
            }
        } catch (IOException e) {}

        for (InputStream closeable : closeables) {
            GeneralUtilities.attemptClose(closeable);
        }
    }

    
   /**
    * Groups the given URNs by folder id as reported by the server. If the server repeats a folder
    * id, the later entry replaces the earlier one in the HashMap.
    */
   public Map<Integer, List<URN>> getFolderIdsOfDocuments(List<URN> urns) throws DatabaseServiceException {
       try {
           Map<Integer, List<URN>> toReturn = new HashMap<Integer, List<URN>>();
           for(UrnsToFolderId entry : webService.getFolderIdsOfDocumentUrns(toUrnStrings(urns))) {
               toReturn.put(entry.getFolderId(), toUrns(entry.getUrnStrings()));
           }
            return toReturn;
        } catch(MalformedURNException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch(RemoteDatabaseException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        }
    }


    
   /**
    * The query travels as an XML string built by XMLSerializer under the element name query.
    * Folders and edit URNs go as lists, and the matching URN strings are parsed back in server
    * order.
    */
   public List<URN> getDocumentUrnsMatchingQuery(List<Integer> folders, URN[] documentEditsUrns, final Query queryToMatch, Cancelable cancelWatcher) throws DatabaseServiceException {
       try {
            final String queryString = XmlFormat.getOutputter().outputString(XMLSerializer.classToXML("query", queryToMatch));

           return toUrns(webService.getUrnsForDocumentsFromFoldersMatchingQuery(folders, toUrnStrings(Arrays.asList(documentEditsUrns)), queryString));
        } catch(MalformedURNException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch(RemoteDatabaseException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        }
    }

    
    /**
     * Maps each search field's code to its XML description, kept as a string. If a code repeats,
     * the last entry wins.
     */
    public Map<String, String> getSearchFields() throws DatabaseServiceException {
        try {
            List<RemoteSearchField> data = webService.getSearchFieldsFromDatabase();
            Map<String, String> toReturn = new HashMap<String, String>(data.size());
            for(RemoteSearchField field : data) {
                toReturn.put(field.getCode(), field.getFieldXml());
            }
            return toReturn;
        } catch(RemoteDatabaseException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        }
    }

    
    /**
     * Copies folderIds into an ArrayList because the stub takes a list. A folder missing from the
     * reply is simply absent from the map, not mapped to zero.
     */
    public Map<Integer, Integer> getReadCounts(Collection<Integer> folderIds, int actionId) throws DatabaseServiceException {
        try {
            List<RemoteCountForFolder> data = webService.getReadCount(new ArrayList<Integer>(folderIds));
            Map<Integer, Integer> toReturn = new HashMap<Integer, Integer>(data.size());
            for(RemoteCountForFolder countForFolder : data) {
                toReturn.put(countForFolder.getFolderId(), countForFolder.getCount());
            }
            return toReturn;
        } catch(RemoteDatabaseException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        }
    }

    
   /**
    * Follows the same pattern as getReadCounts but asks for document counts. Folder ids not
    * returned by the server have no key in the map.
    */
   public Map<Integer, Integer> getFolderDocumentCounts(Collection<Integer> folderIds) throws DatabaseServiceException {
       try {
            final List<RemoteCountForFolder> d = webService.getFolderDocumentCount(new ArrayList<Integer>(folderIds));
            Map<Integer, Integer> toReturn = new HashMap<Integer, Integer>(d.size());
            for(RemoteCountForFolder entry : d) {
                toReturn.put(entry.getFolderId(), entry.getCount());
            }
            return toReturn;
        } catch(RemoteDatabaseException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        }
    }

    
   /**
    * Builds one FolderRow per server row, copying ids, name, hidden flag and group, and converting
    * the retrieved time from milliseconds.
    */
   public List<FolderRow> getCurrentFolders(int site) throws DatabaseServiceException {
       try {
            List<RemoteFolderRow> data = webService.getCurrentFolderDetails();
            List<FolderRow> toReturn = new ArrayList<FolderRow>(data.size());
            for(RemoteFolderRow row : data) {
                toReturn.add(new FolderRow(row.getFolderId(), row.getParentFolderId(), row.getName(), row.isHidden(), row.getGroupId(), new Timestamp(row.getRetrievedTimestamp())));
            }
            return toReturn;
        } catch(RemoteDatabaseException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        }
    }

    
    /**
     * Each entry keeps the document's id and URN, and its millisecond timestamp becomes a
     * Timestamp.
     */
    public List<DocumentTimestamp> getDocumentTimestamps(int folderId) throws DatabaseServiceException {
        try {
            final List<RemoteDocumentTimestamp> documents = webService.getDocumentTimestampsForFolder(folderId);
            List<DocumentTimestamp> toReturn = new ArrayList<DocumentTimestamp>(documents.size());
            for(RemoteDocumentTimestamp doc : documents) {
                toReturn.add(new DocumentTimestamp(doc.getId(), doc.getUrn(), new Timestamp(doc.getTimestamp())));
            }
            return toReturn;
        } catch(RemoteDatabaseException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        }
    }

    
   /**
    * Converts each special element's folder id, millisecond modification time and name into an
    * ElementTimestamp for a single folder.
    */
   public List<ElementTimestamp> getSpecialElementTimestamps(int folderId) throws DatabaseServiceException {
       final List<ElementTimestamp> toReturn;
       try {
           toReturn = new ArrayList<ElementTimestamp>();
           List<RemoteElementTimestamp> user = webService.getSpecialElementTimestampsForFolder(folderId);
           for(RemoteElementTimestamp entry : user) {
               toReturn.add(new ElementTimestamp(entry.getFolderId(), new Timestamp(entry.getModified()), entry.getName()));
           }
           return toReturn;
        } catch(RemoteDatabaseException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        }
    }


    /**
     * Does the same conversion as getSpecialElementTimestamps, but across all folders in one call.
     */
    public List<ElementTimestamp> getAllSpecialElementTimestamps() throws DatabaseServiceException {
        final List<ElementTimestamp> toReturn;
        try {
            toReturn = new ArrayList<ElementTimestamp>();
            List<RemoteElementTimestamp> user = webService.getAllSpecialElementTimestamps();
            for(RemoteElementTimestamp entry : user) {
                toReturn.add(new ElementTimestamp(entry.getFolderId(), new Timestamp(entry.getModified()), entry.getName()));
            }
            return toReturn;
        } catch(RemoteDatabaseException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        }
    }


    
    /**
     * Fetches the whole subtree under folderId in one call and converts it through toFolderTree.
     */
    public FolderTree getFolderTree(int folderId) throws DatabaseServiceException {
        try {
            return toFolderTree(webService.retrieveFolderTreeInformation(folderId));
        } catch(RemoteDatabaseException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        }
    }

    /**
     * Recurses depth-first, converting children before building their parent, so the recursion
     * depth equals the tree's depth. A leaf yields an empty child list.
     */
    private static FolderTree toFolderTree(RemoteFolderTree tree) {
        List<FolderTree> treeChildren = new ArrayList<FolderTree>(tree.getChildren().size());
        for (RemoteFolderTree child: tree.getChildren()) {
            treeChildren.add(toFolderTree(child));
        }
        return new FolderTree(toFolderInfo(tree.getRoot()), treeChildren);
    }

    
    /**
     * Pairs the plugin element stream for entityName with the size reported by the server. The
     * caller owns the stream.
     */
    public SizedStream getPluginElementStream(String entityName) throws DatabaseServiceException {
        try {
            RemoteStreamHandler remoteStream = webService.getPluginElementStream(entityName);
            DataHandler dataHandler = remoteStream.getHandler();
            InputStream docStream;
            if(dataHandler instanceof StreamingDataHandler) {
                docStream = ((StreamingDataHandler)dataHandler).readOnce();
            } else {
                docStream = dataHandler.getInputStream();
            }

            return new SizedStream(remoteStream.getSize(), docStream);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch(RemoteDatabaseException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        }
    }

    
    /**
     * Sends the ids and returns the server's list of ids unchanged.
     */
    public List<Integer> markFileIdsAsNeeded(List<Integer> fileIds) throws DatabaseServiceException {
        try {
            return webService.markFileIdsAsNeeded(fileIds);
        } catch(RemoteDatabaseException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        }
    }

    
    /**
     * Returns null when the server has no data for fileId. Otherwise it returns the stream with
     * its size, and the caller must close it.
     */
    public SizedStream getFileDataStream(int fileId) throws DatabaseServiceException {
        try {
            RemoteStreamHandler streamHandler = webService.getFileDataInputStream(fileId);
            if(streamHandler == null) {
                return null;
            }
            DataHandler handler = streamHandler.getHandler();
            InputStream in;
            if(handler instanceof StreamingDataHandler) {
                in = ((StreamingDataHandler)handler).readOnce();
            } else {
                in = handler.getInputStream();
            }

            return new SizedStream(streamHandler.getSize(), in);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch(RemoteDatabaseException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        }
    }

    
    /**
     * Requires a StreamingDataHandler reply, because moveTo writes the attachment straight into
     * destinationFile; any other handler type throws IllegalStateException. A null reply returns
     * without touching the file.
     */
    public void downloadFileData(int fileId, File destinationFile) throws DatabaseServiceException {
        try {
            RemoteStreamHandler streamHandler = webService.getFileDataInputStream(fileId);
            if(streamHandler == null) {
                return;
            }
            DataHandler handler = streamHandler.getHandler();
            if(!(handler instanceof StreamingDataHandler)) {
                throw new IllegalStateException("Should be using StreamingDataHandler");
            }
            StreamingDataHandler streamingHandler = (StreamingDataHandler)handler;
            
            streamingHandler.moveTo(destinationFile);
            // Closing after moveTo releases the handler's resources once the data is in place.
            streamingHandler.close();
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch(RemoteDatabaseException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        } catch(WebServiceException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        }
    }

    
    /**
     * A failure is logged at INFO and swallowed, so logout never throws to its caller.
     */
    public void logout() {
        try {
            webService.logout();
        } catch(WebServiceException e) {
            Logger.getLogger(ServerDatabasePlugin.class.getName()).log(Level.INFO, "Failed to log out from database server", e);
        }
    }

    
    /**
     * Forwards both flags to the server in one call.
     */
    public void setStoreFileDataLocally(boolean storeLocally, boolean removeFromServer) throws DatabaseServiceException {
        try {
            webService.setStoreFileDataLocally(storeLocally, removeFromServer);
        } catch(RemoteDatabaseException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        }
    }

    
    /**
     * Looks up one metadata property on the server and returns its value as given.
     */
    public String getMetadataPropertyValue(String propertyKey) throws DatabaseServiceException {
        try {
            return webService.getMetadataPropertyValue(propertyKey);
        } catch(RemoteDatabaseException e) {
            throw errorTranslator.getDatabaseServiceException(e);
        }
    }
}
