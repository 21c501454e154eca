package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * generated in the com.nordedex.plugins.serverDatabase.webservice.server.stubs package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _ApplyUserGroupRoleSettingsResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "applyUserGroupRoleSettingsResponse");
    private final static QName _CreateUser_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "createUser");
    private final static QName _RemoveGroups_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "removeGroups");
    private final static QName _GetFolderIdsOfDocumentUrnsResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getFolderIdsOfDocumentUrnsResponse");
    private final static QName _GetUrnsForDocumentsFromFoldersMatchingQueryResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getUrnsForDocumentsFromFoldersMatchingQueryResponse");
    private final static QName _AddGroup_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "addGroup");
    private final static QName _GetServerVersionResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getServerVersionResponse");
    private final static QName _GetMinimumSupportedVersionOfGeneious_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getMinimumSupportedVersionOfGeneious");
    private final static QName _MoveDocumentToThisDatabaseFolder_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "moveDocumentToThisDatabaseFolder");
    private final static QName _DeleteChildFolderFromDatabaseResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "deleteChildFolderFromDatabaseResponse");
    private final static QName _CreateDocumentsForUrnsFromDatabase_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "createDocumentsForUrnsFromDatabase");
    private final static QName _RemoveUsers_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "removeUsers");
    private final static QName _SaveAdditionalXmlResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "saveAdditionalXmlResponse");
    private final static QName _GetHiddenFolderDetailsForUserResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getHiddenFolderDetailsForUserResponse");
    private final static QName _DeleteAdditionalXmlResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "deleteAdditionalXmlResponse");
    private final static QName _GetGroupsUserIsAdminForResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getGroupsUserIsAdminForResponse");
    private final static QName _GetNewDocIdResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getNewDocIdResponse");
    private final static QName _GetNamesOfSpecialElements_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getNamesOfSpecialElements");
    private final static QName _GetPluginElementStreamResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getPluginElementStreamResponse");
    private final static QName _SetFolderViewDocument_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "setFolderViewDocument");
    private final static QName _CreateDocumentsForUrnsFromDatabaseResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "createDocumentsForUrnsFromDatabaseResponse");
    private final static QName _EditUser_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "editUser");
    private final static QName _GetHiddenFolderInformationFromDatabaseResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getHiddenFolderInformationFromDatabaseResponse");
    private final static QName _UpdateSpecialElementInDatabase_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "updateSpecialElementInDatabase");
    private final static QName _GetDocumentTimestampsForFolderResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getDocumentTimestampsForFolderResponse");
    private final static QName _SetFolderGroup_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "setFolderGroup");
    private final static QName _RenameFolderInDatabaseResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "renameFolderInDatabaseResponse");
    private final static QName _CreateChildFolderInDatabaseResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "createChildFolderInDatabaseResponse");
    private final static QName _GetFolderDocumentCountResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getFolderDocumentCountResponse");
    private final static QName _Login_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "login");
    private final static QName _MoveToDatabaseFolderResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "moveToDatabaseFolderResponse");
    private final static QName _GetCurrentFolderDetailsResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getCurrentFolderDetailsResponse");
    private final static QName _RemoveDocumentFromDatabase_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "removeDocumentFromDatabase");
    private final static QName _GetHiddenFolderDetailsForUser_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getHiddenFolderDetailsForUser");
    private final static QName _GetAdditionalXmlResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getAdditionalXmlResponse");
    private final static QName _GetAllSpecialElementTimestamps_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getAllSpecialElementTimestamps");
    private final static QName _AddHiddenSpecialToDatabase_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "addHiddenSpecialToDatabase");
    private final static QName _RemoveSpecialElementFromDatabase_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "removeSpecialElementFromDatabase");
    private final static QName _GetMetadataPropertyValueResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getMetadataPropertyValueResponse");
    private final static QName _GetFolderIdsOfDocumentUrns_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getFolderIdsOfDocumentUrns");
    private final static QName _GetNewHiddenElementNameResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getNewHiddenElementNameResponse");
    private final static QName _AddHiddenSpecialToDatabaseResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "addHiddenSpecialToDatabaseResponse");
    private final static QName _GetSpecialElementFromDatabase_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getSpecialElementFromDatabase");
    private final static QName _MarkFileIdsAsNeeded_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "markFileIdsAsNeeded");
    private final static QName _GetReadCountResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getReadCountResponse");
    private final static QName _RemoveUsersResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "removeUsersResponse");
    private final static QName _GetGroupsUserIsAdminFor_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getGroupsUserIsAdminFor");
    private final static QName _SaveDocumentReadStatusResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "saveDocumentReadStatusResponse");
    private final static QName _GetFolderViewDocumentUrn_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getFolderViewDocumentUrn");
    private final static QName _GetDocumentTimestampsForFolder_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getDocumentTimestampsForFolder");
    private final static QName _GetUserDetailsAndAddToDatabaseIfNecessary_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getUserDetailsAndAddToDatabaseIfNecessary");
    private final static QName _GetHiddenFolderInformationFromDatabase_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getHiddenFolderInformationFromDatabase");
    private final static QName _SaveDocumentInDatabaseResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "saveDocumentInDatabaseResponse");
    private final static QName _SupportsCreatingRemovingUsers_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "supportsCreatingRemovingUsers");
    private final static QName _RetrieveFolderTreeInformationResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "retrieveFolderTreeInformationResponse");
    private final static QName _GetGeneiousCoreVersionResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getGeneiousCoreVersionResponse");
    private final static QName _GetHiddenFolderNamesFromDatabaseResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getHiddenFolderNamesFromDatabaseResponse");
    private final static QName _AddNewDocumentToDatabase_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "addNewDocumentToDatabase");
    private final static QName _GetServerVersion_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getServerVersion");
    private final static QName _GetFileDataInputStream_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getFileDataInputStream");
    private final static QName _GetUserFromDatabaseByIdResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getUserFromDatabaseByIdResponse");
    private final static QName _RemoveDocumentFromDatabaseResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "removeDocumentFromDatabaseResponse");
    private final static QName _RemoveSpecialElementFromDatabaseResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "removeSpecialElementFromDatabaseResponse");
    private final static QName _GetMinimumSupportedVersionOfGeneiousResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getMinimumSupportedVersionOfGeneiousResponse");
    private final static QName _GetUserFromDatabaseById_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getUserFromDatabaseById");
    private final static QName _SetFolderViewDocumentResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "setFolderViewDocumentResponse");
    private final static QName _EditUserResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "editUserResponse");
    private final static QName _GetAdditionalXmlKeysResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getAdditionalXmlKeysResponse");
    private final static QName _GetSpecialElementFromDatabaseResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getSpecialElementFromDatabaseResponse");
    private final static QName _GetFileDataInputStreamResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getFileDataInputStreamResponse");
    private final static QName _GetFolderDocumentCount_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getFolderDocumentCount");
    private final static QName _DeleteAdditionalXml_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "deleteAdditionalXml");
    private final static QName _GetNewDocId_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getNewDocId");
    private final static QName _DeleteChildFolderFromDatabase_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "deleteChildFolderFromDatabase");
    private final static QName _MoveDocumentToThisDatabaseFolderResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "moveDocumentToThisDatabaseFolderResponse");
    private final static QName _SetFolderGroupResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "setFolderGroupResponse");
    private final static QName _GetGeneiousCoreVersion_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getGeneiousCoreVersion");
    private final static QName _GetDocumentElementsForUrnsResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getDocumentElementsForUrnsResponse");
    private final static QName _RemoteOperationFaultBean_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "RemoteOperationFaultBean");
    private final static QName _GetFolderViewDocumentUrnResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getFolderViewDocumentUrnResponse");
    private final static QName _GetHiddenFolderNamesFromDatabase_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getHiddenFolderNamesFromDatabase");
    private final static QName _SaveAdditionalXml_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "saveAdditionalXml");
    private final static QName _GetSpecialElementTimestampsForFolder_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getSpecialElementTimestampsForFolder");
    private final static QName _GetAllSpecialElementTimestampsResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getAllSpecialElementTimestampsResponse");
    private final static QName _GetDocumentElementsForUrns_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getDocumentElementsForUrns");
    private final static QName _GetSearchFieldsFromDatabaseResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getSearchFieldsFromDatabaseResponse");
    private final static QName _LoginResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "loginResponse");
    private final static QName _GetUserRolesForGroupsResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getUserRolesForGroupsResponse");
    private final static QName _GetUserDetailsAndAddToDatabaseIfNecessaryResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getUserDetailsAndAddToDatabaseIfNecessaryResponse");
    private final static QName _GetNewHiddenElementName_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getNewHiddenElementName");
    private final static QName _MoveToDatabaseFolder_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "moveToDatabaseFolder");
    private final static QName _RenameFolderInDatabase_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "renameFolderInDatabase");
    private final static QName _SetStoreFileDataLocally_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "setStoreFileDataLocally");
    private final static QName _GetSpecialElementTimestampsForFolderResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getSpecialElementTimestampsForFolderResponse");
    private final static QName _LogoutResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "logoutResponse");
    private final static QName _MarkFileIdsAsNeededResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "markFileIdsAsNeededResponse");
    private final static QName _CreateChildFolderInDatabase_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "createChildFolderInDatabase");
    private final static QName _SupportsCreatingRemovingUsersResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "supportsCreatingRemovingUsersResponse");
    private final static QName _SaveDocumentInDatabase_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "saveDocumentInDatabase");
    private final static QName _GetCurrentFolderDetails_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getCurrentFolderDetails");
    private final static QName _RemoveGroupsResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "removeGroupsResponse");
    private final static QName _SaveDocumentReadStatus_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "saveDocumentReadStatus");
    private final static QName _GetUrnsForDocumentsFromFoldersMatchingQuery_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getUrnsForDocumentsFromFoldersMatchingQuery");
    private final static QName _AddNewDocumentToDatabaseResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "addNewDocumentToDatabaseResponse");
    private final static QName _GetSearchFieldsFromDatabase_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getSearchFieldsFromDatabase");
    private final static QName _CreateUserResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "createUserResponse");
    private final static QName _RetrieveFolderTreeInformation_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "retrieveFolderTreeInformation");
    private final static QName _GetMetadataPropertyValue_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getMetadataPropertyValue");
    private final static QName _GetReadCount_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getReadCount");
    private final static QName _GetAdditionalXmlKeys_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getAdditionalXmlKeys");
    private final static QName _GetPluginElementStream_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getPluginElementStream");
    private final static QName _UpdateSpecialElementInDatabaseResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "updateSpecialElementInDatabaseResponse");
    private final static QName _AddGroupResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "addGroupResponse");
    private final static QName _SetStoreFileDataLocallyResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "setStoreFileDataLocallyResponse");
    private final static QName _GetAdditionalXml_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getAdditionalXml");
    private final static QName _Logout_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "logout");
    private final static QName _GetNamesOfSpecialElementsResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getNamesOfSpecialElementsResponse");
    private final static QName _ApplyUserGroupRoleSettings_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "applyUserGroupRoleSettings");
    private final static QName _GetUserRolesForGroups_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getUserRolesForGroups");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.nordedex.plugins.serverDatabase.webservice.server.stubs
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link GetHiddenFolderDetailsForUser }
     * 
     */
    public GetHiddenFolderDetailsForUser createGetHiddenFolderDetailsForUser() {
        // Each no-argument create method returns a new, empty instance and never reuses one.
        // Callers own the object and fill its fields before wrapping or sending it.
        return new GetHiddenFolderDetailsForUser();
    }

    /**
     * Create an instance of {@link SupportsCreatingRemovingUsersResponse }
     * 
     */
    public SupportsCreatingRemovingUsersResponse createSupportsCreatingRemovingUsersResponse() {
        return new SupportsCreatingRemovingUsersResponse();
    }

    /**
     * Create an instance of {@link RemoveUsers }
     * 
     */
    public RemoveUsers createRemoveUsers() {
        return new RemoveUsers();
    }

    /**
     * Create an instance of {@link GetCurrentFolderDetailsResponse }
     * 
     */
    public GetCurrentFolderDetailsResponse createGetCurrentFolderDetailsResponse() {
        return new GetCurrentFolderDetailsResponse();
    }

    /**
     * Create an instance of {@link GetFolderViewDocumentUrn }
     * 
     */
    public GetFolderViewDocumentUrn createGetFolderViewDocumentUrn() {
        return new GetFolderViewDocumentUrn();
    }

    /**
     * Create an instance of {@link RetrieveFolderTreeInformationResponse }
     * 
     */
    public RetrieveFolderTreeInformationResponse createRetrieveFolderTreeInformationResponse() {
        return new RetrieveFolderTreeInformationResponse();
    }

    /**
     * Create an instance of {@link GetAdditionalXml }
     * 
     */
    public GetAdditionalXml createGetAdditionalXml() {
        return new GetAdditionalXml();
    }

    /**
     * Create an instance of {@link RemoteUser }
     * 
     */
    public RemoteUser createRemoteUser() {
        // RemoteUser has a no-argument factory but no QName or @XmlElementDecl in this class. It
        // is used only as a type nested inside other elements and can't be wrapped as a top-level
        // element here.
        return new RemoteUser();
    }

    /**
     * Create an instance of {@link GetHiddenFolderDetailsForUserResponse }
     * 
     */
    public GetHiddenFolderDetailsForUserResponse createGetHiddenFolderDetailsForUserResponse() {
        return new GetHiddenFolderDetailsForUserResponse();
    }

    /**
     * Create an instance of {@link MoveToDatabaseFolderResponse }
     * 
     */
    public MoveToDatabaseFolderResponse createMoveToDatabaseFolderResponse() {
        return new MoveToDatabaseFolderResponse();
    }

    /**
     * Create an instance of {@link GetFolderDocumentCountResponse }
     * 
     */
    public GetFolderDocumentCountResponse createGetFolderDocumentCountResponse() {
        return new GetFolderDocumentCountResponse();
    }

    /**
     * Create an instance of {@link GetAdditionalXmlKeysResponse }
     * 
     */
    public GetAdditionalXmlKeysResponse createGetAdditionalXmlKeysResponse() {
        return new GetAdditionalXmlKeysResponse();
    }

    /**
     * Create an instance of {@link CreateUserResponse }
     * 
     */
    public CreateUserResponse createCreateUserResponse() {
        return new CreateUserResponse();
    }

    /**
     * Create an instance of {@link GetServerVersion }
     * 
     */
    public GetServerVersion createGetServerVersion() {
        return new GetServerVersion();
    }

    /**
     * Create an instance of {@link MoveDocumentToThisDatabaseFolder }
     * 
     */
    public MoveDocumentToThisDatabaseFolder createMoveDocumentToThisDatabaseFolder() {
        return new MoveDocumentToThisDatabaseFolder();
    }

    /**
     * Create an instance of {@link SupportsCreatingRemovingUsers }
     * 
     */
    public SupportsCreatingRemovingUsers createSupportsCreatingRemovingUsers() {
        return new SupportsCreatingRemovingUsers();
    }

    /**
     * Create an instance of {@link SaveAdditionalXml }
     * 
     */
    public SaveAdditionalXml createSaveAdditionalXml() {
        return new SaveAdditionalXml();
    }

    /**
     * Create an instance of {@link GetDocumentTimestampsForFolderResponse }
     * 
     */
    public GetDocumentTimestampsForFolderResponse createGetDocumentTimestampsForFolderResponse() {
        return new GetDocumentTimestampsForFolderResponse();
    }

    /**
     * Create an instance of {@link UrnsToFolderId }
     * 
     */
    public UrnsToFolderId createUrnsToFolderId() {
        return new UrnsToFolderId();
    }

    /**
     * Create an instance of {@link DateIndexValue }
     * 
     */
    public DateIndexValue createDateIndexValue() {
        // DateIndexValue, like the other typed index values created here, has no element
        // declaration of its own. Instances travel only as content of the enclosing request or
        // response types.
        return new DateIndexValue();
    }

    /**
     * Create an instance of {@link GetReadCountResponse }
     * 
     */
    public GetReadCountResponse createGetReadCountResponse() {
        return new GetReadCountResponse();
    }

    /**
     * Create an instance of {@link BooleanIndexValue }
     * 
     */
    public BooleanIndexValue createBooleanIndexValue() {
        return new BooleanIndexValue();
    }

    /**
     * Create an instance of {@link GetDocumentElementsForUrnsResponse }
     * 
     */
    public GetDocumentElementsForUrnsResponse createGetDocumentElementsForUrnsResponse() {
        return new GetDocumentElementsForUrnsResponse();
    }

    /**
     * Create an instance of {@link AddHiddenSpecialToDatabase }
     * 
     */
    public AddHiddenSpecialToDatabase createAddHiddenSpecialToDatabase() {
        return new AddHiddenSpecialToDatabase();
    }

    /**
     * Create an instance of {@link RemoveDocumentFromDatabaseResponse }
     * 
     */
    public RemoveDocumentFromDatabaseResponse createRemoveDocumentFromDatabaseResponse() {
        return new RemoveDocumentFromDatabaseResponse();
    }

    /**
     * Create an instance of {@link RemoveSpecialElementFromDatabase }
     * 
     */
    public RemoveSpecialElementFromDatabase createRemoveSpecialElementFromDatabase() {
        return new RemoveSpecialElementFromDatabase();
    }

    /**
     * Create an instance of {@link GetSpecialElementFromDatabaseResponse }
     * 
     */
    public GetSpecialElementFromDatabaseResponse createGetSpecialElementFromDatabaseResponse() {
        return new GetSpecialElementFromDatabaseResponse();
    }

    /**
     * Create an instance of {@link RemoveGroups }
     * 
     */
    public RemoveGroups createRemoveGroups() {
        return new RemoveGroups();
    }

    /**
     * Create an instance of {@link LogoutResponse }
     * 
     */
    public LogoutResponse createLogoutResponse() {
        return new LogoutResponse();
    }

    /**
     * Create an instance of {@link SetFolderViewDocumentResponse }
     * 
     */
    public SetFolderViewDocumentResponse createSetFolderViewDocumentResponse() {
        return new SetFolderViewDocumentResponse();
    }

    /**
     * Create an instance of {@link RenameFolderInDatabaseResponse }
     * 
     */
    public RenameFolderInDatabaseResponse createRenameFolderInDatabaseResponse() {
        return new RenameFolderInDatabaseResponse();
    }

    /**
     * Create an instance of {@link MoveToDatabaseFolder }
     * 
     */
    public MoveToDatabaseFolder createMoveToDatabaseFolder() {
        return new MoveToDatabaseFolder();
    }

    /**
     * Create an instance of {@link GetDocumentElementsForUrns }
     * 
     */
    public GetDocumentElementsForUrns createGetDocumentElementsForUrns() {
        return new GetDocumentElementsForUrns();
    }

    /**
     * Create an instance of {@link LongIndexValue }
     * 
     */
    public LongIndexValue createLongIndexValue() {
        return new LongIndexValue();
    }

    /**
     * Create an instance of {@link LoginResponse }
     * 
     */
    public LoginResponse createLoginResponse() {
        return new LoginResponse();
    }

    /**
     * Create an instance of {@link AddGroup }
     * 
     */
    public AddGroup createAddGroup() {
        return new AddGroup();
    }

    /**
     * Create an instance of {@link GetUrnsForDocumentsFromFoldersMatchingQuery }
     * 
     */
    public GetUrnsForDocumentsFromFoldersMatchingQuery createGetUrnsForDocumentsFromFoldersMatchingQuery() {
        return new GetUrnsForDocumentsFromFoldersMatchingQuery();
    }

    /**
     * Create an instance of {@link GetReadCount }
     * 
     */
    public GetReadCount createGetReadCount() {
        return new GetReadCount();
    }

    /**
     * Create an instance of {@link GetHiddenFolderNamesFromDatabase }
     * 
     */
    public GetHiddenFolderNamesFromDatabase createGetHiddenFolderNamesFromDatabase() {
        return new GetHiddenFolderNamesFromDatabase();
    }

    /**
     * Create an instance of {@link GetUserDetailsAndAddToDatabaseIfNecessaryResponse }
     * 
     */
    public GetUserDetailsAndAddToDatabaseIfNecessaryResponse createGetUserDetailsAndAddToDatabaseIfNecessaryResponse() {
        return new GetUserDetailsAndAddToDatabaseIfNecessaryResponse();
    }

    /**
     * Create an instance of {@link GetUserFromDatabaseById }
     * 
     */
    public GetUserFromDatabaseById createGetUserFromDatabaseById() {
        return new GetUserFromDatabaseById();
    }

    /**
     * Create an instance of {@link GetHiddenFolderInformationFromDatabase }
     * 
     */
    public GetHiddenFolderInformationFromDatabase createGetHiddenFolderInformationFromDatabase() {
        return new GetHiddenFolderInformationFromDatabase();
    }

    /**
     * Create an instance of {@link GetSpecialElementTimestampsForFolderResponse }
     * 
     */
    public GetSpecialElementTimestampsForFolderResponse createGetSpecialElementTimestampsForFolderResponse() {
        return new GetSpecialElementTimestampsForFolderResponse();
    }

    /**
     * Create an instance of {@link AddGroupResponse }
     * 
     */
    public AddGroupResponse createAddGroupResponse() {
        return new AddGroupResponse();
    }

    /**
     * Create an instance of {@link CreateDocumentsForUrnsFromDatabase }
     * 
     */
    public CreateDocumentsForUrnsFromDatabase createCreateDocumentsForUrnsFromDatabase() {
        return new CreateDocumentsForUrnsFromDatabase();
    }

    /**
     * Create an instance of {@link EditUser }
     * 
     */
    public EditUser createEditUser() {
        return new EditUser();
    }

    /**
     * Create an instance of {@link GetUserRolesForGroups }
     * 
     */
    public GetUserRolesForGroups createGetUserRolesForGroups() {
        return new GetUserRolesForGroups();
    }

    /**
     * Create an instance of {@link RemoteFolderInformation }
     * 
     */
    public RemoteFolderInformation createRemoteFolderInformation() {
        return new RemoteFolderInformation();
    }

    /**
     * Create an instance of {@link RemoteGroup }
     * 
     */
    public RemoteGroup createRemoteGroup() {
        return new RemoteGroup();
    }

    /**
     * Create an instance of {@link GetServerVersionResponse }
     * 
     */
    public GetServerVersionResponse createGetServerVersionResponse() {
        return new GetServerVersionResponse();
    }

    /**
     * Create an instance of {@link Logout }
     * 
     */
    public Logout createLogout() {
        return new Logout();
    }

    /**
     * Create an instance of {@link GetFileDataInputStream }
     * 
     */
    public GetFileDataInputStream createGetFileDataInputStream() {
        return new GetFileDataInputStream();
    }

    /**
     * Create an instance of {@link RemoteFolderTree }
     * 
     */
    public RemoteFolderTree createRemoteFolderTree() {
        return new RemoteFolderTree();
    }

    /**
     * Create an instance of {@link GetPluginElementStreamResponse }
     * 
     */
    public GetPluginElementStreamResponse createGetPluginElementStreamResponse() {
        return new GetPluginElementStreamResponse();
    }

    /**
     * Create an instance of {@link GetFolderViewDocumentUrnResponse }
     * 
     */
    public GetFolderViewDocumentUrnResponse createGetFolderViewDocumentUrnResponse() {
        return new GetFolderViewDocumentUrnResponse();
    }

    /**
     * Create an instance of {@link RemoteSearchField }
     * 
     */
    public RemoteSearchField createRemoteSearchField() {
        return new RemoteSearchField();
    }

    /**
     * Create an instance of {@link RemoteUserDetails }
     * 
     */
    public RemoteUserDetails createRemoteUserDetails() {
        return new RemoteUserDetails();
    }

    /**
     * Create an instance of {@link GetMinimumSupportedVersionOfGeneiousResponse }
     * 
     */
    public GetMinimumSupportedVersionOfGeneiousResponse createGetMinimumSupportedVersionOfGeneiousResponse() {
        return new GetMinimumSupportedVersionOfGeneiousResponse();
    }

    /**
     * Create an instance of {@link GetFolderIdsOfDocumentUrns }
     * 
     */
    public GetFolderIdsOfDocumentUrns createGetFolderIdsOfDocumentUrns() {
        return new GetFolderIdsOfDocumentUrns();
    }

    /**
     * Create an instance of {@link GetSpecialElementFromDatabase }
     * 
     */
    public GetSpecialElementFromDatabase createGetSpecialElementFromDatabase() {
        return new GetSpecialElementFromDatabase();
    }

    /**
     * Create an instance of {@link GetAllSpecialElementTimestamps }
     * 
     */
    public GetAllSpecialElementTimestamps createGetAllSpecialElementTimestamps() {
        return new GetAllSpecialElementTimestamps();
    }

    /**
     * Create an instance of {@link DoubleIndexValue }
     * 
     */
    public DoubleIndexValue createDoubleIndexValue() {
        return new DoubleIndexValue();
    }

    /**
     * Create an instance of {@link GetGroupsUserIsAdminForResponse }
     * 
     */
    public GetGroupsUserIsAdminForResponse createGetGroupsUserIsAdminForResponse() {
        return new GetGroupsUserIsAdminForResponse();
    }

    /**
     * Create an instance of {@link DeleteAdditionalXml }
     * 
     */
    public DeleteAdditionalXml createDeleteAdditionalXml() {
        return new DeleteAdditionalXml();
    }

    /**
     * Create an instance of {@link RenameFolderInDatabase }
     * 
     */
    public RenameFolderInDatabase createRenameFolderInDatabase() {
        return new RenameFolderInDatabase();
    }

    /**
     * Create an instance of {@link MoveDocumentToThisDatabaseFolderResponse }
     * 
     */
    public MoveDocumentToThisDatabaseFolderResponse createMoveDocumentToThisDatabaseFolderResponse() {
        return new MoveDocumentToThisDatabaseFolderResponse();
    }

    /**
     * Create an instance of {@link GetNamesOfSpecialElementsResponse }
     * 
     */
    public GetNamesOfSpecialElementsResponse createGetNamesOfSpecialElementsResponse() {
        return new GetNamesOfSpecialElementsResponse();
    }

    /**
     * Create an instance of {@link GetHiddenFolderNamesFromDatabaseResponse }
     * 
     */
    public GetHiddenFolderNamesFromDatabaseResponse createGetHiddenFolderNamesFromDatabaseResponse() {
        return new GetHiddenFolderNamesFromDatabaseResponse();
    }

    /**
     * Create an instance of {@link SaveDocumentReadStatus }
     * 
     */
    public SaveDocumentReadStatus createSaveDocumentReadStatus() {
        return new SaveDocumentReadStatus();
    }

    /**
     * Create an instance of {@link RemoteDocumentElement }
     * 
     */
    public RemoteDocumentElement createRemoteDocumentElement() {
        return new RemoteDocumentElement();
    }

    /**
     * Create an instance of {@link GetCurrentFolderDetails }
     * 
     */
    public GetCurrentFolderDetails createGetCurrentFolderDetails() {
        return new GetCurrentFolderDetails();
    }

    /**
     * Create an instance of {@link RemoveGroupsResponse }
     * 
     */
    public RemoveGroupsResponse createRemoveGroupsResponse() {
        return new RemoveGroupsResponse();
    }

    /**
     * Create an instance of {@link GetMinimumSupportedVersionOfGeneious }
     * 
     */
    public GetMinimumSupportedVersionOfGeneious createGetMinimumSupportedVersionOfGeneious() {
        return new GetMinimumSupportedVersionOfGeneious();
    }

    /**
     * Create an instance of {@link GetDocumentTimestampsForFolder }
     * 
     */
    public GetDocumentTimestampsForFolder createGetDocumentTimestampsForFolder() {
        return new GetDocumentTimestampsForFolder();
    }

    /**
     * Create an instance of {@link GetUrnsForDocumentsFromFoldersMatchingQueryResponse }
     * 
     */
    public GetUrnsForDocumentsFromFoldersMatchingQueryResponse createGetUrnsForDocumentsFromFoldersMatchingQueryResponse() {
        return new GetUrnsForDocumentsFromFoldersMatchingQueryResponse();
    }

    /**
     * Create an instance of {@link ApplyUserGroupRoleSettingsResponse }
     * 
     */
    public ApplyUserGroupRoleSettingsResponse createApplyUserGroupRoleSettingsResponse() {
        return new ApplyUserGroupRoleSettingsResponse();
    }

    /**
     * Create an instance of {@link RemoteElementTimestamp }
     * 
     */
    public RemoteElementTimestamp createRemoteElementTimestamp() {
        return new RemoteElementTimestamp();
    }

    /**
     * Create an instance of {@link GetNewDocId }
     * 
     */
    public GetNewDocId createGetNewDocId() {
        return new GetNewDocId();
    }

    /**
     * Create an instance of {@link DeleteChildFolderFromDatabase }
     * 
     */
    public DeleteChildFolderFromDatabase createDeleteChildFolderFromDatabase() {
        return new DeleteChildFolderFromDatabase();
    }

    /**
     * Create an instance of {@link GetFolderDocumentCount }
     * 
     */
    public GetFolderDocumentCount createGetFolderDocumentCount() {
        return new GetFolderDocumentCount();
    }

    /**
     * Create an instance of {@link GetFileDataInputStreamResponse }
     * 
     */
    public GetFileDataInputStreamResponse createGetFileDataInputStreamResponse() {
        return new GetFileDataInputStreamResponse();
    }

    /**
     * Create an instance of {@link GetUserFromDatabaseByIdResponse }
     * 
     */
    public GetUserFromDatabaseByIdResponse createGetUserFromDatabaseByIdResponse() {
        return new GetUserFromDatabaseByIdResponse();
    }

    /**
     * Create an instance of {@link SetStoreFileDataLocallyResponse }
     * 
     */
    public SetStoreFileDataLocallyResponse createSetStoreFileDataLocallyResponse() {
        return new SetStoreFileDataLocallyResponse();
    }

    /**
     * Create an instance of {@link GetUserDetailsAndAddToDatabaseIfNecessary }
     * 
     */
    public GetUserDetailsAndAddToDatabaseIfNecessary createGetUserDetailsAndAddToDatabaseIfNecessary() {
        return new GetUserDetailsAndAddToDatabaseIfNecessary();
    }

    /**
     * Create an instance of {@link CreateUser }
     * 
     */
    public CreateUser createCreateUser() {
        return new CreateUser();
    }

    /**
     * Create an instance of {@link GetUserRolesForGroupsResponse }
     * 
     */
    public GetUserRolesForGroupsResponse createGetUserRolesForGroupsResponse() {
        return new GetUserRolesForGroupsResponse();
    }

    /**
     * Create an instance of {@link SerializableStackTraceElement }
     * 
     */
    public SerializableStackTraceElement createSerializableStackTraceElement() {
        return new SerializableStackTraceElement();
    }

    /**
     * Create an instance of {@link RemoteRoleEntry }
     * 
     */
    public RemoteRoleEntry createRemoteRoleEntry() {
        return new RemoteRoleEntry();
    }

    /**
     * Create an instance of {@link IndexValue }
     * 
     */
    public IndexValue createIndexValue() {
        // IndexValue can be instantiated directly, and it is also listed alongside its typed
        // variants. Registering every variant in this factory lets JAXB know all of these classes
        // when the context is built from this package.
        return new IndexValue();
    }

    /**
     * Create an instance of {@link GetSearchFieldsFromDatabaseResponse }
     * 
     */
    public GetSearchFieldsFromDatabaseResponse createGetSearchFieldsFromDatabaseResponse() {
        return new GetSearchFieldsFromDatabaseResponse();
    }

    /**
     * Create an instance of {@link ApplyUserGroupRoleSettings }
     * 
     */
    public ApplyUserGroupRoleSettings createApplyUserGroupRoleSettings() {
        return new ApplyUserGroupRoleSettings();
    }

    /**
     * Create an instance of {@link RetrieveFolderTreeInformation }
     * 
     */
    public RetrieveFolderTreeInformation createRetrieveFolderTreeInformation() {
        return new RetrieveFolderTreeInformation();
    }

    /**
     * Create an instance of {@link GetMetadataPropertyValue }
     * 
     */
    public GetMetadataPropertyValue createGetMetadataPropertyValue() {
        return new GetMetadataPropertyValue();
    }

    /**
     * Create an instance of {@link AddHiddenSpecialToDatabaseResponse }
     * 
     */
    public AddHiddenSpecialToDatabaseResponse createAddHiddenSpecialToDatabaseResponse() {
        return new AddHiddenSpecialToDatabaseResponse();
    }

    /**
     * Create an instance of {@link GetGeneiousCoreVersion }
     * 
     */
    public GetGeneiousCoreVersion createGetGeneiousCoreVersion() {
        return new GetGeneiousCoreVersion();
    }

    /**
     * Create an instance of {@link SaveAdditionalXmlResponse }
     * 
     */
    public SaveAdditionalXmlResponse createSaveAdditionalXmlResponse() {
        return new SaveAdditionalXmlResponse();
    }

    /**
     * Create an instance of {@link RemoteGroupRoleEntry }
     * 
     */
    public RemoteGroupRoleEntry createRemoteGroupRoleEntry() {
        return new RemoteGroupRoleEntry();
    }

    /**
     * Create an instance of {@link GetNewDocIdResponse }
     * 
     */
    public GetNewDocIdResponse createGetNewDocIdResponse() {
        return new GetNewDocIdResponse();
    }

    /**
     * Create an instance of {@link GetNamesOfSpecialElements }
     * 
     */
    public GetNamesOfSpecialElements createGetNamesOfSpecialElements() {
        return new GetNamesOfSpecialElements();
    }

    /**
     * Create an instance of {@link RemoveDocumentFromDatabase }
     * 
     */
    public RemoveDocumentFromDatabase createRemoveDocumentFromDatabase() {
        return new RemoveDocumentFromDatabase();
    }

    /**
     * Create an instance of {@link CreateChildFolderInDatabase }
     * 
     */
    public CreateChildFolderInDatabase createCreateChildFolderInDatabase() {
        return new CreateChildFolderInDatabase();
    }

    /**
     * Create an instance of {@link RemoteFolderRow }
     * 
     */
    public RemoteFolderRow createRemoteFolderRow() {
        return new RemoteFolderRow();
    }

    /**
     * Create an instance of {@link MarkFileIdsAsNeeded }
     * 
     */
    public MarkFileIdsAsNeeded createMarkFileIdsAsNeeded() {
        return new MarkFileIdsAsNeeded();
    }

    /**
     * Create an instance of {@link FileDataHandler }
     * 
     */
    public FileDataHandler createFileDataHandler() {
        return new FileDataHandler();
    }

    /**
     * Create an instance of {@link RemoteDocumentTimestamp }
     * 
     */
    public RemoteDocumentTimestamp createRemoteDocumentTimestamp() {
        return new RemoteDocumentTimestamp();
    }

    /**
     * Create an instance of {@link RemoteStreamHandler }
     * 
     */
    public RemoteStreamHandler createRemoteStreamHandler() {
        return new RemoteStreamHandler();
    }

    /**
     * Create an instance of {@link AddNewDocumentToDatabase }
     * 
     */
    public AddNewDocumentToDatabase createAddNewDocumentToDatabase() {
        return new AddNewDocumentToDatabase();
    }

    /**
     * Create an instance of {@link SetStoreFileDataLocally }
     * 
     */
    public SetStoreFileDataLocally createSetStoreFileDataLocally() {
        return new SetStoreFileDataLocally();
    }

    /**
     * Create an instance of {@link GetAdditionalXmlResponse }
     * 
     */
    public GetAdditionalXmlResponse createGetAdditionalXmlResponse() {
        return new GetAdditionalXmlResponse();
    }

    /**
     * Create an instance of {@link UpdateSpecialElementInDatabaseResponse }
     * 
     */
    public UpdateSpecialElementInDatabaseResponse createUpdateSpecialElementInDatabaseResponse() {
        return new UpdateSpecialElementInDatabaseResponse();
    }

    /**
     * Create an instance of {@link SaveDocumentInDatabase }
     * 
     */
    public SaveDocumentInDatabase createSaveDocumentInDatabase() {
        return new SaveDocumentInDatabase();
    }

    /**
     * Create an instance of {@link StringIndexValue }
     * 
     */
    public StringIndexValue createStringIndexValue() {
        return new StringIndexValue();
    }

    /**
     * Create an instance of {@link DeleteChildFolderFromDatabaseResponse }
     * 
     */
    public DeleteChildFolderFromDatabaseResponse createDeleteChildFolderFromDatabaseResponse() {
        return new DeleteChildFolderFromDatabaseResponse();
    }

    /**
     * Create an instance of {@link FileDataInDatabase }
     * 
     */
    public FileDataInDatabase createFileDataInDatabase() {
        return new FileDataInDatabase();
    }

    /**
     * Create an instance of {@link GetPluginElementStream }
     * 
     */
    public GetPluginElementStream createGetPluginElementStream() {
        return new GetPluginElementStream();
    }

    /**
     * Create an instance of {@link RemoteAnnotatedPluginDocument }
     * 
     */
    public RemoteAnnotatedPluginDocument createRemoteAnnotatedPluginDocument() {
        return new RemoteAnnotatedPluginDocument();
    }

    /**
     * Create an instance of {@link SaveDocumentInDatabaseResponse }
     * 
     */
    public SaveDocumentInDatabaseResponse createSaveDocumentInDatabaseResponse() {
        return new SaveDocumentInDatabaseResponse();
    }

    /**
     * Create an instance of {@link RemoteCountForFolder }
     * 
     */
    public RemoteCountForFolder createRemoteCountForFolder() {
        return new RemoteCountForFolder();
    }

    /**
     * Create an instance of {@link GetSearchFieldsFromDatabase }
     * 
     */
    public GetSearchFieldsFromDatabase createGetSearchFieldsFromDatabase() {
        return new GetSearchFieldsFromDatabase();
    }

    /**
     * Create an instance of {@link GetFolderIdsOfDocumentUrnsResponse }
     * 
     */
    public GetFolderIdsOfDocumentUrnsResponse createGetFolderIdsOfDocumentUrnsResponse() {
        return new GetFolderIdsOfDocumentUrnsResponse();
    }

    /**
     * Create an instance of {@link DeleteAdditionalXmlResponse }
     * 
     */
    public DeleteAdditionalXmlResponse createDeleteAdditionalXmlResponse() {
        return new DeleteAdditionalXmlResponse();
    }

    /**
     * Create an instance of {@link SetFolderGroup }
     * 
     */
    public SetFolderGroup createSetFolderGroup() {
        return new SetFolderGroup();
    }

    /**
     * Create an instance of {@link RemoteDocumentRemovalResult }
     * 
     */
    public RemoteDocumentRemovalResult createRemoteDocumentRemovalResult() {
        return new RemoteDocumentRemovalResult();
    }

    /**
     * Create an instance of {@link AddNewDocumentToDatabaseResponse }
     * 
     */
    public AddNewDocumentToDatabaseResponse createAddNewDocumentToDatabaseResponse() {
        return new AddNewDocumentToDatabaseResponse();
    }

    /**
     * Create an instance of {@link GetSpecialElementTimestampsForFolder }
     * 
     */
    public GetSpecialElementTimestampsForFolder createGetSpecialElementTimestampsForFolder() {
        return new GetSpecialElementTimestampsForFolder();
    }

    /**
     * Create an instance of {@link GetNewHiddenElementNameResponse }
     * 
     */
    public GetNewHiddenElementNameResponse createGetNewHiddenElementNameResponse() {
        return new GetNewHiddenElementNameResponse();
    }

    /**
     * Create an instance of {@link GetHiddenFolderInformationFromDatabaseResponse }
     * 
     */
    public GetHiddenFolderInformationFromDatabaseResponse createGetHiddenFolderInformationFromDatabaseResponse() {
        return new GetHiddenFolderInformationFromDatabaseResponse();
    }

    /**
     * Create an instance of {@link GetMetadataPropertyValueResponse }
     * 
     */
    public GetMetadataPropertyValueResponse createGetMetadataPropertyValueResponse() {
        return new GetMetadataPropertyValueResponse();
    }

    /**
     * Create an instance of {@link GetAllSpecialElementTimestampsResponse }
     * 
     */
    public GetAllSpecialElementTimestampsResponse createGetAllSpecialElementTimestampsResponse() {
        return new GetAllSpecialElementTimestampsResponse();
    }

    /**
     * Create an instance of {@link CreateDocumentsForUrnsFromDatabaseResponse }
     * 
     */
    public CreateDocumentsForUrnsFromDatabaseResponse createCreateDocumentsForUrnsFromDatabaseResponse() {
        return new CreateDocumentsForUrnsFromDatabaseResponse();
    }

    /**
     * Create an instance of {@link RemoteOperationFaultBean }
     * 
     */
    public RemoteOperationFaultBean createRemoteOperationFaultBean() {
        // This returns the bare fault bean. The element-wrapped form comes from the overload that
        // takes a RemoteOperationFaultBean and uses _RemoteOperationFaultBean_QNAME.
        return new RemoteOperationFaultBean();
    }

    /**
     * Create an instance of {@link IntegerIndexValue }
     * 
     */
    public IntegerIndexValue createIntegerIndexValue() {
        return new IntegerIndexValue();
    }

    /**
     * Create an instance of {@link Login }
     * 
     */
    public Login createLogin() {
        return new Login();
    }

    /**
     * Create an instance of {@link RemoveSpecialElementFromDatabaseResponse }
     * 
     */
    public RemoveSpecialElementFromDatabaseResponse createRemoveSpecialElementFromDatabaseResponse() {
        return new RemoveSpecialElementFromDatabaseResponse();
    }

    /**
     * Create an instance of {@link GetGroupsUserIsAdminFor }
     * 
     */
    public GetGroupsUserIsAdminFor createGetGroupsUserIsAdminFor() {
        return new GetGroupsUserIsAdminFor();
    }

    /**
     * Create an instance of {@link GetGeneiousCoreVersionResponse }
     * 
     */
    public GetGeneiousCoreVersionResponse createGetGeneiousCoreVersionResponse() {
        return new GetGeneiousCoreVersionResponse();
    }

    /**
     * Create an instance of {@link RemoveUsersResponse }
     * 
     */
    public RemoveUsersResponse createRemoveUsersResponse() {
        return new RemoveUsersResponse();
    }

    /**
     * Create an instance of {@link FloatIndexValue }
     * 
     */
    public FloatIndexValue createFloatIndexValue() {
        return new FloatIndexValue();
    }

    /**
     * Create an instance of {@link GetAdditionalXmlKeys }
     * 
     */
    public GetAdditionalXmlKeys createGetAdditionalXmlKeys() {
        return new GetAdditionalXmlKeys();
    }

    /**
     * Create an instance of {@link RemoteIdTimestamp }
     * 
     */
    public RemoteIdTimestamp createRemoteIdTimestamp() {
        return new RemoteIdTimestamp();
    }

    /**
     * Create an instance of {@link SetFolderGroupResponse }
     * 
     */
    public SetFolderGroupResponse createSetFolderGroupResponse() {
        return new SetFolderGroupResponse();
    }

    /**
     * Create an instance of {@link SaveDocumentReadStatusResponse }
     * 
     */
    public SaveDocumentReadStatusResponse createSaveDocumentReadStatusResponse() {
        return new SaveDocumentReadStatusResponse();
    }

    /**
     * Create an instance of {@link UpdateSpecialElementInDatabase }
     * 
     */
    public UpdateSpecialElementInDatabase createUpdateSpecialElementInDatabase() {
        return new UpdateSpecialElementInDatabase();
    }

    /**
     * Create an instance of {@link CreateChildFolderInDatabaseResponse }
     * 
     */
    public CreateChildFolderInDatabaseResponse createCreateChildFolderInDatabaseResponse() {
        return new CreateChildFolderInDatabaseResponse();
    }

    /**
     * Create an instance of {@link MarkFileIdsAsNeededResponse }
     * 
     */
    public MarkFileIdsAsNeededResponse createMarkFileIdsAsNeededResponse() {
        return new MarkFileIdsAsNeededResponse();
    }

    /**
     * Create an instance of {@link EditUserResponse }
     * 
     */
    public EditUserResponse createEditUserResponse() {
        return new EditUserResponse();
    }

    /**
     * Create an instance of {@link GetNewHiddenElementName }
     * 
     */
    public GetNewHiddenElementName createGetNewHiddenElementName() {
        return new GetNewHiddenElementName();
    }

    /**
     * Create an instance of {@link SetFolderViewDocument }
     * 
     */
    public SetFolderViewDocument createSetFolderViewDocument() {
        return new SetFolderViewDocument();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ApplyUserGroupRoleSettingsResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "applyUserGroupRoleSettingsResponse")
    public JAXBElement<ApplyUserGroupRoleSettingsResponse> createApplyUserGroupRoleSettingsResponse(ApplyUserGroupRoleSettingsResponse value) {
        // The third argument is the scope class. Passing null declares the element as global, at
        // the top level of the schema rather than local to another type. Every wrapper in this
        // class uses null, so all these elements can appear as document roots or message parts on
        // their own.
        return new JAXBElement<ApplyUserGroupRoleSettingsResponse>(_ApplyUserGroupRoleSettingsResponse_QNAME, ApplyUserGroupRoleSettingsResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CreateUser }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "createUser")
    public JAXBElement<CreateUser> createCreateUser(CreateUser value) {
        // CreateUser is wrapped under the global element "createUser" in the service namespace.
        // Requests and their "...Response" counterparts are separate elements with separate
        // QNames, so each direction needs its own wrapper method.
        return new JAXBElement<CreateUser>(_CreateUser_QNAME, CreateUser.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RemoveGroups }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "removeGroups")
    public JAXBElement<RemoveGroups> createRemoveGroups(RemoveGroups value) {
        return new JAXBElement<RemoveGroups>(_RemoveGroups_QNAME, RemoveGroups.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetFolderIdsOfDocumentUrnsResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getFolderIdsOfDocumentUrnsResponse")
    public JAXBElement<GetFolderIdsOfDocumentUrnsResponse> createGetFolderIdsOfDocumentUrnsResponse(GetFolderIdsOfDocumentUrnsResponse value) {
        return new JAXBElement<GetFolderIdsOfDocumentUrnsResponse>(_GetFolderIdsOfDocumentUrnsResponse_QNAME, GetFolderIdsOfDocumentUrnsResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetUrnsForDocumentsFromFoldersMatchingQueryResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getUrnsForDocumentsFromFoldersMatchingQueryResponse")
    public JAXBElement<GetUrnsForDocumentsFromFoldersMatchingQueryResponse> createGetUrnsForDocumentsFromFoldersMatchingQueryResponse(GetUrnsForDocumentsFromFoldersMatchingQueryResponse value) {
        return new JAXBElement<GetUrnsForDocumentsFromFoldersMatchingQueryResponse>(_GetUrnsForDocumentsFromFoldersMatchingQueryResponse_QNAME, GetUrnsForDocumentsFromFoldersMatchingQueryResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AddGroup }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "addGroup")
    public JAXBElement<AddGroup> createAddGroup(AddGroup value) {
        return new JAXBElement<AddGroup>(_AddGroup_QNAME, AddGroup.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetServerVersionResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getServerVersionResponse")
    public JAXBElement<GetServerVersionResponse> createGetServerVersionResponse(GetServerVersionResponse value) {
        return new JAXBElement<GetServerVersionResponse>(_GetServerVersionResponse_QNAME, GetServerVersionResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetMinimumSupportedVersionOfGeneious }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getMinimumSupportedVersionOfGeneious")
    public JAXBElement<GetMinimumSupportedVersionOfGeneious> createGetMinimumSupportedVersionOfGeneious(GetMinimumSupportedVersionOfGeneious value) {
        return new JAXBElement<GetMinimumSupportedVersionOfGeneious>(_GetMinimumSupportedVersionOfGeneious_QNAME, GetMinimumSupportedVersionOfGeneious.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link MoveDocumentToThisDatabaseFolder }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "moveDocumentToThisDatabaseFolder")
    public JAXBElement<MoveDocumentToThisDatabaseFolder> createMoveDocumentToThisDatabaseFolder(MoveDocumentToThisDatabaseFolder value) {
        return new JAXBElement<MoveDocumentToThisDatabaseFolder>(_MoveDocumentToThisDatabaseFolder_QNAME, MoveDocumentToThisDatabaseFolder.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DeleteChildFolderFromDatabaseResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "deleteChildFolderFromDatabaseResponse")
    public JAXBElement<DeleteChildFolderFromDatabaseResponse> createDeleteChildFolderFromDatabaseResponse(DeleteChildFolderFromDatabaseResponse value) {
        return new JAXBElement<DeleteChildFolderFromDatabaseResponse>(_DeleteChildFolderFromDatabaseResponse_QNAME, DeleteChildFolderFromDatabaseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CreateDocumentsForUrnsFromDatabase }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "createDocumentsForUrnsFromDatabase")
    public JAXBElement<CreateDocumentsForUrnsFromDatabase> createCreateDocumentsForUrnsFromDatabase(CreateDocumentsForUrnsFromDatabase value) {
        return new JAXBElement<CreateDocumentsForUrnsFromDatabase>(_CreateDocumentsForUrnsFromDatabase_QNAME, CreateDocumentsForUrnsFromDatabase.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RemoveUsers }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "removeUsers")
    public JAXBElement<RemoveUsers> createRemoveUsers(RemoveUsers value) {
        return new JAXBElement<RemoveUsers>(_RemoveUsers_QNAME, RemoveUsers.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SaveAdditionalXmlResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "saveAdditionalXmlResponse")
    public JAXBElement<SaveAdditionalXmlResponse> createSaveAdditionalXmlResponse(SaveAdditionalXmlResponse value) {
        return new JAXBElement<SaveAdditionalXmlResponse>(_SaveAdditionalXmlResponse_QNAME, SaveAdditionalXmlResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetHiddenFolderDetailsForUserResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getHiddenFolderDetailsForUserResponse")
    public JAXBElement<GetHiddenFolderDetailsForUserResponse> createGetHiddenFolderDetailsForUserResponse(GetHiddenFolderDetailsForUserResponse value) {
        return new JAXBElement<GetHiddenFolderDetailsForUserResponse>(_GetHiddenFolderDetailsForUserResponse_QNAME, GetHiddenFolderDetailsForUserResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DeleteAdditionalXmlResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "deleteAdditionalXmlResponse")
    public JAXBElement<DeleteAdditionalXmlResponse> createDeleteAdditionalXmlResponse(DeleteAdditionalXmlResponse value) {
        return new JAXBElement<DeleteAdditionalXmlResponse>(_DeleteAdditionalXmlResponse_QNAME, DeleteAdditionalXmlResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetGroupsUserIsAdminForResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getGroupsUserIsAdminForResponse")
    public JAXBElement<GetGroupsUserIsAdminForResponse> createGetGroupsUserIsAdminForResponse(GetGroupsUserIsAdminForResponse value) {
        return new JAXBElement<GetGroupsUserIsAdminForResponse>(_GetGroupsUserIsAdminForResponse_QNAME, GetGroupsUserIsAdminForResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetNewDocIdResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getNewDocIdResponse")
    public JAXBElement<GetNewDocIdResponse> createGetNewDocIdResponse(GetNewDocIdResponse value) {
        return new JAXBElement<GetNewDocIdResponse>(_GetNewDocIdResponse_QNAME, GetNewDocIdResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetNamesOfSpecialElements }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getNamesOfSpecialElements")
    public JAXBElement<GetNamesOfSpecialElements> createGetNamesOfSpecialElements(GetNamesOfSpecialElements value) {
        return new JAXBElement<GetNamesOfSpecialElements>(_GetNamesOfSpecialElements_QNAME, GetNamesOfSpecialElements.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetPluginElementStreamResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getPluginElementStreamResponse")
    public JAXBElement<GetPluginElementStreamResponse> createGetPluginElementStreamResponse(GetPluginElementStreamResponse value) {
        return new JAXBElement<GetPluginElementStreamResponse>(_GetPluginElementStreamResponse_QNAME, GetPluginElementStreamResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SetFolderViewDocument }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "setFolderViewDocument")
    public JAXBElement<SetFolderViewDocument> createSetFolderViewDocument(SetFolderViewDocument value) {
        return new JAXBElement<SetFolderViewDocument>(_SetFolderViewDocument_QNAME, SetFolderViewDocument.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CreateDocumentsForUrnsFromDatabaseResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "createDocumentsForUrnsFromDatabaseResponse")
    public JAXBElement<CreateDocumentsForUrnsFromDatabaseResponse> createCreateDocumentsForUrnsFromDatabaseResponse(CreateDocumentsForUrnsFromDatabaseResponse value) {
        return new JAXBElement<CreateDocumentsForUrnsFromDatabaseResponse>(_CreateDocumentsForUrnsFromDatabaseResponse_QNAME, CreateDocumentsForUrnsFromDatabaseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link EditUser }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "editUser")
    public JAXBElement<EditUser> createEditUser(EditUser value) {
        return new JAXBElement<EditUser>(_EditUser_QNAME, EditUser.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetHiddenFolderInformationFromDatabaseResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getHiddenFolderInformationFromDatabaseResponse")
    public JAXBElement<GetHiddenFolderInformationFromDatabaseResponse> createGetHiddenFolderInformationFromDatabaseResponse(GetHiddenFolderInformationFromDatabaseResponse value) {
        return new JAXBElement<GetHiddenFolderInformationFromDatabaseResponse>(_GetHiddenFolderInformationFromDatabaseResponse_QNAME, GetHiddenFolderInformationFromDatabaseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link UpdateSpecialElementInDatabase }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "updateSpecialElementInDatabase")
    public JAXBElement<UpdateSpecialElementInDatabase> createUpdateSpecialElementInDatabase(UpdateSpecialElementInDatabase value) {
        return new JAXBElement<UpdateSpecialElementInDatabase>(_UpdateSpecialElementInDatabase_QNAME, UpdateSpecialElementInDatabase.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetDocumentTimestampsForFolderResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getDocumentTimestampsForFolderResponse")
    public JAXBElement<GetDocumentTimestampsForFolderResponse> createGetDocumentTimestampsForFolderResponse(GetDocumentTimestampsForFolderResponse value) {
        return new JAXBElement<GetDocumentTimestampsForFolderResponse>(_GetDocumentTimestampsForFolderResponse_QNAME, GetDocumentTimestampsForFolderResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SetFolderGroup }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "setFolderGroup")
    public JAXBElement<SetFolderGroup> createSetFolderGroup(SetFolderGroup value) {
        return new JAXBElement<SetFolderGroup>(_SetFolderGroup_QNAME, SetFolderGroup.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RenameFolderInDatabaseResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "renameFolderInDatabaseResponse")
    public JAXBElement<RenameFolderInDatabaseResponse> createRenameFolderInDatabaseResponse(RenameFolderInDatabaseResponse value) {
        return new JAXBElement<RenameFolderInDatabaseResponse>(_RenameFolderInDatabaseResponse_QNAME, RenameFolderInDatabaseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CreateChildFolderInDatabaseResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "createChildFolderInDatabaseResponse")
    public JAXBElement<CreateChildFolderInDatabaseResponse> createCreateChildFolderInDatabaseResponse(CreateChildFolderInDatabaseResponse value) {
        return new JAXBElement<CreateChildFolderInDatabaseResponse>(_CreateChildFolderInDatabaseResponse_QNAME, CreateChildFolderInDatabaseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetFolderDocumentCountResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getFolderDocumentCountResponse")
    public JAXBElement<GetFolderDocumentCountResponse> createGetFolderDocumentCountResponse(GetFolderDocumentCountResponse value) {
        return new JAXBElement<GetFolderDocumentCountResponse>(_GetFolderDocumentCountResponse_QNAME, GetFolderDocumentCountResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Login }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "login")
    public JAXBElement<Login> createLogin(Login value) {
        // The login element is wrapped with the same null scope as every other element here. Its
        // name must match _Login_QNAME exactly for the paired loginResponse round trip to resolve.
        return new JAXBElement<Login>(_Login_QNAME, Login.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link MoveToDatabaseFolderResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "moveToDatabaseFolderResponse")
    public JAXBElement<MoveToDatabaseFolderResponse> createMoveToDatabaseFolderResponse(MoveToDatabaseFolderResponse value) {
        return new JAXBElement<MoveToDatabaseFolderResponse>(_MoveToDatabaseFolderResponse_QNAME, MoveToDatabaseFolderResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetCurrentFolderDetailsResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getCurrentFolderDetailsResponse")
    public JAXBElement<GetCurrentFolderDetailsResponse> createGetCurrentFolderDetailsResponse(GetCurrentFolderDetailsResponse value) {
        return new JAXBElement<GetCurrentFolderDetailsResponse>(_GetCurrentFolderDetailsResponse_QNAME, GetCurrentFolderDetailsResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RemoveDocumentFromDatabase }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "removeDocumentFromDatabase")
    public JAXBElement<RemoveDocumentFromDatabase> createRemoveDocumentFromDatabase(RemoveDocumentFromDatabase value) {
        return new JAXBElement<RemoveDocumentFromDatabase>(_RemoveDocumentFromDatabase_QNAME, RemoveDocumentFromDatabase.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetHiddenFolderDetailsForUser }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getHiddenFolderDetailsForUser")
    public JAXBElement<GetHiddenFolderDetailsForUser> createGetHiddenFolderDetailsForUser(GetHiddenFolderDetailsForUser value) {
        return new JAXBElement<GetHiddenFolderDetailsForUser>(_GetHiddenFolderDetailsForUser_QNAME, GetHiddenFolderDetailsForUser.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetAdditionalXmlResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getAdditionalXmlResponse")
    public JAXBElement<GetAdditionalXmlResponse> createGetAdditionalXmlResponse(GetAdditionalXmlResponse value) {
        return new JAXBElement<GetAdditionalXmlResponse>(_GetAdditionalXmlResponse_QNAME, GetAdditionalXmlResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetAllSpecialElementTimestamps }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getAllSpecialElementTimestamps")
    public JAXBElement<GetAllSpecialElementTimestamps> createGetAllSpecialElementTimestamps(GetAllSpecialElementTimestamps value) {
        return new JAXBElement<GetAllSpecialElementTimestamps>(_GetAllSpecialElementTimestamps_QNAME, GetAllSpecialElementTimestamps.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AddHiddenSpecialToDatabase }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "addHiddenSpecialToDatabase")
    public JAXBElement<AddHiddenSpecialToDatabase> createAddHiddenSpecialToDatabase(AddHiddenSpecialToDatabase value) {
        return new JAXBElement<AddHiddenSpecialToDatabase>(_AddHiddenSpecialToDatabase_QNAME, AddHiddenSpecialToDatabase.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RemoveSpecialElementFromDatabase }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "removeSpecialElementFromDatabase")
    public JAXBElement<RemoveSpecialElementFromDatabase> createRemoveSpecialElementFromDatabase(RemoveSpecialElementFromDatabase value) {
        return new JAXBElement<RemoveSpecialElementFromDatabase>(_RemoveSpecialElementFromDatabase_QNAME, RemoveSpecialElementFromDatabase.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetMetadataPropertyValueResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getMetadataPropertyValueResponse")
    public JAXBElement<GetMetadataPropertyValueResponse> createGetMetadataPropertyValueResponse(GetMetadataPropertyValueResponse value) {
        return new JAXBElement<GetMetadataPropertyValueResponse>(_GetMetadataPropertyValueResponse_QNAME, GetMetadataPropertyValueResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetFolderIdsOfDocumentUrns }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getFolderIdsOfDocumentUrns")
    public JAXBElement<GetFolderIdsOfDocumentUrns> createGetFolderIdsOfDocumentUrns(GetFolderIdsOfDocumentUrns value) {
        return new JAXBElement<GetFolderIdsOfDocumentUrns>(_GetFolderIdsOfDocumentUrns_QNAME, GetFolderIdsOfDocumentUrns.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetNewHiddenElementNameResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getNewHiddenElementNameResponse")
    public JAXBElement<GetNewHiddenElementNameResponse> createGetNewHiddenElementNameResponse(GetNewHiddenElementNameResponse value) {
        return new JAXBElement<GetNewHiddenElementNameResponse>(_GetNewHiddenElementNameResponse_QNAME, GetNewHiddenElementNameResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AddHiddenSpecialToDatabaseResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "addHiddenSpecialToDatabaseResponse")
    public JAXBElement<AddHiddenSpecialToDatabaseResponse> createAddHiddenSpecialToDatabaseResponse(AddHiddenSpecialToDatabaseResponse value) {
        return new JAXBElement<AddHiddenSpecialToDatabaseResponse>(_AddHiddenSpecialToDatabaseResponse_QNAME, AddHiddenSpecialToDatabaseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetSpecialElementFromDatabase }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getSpecialElementFromDatabase")
    public JAXBElement<GetSpecialElementFromDatabase> createGetSpecialElementFromDatabase(GetSpecialElementFromDatabase value) {
        return new JAXBElement<GetSpecialElementFromDatabase>(_GetSpecialElementFromDatabase_QNAME, GetSpecialElementFromDatabase.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link MarkFileIdsAsNeeded }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "markFileIdsAsNeeded")
    public JAXBElement<MarkFileIdsAsNeeded> createMarkFileIdsAsNeeded(MarkFileIdsAsNeeded value) {
        return new JAXBElement<MarkFileIdsAsNeeded>(_MarkFileIdsAsNeeded_QNAME, MarkFileIdsAsNeeded.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetReadCountResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getReadCountResponse")
    public JAXBElement<GetReadCountResponse> createGetReadCountResponse(GetReadCountResponse value) {
        return new JAXBElement<GetReadCountResponse>(_GetReadCountResponse_QNAME, GetReadCountResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RemoveUsersResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "removeUsersResponse")
    public JAXBElement<RemoveUsersResponse> createRemoveUsersResponse(RemoveUsersResponse value) {
        return new JAXBElement<RemoveUsersResponse>(_RemoveUsersResponse_QNAME, RemoveUsersResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetGroupsUserIsAdminFor }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getGroupsUserIsAdminFor")
    public JAXBElement<GetGroupsUserIsAdminFor> createGetGroupsUserIsAdminFor(GetGroupsUserIsAdminFor value) {
        return new JAXBElement<GetGroupsUserIsAdminFor>(_GetGroupsUserIsAdminFor_QNAME, GetGroupsUserIsAdminFor.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SaveDocumentReadStatusResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "saveDocumentReadStatusResponse")
    public JAXBElement<SaveDocumentReadStatusResponse> createSaveDocumentReadStatusResponse(SaveDocumentReadStatusResponse value) {
        return new JAXBElement<SaveDocumentReadStatusResponse>(_SaveDocumentReadStatusResponse_QNAME, SaveDocumentReadStatusResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetFolderViewDocumentUrn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getFolderViewDocumentUrn")
    public JAXBElement<GetFolderViewDocumentUrn> createGetFolderViewDocumentUrn(GetFolderViewDocumentUrn value) {
        return new JAXBElement<GetFolderViewDocumentUrn>(_GetFolderViewDocumentUrn_QNAME, GetFolderViewDocumentUrn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetDocumentTimestampsForFolder }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getDocumentTimestampsForFolder")
    public JAXBElement<GetDocumentTimestampsForFolder> createGetDocumentTimestampsForFolder(GetDocumentTimestampsForFolder value) {
        return new JAXBElement<GetDocumentTimestampsForFolder>(_GetDocumentTimestampsForFolder_QNAME, GetDocumentTimestampsForFolder.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetUserDetailsAndAddToDatabaseIfNecessary }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getUserDetailsAndAddToDatabaseIfNecessary")
    public JAXBElement<GetUserDetailsAndAddToDatabaseIfNecessary> createGetUserDetailsAndAddToDatabaseIfNecessary(GetUserDetailsAndAddToDatabaseIfNecessary value) {
        return new JAXBElement<GetUserDetailsAndAddToDatabaseIfNecessary>(_GetUserDetailsAndAddToDatabaseIfNecessary_QNAME, GetUserDetailsAndAddToDatabaseIfNecessary.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetHiddenFolderInformationFromDatabase }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getHiddenFolderInformationFromDatabase")
    public JAXBElement<GetHiddenFolderInformationFromDatabase> createGetHiddenFolderInformationFromDatabase(GetHiddenFolderInformationFromDatabase value) {
        return new JAXBElement<GetHiddenFolderInformationFromDatabase>(_GetHiddenFolderInformationFromDatabase_QNAME, GetHiddenFolderInformationFromDatabase.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SaveDocumentInDatabaseResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "saveDocumentInDatabaseResponse")
    public JAXBElement<SaveDocumentInDatabaseResponse> createSaveDocumentInDatabaseResponse(SaveDocumentInDatabaseResponse value) {
        return new JAXBElement<SaveDocumentInDatabaseResponse>(_SaveDocumentInDatabaseResponse_QNAME, SaveDocumentInDatabaseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SupportsCreatingRemovingUsers }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "supportsCreatingRemovingUsers")
    public JAXBElement<SupportsCreatingRemovingUsers> createSupportsCreatingRemovingUsers(SupportsCreatingRemovingUsers value) {
        return new JAXBElement<SupportsCreatingRemovingUsers>(_SupportsCreatingRemovingUsers_QNAME, SupportsCreatingRemovingUsers.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RetrieveFolderTreeInformationResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "retrieveFolderTreeInformationResponse")
    public JAXBElement<RetrieveFolderTreeInformationResponse> createRetrieveFolderTreeInformationResponse(RetrieveFolderTreeInformationResponse value) {
        return new JAXBElement<RetrieveFolderTreeInformationResponse>(_RetrieveFolderTreeInformationResponse_QNAME, RetrieveFolderTreeInformationResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetGeneiousCoreVersionResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getGeneiousCoreVersionResponse")
    public JAXBElement<GetGeneiousCoreVersionResponse> createGetGeneiousCoreVersionResponse(GetGeneiousCoreVersionResponse value) {
        return new JAXBElement<GetGeneiousCoreVersionResponse>(_GetGeneiousCoreVersionResponse_QNAME, GetGeneiousCoreVersionResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetHiddenFolderNamesFromDatabaseResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getHiddenFolderNamesFromDatabaseResponse")
    public JAXBElement<GetHiddenFolderNamesFromDatabaseResponse> createGetHiddenFolderNamesFromDatabaseResponse(GetHiddenFolderNamesFromDatabaseResponse value) {
        return new JAXBElement<GetHiddenFolderNamesFromDatabaseResponse>(_GetHiddenFolderNamesFromDatabaseResponse_QNAME, GetHiddenFolderNamesFromDatabaseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AddNewDocumentToDatabase }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "addNewDocumentToDatabase")
    public JAXBElement<AddNewDocumentToDatabase> createAddNewDocumentToDatabase(AddNewDocumentToDatabase value) {
        return new JAXBElement<AddNewDocumentToDatabase>(_AddNewDocumentToDatabase_QNAME, AddNewDocumentToDatabase.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetServerVersion }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getServerVersion")
    public JAXBElement<GetServerVersion> createGetServerVersion(GetServerVersion value) {
        return new JAXBElement<GetServerVersion>(_GetServerVersion_QNAME, GetServerVersion.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetFileDataInputStream }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getFileDataInputStream")
    public JAXBElement<GetFileDataInputStream> createGetFileDataInputStream(GetFileDataInputStream value) {
        return new JAXBElement<GetFileDataInputStream>(_GetFileDataInputStream_QNAME, GetFileDataInputStream.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetUserFromDatabaseByIdResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getUserFromDatabaseByIdResponse")
    public JAXBElement<GetUserFromDatabaseByIdResponse> createGetUserFromDatabaseByIdResponse(GetUserFromDatabaseByIdResponse value) {
        return new JAXBElement<GetUserFromDatabaseByIdResponse>(_GetUserFromDatabaseByIdResponse_QNAME, GetUserFromDatabaseByIdResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RemoveDocumentFromDatabaseResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "removeDocumentFromDatabaseResponse")
    public JAXBElement<RemoveDocumentFromDatabaseResponse> createRemoveDocumentFromDatabaseResponse(RemoveDocumentFromDatabaseResponse value) {
        return new JAXBElement<RemoveDocumentFromDatabaseResponse>(_RemoveDocumentFromDatabaseResponse_QNAME, RemoveDocumentFromDatabaseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RemoveSpecialElementFromDatabaseResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "removeSpecialElementFromDatabaseResponse")
    public JAXBElement<RemoveSpecialElementFromDatabaseResponse> createRemoveSpecialElementFromDatabaseResponse(RemoveSpecialElementFromDatabaseResponse value) {
        return new JAXBElement<RemoveSpecialElementFromDatabaseResponse>(_RemoveSpecialElementFromDatabaseResponse_QNAME, RemoveSpecialElementFromDatabaseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetMinimumSupportedVersionOfGeneiousResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getMinimumSupportedVersionOfGeneiousResponse")
    public JAXBElement<GetMinimumSupportedVersionOfGeneiousResponse> createGetMinimumSupportedVersionOfGeneiousResponse(GetMinimumSupportedVersionOfGeneiousResponse value) {
        return new JAXBElement<GetMinimumSupportedVersionOfGeneiousResponse>(_GetMinimumSupportedVersionOfGeneiousResponse_QNAME, GetMinimumSupportedVersionOfGeneiousResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetUserFromDatabaseById }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getUserFromDatabaseById")
    public JAXBElement<GetUserFromDatabaseById> createGetUserFromDatabaseById(GetUserFromDatabaseById value) {
        return new JAXBElement<GetUserFromDatabaseById>(_GetUserFromDatabaseById_QNAME, GetUserFromDatabaseById.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SetFolderViewDocumentResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "setFolderViewDocumentResponse")
    public JAXBElement<SetFolderViewDocumentResponse> createSetFolderViewDocumentResponse(SetFolderViewDocumentResponse value) {
        return new JAXBElement<SetFolderViewDocumentResponse>(_SetFolderViewDocumentResponse_QNAME, SetFolderViewDocumentResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link EditUserResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "editUserResponse")
    public JAXBElement<EditUserResponse> createEditUserResponse(EditUserResponse value) {
        return new JAXBElement<EditUserResponse>(_EditUserResponse_QNAME, EditUserResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetAdditionalXmlKeysResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getAdditionalXmlKeysResponse")
    public JAXBElement<GetAdditionalXmlKeysResponse> createGetAdditionalXmlKeysResponse(GetAdditionalXmlKeysResponse value) {
        return new JAXBElement<GetAdditionalXmlKeysResponse>(_GetAdditionalXmlKeysResponse_QNAME, GetAdditionalXmlKeysResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetSpecialElementFromDatabaseResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getSpecialElementFromDatabaseResponse")
    public JAXBElement<GetSpecialElementFromDatabaseResponse> createGetSpecialElementFromDatabaseResponse(GetSpecialElementFromDatabaseResponse value) {
        return new JAXBElement<GetSpecialElementFromDatabaseResponse>(_GetSpecialElementFromDatabaseResponse_QNAME, GetSpecialElementFromDatabaseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetFileDataInputStreamResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getFileDataInputStreamResponse")
    public JAXBElement<GetFileDataInputStreamResponse> createGetFileDataInputStreamResponse(GetFileDataInputStreamResponse value) {
        return new JAXBElement<GetFileDataInputStreamResponse>(_GetFileDataInputStreamResponse_QNAME, GetFileDataInputStreamResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetFolderDocumentCount }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getFolderDocumentCount")
    public JAXBElement<GetFolderDocumentCount> createGetFolderDocumentCount(GetFolderDocumentCount value) {
        return new JAXBElement<GetFolderDocumentCount>(_GetFolderDocumentCount_QNAME, GetFolderDocumentCount.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DeleteAdditionalXml }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "deleteAdditionalXml")
    public JAXBElement<DeleteAdditionalXml> createDeleteAdditionalXml(DeleteAdditionalXml value) {
        return new JAXBElement<DeleteAdditionalXml>(_DeleteAdditionalXml_QNAME, DeleteAdditionalXml.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetNewDocId }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getNewDocId")
    public JAXBElement<GetNewDocId> createGetNewDocId(GetNewDocId value) {
        return new JAXBElement<GetNewDocId>(_GetNewDocId_QNAME, GetNewDocId.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DeleteChildFolderFromDatabase }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "deleteChildFolderFromDatabase")
    public JAXBElement<DeleteChildFolderFromDatabase> createDeleteChildFolderFromDatabase(DeleteChildFolderFromDatabase value) {
        return new JAXBElement<DeleteChildFolderFromDatabase>(_DeleteChildFolderFromDatabase_QNAME, DeleteChildFolderFromDatabase.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link MoveDocumentToThisDatabaseFolderResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "moveDocumentToThisDatabaseFolderResponse")
    public JAXBElement<MoveDocumentToThisDatabaseFolderResponse> createMoveDocumentToThisDatabaseFolderResponse(MoveDocumentToThisDatabaseFolderResponse value) {
        return new JAXBElement<MoveDocumentToThisDatabaseFolderResponse>(_MoveDocumentToThisDatabaseFolderResponse_QNAME, MoveDocumentToThisDatabaseFolderResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SetFolderGroupResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "setFolderGroupResponse")
    public JAXBElement<SetFolderGroupResponse> createSetFolderGroupResponse(SetFolderGroupResponse value) {
        return new JAXBElement<SetFolderGroupResponse>(_SetFolderGroupResponse_QNAME, SetFolderGroupResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetGeneiousCoreVersion }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getGeneiousCoreVersion")
    public JAXBElement<GetGeneiousCoreVersion> createGetGeneiousCoreVersion(GetGeneiousCoreVersion value) {
        return new JAXBElement<GetGeneiousCoreVersion>(_GetGeneiousCoreVersion_QNAME, GetGeneiousCoreVersion.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetDocumentElementsForUrnsResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getDocumentElementsForUrnsResponse")
    public JAXBElement<GetDocumentElementsForUrnsResponse> createGetDocumentElementsForUrnsResponse(GetDocumentElementsForUrnsResponse value) {
        return new JAXBElement<GetDocumentElementsForUrnsResponse>(_GetDocumentElementsForUrnsResponse_QNAME, GetDocumentElementsForUrnsResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RemoteOperationFaultBean }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "RemoteOperationFaultBean")
    public JAXBElement<RemoteOperationFaultBean> createRemoteOperationFaultBean(RemoteOperationFaultBean value) {
        // The name and namespace in the annotation above repeat _RemoteOperationFaultBean_QNAME,
        // including its upper-case first letter. Editing one without the other would split
        // marshalling from unmarshalling for this element.
        return new JAXBElement<RemoteOperationFaultBean>(_RemoteOperationFaultBean_QNAME, RemoteOperationFaultBean.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetFolderViewDocumentUrnResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getFolderViewDocumentUrnResponse")
    public JAXBElement<GetFolderViewDocumentUrnResponse> createGetFolderViewDocumentUrnResponse(GetFolderViewDocumentUrnResponse value) {
        return new JAXBElement<GetFolderViewDocumentUrnResponse>(_GetFolderViewDocumentUrnResponse_QNAME, GetFolderViewDocumentUrnResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetHiddenFolderNamesFromDatabase }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getHiddenFolderNamesFromDatabase")
    public JAXBElement<GetHiddenFolderNamesFromDatabase> createGetHiddenFolderNamesFromDatabase(GetHiddenFolderNamesFromDatabase value) {
        return new JAXBElement<GetHiddenFolderNamesFromDatabase>(_GetHiddenFolderNamesFromDatabase_QNAME, GetHiddenFolderNamesFromDatabase.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SaveAdditionalXml }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "saveAdditionalXml")
    public JAXBElement<SaveAdditionalXml> createSaveAdditionalXml(SaveAdditionalXml value) {
        return new JAXBElement<SaveAdditionalXml>(_SaveAdditionalXml_QNAME, SaveAdditionalXml.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetSpecialElementTimestampsForFolder }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getSpecialElementTimestampsForFolder")
    public JAXBElement<GetSpecialElementTimestampsForFolder> createGetSpecialElementTimestampsForFolder(GetSpecialElementTimestampsForFolder value) {
        return new JAXBElement<GetSpecialElementTimestampsForFolder>(_GetSpecialElementTimestampsForFolder_QNAME, GetSpecialElementTimestampsForFolder.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetAllSpecialElementTimestampsResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getAllSpecialElementTimestampsResponse")
    public JAXBElement<GetAllSpecialElementTimestampsResponse> createGetAllSpecialElementTimestampsResponse(GetAllSpecialElementTimestampsResponse value) {
        return new JAXBElement<GetAllSpecialElementTimestampsResponse>(_GetAllSpecialElementTimestampsResponse_QNAME, GetAllSpecialElementTimestampsResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetDocumentElementsForUrns }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getDocumentElementsForUrns")
    public JAXBElement<GetDocumentElementsForUrns> createGetDocumentElementsForUrns(GetDocumentElementsForUrns value) {
        return new JAXBElement<GetDocumentElementsForUrns>(_GetDocumentElementsForUrns_QNAME, GetDocumentElementsForUrns.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetSearchFieldsFromDatabaseResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getSearchFieldsFromDatabaseResponse")
    public JAXBElement<GetSearchFieldsFromDatabaseResponse> createGetSearchFieldsFromDatabaseResponse(GetSearchFieldsFromDatabaseResponse value) {
        return new JAXBElement<GetSearchFieldsFromDatabaseResponse>(_GetSearchFieldsFromDatabaseResponse_QNAME, GetSearchFieldsFromDatabaseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LoginResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "loginResponse")
    public JAXBElement<LoginResponse> createLoginResponse(LoginResponse value) {
        return new JAXBElement<LoginResponse>(_LoginResponse_QNAME, LoginResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetUserRolesForGroupsResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getUserRolesForGroupsResponse")
    public JAXBElement<GetUserRolesForGroupsResponse> createGetUserRolesForGroupsResponse(GetUserRolesForGroupsResponse value) {
        return new JAXBElement<GetUserRolesForGroupsResponse>(_GetUserRolesForGroupsResponse_QNAME, GetUserRolesForGroupsResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetUserDetailsAndAddToDatabaseIfNecessaryResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getUserDetailsAndAddToDatabaseIfNecessaryResponse")
    public JAXBElement<GetUserDetailsAndAddToDatabaseIfNecessaryResponse> createGetUserDetailsAndAddToDatabaseIfNecessaryResponse(GetUserDetailsAndAddToDatabaseIfNecessaryResponse value) {
        return new JAXBElement<GetUserDetailsAndAddToDatabaseIfNecessaryResponse>(_GetUserDetailsAndAddToDatabaseIfNecessaryResponse_QNAME, GetUserDetailsAndAddToDatabaseIfNecessaryResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetNewHiddenElementName }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getNewHiddenElementName")
    public JAXBElement<GetNewHiddenElementName> createGetNewHiddenElementName(GetNewHiddenElementName value) {
        return new JAXBElement<GetNewHiddenElementName>(_GetNewHiddenElementName_QNAME, GetNewHiddenElementName.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link MoveToDatabaseFolder }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "moveToDatabaseFolder")
    public JAXBElement<MoveToDatabaseFolder> createMoveToDatabaseFolder(MoveToDatabaseFolder value) {
        return new JAXBElement<MoveToDatabaseFolder>(_MoveToDatabaseFolder_QNAME, MoveToDatabaseFolder.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RenameFolderInDatabase }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "renameFolderInDatabase")
    public JAXBElement<RenameFolderInDatabase> createRenameFolderInDatabase(RenameFolderInDatabase value) {
        return new JAXBElement<RenameFolderInDatabase>(_RenameFolderInDatabase_QNAME, RenameFolderInDatabase.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SetStoreFileDataLocally }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "setStoreFileDataLocally")
    public JAXBElement<SetStoreFileDataLocally> createSetStoreFileDataLocally(SetStoreFileDataLocally value) {
        return new JAXBElement<SetStoreFileDataLocally>(_SetStoreFileDataLocally_QNAME, SetStoreFileDataLocally.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetSpecialElementTimestampsForFolderResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getSpecialElementTimestampsForFolderResponse")
    public JAXBElement<GetSpecialElementTimestampsForFolderResponse> createGetSpecialElementTimestampsForFolderResponse(GetSpecialElementTimestampsForFolderResponse value) {
        return new JAXBElement<GetSpecialElementTimestampsForFolderResponse>(_GetSpecialElementTimestampsForFolderResponse_QNAME, GetSpecialElementTimestampsForFolderResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LogoutResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "logoutResponse")
    public JAXBElement<LogoutResponse> createLogoutResponse(LogoutResponse value) {
        return new JAXBElement<LogoutResponse>(_LogoutResponse_QNAME, LogoutResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link MarkFileIdsAsNeededResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "markFileIdsAsNeededResponse")
    public JAXBElement<MarkFileIdsAsNeededResponse> createMarkFileIdsAsNeededResponse(MarkFileIdsAsNeededResponse value) {
        return new JAXBElement<MarkFileIdsAsNeededResponse>(_MarkFileIdsAsNeededResponse_QNAME, MarkFileIdsAsNeededResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CreateChildFolderInDatabase }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "createChildFolderInDatabase")
    public JAXBElement<CreateChildFolderInDatabase> createCreateChildFolderInDatabase(CreateChildFolderInDatabase value) {
        return new JAXBElement<CreateChildFolderInDatabase>(_CreateChildFolderInDatabase_QNAME, CreateChildFolderInDatabase.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SupportsCreatingRemovingUsersResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "supportsCreatingRemovingUsersResponse")
    public JAXBElement<SupportsCreatingRemovingUsersResponse> createSupportsCreatingRemovingUsersResponse(SupportsCreatingRemovingUsersResponse value) {
        return new JAXBElement<SupportsCreatingRemovingUsersResponse>(_SupportsCreatingRemovingUsersResponse_QNAME, SupportsCreatingRemovingUsersResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SaveDocumentInDatabase }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "saveDocumentInDatabase")
    public JAXBElement<SaveDocumentInDatabase> createSaveDocumentInDatabase(SaveDocumentInDatabase value) {
        return new JAXBElement<SaveDocumentInDatabase>(_SaveDocumentInDatabase_QNAME, SaveDocumentInDatabase.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetCurrentFolderDetails }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getCurrentFolderDetails")
    public JAXBElement<GetCurrentFolderDetails> createGetCurrentFolderDetails(GetCurrentFolderDetails value) {
        return new JAXBElement<GetCurrentFolderDetails>(_GetCurrentFolderDetails_QNAME, GetCurrentFolderDetails.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RemoveGroupsResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "removeGroupsResponse")
    public JAXBElement<RemoveGroupsResponse> createRemoveGroupsResponse(RemoveGroupsResponse value) {
        return new JAXBElement<RemoveGroupsResponse>(_RemoveGroupsResponse_QNAME, RemoveGroupsResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SaveDocumentReadStatus }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "saveDocumentReadStatus")
    public JAXBElement<SaveDocumentReadStatus> createSaveDocumentReadStatus(SaveDocumentReadStatus value) {
        return new JAXBElement<SaveDocumentReadStatus>(_SaveDocumentReadStatus_QNAME, SaveDocumentReadStatus.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetUrnsForDocumentsFromFoldersMatchingQuery }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getUrnsForDocumentsFromFoldersMatchingQuery")
    public JAXBElement<GetUrnsForDocumentsFromFoldersMatchingQuery> createGetUrnsForDocumentsFromFoldersMatchingQuery(GetUrnsForDocumentsFromFoldersMatchingQuery value) {
        return new JAXBElement<GetUrnsForDocumentsFromFoldersMatchingQuery>(_GetUrnsForDocumentsFromFoldersMatchingQuery_QNAME, GetUrnsForDocumentsFromFoldersMatchingQuery.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AddNewDocumentToDatabaseResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "addNewDocumentToDatabaseResponse")
    public JAXBElement<AddNewDocumentToDatabaseResponse> createAddNewDocumentToDatabaseResponse(AddNewDocumentToDatabaseResponse value) {
        return new JAXBElement<AddNewDocumentToDatabaseResponse>(_AddNewDocumentToDatabaseResponse_QNAME, AddNewDocumentToDatabaseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetSearchFieldsFromDatabase }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getSearchFieldsFromDatabase")
    public JAXBElement<GetSearchFieldsFromDatabase> createGetSearchFieldsFromDatabase(GetSearchFieldsFromDatabase value) {
        return new JAXBElement<GetSearchFieldsFromDatabase>(_GetSearchFieldsFromDatabase_QNAME, GetSearchFieldsFromDatabase.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CreateUserResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "createUserResponse")
    public JAXBElement<CreateUserResponse> createCreateUserResponse(CreateUserResponse value) {
        return new JAXBElement<CreateUserResponse>(_CreateUserResponse_QNAME, CreateUserResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RetrieveFolderTreeInformation }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "retrieveFolderTreeInformation")
    public JAXBElement<RetrieveFolderTreeInformation> createRetrieveFolderTreeInformation(RetrieveFolderTreeInformation value) {
        return new JAXBElement<RetrieveFolderTreeInformation>(_RetrieveFolderTreeInformation_QNAME, RetrieveFolderTreeInformation.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetMetadataPropertyValue }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getMetadataPropertyValue")
    public JAXBElement<GetMetadataPropertyValue> createGetMetadataPropertyValue(GetMetadataPropertyValue value) {
        return new JAXBElement<GetMetadataPropertyValue>(_GetMetadataPropertyValue_QNAME, GetMetadataPropertyValue.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetReadCount }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getReadCount")
    public JAXBElement<GetReadCount> createGetReadCount(GetReadCount value) {
        return new JAXBElement<GetReadCount>(_GetReadCount_QNAME, GetReadCount.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetAdditionalXmlKeys }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getAdditionalXmlKeys")
    public JAXBElement<GetAdditionalXmlKeys> createGetAdditionalXmlKeys(GetAdditionalXmlKeys value) {
        return new JAXBElement<GetAdditionalXmlKeys>(_GetAdditionalXmlKeys_QNAME, GetAdditionalXmlKeys.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetPluginElementStream }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getPluginElementStream")
    public JAXBElement<GetPluginElementStream> createGetPluginElementStream(GetPluginElementStream value) {
        return new JAXBElement<GetPluginElementStream>(_GetPluginElementStream_QNAME, GetPluginElementStream.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link UpdateSpecialElementInDatabaseResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "updateSpecialElementInDatabaseResponse")
    public JAXBElement<UpdateSpecialElementInDatabaseResponse> createUpdateSpecialElementInDatabaseResponse(UpdateSpecialElementInDatabaseResponse value) {
        return new JAXBElement<UpdateSpecialElementInDatabaseResponse>(_UpdateSpecialElementInDatabaseResponse_QNAME, UpdateSpecialElementInDatabaseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AddGroupResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "addGroupResponse")
    public JAXBElement<AddGroupResponse> createAddGroupResponse(AddGroupResponse value) {
        return new JAXBElement<AddGroupResponse>(_AddGroupResponse_QNAME, AddGroupResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SetStoreFileDataLocallyResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "setStoreFileDataLocallyResponse")
    public JAXBElement<SetStoreFileDataLocallyResponse> createSetStoreFileDataLocallyResponse(SetStoreFileDataLocallyResponse value) {
        return new JAXBElement<SetStoreFileDataLocallyResponse>(_SetStoreFileDataLocallyResponse_QNAME, SetStoreFileDataLocallyResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetAdditionalXml }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getAdditionalXml")
    public JAXBElement<GetAdditionalXml> createGetAdditionalXml(GetAdditionalXml value) {
        return new JAXBElement<GetAdditionalXml>(_GetAdditionalXml_QNAME, GetAdditionalXml.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Logout }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "logout")
    public JAXBElement<Logout> createLogout(Logout value) {
        return new JAXBElement<Logout>(_Logout_QNAME, Logout.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetNamesOfSpecialElementsResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getNamesOfSpecialElementsResponse")
    public JAXBElement<GetNamesOfSpecialElementsResponse> createGetNamesOfSpecialElementsResponse(GetNamesOfSpecialElementsResponse value) {
        return new JAXBElement<GetNamesOfSpecialElementsResponse>(_GetNamesOfSpecialElementsResponse_QNAME, GetNamesOfSpecialElementsResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ApplyUserGroupRoleSettings }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "applyUserGroupRoleSettings")
    public JAXBElement<ApplyUserGroupRoleSettings> createApplyUserGroupRoleSettings(ApplyUserGroupRoleSettings value) {
        return new JAXBElement<ApplyUserGroupRoleSettings>(_ApplyUserGroupRoleSettings_QNAME, ApplyUserGroupRoleSettings.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetUserRolesForGroups }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getUserRolesForGroups")
    public JAXBElement<GetUserRolesForGroups> createGetUserRolesForGroups(GetUserRolesForGroups value) {
        // This is the last element wrapper. Any element added to this class needs three matching
        // parts: a static QName, a no-argument content factory, and an annotated wrapper whose
        // namespace and name repeat that QName.
        return new JAXBElement<GetUserRolesForGroups>(_GetUserRolesForGroups_QNAME, GetUserRolesForGroups.class, null, value);
    }

}
