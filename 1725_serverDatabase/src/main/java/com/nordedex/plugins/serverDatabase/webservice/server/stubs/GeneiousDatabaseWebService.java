/*
 * Declares the SOAP contract through which a client proxy or a server endpoint exchanges calls for
 * a remote document database: folders, documents, special elements, additional XML data, users,
 * groups, roles, properties and version queries. Each operation is a document/literal wrapped
 * exchange, and its request and response elements share one target namespace. Those elements are
 * carried by the wrapper bean classes named in each @RequestWrapper and @ResponseWrapper.
 * Parameters travel as unqualified elements arg0, arg1 and so on in declaration order, and every
 * non-void result travels in an unqualified element named return. All but six operations declare
 * RemoteDatabaseException as their checked fault; the three version calls, getUsername, login and
 * logout declare none.
 */
package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "GeneiousDatabaseWebService")
@XmlSeeAlso({ObjectFactory.class})
public interface GeneiousDatabaseWebService {

    // Sends a user id, a group id and a list of RemoteRoleEntry values as arg0 to arg2. The method
    // is void but not @Oneway, so the caller still blocks until an empty editUserResponse element
    // or a fault arrives. Under the default JAXB list mapping, an empty roleEntries list and a
    // null one both marshal to zero arg2 elements, so the receiving side cannot tell them apart.
    @WebMethod
    @RequestWrapper(localName = "editUser", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.EditUser")
    @ResponseWrapper(localName = "editUserResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.EditUserResponse")
    public void editUser(
        @WebParam(name = "arg0", targetNamespace = "")
        int userId,
        @WebParam(name = "arg1", targetNamespace = "")
        int groupId,
        @WebParam(name = "arg2", targetNamespace = "")
        java.util.List<RemoteRoleEntry> roleEntries
    ) throws RemoteDatabaseException;

    // Takes no arguments and returns a string in the return element. Because no checked fault is
    // declared, a server-side failure reaches a JAX-WS client as a runtime SOAPFaultException or
    // WebServiceException, not as RemoteDatabaseException. Callers that catch only the checked
    // type will not see it. The order of the annotations on these methods has no effect on the
    // mapping.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getMinimumSupportedVersionOfGeneious", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetMinimumSupportedVersionOfGeneious")
    @WebMethod
    @ResponseWrapper(localName = "getMinimumSupportedVersionOfGeneiousResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetMinimumSupportedVersionOfGeneiousResponse")
    public java.lang.String getMinimumSupportedVersionOfGeneious();

    // Has the same shape as the call above: no arguments, a string in return and no declared
    // checked fault. Nothing in the contract fixes the format of the returned string.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getServerVersion", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetServerVersion")
    @WebMethod
    @ResponseWrapper(localName = "getServerVersionResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetServerVersionResponse")
    public java.lang.String getServerVersion();

    // This is the third argument-free version query. It returns a string and declares no checked
    // fault, so failures surface only as runtime web-service exceptions.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getGeneiousCoreVersion", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetGeneiousCoreVersion")
    @WebMethod
    @ResponseWrapper(localName = "getGeneiousCoreVersionResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetGeneiousCoreVersionResponse")
    public java.lang.String getGeneiousCoreVersion();

    // Sends a urn string, an xmlName string and a DataHandler. JAXB maps the DataHandler to
    // base64Binary content, which the runtime may send as an MTOM attachment when MTOM is enabled
    // on the binding. The primitive long result always comes back in return. It can never be null,
    // so it carries no "no value" signal of its own.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "saveAdditionalXml", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SaveAdditionalXml")
    @WebMethod
    @ResponseWrapper(localName = "saveAdditionalXmlResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SaveAdditionalXmlResponse")
    public long saveAdditionalXml(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String urn,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String xmlName,
        @WebParam(name = "arg2", targetNamespace = "")
        javax.activation.DataHandler data
    ) throws RemoteDatabaseException;

    // Bulk counterpart of saveAdditionalXml. It takes a urn, a list of RemoteStreamHandlerWithId
    // entries, an int folderId and a user string. Wire names are positional (arg0 to arg3), so
    // reordering these Java parameters would silently change which element carries which value for
    // any peer built against the current order. The result is a single long, not one value per
    // stream.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "saveBatchAdditionalXml", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SaveBatchAdditionalXml")
    @WebMethod
    @ResponseWrapper(localName = "saveBatchAdditionalXmlResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SaveBatchAdditionalXmlResponse")
    public long saveBatchAdditionalXml(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String urn,
        @WebParam(name = "arg1", targetNamespace = "")
        java.util.List<RemoteStreamHandlerWithId> streams,
        @WebParam(name = "arg2", targetNamespace = "")
        int folderId,
        @WebParam(name = "arg3", targetNamespace = "")
        java.lang.String user
    ) throws RemoteDatabaseException;

    // Looks up one entry by the same urn and xmlName pair that saveAdditionalXml and
    // deleteAdditionalXml take. The result is a RemoteStreamHandler rather than a raw DataHandler.
    // Under default wrapped mapping, a null result is sent as an absent return element and
    // unmarshals back to null.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getAdditionalXml", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetAdditionalXml")
    @WebMethod
    @ResponseWrapper(localName = "getAdditionalXmlResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetAdditionalXmlResponse")
    public RemoteStreamHandler getAdditionalXml(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String urn,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String xmlName
    ) throws RemoteDatabaseException;

    // Takes a urn, a list of names, a folderId and a user, in the same order as
    // saveBatchAdditionalXml. The list result travels as repeated return elements, one per
    // RemoteStreamHandlerWithId.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getBatchAdditionalXml", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetBatchAdditionalXml")
    @WebMethod
    @ResponseWrapper(localName = "getBatchAdditionalXmlResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetBatchAdditionalXmlResponse")
    public java.util.List<RemoteStreamHandlerWithId> getBatchAdditionalXml(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String urn,
        @WebParam(name = "arg1", targetNamespace = "")
        java.util.List<java.lang.String> xmlNames,
        @WebParam(name = "arg2", targetNamespace = "")
        int folderId,
        @WebParam(name = "arg3", targetNamespace = "")
        java.lang.String user
    ) throws RemoteDatabaseException;

    // Has a request shape identical to getBatchAdditionalXml: urn, name list, folderId and user.
    // The only difference is that the reply is one RemoteAdditionalXml object instead of a list,
    // so the two operations cannot share a response wrapper class.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getBatchAdditionalXmlWithTimestamp", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetBatchAdditionalXmlWithTimestamp")
    @WebMethod
    @ResponseWrapper(localName = "getBatchAdditionalXmlWithTimestampResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetBatchAdditionalXmlWithTimestampResponse")
    public RemoteAdditionalXml getBatchAdditionalXmlWithTimestamp(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String urn,
        @WebParam(name = "arg1", targetNamespace = "")
        java.util.List<java.lang.String> xmlNames,
        @WebParam(name = "arg2", targetNamespace = "")
        int folderId,
        @WebParam(name = "arg3", targetNamespace = "")
        java.lang.String user
    ) throws RemoteDatabaseException;

    // Takes no arguments and returns a list of strings as repeated return elements. Under the
    // default JAXB list mapping, an empty result and a null result look the same on the wire.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getAdditionalXmlKeys", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetAdditionalXmlKeys")
    @WebMethod
    @ResponseWrapper(localName = "getAdditionalXmlKeysResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetAdditionalXmlKeysResponse")
    public java.util.List<java.lang.String> getAdditionalXmlKeys() throws RemoteDatabaseException;

    // Puts folderId before urn, the reverse of the urn-first order used by the other
    // additional-XML calls. Because the two parameters are int and String, the compiler rejects a
    // swapped call, but any wrapper class or peer must keep folderId at arg0 and urn at arg1.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getPotentialAdditionalXmlKeys", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetPotentialAdditionalXmlKeys")
    @WebMethod
    @ResponseWrapper(localName = "getPotentialAdditionalXmlKeysResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetPotentialAdditionalXmlKeysResponse")
    public java.util.List<java.lang.String> getPotentialAdditionalXmlKeys(
        @WebParam(name = "arg0", targetNamespace = "")
        int folderId,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String urn
    ) throws RemoteDatabaseException;

    // Takes the same urn and xmlName pair as saveAdditionalXml and getAdditionalXml. The call is
    // void yet still request-response, so the caller waits for an empty
    // deleteAdditionalXmlResponse element or a RemoteDatabaseException fault.
    @WebMethod
    @RequestWrapper(localName = "deleteAdditionalXml", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.DeleteAdditionalXml")
    @ResponseWrapper(localName = "deleteAdditionalXmlResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.DeleteAdditionalXmlResponse")
    public void deleteAdditionalXml(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String urn,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String xmlName
    ) throws RemoteDatabaseException;

    // Takes no arguments and returns one string. It is the only argument-free string call in the
    // special-element group that declares RemoteDatabaseException.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getNewHiddenElementName", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetNewHiddenElementName")
    @WebMethod
    @ResponseWrapper(localName = "getNewHiddenElementNameResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetNewHiddenElementNameResponse")
    public java.lang.String getNewHiddenElementName() throws RemoteDatabaseException;

    // The argument order is folderId, data, name. addHiddenSpecialToDatabase below uses folderId,
    // name, data, so the DataHandler sits at arg1 here and at arg2 there. The wrapper classes for
    // the two operations must follow their own orders. The differing Java types keep call sites
    // from mixing them up at compile time. The result is a primitive long.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "updateSpecialElementInDatabase", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.UpdateSpecialElementInDatabase")
    @WebMethod
    @ResponseWrapper(localName = "updateSpecialElementInDatabaseResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.UpdateSpecialElementInDatabaseResponse")
    public long updateSpecialElementInDatabase(
        @WebParam(name = "arg0", targetNamespace = "")
        int folderId,
        @WebParam(name = "arg1", targetNamespace = "")
        javax.activation.DataHandler data,
        @WebParam(name = "arg2", targetNamespace = "")
        java.lang.String name
    ) throws RemoteDatabaseException;

    // Takes folderId, a name and a DataHandler payload, and returns a primitive long. The binary
    // payload is sent as base64Binary, or as an MTOM attachment when the binding enables MTOM.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "addHiddenSpecialToDatabase", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.AddHiddenSpecialToDatabase")
    @WebMethod
    @ResponseWrapper(localName = "addHiddenSpecialToDatabaseResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.AddHiddenSpecialToDatabaseResponse")
    public long addHiddenSpecialToDatabase(
        @WebParam(name = "arg0", targetNamespace = "")
        int folderId,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String name,
        @WebParam(name = "arg2", targetNamespace = "")
        javax.activation.DataHandler data
    ) throws RemoteDatabaseException;

    // Takes one int folderId and returns a list of strings. A primitive int parameter is always
    // present on the wire, so a folder id cannot be omitted.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getNamesOfSpecialElements", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetNamesOfSpecialElements")
    @WebMethod
    @ResponseWrapper(localName = "getNamesOfSpecialElementsResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetNamesOfSpecialElementsResponse")
    public java.util.List<java.lang.String> getNamesOfSpecialElements(
        @WebParam(name = "arg0", targetNamespace = "")
        int folderId
    ) throws RemoteDatabaseException;

    // Looks up content by the folderId and name pair also used by the update, add and remove
    // special-element calls. Unlike getAdditionalXml, the result is a bare DataHandler rather than
    // a RemoteStreamHandler, so callers read the bytes directly from it.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getSpecialElementFromDatabase", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetSpecialElementFromDatabase")
    @WebMethod
    @ResponseWrapper(localName = "getSpecialElementFromDatabaseResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetSpecialElementFromDatabaseResponse")
    public javax.activation.DataHandler getSpecialElementFromDatabase(
        @WebParam(name = "arg0", targetNamespace = "")
        int folderId,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String name
    ) throws RemoteDatabaseException;

    // Takes the same folderId and name pair as getSpecialElementFromDatabase. The result is a
    // primitive boolean, so it is always either true or false and never absent. Failures travel as
    // RemoteDatabaseException rather than through the boolean.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "removeSpecialElementFromDatabase", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoveSpecialElementFromDatabase")
    @WebMethod
    @ResponseWrapper(localName = "removeSpecialElementFromDatabaseResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoveSpecialElementFromDatabaseResponse")
    public boolean removeSpecialElementFromDatabase(
        @WebParam(name = "arg0", targetNamespace = "")
        int folderId,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String name
    ) throws RemoteDatabaseException;

    // Takes one int folderId and returns a string. It pairs with setFolderViewDocument below,
    // which takes a folderId and a urn string.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getFolderViewDocumentUrn", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetFolderViewDocumentUrn")
    @WebMethod
    @ResponseWrapper(localName = "getFolderViewDocumentUrnResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetFolderViewDocumentUrnResponse")
    public java.lang.String getFolderViewDocumentUrn(
        @WebParam(name = "arg0", targetNamespace = "")
        int folderId
    ) throws RemoteDatabaseException;

    // Sends folderId as arg0 and urn as arg1. The call is void but request-response, so the caller
    // learns of failure only through a RemoteDatabaseException fault.
    @WebMethod
    @RequestWrapper(localName = "setFolderViewDocument", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SetFolderViewDocument")
    @ResponseWrapper(localName = "setFolderViewDocumentResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SetFolderViewDocumentResponse")
    public void setFolderViewDocument(
        @WebParam(name = "arg0", targetNamespace = "")
        int folderId,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String urn
    ) throws RemoteDatabaseException;

    // Takes no arguments and returns a primitive int.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getNewDocId", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetNewDocId")
    @WebMethod
    @ResponseWrapper(localName = "getNewDocIdResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetNewDocIdResponse")
    public int getNewDocId() throws RemoteDatabaseException;

    // Sends an int folderId, an int documentId and a RemoteAnnotatedPluginDocument. The two
    // leading ints share a type, so swapping them at a call site compiles but changes the meaning
    // on the wire. The document type is written fully qualified here, but it is the same class
    // used unqualified in saveDocumentInDatabase.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "addNewDocumentToDatabase", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.AddNewDocumentToDatabase")
    @WebMethod
    @ResponseWrapper(localName = "addNewDocumentToDatabaseResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.AddNewDocumentToDatabaseResponse")
    public long addNewDocumentToDatabase(
        @WebParam(name = "arg0", targetNamespace = "")
        int folderId,
        @WebParam(name = "arg1", targetNamespace = "")
        int documentId,
        @WebParam(name = "arg2", targetNamespace = "")
        com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteAnnotatedPluginDocument document
    ) throws RemoteDatabaseException;

    // Maps a list of urn strings to a list of UrnsToFolderId entries. The same UrnsToFolderId type
    // is the third argument of deleteChildFolderFromDatabase, so entries returned here fit that
    // parameter's type directly.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getFolderIdsOfDocumentUrns", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetFolderIdsOfDocumentUrns")
    @WebMethod
    @ResponseWrapper(localName = "getFolderIdsOfDocumentUrnsResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetFolderIdsOfDocumentUrnsResponse")
    public java.util.List<UrnsToFolderId> getFolderIdsOfDocumentUrns(
        @WebParam(name = "arg0", targetNamespace = "")
        java.util.List<java.lang.String> urns
    ) throws RemoteDatabaseException;

    // Sends a list of Integer folder ids, a list of string field codes and a query string, and
    // returns a list of strings. Each list marshals as repeated elements under its own argN name,
    // so an empty list and a null list send nothing for that argument.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getUrnsForDocumentsFromFoldersMatchingQuery", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetUrnsForDocumentsFromFoldersMatchingQuery")
    @WebMethod
    @ResponseWrapper(localName = "getUrnsForDocumentsFromFoldersMatchingQueryResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetUrnsForDocumentsFromFoldersMatchingQueryResponse")
    public java.util.List<java.lang.String> getUrnsForDocumentsFromFoldersMatchingQuery(
        @WebParam(name = "arg0", targetNamespace = "")
        java.util.List<java.lang.Integer> folderIds,
        @WebParam(name = "arg1", targetNamespace = "")
        java.util.List<java.lang.String> fieldCodes,
        @WebParam(name = "arg2", targetNamespace = "")
        java.lang.String query
    ) throws RemoteDatabaseException;

    // Takes no arguments and returns a list of RemoteSearchField entries as repeated return
    // elements.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getSearchFieldsFromDatabase", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetSearchFieldsFromDatabase")
    @WebMethod
    @ResponseWrapper(localName = "getSearchFieldsFromDatabaseResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetSearchFieldsFromDatabaseResponse")
    public java.util.List<RemoteSearchField> getSearchFieldsFromDatabase() throws RemoteDatabaseException;

    // Takes a list of Integer folder ids and returns RemoteCountForFolder entries.
    // getFolderDocumentCount has the identical shape, so only the operation name tells the two
    // requests apart on the wire.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getReadCount", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetReadCount")
    @WebMethod
    @ResponseWrapper(localName = "getReadCountResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetReadCountResponse")
    public java.util.List<RemoteCountForFolder> getReadCount(
        @WebParam(name = "arg0", targetNamespace = "")
        java.util.List<java.lang.Integer> folderIds
    ) throws RemoteDatabaseException;

    // Has the same signature as getReadCount: a list of folder ids in and a list of
    // RemoteCountForFolder out. Each is mapped to its own wrapper classes.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getFolderDocumentCount", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetFolderDocumentCount")
    @WebMethod
    @ResponseWrapper(localName = "getFolderDocumentCountResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetFolderDocumentCountResponse")
    public java.util.List<RemoteCountForFolder> getFolderDocumentCount(
        @WebParam(name = "arg0", targetNamespace = "")
        java.util.List<java.lang.Integer> folderIds
    ) throws RemoteDatabaseException;

    // The single argument is a primitive long, so it is always transmitted and cannot be null. The
    // result is a list of RemoteFolderRow entries sent as repeated return elements.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getCurrentFolderDetails", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetCurrentFolderDetails")
    @WebMethod
    @ResponseWrapper(localName = "getCurrentFolderDetailsResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetCurrentFolderDetailsResponse")
    public java.util.List<RemoteFolderRow> getCurrentFolderDetails(
        @WebParam(name = "arg0", targetNamespace = "")
        long timestamp
    ) throws RemoteDatabaseException;

    // folderId is a primitive int and always sent. startDocumentId is a java.lang.Integer, so a
    // caller may pass null, which under default mapping omits arg1 entirely. That makes it the one
    // optional scalar in this group of calls.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getDocumentTimestampsForFolder", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetDocumentTimestampsForFolder")
    @WebMethod
    @ResponseWrapper(localName = "getDocumentTimestampsForFolderResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetDocumentTimestampsForFolderResponse")
    public java.util.List<RemoteDocumentTimestamp> getDocumentTimestampsForFolder(
        @WebParam(name = "arg0", targetNamespace = "")
        int folderId,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.Integer startDocumentId
    ) throws RemoteDatabaseException;

    // Takes one folderId and returns RemoteElementTimestamp entries.
    // getAllSpecialElementTimestamps below returns the same element type without any folder
    // argument.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getSpecialElementTimestampsForFolder", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetSpecialElementTimestampsForFolder")
    @WebMethod
    @ResponseWrapper(localName = "getSpecialElementTimestampsForFolderResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetSpecialElementTimestampsForFolderResponse")
    public java.util.List<RemoteElementTimestamp> getSpecialElementTimestampsForFolder(
        @WebParam(name = "arg0", targetNamespace = "")
        int folderId
    ) throws RemoteDatabaseException;

    // This is the argument-free form of the call above. It returns a list of
    // RemoteElementTimestamp entries and declares RemoteDatabaseException.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getAllSpecialElementTimestamps", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetAllSpecialElementTimestamps")
    @WebMethod
    @ResponseWrapper(localName = "getAllSpecialElementTimestampsResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetAllSpecialElementTimestampsResponse")
    public java.util.List<RemoteElementTimestamp> getAllSpecialElementTimestamps() throws RemoteDatabaseException;

    // Takes one int folderId and returns a single RemoteFolderTree object rather than a list.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "retrieveFolderTreeInformation", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.RetrieveFolderTreeInformation")
    @WebMethod
    @ResponseWrapper(localName = "retrieveFolderTreeInformationResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.RetrieveFolderTreeInformationResponse")
    public RemoteFolderTree retrieveFolderTreeInformation(
        @WebParam(name = "arg0", targetNamespace = "")
        int folderId
    ) throws RemoteDatabaseException;

    // This is one of three lookups that return a RemoteStreamHandler from a single arg0. This one
    // is keyed by a name string; the next two use a urn string and an Integer document id. Since
    // each sends its key as arg0, only the operation name tells the server how to read the key.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getPluginElementStream", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetPluginElementStream")
    @WebMethod
    @ResponseWrapper(localName = "getPluginElementStreamResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetPluginElementStreamResponse")
    public RemoteStreamHandler getPluginElementStream(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String name
    ) throws RemoteDatabaseException;

    // Sends one urn string as arg0 and returns a RemoteStreamHandler. It has the same wire shape
    // as getPluginElementStream and differs only in its operation and wrapper names.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getPluginElementStreamForUrn", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetPluginElementStreamForUrn")
    @WebMethod
    @ResponseWrapper(localName = "getPluginElementStreamForUrnResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetPluginElementStreamForUrnResponse")
    public RemoteStreamHandler getPluginElementStreamForUrn(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String urn
    ) throws RemoteDatabaseException;

    // The documentId parameter is a java.lang.Integer, not an int, so null can be passed and is
    // then omitted from the request under default mapping. The result is a RemoteStreamHandler.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getPluginElementStreamForDocumentId", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetPluginElementStreamForDocumentId")
    @WebMethod
    @ResponseWrapper(localName = "getPluginElementStreamForDocumentIdResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetPluginElementStreamForDocumentIdResponse")
    public RemoteStreamHandler getPluginElementStreamForDocumentId(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.Integer documentId
    ) throws RemoteDatabaseException;

    // Takes a primitive int fileId and returns a RemoteStreamHandler. markFileIdsAsNeeded below
    // also deals in int file ids, as a list.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getFileDataInputStream", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetFileDataInputStream")
    @WebMethod
    @ResponseWrapper(localName = "getFileDataInputStreamResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetFileDataInputStreamResponse")
    public RemoteStreamHandler getFileDataInputStream(
        @WebParam(name = "arg0", targetNamespace = "")
        int fileId
    ) throws RemoteDatabaseException;

    // Takes no arguments, so the request names no user. The result is a list of RemoteGroup
    // entries sent as repeated return elements.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getGroupsUserIsAdminFor", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetGroupsUserIsAdminFor")
    @WebMethod
    @ResponseWrapper(localName = "getGroupsUserIsAdminForResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetGroupsUserIsAdminForResponse")
    public java.util.List<RemoteGroup> getGroupsUserIsAdminFor() throws RemoteDatabaseException;

    // Sends folderId, groupId and a boolean inherit flag. The two ints can be swapped at a call
    // site without a compile error. The result is a list of RemoteIdTimestamp entries rather than
    // void.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "setFolderGroup", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SetFolderGroup")
    @WebMethod
    @ResponseWrapper(localName = "setFolderGroupResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SetFolderGroupResponse")
    public java.util.List<RemoteIdTimestamp> setFolderGroup(
        @WebParam(name = "arg0", targetNamespace = "")
        int folderId,
        @WebParam(name = "arg1", targetNamespace = "")
        int groupId,
        @WebParam(name = "arg2", targetNamespace = "")
        boolean inherit
    ) throws RemoteDatabaseException;

    // Takes a list of Integer group ids and returns RemoteGroupRoleEntry entries. An empty list
    // and a null list both send no arg0 elements.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getUserRolesForGroups", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetUserRolesForGroups")
    @WebMethod
    @ResponseWrapper(localName = "getUserRolesForGroupsResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetUserRolesForGroupsResponse")
    public java.util.List<RemoteGroupRoleEntry> getUserRolesForGroups(
        @WebParam(name = "arg0", targetNamespace = "")
        java.util.List<java.lang.Integer> groupIds
    ) throws RemoteDatabaseException;

    // Takes a whole RemoteGroup object plus a list of RemoteRoleEntry values. editUser and
    // createUser identify a group only by an int groupId. Void with a response wrapper, so the
    // caller waits for completion or a fault.
    @WebMethod
    @RequestWrapper(localName = "applyUserGroupRoleSettings", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.ApplyUserGroupRoleSettings")
    @ResponseWrapper(localName = "applyUserGroupRoleSettingsResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.ApplyUserGroupRoleSettingsResponse")
    public void applyUserGroupRoleSettings(
        @WebParam(name = "arg0", targetNamespace = "")
        RemoteGroup group,
        @WebParam(name = "arg1", targetNamespace = "")
        java.util.List<RemoteRoleEntry> roleEntries
    ) throws RemoteDatabaseException;

    // Takes no arguments and returns a primitive boolean, which is always present in the reply.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "supportsCreatingRemovingUsers", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SupportsCreatingRemovingUsers")
    @WebMethod
    @ResponseWrapper(localName = "supportsCreatingRemovingUsersResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SupportsCreatingRemovingUsersResponse")
    public boolean supportsCreatingRemovingUsers() throws RemoteDatabaseException;

    // Takes a list of Integer user ids and returns nothing. Because the list maps to repeated arg0
    // elements, an empty list and null are indistinguishable on the wire.
    @WebMethod
    @RequestWrapper(localName = "removeUsers", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoveUsers")
    @ResponseWrapper(localName = "removeUsersResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoveUsersResponse")
    public void removeUsers(
        @WebParam(name = "arg0", targetNamespace = "")
        java.util.List<java.lang.Integer> userIds
    ) throws RemoteDatabaseException;

    // Takes a primitive int userId and returns one RemoteUser object.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getUserFromDatabaseById", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetUserFromDatabaseById")
    @WebMethod
    @ResponseWrapper(localName = "getUserFromDatabaseByIdResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetUserFromDatabaseByIdResponse")
    public RemoteUser getUserFromDatabaseById(
        @WebParam(name = "arg0", targetNamespace = "")
        int userId
    ) throws RemoteDatabaseException;

    // Both arguments are booleans, so swapping storeLocally and applyToExisting at a call site
    // compiles cleanly and only changes behaviour. Their wire positions are arg0 and arg1
    // respectively.
    @WebMethod
    @RequestWrapper(localName = "setStoreFileDataLocally", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SetStoreFileDataLocally")
    @ResponseWrapper(localName = "setStoreFileDataLocallyResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SetStoreFileDataLocallyResponse")
    public void setStoreFileDataLocally(
        @WebParam(name = "arg0", targetNamespace = "")
        boolean storeLocally,
        @WebParam(name = "arg1", targetNamespace = "")
        boolean applyToExisting
    ) throws RemoteDatabaseException;

    // Reads a property by a name string and returns a string. It pairs with
    // setMetadataPropertyValue below, and the user-level pair getPropertyForUser and
    // setPropertyForUser has the same shape.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getMetadataPropertyValue", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetMetadataPropertyValue")
    @WebMethod
    @ResponseWrapper(localName = "getMetadataPropertyValueResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetMetadataPropertyValueResponse")
    public java.lang.String getMetadataPropertyValue(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String propertyName
    ) throws RemoteDatabaseException;

    // Sends propertyName as arg0 and value as arg1. Both are strings, so a swapped call compiles
    // but stores under the wrong key. The call is void and request-response.
    @WebMethod
    @RequestWrapper(localName = "setMetadataPropertyValue", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SetMetadataPropertyValue")
    @ResponseWrapper(localName = "setMetadataPropertyValueResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SetMetadataPropertyValueResponse")
    public void setMetadataPropertyValue(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String propertyName,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String value
    ) throws RemoteDatabaseException;

    // Sends a list of Integer file ids and receives a list of Integer values. Each list is
    // repeated elements, so an empty list and null look the same in each direction.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "markFileIdsAsNeeded", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.MarkFileIdsAsNeeded")
    @WebMethod
    @ResponseWrapper(localName = "markFileIdsAsNeededResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.MarkFileIdsAsNeededResponse")
    public java.util.List<java.lang.Integer> markFileIdsAsNeeded(
        @WebParam(name = "arg0", targetNamespace = "")
        java.util.List<java.lang.Integer> fileIds
    ) throws RemoteDatabaseException;

    // Takes a property name string and returns a string. It has the same shape as
    // getMetadataPropertyValue but separate wrapper classes.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getPropertyForUser", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetPropertyForUser")
    @WebMethod
    @ResponseWrapper(localName = "getPropertyForUserResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetPropertyForUserResponse")
    public java.lang.String getPropertyForUser(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String propertyName
    ) throws RemoteDatabaseException;

    // The two string arguments are positional, with the name at arg0 and the value at arg1, so
    // swapping them compiles without complaint. The call is void and request-response.
    @WebMethod
    @RequestWrapper(localName = "setPropertyForUser", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SetPropertyForUser")
    @ResponseWrapper(localName = "setPropertyForUserResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SetPropertyForUserResponse")
    public void setPropertyForUser(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String propertyName,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String value
    ) throws RemoteDatabaseException;

    // Takes no arguments and returns a primitive int, which is always present in the reply.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getNumberOfPendingDocumentsToBeIndexed", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetNumberOfPendingDocumentsToBeIndexed")
    @WebMethod
    @ResponseWrapper(localName = "getNumberOfPendingDocumentsToBeIndexedResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetNumberOfPendingDocumentsToBeIndexedResponse")
    public int getNumberOfPendingDocumentsToBeIndexed() throws RemoteDatabaseException;

    // Sends a username string and returns a single RemoteUserDetails object. This call declares
    // RemoteDatabaseException.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getUserDetailsAndAddToDatabaseIfNecessary", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetUserDetailsAndAddToDatabaseIfNecessary")
    @WebMethod
    @ResponseWrapper(localName = "getUserDetailsAndAddToDatabaseIfNecessaryResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetUserDetailsAndAddToDatabaseIfNecessaryResponse")
    public RemoteUserDetails getUserDetailsAndAddToDatabaseIfNecessary(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String username
    ) throws RemoteDatabaseException;

    // Sends five positional arguments: parentFolderId, name, groupId, hidden and
    // inheritPermissions. The two trailing booleans can be swapped at a call site without a
    // compile error. The result is a RemoteFolderInformation object, the same type returned by
    // getHiddenFolderInformationFromDatabase.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "createChildFolderInDatabase", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.CreateChildFolderInDatabase")
    @WebMethod
    @ResponseWrapper(localName = "createChildFolderInDatabaseResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.CreateChildFolderInDatabaseResponse")
    public RemoteFolderInformation createChildFolderInDatabase(
        @WebParam(name = "arg0", targetNamespace = "")
        int parentFolderId,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String name,
        @WebParam(name = "arg2", targetNamespace = "")
        int groupId,
        @WebParam(name = "arg3", targetNamespace = "")
        boolean hidden,
        @WebParam(name = "arg4", targetNamespace = "")
        boolean inheritPermissions
    ) throws RemoteDatabaseException;

    // Takes three ints (parentFolderId, folderId, documentId), so any reordering at a call site
    // compiles unnoticed. The call is void and request-response, with failures only as
    // RemoteDatabaseException.
    @WebMethod
    @RequestWrapper(localName = "moveToDatabaseFolder", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.MoveToDatabaseFolder")
    @ResponseWrapper(localName = "moveToDatabaseFolderResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.MoveToDatabaseFolderResponse")
    public void moveToDatabaseFolder(
        @WebParam(name = "arg0", targetNamespace = "")
        int parentFolderId,
        @WebParam(name = "arg1", targetNamespace = "")
        int folderId,
        @WebParam(name = "arg2", targetNamespace = "")
        int documentId
    ) throws RemoteDatabaseException;

    // Sends parentId, folderId and a list of UrnsToFolderId entries, the type returned by
    // getFolderIdsOfDocumentUrns. The result is a RemoteDocumentRemovalResult, the same type
    // returned by removeDocumentFromDatabase.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "deleteChildFolderFromDatabase", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.DeleteChildFolderFromDatabase")
    @WebMethod
    @ResponseWrapper(localName = "deleteChildFolderFromDatabaseResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.DeleteChildFolderFromDatabaseResponse")
    public RemoteDocumentRemovalResult deleteChildFolderFromDatabase(
        @WebParam(name = "arg0", targetNamespace = "")
        int parentId,
        @WebParam(name = "arg1", targetNamespace = "")
        int folderId,
        @WebParam(name = "arg2", targetNamespace = "")
        java.util.List<UrnsToFolderId> document
    ) throws RemoteDatabaseException;

    // Takes no arguments and returns a list of strings as repeated return elements.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getHiddenFolderNamesFromDatabase", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetHiddenFolderNamesFromDatabase")
    @WebMethod
    @ResponseWrapper(localName = "getHiddenFolderNamesFromDatabaseResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetHiddenFolderNamesFromDatabaseResponse")
    public java.util.List<java.lang.String> getHiddenFolderNamesFromDatabase() throws RemoteDatabaseException;

    // Takes no arguments and returns RemoteFolderInformation entries. The request names no user.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getHiddenFolderDetailsForUser", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetHiddenFolderDetailsForUser")
    @WebMethod
    @ResponseWrapper(localName = "getHiddenFolderDetailsForUserResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetHiddenFolderDetailsForUserResponse")
    public java.util.List<RemoteFolderInformation> getHiddenFolderDetailsForUser() throws RemoteDatabaseException;

    // Sends a folderName string and a primitive boolean createIfNecessary, which is always
    // transmitted. The result is a single RemoteFolderInformation object.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getHiddenFolderInformationFromDatabase", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetHiddenFolderInformationFromDatabase")
    @WebMethod
    @ResponseWrapper(localName = "getHiddenFolderInformationFromDatabaseResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetHiddenFolderInformationFromDatabaseResponse")
    public RemoteFolderInformation getHiddenFolderInformationFromDatabase(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String folderName,
        @WebParam(name = "arg1", targetNamespace = "")
        boolean createIfNecessary
    ) throws RemoteDatabaseException;

    // Sends an int folderId and a newName string. The differing types keep the two from being
    // swapped at compile time. The call is void and request-response.
    @WebMethod
    @RequestWrapper(localName = "renameFolderInDatabase", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.RenameFolderInDatabase")
    @ResponseWrapper(localName = "renameFolderInDatabaseResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.RenameFolderInDatabaseResponse")
    public void renameFolderInDatabase(
        @WebParam(name = "arg0", targetNamespace = "")
        int folderId,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String newName
    ) throws RemoteDatabaseException;

    // oldFolderId and newFolderId are both ints, so passing them in the wrong order compiles and
    // still produces a valid request. The urn is arg2, and the result is a primitive long.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "moveDocumentToThisDatabaseFolder", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.MoveDocumentToThisDatabaseFolder")
    @WebMethod
    @ResponseWrapper(localName = "moveDocumentToThisDatabaseFolderResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.MoveDocumentToThisDatabaseFolderResponse")
    public long moveDocumentToThisDatabaseFolder(
        @WebParam(name = "arg0", targetNamespace = "")
        int oldFolderId,
        @WebParam(name = "arg1", targetNamespace = "")
        int newFolderId,
        @WebParam(name = "arg2", targetNamespace = "")
        java.lang.String urn
    ) throws RemoteDatabaseException;

    // Sends folderId and a urn and returns a RemoteDocumentRemovalResult, the same result type as
    // deleteChildFolderFromDatabase.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "removeDocumentFromDatabase", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoveDocumentFromDatabase")
    @WebMethod
    @ResponseWrapper(localName = "removeDocumentFromDatabaseResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoveDocumentFromDatabaseResponse")
    public RemoteDocumentRemovalResult removeDocumentFromDatabase(
        @WebParam(name = "arg0", targetNamespace = "")
        int folderId,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String urn
    ) throws RemoteDatabaseException;

    // This call and getDocumentElementsForUrns below have identical signatures: a list of urn
    // strings in and a list of RemoteDocumentElement entries out. Only the operation name
    // separates them on the wire.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "createDocumentsForUrnsFromDatabase", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.CreateDocumentsForUrnsFromDatabase")
    @WebMethod
    @ResponseWrapper(localName = "createDocumentsForUrnsFromDatabaseResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.CreateDocumentsForUrnsFromDatabaseResponse")
    public java.util.List<RemoteDocumentElement> createDocumentsForUrnsFromDatabase(
        @WebParam(name = "arg0", targetNamespace = "")
        java.util.List<java.lang.String> urns
    ) throws RemoteDatabaseException;

    // Shares its signature with createDocumentsForUrnsFromDatabase, but has its own wrapper
    // classes and element names.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getDocumentElementsForUrns", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetDocumentElementsForUrns")
    @WebMethod
    @ResponseWrapper(localName = "getDocumentElementsForUrnsResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetDocumentElementsForUrnsResponse")
    public java.util.List<RemoteDocumentElement> getDocumentElementsForUrns(
        @WebParam(name = "arg0", targetNamespace = "")
        java.util.List<java.lang.String> urns
    ) throws RemoteDatabaseException;

    // Sends folderId, a RemoteAnnotatedPluginDocument and a boolean overwrite flag, and returns a
    // primitive long. saveDocumentInDatabaseWithResult takes the same three arguments in the same
    // order.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "saveDocumentInDatabase", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SaveDocumentInDatabase")
    @WebMethod
    @ResponseWrapper(localName = "saveDocumentInDatabaseResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SaveDocumentInDatabaseResponse")
    public long saveDocumentInDatabase(
        @WebParam(name = "arg0", targetNamespace = "")
        int folderId,
        @WebParam(name = "arg1", targetNamespace = "")
        RemoteAnnotatedPluginDocument document,
        @WebParam(name = "arg2", targetNamespace = "")
        boolean overwrite
    ) throws RemoteDatabaseException;

    // Has a request shape identical to saveDocumentInDatabase, but the reply is a
    // RemoteSaveDocumentResult object instead of a long, so the two need separate response
    // wrappers.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "saveDocumentInDatabaseWithResult", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SaveDocumentInDatabaseWithResult")
    @WebMethod
    @ResponseWrapper(localName = "saveDocumentInDatabaseWithResultResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SaveDocumentInDatabaseWithResultResponse")
    public RemoteSaveDocumentResult saveDocumentInDatabaseWithResult(
        @WebParam(name = "arg0", targetNamespace = "")
        int folderId,
        @WebParam(name = "arg1", targetNamespace = "")
        RemoteAnnotatedPluginDocument document,
        @WebParam(name = "arg2", targetNamespace = "")
        boolean overwrite
    ) throws RemoteDatabaseException;

    // Sends a urn string and a primitive boolean read flag, which is always transmitted. The call
    // is void and request-response.
    @WebMethod
    @RequestWrapper(localName = "saveDocumentReadStatus", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SaveDocumentReadStatus")
    @ResponseWrapper(localName = "saveDocumentReadStatusResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SaveDocumentReadStatusResponse")
    public void saveDocumentReadStatus(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String urn,
        @WebParam(name = "arg1", targetNamespace = "")
        boolean read
    ) throws RemoteDatabaseException;

    // Takes no arguments and returns a string, with no declared checked fault. Like the version
    // calls, its failures surface as runtime web-service exceptions.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getUsername", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetUsername")
    @WebMethod
    @ResponseWrapper(localName = "getUsernameResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetUsernameResponse")
    public java.lang.String getUsername();

    // Sends username and password as plain string elements arg0 and arg1 in the SOAP body, and
    // returns a string. No checked fault is declared, so a rejected login can reach the caller
    // only through the returned value or a runtime fault.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "login", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.Login")
    @WebMethod
    @ResponseWrapper(localName = "loginResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.LoginResponse")
    public java.lang.String login(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String username,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String password
    );

    // Takes no arguments, returns nothing and declares no checked fault. The caller still waits
    // for an empty logoutResponse element because the operation is not @Oneway.
    @WebMethod
    @RequestWrapper(localName = "logout", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.Logout")
    @ResponseWrapper(localName = "logoutResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.LogoutResponse")
    public void logout();

    // Sends username, password, an int groupId and a list of RemoteRoleEntry values, and returns a
    // primitive int. The role list has the same type as the one taken by editUser and
    // applyUserGroupRoleSettings.
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "createUser", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.CreateUser")
    @WebMethod
    @ResponseWrapper(localName = "createUserResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.CreateUserResponse")
    public int createUser(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String username,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String password,
        @WebParam(name = "arg2", targetNamespace = "")
        int groupId,
        @WebParam(name = "arg3", targetNamespace = "")
        java.util.List<RemoteRoleEntry> roleEntries
    ) throws RemoteDatabaseException;

    // Takes only a group name string and returns nothing, so this call yields no group id. Other
    // calls such as removeGroups identify groups by Integer ids.
    @WebMethod
    @RequestWrapper(localName = "addGroup", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.AddGroup")
    @ResponseWrapper(localName = "addGroupResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.AddGroupResponse")
    public void addGroup(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String groupName
    ) throws RemoteDatabaseException;

    // Takes a list of Integer group ids and returns nothing. Under the default list mapping, an
    // empty list and null both send no arg0 elements.
    @WebMethod
    @RequestWrapper(localName = "removeGroups", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoveGroups")
    @ResponseWrapper(localName = "removeGroupsResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoveGroupsResponse")
    public void removeGroups(
        @WebParam(name = "arg0", targetNamespace = "")
        java.util.List<java.lang.Integer> groupIds
    ) throws RemoteDatabaseException;
}
