/*
 * Declares the SOAP operations that a client can call on a remote document database: folder
 * creation, renaming, moving and deletion; saving, moving and removing documents; additional XML
 * stored under string keys; hidden and special elements; users, groups and roles; session login
 * and logout; and version queries. Each method is tied to a request wrapper class and a response
 * wrapper class in this package, and to input and output action URIs under one target namespace.
 * Binary content travels as DataHandler attachments or inside stream handler types. Server-side
 * failures come back as RemoteDatabaseException for every operation that declares a fault action.
 */
package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import java.util.List;

import javax.activation.DataHandler;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.Action;
import javax.xml.ws.FaultAction;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * The WebService name and targetNamespace fix the port type that callers bind to, so editing
 * either breaks matching with the published service. XmlSeeAlso points JAXB at ObjectFactory so
 * the wrapper and data types in this package can be marshalled. Every parameter is sent as arg0,
 * arg1 and so on with an empty namespace, so requests match by position. Renaming a Java parameter
 * leaves the wire format unchanged, but reordering parameters or changing a wrapper localName or
 * className does not.
 */
@WebService(name = "GeneiousDatabaseWebService", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/")
@XmlSeeAlso({ObjectFactory.class})
public interface GeneiousDatabaseWebService {


    /**
     *
     * @return
     *     returns long
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "addHiddenSpecialToDatabase", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.AddHiddenSpecialToDatabase")
    @ResponseWrapper(localName = "addHiddenSpecialToDatabaseResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.AddHiddenSpecialToDatabaseResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/addHiddenSpecialToDatabaseRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/addHiddenSpecialToDatabaseResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/addHiddenSpecialToDatabase/Fault/RemoteDatabaseException")
        }
    )
    public long addHiddenSpecialToDatabase(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        String arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        DataHandler arg2)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg0
     * @param arg1
     * @param arg4
     * @param arg3
     * @param arg2
     * @return
     *     returns com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteFolderInformation
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "createChildFolderInDatabase", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.CreateChildFolderInDatabase")
    @ResponseWrapper(localName = "createChildFolderInDatabaseResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.CreateChildFolderInDatabaseResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/createChildFolderInDatabaseRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/createChildFolderInDatabaseResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/createChildFolderInDatabase/Fault/RemoteDatabaseException")
        }
    )
    public RemoteFolderInformation createChildFolderInDatabase(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        String arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        int arg2,
        @WebParam(name = "arg3", targetNamespace = "")
        boolean arg3,
        @WebParam(name = "arg4", targetNamespace = "")
        boolean arg4)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg0
     * @param arg1
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @RequestWrapper(localName = "deleteAdditionalXml", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.DeleteAdditionalXml")
    @ResponseWrapper(localName = "deleteAdditionalXmlResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.DeleteAdditionalXmlResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/deleteAdditionalXmlRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/deleteAdditionalXmlResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/deleteAdditionalXml/Fault/RemoteDatabaseException")
        }
    )
    public void deleteAdditionalXml(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        String arg1)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg1
     * @param arg0
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @RequestWrapper(localName = "applyUserGroupRoleSettings", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.ApplyUserGroupRoleSettings")
    @ResponseWrapper(localName = "applyUserGroupRoleSettingsResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.ApplyUserGroupRoleSettingsResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/applyUserGroupRoleSettingsRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/applyUserGroupRoleSettingsResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/applyUserGroupRoleSettings/Fault/RemoteDatabaseException")
        }
    )
    public void applyUserGroupRoleSettings(
        @WebParam(name = "arg0", targetNamespace = "")
        RemoteGroup arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        List<RemoteRoleEntry> arg1)
        throws RemoteDatabaseException;

    /**
     * 
     * @return
     *     returns java.lang.String
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getUsername", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetUsername")
    @ResponseWrapper(localName = "getUsernameResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetUsernameResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getUsernameRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getUsernameResponse"
    )
    public String getUsername();

    /**
     * 
     * @param arg0
     * @param arg2
     * @param arg1
     * @return
     *     returns long
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "addNewDocumentToDatabase", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.AddNewDocumentToDatabase")
    @ResponseWrapper(localName = "addNewDocumentToDatabaseResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.AddNewDocumentToDatabaseResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/addNewDocumentToDatabaseRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/addNewDocumentToDatabaseResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/addNewDocumentToDatabase/Fault/RemoteDatabaseException")
        }
    )
    public long addNewDocumentToDatabase(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        int arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        RemoteAnnotatedPluginDocument arg2)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg0
     * @return
     *     returns java.util.List<com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteDocumentElement>
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "createDocumentsForUrnsFromDatabase", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.CreateDocumentsForUrnsFromDatabase")
    @ResponseWrapper(localName = "createDocumentsForUrnsFromDatabaseResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.CreateDocumentsForUrnsFromDatabaseResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/createDocumentsForUrnsFromDatabaseRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/createDocumentsForUrnsFromDatabaseResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/createDocumentsForUrnsFromDatabase/Fault/RemoteDatabaseException")
        }
    )
    public List<RemoteDocumentElement> createDocumentsForUrnsFromDatabase(
        @WebParam(name = "arg0", targetNamespace = "")
        List<String> arg0)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg0
     * @param arg2
     * @param arg1
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @RequestWrapper(localName = "editUser", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.EditUser")
    @ResponseWrapper(localName = "editUserResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.EditUserResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/editUserRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/editUserResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/editUser/Fault/RemoteDatabaseException")
        }
    )
    public void editUser(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        int arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        List<RemoteRoleEntry> arg2)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg0
     * @param arg2
     * @param arg1
     * @param arg3
     * @return
     *     returns int
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "createUser", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.CreateUser")
    @ResponseWrapper(localName = "createUserResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.CreateUserResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/createUserRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/createUserResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/createUser/Fault/RemoteDatabaseException")
        }
    )
    public int createUser(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        String arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        int arg2,
        @WebParam(name = "arg3", targetNamespace = "")
        List<RemoteRoleEntry> arg3)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg0
     * @param arg2
     * @param arg1
     * @return
     *     returns com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteDocumentRemovalResult
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "deleteChildFolderFromDatabase", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.DeleteChildFolderFromDatabase")
    @ResponseWrapper(localName = "deleteChildFolderFromDatabaseResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.DeleteChildFolderFromDatabaseResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/deleteChildFolderFromDatabaseRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/deleteChildFolderFromDatabaseResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/deleteChildFolderFromDatabase/Fault/RemoteDatabaseException")
        }
    )
    public RemoteDocumentRemovalResult deleteChildFolderFromDatabase(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        int arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        List<UrnsToFolderId> arg2)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg0
     * @param arg1
     * @return
     *     returns com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteStreamHandler
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getAdditionalXml", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetAdditionalXml")
    @ResponseWrapper(localName = "getAdditionalXmlResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetAdditionalXmlResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getAdditionalXmlRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getAdditionalXmlResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getAdditionalXml/Fault/RemoteDatabaseException")
        }
    )
    public RemoteStreamHandler getAdditionalXml(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        String arg1)
        throws RemoteDatabaseException;

    /**
     * 
     * @return
     *     returns java.util.List<java.lang.String>
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getAdditionalXmlKeys", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetAdditionalXmlKeys")
    @ResponseWrapper(localName = "getAdditionalXmlKeysResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetAdditionalXmlKeysResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getAdditionalXmlKeysRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getAdditionalXmlKeysResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getAdditionalXmlKeys/Fault/RemoteDatabaseException")
        }
    )
    public List<String> getAdditionalXmlKeys()
        throws RemoteDatabaseException;

    /**
     * 
     * @return
     *     returns java.util.List<com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteElementTimestamp>
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getAllSpecialElementTimestamps", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetAllSpecialElementTimestamps")
    @ResponseWrapper(localName = "getAllSpecialElementTimestampsResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetAllSpecialElementTimestampsResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getAllSpecialElementTimestampsRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getAllSpecialElementTimestampsResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getAllSpecialElementTimestamps/Fault/RemoteDatabaseException")
        }
    )
    public List<RemoteElementTimestamp> getAllSpecialElementTimestamps()
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg2
     * @param arg0
     * @param arg1
     * @param arg3
     * @return
     *     returns java.util.List<com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteStreamHandlerWithId>
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getBatchAdditionalXml", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetBatchAdditionalXml")
    @ResponseWrapper(localName = "getBatchAdditionalXmlResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetBatchAdditionalXmlResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getBatchAdditionalXmlRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getBatchAdditionalXmlResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getBatchAdditionalXml/Fault/RemoteDatabaseException")
        }
    )
    public List<RemoteStreamHandlerWithId> getBatchAdditionalXml(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        List<String> arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        int arg2,
        @WebParam(name = "arg3", targetNamespace = "")
        String arg3)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg2
     * @param arg0
     * @param arg1
     * @param arg3
     * @return
     *     returns com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteAdditionalXml
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getBatchAdditionalXmlWithTimestamp", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetBatchAdditionalXmlWithTimestamp")
    @ResponseWrapper(localName = "getBatchAdditionalXmlWithTimestampResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetBatchAdditionalXmlWithTimestampResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getBatchAdditionalXmlWithTimestampRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getBatchAdditionalXmlWithTimestampResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getBatchAdditionalXmlWithTimestamp/Fault/RemoteDatabaseException")
        }
    )
    public RemoteAdditionalXml getBatchAdditionalXmlWithTimestamp(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        List<String> arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        int arg2,
        @WebParam(name = "arg3", targetNamespace = "")
        String arg3)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg0
     * @return
     *     returns java.util.List<com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteFolderRow>
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getCurrentFolderDetails", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetCurrentFolderDetails")
    @ResponseWrapper(localName = "getCurrentFolderDetailsResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetCurrentFolderDetailsResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getCurrentFolderDetailsRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getCurrentFolderDetailsResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getCurrentFolderDetails/Fault/RemoteDatabaseException")
        }
    )
    public List<RemoteFolderRow> getCurrentFolderDetails(
        @WebParam(name = "arg0", targetNamespace = "")
        long arg0)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg0
     * @return
     *     returns java.util.List<com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteDocumentElement>
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getDocumentElementsForUrns", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetDocumentElementsForUrns")
    @ResponseWrapper(localName = "getDocumentElementsForUrnsResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetDocumentElementsForUrnsResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getDocumentElementsForUrnsRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getDocumentElementsForUrnsResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getDocumentElementsForUrns/Fault/RemoteDatabaseException")
        }
    )
    public List<RemoteDocumentElement> getDocumentElementsForUrns(
        @WebParam(name = "arg0", targetNamespace = "")
        List<String> arg0)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg0
     * @param arg1
     * @return
     *     returns java.util.List<com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteDocumentTimestamp>
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getDocumentTimestampsForFolder", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetDocumentTimestampsForFolder")
    @ResponseWrapper(localName = "getDocumentTimestampsForFolderResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetDocumentTimestampsForFolderResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getDocumentTimestampsForFolderRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getDocumentTimestampsForFolderResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getDocumentTimestampsForFolder/Fault/RemoteDatabaseException")
        }
    )
    public List<RemoteDocumentTimestamp> getDocumentTimestampsForFolder(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        Integer arg1)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg0
     * @return
     *     returns com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteStreamHandler
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getFileDataInputStream", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetFileDataInputStream")
    @ResponseWrapper(localName = "getFileDataInputStreamResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetFileDataInputStreamResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getFileDataInputStreamRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getFileDataInputStreamResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getFileDataInputStream/Fault/RemoteDatabaseException")
        }
    )
    public RemoteStreamHandler getFileDataInputStream(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg0
     * @return
     *     returns java.util.List<com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteCountForFolder>
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getFolderDocumentCount", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetFolderDocumentCount")
    @ResponseWrapper(localName = "getFolderDocumentCountResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetFolderDocumentCountResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getFolderDocumentCountRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getFolderDocumentCountResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getFolderDocumentCount/Fault/RemoteDatabaseException")
        }
    )
    public List<RemoteCountForFolder> getFolderDocumentCount(
        @WebParam(name = "arg0", targetNamespace = "")
        List<Integer> arg0)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg0
     * @return
     *     returns java.util.List<com.nordedex.plugins.serverDatabase.webservice.server.stubs.UrnsToFolderId>
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getFolderIdsOfDocumentUrns", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetFolderIdsOfDocumentUrns")
    @ResponseWrapper(localName = "getFolderIdsOfDocumentUrnsResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetFolderIdsOfDocumentUrnsResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getFolderIdsOfDocumentUrnsRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getFolderIdsOfDocumentUrnsResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getFolderIdsOfDocumentUrns/Fault/RemoteDatabaseException")
        }
    )
    public List<UrnsToFolderId> getFolderIdsOfDocumentUrns(
        @WebParam(name = "arg0", targetNamespace = "")
        List<String> arg0)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg0
     * @return
     *     returns java.lang.String
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getFolderViewDocumentUrn", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetFolderViewDocumentUrn")
    @ResponseWrapper(localName = "getFolderViewDocumentUrnResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetFolderViewDocumentUrnResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getFolderViewDocumentUrnRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getFolderViewDocumentUrnResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getFolderViewDocumentUrn/Fault/RemoteDatabaseException")
        }
    )
    public String getFolderViewDocumentUrn(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg0
     * @return
     *     returns com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteGroup
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getGroupById", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetGroupById")
    @ResponseWrapper(localName = "getGroupByIdResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetGroupByIdResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getGroupByIdRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getGroupByIdResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getGroupById/Fault/RemoteDatabaseException")
        }
    )
    public RemoteGroup getGroupById(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0)
        throws RemoteDatabaseException;

    /**
     * 
     * @return
     *     returns java.util.List<com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteGroup>
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getGroupsUserCanEdit", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetGroupsUserCanEdit")
    @ResponseWrapper(localName = "getGroupsUserCanEditResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetGroupsUserCanEditResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getGroupsUserCanEditRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getGroupsUserCanEditResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getGroupsUserCanEdit/Fault/RemoteDatabaseException")
        }
    )
    public List<RemoteGroup> getGroupsUserCanEdit()
        throws RemoteDatabaseException;

    /**
     * 
     * @return
     *     returns java.util.List<com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteGroup>
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getGroupsUserIsAdminFor", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetGroupsUserIsAdminFor")
    @ResponseWrapper(localName = "getGroupsUserIsAdminForResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetGroupsUserIsAdminForResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getGroupsUserIsAdminForRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getGroupsUserIsAdminForResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getGroupsUserIsAdminFor/Fault/RemoteDatabaseException")
        }
    )
    public List<RemoteGroup> getGroupsUserIsAdminFor()
        throws RemoteDatabaseException;

    /**
     * 
     * @return
     *     returns java.util.List<com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteFolderInformation>
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getHiddenFolderDetailsForUser", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetHiddenFolderDetailsForUser")
    @ResponseWrapper(localName = "getHiddenFolderDetailsForUserResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetHiddenFolderDetailsForUserResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getHiddenFolderDetailsForUserRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getHiddenFolderDetailsForUserResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getHiddenFolderDetailsForUser/Fault/RemoteDatabaseException")
        }
    )
    public List<RemoteFolderInformation> getHiddenFolderDetailsForUser()
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg1
     * @param arg0
     * @return
     *     returns com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteFolderInformation
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getHiddenFolderInformationFromDatabase", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetHiddenFolderInformationFromDatabase")
    @ResponseWrapper(localName = "getHiddenFolderInformationFromDatabaseResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetHiddenFolderInformationFromDatabaseResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getHiddenFolderInformationFromDatabaseRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getHiddenFolderInformationFromDatabaseResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getHiddenFolderInformationFromDatabase/Fault/RemoteDatabaseException")
        }
    )
    public RemoteFolderInformation getHiddenFolderInformationFromDatabase(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        boolean arg1)
        throws RemoteDatabaseException;

    /**
     * 
     * @return
     *     returns java.util.List<java.lang.String>
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getHiddenFolderNamesFromDatabase", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetHiddenFolderNamesFromDatabase")
    @ResponseWrapper(localName = "getHiddenFolderNamesFromDatabaseResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetHiddenFolderNamesFromDatabaseResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getHiddenFolderNamesFromDatabaseRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getHiddenFolderNamesFromDatabaseResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getHiddenFolderNamesFromDatabase/Fault/RemoteDatabaseException")
        }
    )
    public List<String> getHiddenFolderNamesFromDatabase()
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg0
     * @return
     *     returns java.lang.String
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getMetadataPropertyValue", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetMetadataPropertyValue")
    @ResponseWrapper(localName = "getMetadataPropertyValueResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetMetadataPropertyValueResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getMetadataPropertyValueRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getMetadataPropertyValueResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getMetadataPropertyValue/Fault/RemoteDatabaseException")
        }
    )
    public String getMetadataPropertyValue(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg0
     * @return
     *     returns java.util.List<java.lang.String>
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getNamesOfSpecialElements", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetNamesOfSpecialElements")
    @ResponseWrapper(localName = "getNamesOfSpecialElementsResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetNamesOfSpecialElementsResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getNamesOfSpecialElementsRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getNamesOfSpecialElementsResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getNamesOfSpecialElements/Fault/RemoteDatabaseException")
        }
    )
    public List<String> getNamesOfSpecialElements(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0)
        throws RemoteDatabaseException;

    /**
     * 
     * @return
     *     returns int
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getNewDocId", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetNewDocId")
    @ResponseWrapper(localName = "getNewDocIdResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetNewDocIdResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getNewDocIdRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getNewDocIdResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getNewDocId/Fault/RemoteDatabaseException")
        }
    )
    public int getNewDocId()
        throws RemoteDatabaseException;

    /**
     * 
     * @return
     *     returns java.lang.String
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getNewHiddenElementName", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetNewHiddenElementName")
    @ResponseWrapper(localName = "getNewHiddenElementNameResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetNewHiddenElementNameResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getNewHiddenElementNameRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getNewHiddenElementNameResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getNewHiddenElementName/Fault/RemoteDatabaseException")
        }
    )
    public String getNewHiddenElementName()
        throws RemoteDatabaseException;

    /**
     * 
     * @return
     *     returns int
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getNumberOfPendingDocumentsToBeIndexed", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetNumberOfPendingDocumentsToBeIndexed")
    @ResponseWrapper(localName = "getNumberOfPendingDocumentsToBeIndexedResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetNumberOfPendingDocumentsToBeIndexedResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getNumberOfPendingDocumentsToBeIndexedRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getNumberOfPendingDocumentsToBeIndexedResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getNumberOfPendingDocumentsToBeIndexed/Fault/RemoteDatabaseException")
        }
    )
    public int getNumberOfPendingDocumentsToBeIndexed()
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg0
     * @return
     *     returns com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteStreamHandler
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getPluginElementStream", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetPluginElementStream")
    @ResponseWrapper(localName = "getPluginElementStreamResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetPluginElementStreamResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getPluginElementStreamRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getPluginElementStreamResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getPluginElementStream/Fault/RemoteDatabaseException")
        }
    )
    public RemoteStreamHandler getPluginElementStream(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg0
     * @return
     *     returns com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteStreamHandler
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getPluginElementStreamForDocumentId", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetPluginElementStreamForDocumentId")
    @ResponseWrapper(localName = "getPluginElementStreamForDocumentIdResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetPluginElementStreamForDocumentIdResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getPluginElementStreamForDocumentIdRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getPluginElementStreamForDocumentIdResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getPluginElementStreamForDocumentId/Fault/RemoteDatabaseException")
        }
    )
    public RemoteStreamHandler getPluginElementStreamForDocumentId(
        @WebParam(name = "arg0", targetNamespace = "")
        Integer arg0)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg0
     * @return
     *     returns com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteStreamHandler
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getPluginElementStreamForUrn", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetPluginElementStreamForUrn")
    @ResponseWrapper(localName = "getPluginElementStreamForUrnResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetPluginElementStreamForUrnResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getPluginElementStreamForUrnRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getPluginElementStreamForUrnResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getPluginElementStreamForUrn/Fault/RemoteDatabaseException")
        }
    )
    public RemoteStreamHandler getPluginElementStreamForUrn(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg0
     * @param arg1
     * @return
     *     returns java.util.List<java.lang.String>
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getPotentialAdditionalXmlKeys", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetPotentialAdditionalXmlKeys")
    @ResponseWrapper(localName = "getPotentialAdditionalXmlKeysResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetPotentialAdditionalXmlKeysResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getPotentialAdditionalXmlKeysRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getPotentialAdditionalXmlKeysResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getPotentialAdditionalXmlKeys/Fault/RemoteDatabaseException")
        }
    )
    public List<String> getPotentialAdditionalXmlKeys(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        String arg1)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg0
     * @return
     *     returns java.lang.String
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getPropertyForUser", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetPropertyForUser")
    @ResponseWrapper(localName = "getPropertyForUserResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetPropertyForUserResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getPropertyForUserRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getPropertyForUserResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getPropertyForUser/Fault/RemoteDatabaseException")
        }
    )
    public String getPropertyForUser(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg0
     * @return
     *     returns java.util.List<com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteCountForFolder>
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getReadCount", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetReadCount")
    @ResponseWrapper(localName = "getReadCountResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetReadCountResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getReadCountRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getReadCountResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getReadCount/Fault/RemoteDatabaseException")
        }
    )
    public List<RemoteCountForFolder> getReadCount(
        @WebParam(name = "arg0", targetNamespace = "")
        List<Integer> arg0)
        throws RemoteDatabaseException;

    /**
     * 
     * @return
     *     returns java.util.List<com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteSearchField>
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getSearchFieldsFromDatabase", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetSearchFieldsFromDatabase")
    @ResponseWrapper(localName = "getSearchFieldsFromDatabaseResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetSearchFieldsFromDatabaseResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getSearchFieldsFromDatabaseRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getSearchFieldsFromDatabaseResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getSearchFieldsFromDatabase/Fault/RemoteDatabaseException")
        }
    )
    public List<RemoteSearchField> getSearchFieldsFromDatabase()
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg1
     * @param arg0
     * @return
     *     returns javax.activation.DataHandler
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getSpecialElementFromDatabase", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetSpecialElementFromDatabase")
    @ResponseWrapper(localName = "getSpecialElementFromDatabaseResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetSpecialElementFromDatabaseResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getSpecialElementFromDatabaseRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getSpecialElementFromDatabaseResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getSpecialElementFromDatabase/Fault/RemoteDatabaseException")
        }
    )
    public DataHandler getSpecialElementFromDatabase(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        String arg1)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg0
     * @return
     *     returns java.util.List<com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteElementTimestamp>
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getSpecialElementTimestampsForFolder", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetSpecialElementTimestampsForFolder")
    @ResponseWrapper(localName = "getSpecialElementTimestampsForFolderResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetSpecialElementTimestampsForFolderResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getSpecialElementTimestampsForFolderRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getSpecialElementTimestampsForFolderResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getSpecialElementTimestampsForFolder/Fault/RemoteDatabaseException")
        }
    )
    public List<RemoteElementTimestamp> getSpecialElementTimestampsForFolder(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg2
     * @param arg0
     * @param arg1
     * @return
     *     returns java.util.List<java.lang.String>
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getUrnsForDocumentsFromFoldersMatchingQuery", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetUrnsForDocumentsFromFoldersMatchingQuery")
    @ResponseWrapper(localName = "getUrnsForDocumentsFromFoldersMatchingQueryResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetUrnsForDocumentsFromFoldersMatchingQueryResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getUrnsForDocumentsFromFoldersMatchingQueryRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getUrnsForDocumentsFromFoldersMatchingQueryResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getUrnsForDocumentsFromFoldersMatchingQuery/Fault/RemoteDatabaseException")
        }
    )
    public List<String> getUrnsForDocumentsFromFoldersMatchingQuery(
        @WebParam(name = "arg0", targetNamespace = "")
        List<Integer> arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        List<String> arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        String arg2)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg0
     * @return
     *     returns com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteUserDetails
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getUserDetailsAndAddToDatabaseIfNecessary", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetUserDetailsAndAddToDatabaseIfNecessary")
    @ResponseWrapper(localName = "getUserDetailsAndAddToDatabaseIfNecessaryResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetUserDetailsAndAddToDatabaseIfNecessaryResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getUserDetailsAndAddToDatabaseIfNecessaryRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getUserDetailsAndAddToDatabaseIfNecessaryResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getUserDetailsAndAddToDatabaseIfNecessary/Fault/RemoteDatabaseException")
        }
    )
    public RemoteUserDetails getUserDetailsAndAddToDatabaseIfNecessary(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg0
     * @return
     *     returns com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteUser
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getUserFromDatabaseById", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetUserFromDatabaseById")
    @ResponseWrapper(localName = "getUserFromDatabaseByIdResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetUserFromDatabaseByIdResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getUserFromDatabaseByIdRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getUserFromDatabaseByIdResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getUserFromDatabaseById/Fault/RemoteDatabaseException")
        }
    )
    public RemoteUser getUserFromDatabaseById(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg0
     * @return
     *     returns java.util.List<com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteGroupRoleEntry>
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getUserRolesForGroups", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetUserRolesForGroups")
    @ResponseWrapper(localName = "getUserRolesForGroupsResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetUserRolesForGroupsResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getUserRolesForGroupsRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getUserRolesForGroupsResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getUserRolesForGroups/Fault/RemoteDatabaseException")
        }
    )
    public List<RemoteGroupRoleEntry> getUserRolesForGroups(
        @WebParam(name = "arg0", targetNamespace = "")
        List<Integer> arg0)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg0
     * @return
     *     returns boolean
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "isGroupReadyToBeRemoved", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.IsGroupReadyToBeRemoved")
    @ResponseWrapper(localName = "isGroupReadyToBeRemovedResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.IsGroupReadyToBeRemovedResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/isGroupReadyToBeRemovedRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/isGroupReadyToBeRemovedResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/isGroupReadyToBeRemoved/Fault/RemoteDatabaseException")
        }
    )
    public boolean isGroupReadyToBeRemoved(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg0
     * @return
     *     returns boolean
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "isSuperAdmin", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.IsSuperAdmin")
    @ResponseWrapper(localName = "isSuperAdminResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.IsSuperAdminResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/isSuperAdminRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/isSuperAdminResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/isSuperAdmin/Fault/RemoteDatabaseException")
        }
    )
    public boolean isSuperAdmin(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0)
        throws RemoteDatabaseException;

    /**
     * 
     * @return
     *     returns boolean
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "isThereAnySuperAdmin", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.IsThereAnySuperAdmin")
    @ResponseWrapper(localName = "isThereAnySuperAdminResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.IsThereAnySuperAdminResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/isThereAnySuperAdminRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/isThereAnySuperAdminResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/isThereAnySuperAdmin/Fault/RemoteDatabaseException")
        }
    )
    public boolean isThereAnySuperAdmin()
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg0
     * @return
     *     returns java.util.List<java.lang.Integer>
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "markFileIdsAsNeeded", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.MarkFileIdsAsNeeded")
    @ResponseWrapper(localName = "markFileIdsAsNeededResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.MarkFileIdsAsNeededResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/markFileIdsAsNeededRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/markFileIdsAsNeededResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/markFileIdsAsNeeded/Fault/RemoteDatabaseException")
        }
    )
    public List<Integer> markFileIdsAsNeeded(
        @WebParam(name = "arg0", targetNamespace = "")
        List<Integer> arg0)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg2
     * @param arg1
     * @param arg0
     * @return
     *     returns long
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "moveDocumentToThisDatabaseFolder", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.MoveDocumentToThisDatabaseFolder")
    @ResponseWrapper(localName = "moveDocumentToThisDatabaseFolderResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.MoveDocumentToThisDatabaseFolderResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/moveDocumentToThisDatabaseFolderRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/moveDocumentToThisDatabaseFolderResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/moveDocumentToThisDatabaseFolder/Fault/RemoteDatabaseException")
        }
    )
    public long moveDocumentToThisDatabaseFolder(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        int arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        String arg2)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg0
     * @param arg2
     * @param arg1
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @RequestWrapper(localName = "moveToDatabaseFolder", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.MoveToDatabaseFolder")
    @ResponseWrapper(localName = "moveToDatabaseFolderResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.MoveToDatabaseFolderResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/moveToDatabaseFolderRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/moveToDatabaseFolderResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/moveToDatabaseFolder/Fault/RemoteDatabaseException")
        }
    )
    public void moveToDatabaseFolder(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        int arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        int arg2)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg0
     * @param arg1
     * @return
     *     returns com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteDocumentRemovalResult
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "removeDocumentFromDatabase", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoveDocumentFromDatabase")
    @ResponseWrapper(localName = "removeDocumentFromDatabaseResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoveDocumentFromDatabaseResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/removeDocumentFromDatabaseRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/removeDocumentFromDatabaseResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/removeDocumentFromDatabase/Fault/RemoteDatabaseException")
        }
    )
    public RemoteDocumentRemovalResult removeDocumentFromDatabase(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        String arg1)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg0
     * @param arg1
     * @return
     *     returns boolean
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "removeSpecialElementFromDatabase", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoveSpecialElementFromDatabase")
    @ResponseWrapper(localName = "removeSpecialElementFromDatabaseResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoveSpecialElementFromDatabaseResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/removeSpecialElementFromDatabaseRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/removeSpecialElementFromDatabaseResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/removeSpecialElementFromDatabase/Fault/RemoteDatabaseException")
        }
    )
    public boolean removeSpecialElementFromDatabase(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        String arg1)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg0
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @RequestWrapper(localName = "removeUsers", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoveUsers")
    @ResponseWrapper(localName = "removeUsersResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoveUsersResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/removeUsersRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/removeUsersResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/removeUsers/Fault/RemoteDatabaseException")
        }
    )
    public void removeUsers(
        @WebParam(name = "arg0", targetNamespace = "")
        List<Integer> arg0)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg0
     * @param arg1
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @RequestWrapper(localName = "renameFolderInDatabase", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.RenameFolderInDatabase")
    @ResponseWrapper(localName = "renameFolderInDatabaseResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.RenameFolderInDatabaseResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/renameFolderInDatabaseRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/renameFolderInDatabaseResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/renameFolderInDatabase/Fault/RemoteDatabaseException")
        }
    )
    public void renameFolderInDatabase(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        String arg1)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg0
     * @return
     *     returns com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteFolderTree
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "retrieveFolderTreeInformation", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.RetrieveFolderTreeInformation")
    @ResponseWrapper(localName = "retrieveFolderTreeInformationResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.RetrieveFolderTreeInformationResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/retrieveFolderTreeInformationRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/retrieveFolderTreeInformationResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/retrieveFolderTreeInformation/Fault/RemoteDatabaseException")
        }
    )
    public RemoteFolderTree retrieveFolderTreeInformation(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg0
     * @param arg1
     * @param arg2
     * @return
     *     returns long
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "saveAdditionalXml", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SaveAdditionalXml")
    @ResponseWrapper(localName = "saveAdditionalXmlResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SaveAdditionalXmlResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/saveAdditionalXmlRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/saveAdditionalXmlResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/saveAdditionalXml/Fault/RemoteDatabaseException")
        }
    )
    public long saveAdditionalXml(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        String arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        DataHandler arg2)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg2
     * @param arg3
     * @param arg0
     * @param arg1
     * @return
     *     returns long
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "saveBatchAdditionalXml", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SaveBatchAdditionalXml")
    @ResponseWrapper(localName = "saveBatchAdditionalXmlResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SaveBatchAdditionalXmlResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/saveBatchAdditionalXmlRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/saveBatchAdditionalXmlResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/saveBatchAdditionalXml/Fault/RemoteDatabaseException")
        }
    )
    public long saveBatchAdditionalXml(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        List<RemoteStreamHandlerWithId> arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        int arg2,
        @WebParam(name = "arg3", targetNamespace = "")
        String arg3)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg2
     * @param arg1
     * @param arg0
     * @return
     *     returns long
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "saveDocumentInDatabase", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SaveDocumentInDatabase")
    @ResponseWrapper(localName = "saveDocumentInDatabaseResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SaveDocumentInDatabaseResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/saveDocumentInDatabaseRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/saveDocumentInDatabaseResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/saveDocumentInDatabase/Fault/RemoteDatabaseException")
        }
    )
    public long saveDocumentInDatabase(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        RemoteAnnotatedPluginDocument arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        boolean arg2)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg2
     * @param arg1
     * @param arg0
     * @return
     *     returns com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteSaveDocumentResult
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "saveDocumentInDatabaseWithResult", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SaveDocumentInDatabaseWithResult")
    @ResponseWrapper(localName = "saveDocumentInDatabaseWithResultResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SaveDocumentInDatabaseWithResultResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/saveDocumentInDatabaseWithResultRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/saveDocumentInDatabaseWithResultResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/saveDocumentInDatabaseWithResult/Fault/RemoteDatabaseException")
        }
    )
    public RemoteSaveDocumentResult saveDocumentInDatabaseWithResult(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        RemoteAnnotatedPluginDocument arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        boolean arg2)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg1
     * @param arg0
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @RequestWrapper(localName = "saveDocumentReadStatus", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SaveDocumentReadStatus")
    @ResponseWrapper(localName = "saveDocumentReadStatusResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SaveDocumentReadStatusResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/saveDocumentReadStatusRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/saveDocumentReadStatusResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/saveDocumentReadStatus/Fault/RemoteDatabaseException")
        }
    )
    public void saveDocumentReadStatus(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        boolean arg1)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg0
     * @param arg2
     * @param arg1
     * @return
     *     returns java.util.List<com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteIdTimestamp>
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "setFolderGroup", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SetFolderGroup")
    @ResponseWrapper(localName = "setFolderGroupResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SetFolderGroupResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/setFolderGroupRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/setFolderGroupResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/setFolderGroup/Fault/RemoteDatabaseException")
        }
    )
    public List<RemoteIdTimestamp> setFolderGroup(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        int arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        boolean arg2)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg0
     * @param arg1
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @RequestWrapper(localName = "setFolderViewDocument", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SetFolderViewDocument")
    @ResponseWrapper(localName = "setFolderViewDocumentResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SetFolderViewDocumentResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/setFolderViewDocumentRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/setFolderViewDocumentResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/setFolderViewDocument/Fault/RemoteDatabaseException")
        }
    )
    public void setFolderViewDocument(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        String arg1)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg1
     * @param arg0
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @RequestWrapper(localName = "setMetadataPropertyValue", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SetMetadataPropertyValue")
    @ResponseWrapper(localName = "setMetadataPropertyValueResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SetMetadataPropertyValueResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/setMetadataPropertyValueRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/setMetadataPropertyValueResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/setMetadataPropertyValue/Fault/RemoteDatabaseException")
        }
    )
    public void setMetadataPropertyValue(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        String arg1)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg1
     * @param arg0
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @RequestWrapper(localName = "setPropertyForUser", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SetPropertyForUser")
    @ResponseWrapper(localName = "setPropertyForUserResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SetPropertyForUserResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/setPropertyForUserRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/setPropertyForUserResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/setPropertyForUser/Fault/RemoteDatabaseException")
        }
    )
    public void setPropertyForUser(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        String arg1)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg0
     * @param arg1
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @RequestWrapper(localName = "setStoreFileDataLocally", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SetStoreFileDataLocally")
    @ResponseWrapper(localName = "setStoreFileDataLocallyResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SetStoreFileDataLocallyResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/setStoreFileDataLocallyRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/setStoreFileDataLocallyResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/setStoreFileDataLocally/Fault/RemoteDatabaseException")
        }
    )
    public void setStoreFileDataLocally(
        @WebParam(name = "arg0", targetNamespace = "")
        boolean arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        boolean arg1)
        throws RemoteDatabaseException;

    /**
     * 
     * @return
     *     returns boolean
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "supportsCreatingRemovingUsers", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SupportsCreatingRemovingUsers")
    @ResponseWrapper(localName = "supportsCreatingRemovingUsersResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SupportsCreatingRemovingUsersResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/supportsCreatingRemovingUsersRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/supportsCreatingRemovingUsersResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/supportsCreatingRemovingUsers/Fault/RemoteDatabaseException")
        }
    )
    public boolean supportsCreatingRemovingUsers()
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg0
     * @param arg1
     * @param arg2
     * @return
     *     returns long
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "updateSpecialElementInDatabase", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.UpdateSpecialElementInDatabase")
    @ResponseWrapper(localName = "updateSpecialElementInDatabaseResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.UpdateSpecialElementInDatabaseResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/updateSpecialElementInDatabaseRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/updateSpecialElementInDatabaseResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/updateSpecialElementInDatabase/Fault/RemoteDatabaseException")
        }
    )
    public long updateSpecialElementInDatabase(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        DataHandler arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        String arg2)
        throws RemoteDatabaseException;

    /**
     * 
     * @return
     *     returns java.util.List<com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteGroup>
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getAllGroups", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetAllGroups")
    @ResponseWrapper(localName = "getAllGroupsResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetAllGroupsResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getAllGroupsRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getAllGroupsResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getAllGroups/Fault/RemoteDatabaseException")
        }
    )
    public List<RemoteGroup> getAllGroups()
        throws RemoteDatabaseException;

    // Unlike most operations, logout has no WebResult and no fault action, so it returns an empty
    // response wrapper and declares no checked exception. The operations without a fault action
    // are logout, login, getUsername, getMinimumSupportedVersionOfGeneious, getGeneiousCoreVersion
    // and getServerVersion. Any failure in them can only surface through the web service runtime,
    // not as RemoteDatabaseException.
    @WebMethod
    @RequestWrapper(localName = "logout", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.Logout")
    @ResponseWrapper(localName = "logoutResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.LogoutResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/logoutRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/logoutResponse"
    )
    public void logout();

    /**
     * 
     * @param arg0
     * @param arg1
     * @return
     *     returns java.lang.String
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "login", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.Login")
    @ResponseWrapper(localName = "loginResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.LoginResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/loginRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/loginResponse"
    )
    public String login(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        String arg1);

    /**
     * 
     * @return
     *     returns java.lang.String
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getMinimumSupportedVersionOfGeneious", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetMinimumSupportedVersionOfGeneious")
    @ResponseWrapper(localName = "getMinimumSupportedVersionOfGeneiousResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetMinimumSupportedVersionOfGeneiousResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getMinimumSupportedVersionOfGeneiousRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getMinimumSupportedVersionOfGeneiousResponse"
    )
    public String getMinimumSupportedVersionOfGeneious();

    /**
     * 
     * @return
     *     returns java.lang.String
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getGeneiousCoreVersion", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetGeneiousCoreVersion")
    @ResponseWrapper(localName = "getGeneiousCoreVersionResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetGeneiousCoreVersionResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getGeneiousCoreVersionRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getGeneiousCoreVersionResponse"
    )
    public String getGeneiousCoreVersion();

    /**
     * 
     * @param arg0
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @RequestWrapper(localName = "addGroup", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.AddGroup")
    @ResponseWrapper(localName = "addGroupResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.AddGroupResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/addGroupRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/addGroupResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/addGroup/Fault/RemoteDatabaseException")
        }
    )
    public void addGroup(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0)
        throws RemoteDatabaseException;

    /**
     * 
     * @param arg0
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @RequestWrapper(localName = "removeGroups", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoveGroups")
    @ResponseWrapper(localName = "removeGroupsResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoveGroupsResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/removeGroupsRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/removeGroupsResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/removeGroups/Fault/RemoteDatabaseException")
        }
    )
    public void removeGroups(
        @WebParam(name = "arg0", targetNamespace = "")
        List<Integer> arg0)
        throws RemoteDatabaseException;

    /**
     * 
     * @return
     *     returns java.lang.String
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getServerVersion", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetServerVersion")
    @ResponseWrapper(localName = "getServerVersionResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetServerVersionResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getServerVersionRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getServerVersionResponse"
    )
    public String getServerVersion();

    /**
     * 
     * @return
     *     returns java.util.List<com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteUser>
     * @throws RemoteDatabaseException
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getAllUsers", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetAllUsers")
    @ResponseWrapper(localName = "getAllUsersResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetAllUsersResponse")
    @Action(
        input = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getAllUsersRequest",
        output = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getAllUsersResponse",
        fault = {
            @FaultAction(className = RemoteDatabaseException.class, value = "http://service.webservice.serverDatabase.plugins.nordedex.com/GeneiousDatabaseWebService/getAllUsers/Fault/RemoteDatabaseException")
        }
    )
    public List<RemoteUser> getAllUsers()
        throws RemoteDatabaseException;

}
