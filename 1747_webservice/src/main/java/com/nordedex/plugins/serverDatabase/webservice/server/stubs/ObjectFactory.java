/*
 * Maps the XML elements of a web service onto Java beans for JAXB, with each operation appearing
 * as a request element and a matching element that has the Response suffix. Static QName constants
 * hold the namespace and case-sensitive local name of every top-level element. The annotated
 * one-argument factories wrap a bean in a JAXBElement under one of those names. That wrapper is
 * how a marshaller learns which tag to write, and the annotations are how a JAXBContext learns
 * which class to build when it reads a tag. Overloaded no-argument factories hand out fresh empty
 * beans, including data beans that have no element name of their own here. No instance state
 * exists, so every instance behaves identically.
 */
package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private final static QName _ApplyUserGroupRoleSettingsResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "applyUserGroupRoleSettingsResponse");
    /**
     * Names come in pairs: a request element such as createUser, and its answer with the Response
     * suffix, such as createUserResponse further down. The two halves are separate constants and
     * separate element declarations, so an operation is fully mapped only when both of them exist.
     */
    private final static QName _CreateUser_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "createUser");
    private final static QName _RemoveGroups_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "removeGroups");
    /**
     * Each field name is the local part with a leading underscore, an upper-case first letter and
     * a _QNAME suffix. JAXB matches the string inside the constant, not the field name, so
     * renaming the field changes nothing in the XML while editing the string does.
     */
    private final static QName _GetFolderIdsOfDocumentUrnsResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getFolderIdsOfDocumentUrnsResponse");
    private final static QName _GetUrnsForDocumentsFromFoldersMatchingQueryResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getUrnsForDocumentsFromFoldersMatchingQueryResponse");
    private final static QName _AddGroup_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "addGroup");
    private final static QName _GetServerVersionResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getServerVersionResponse");
    /**
     * These constants are private, so code outside this class cannot read them directly. It can
     * get the same name by calling getName() on a JAXBElement produced by the matching factory
     * below.
     */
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
    /**
     * Every local name shares one namespace, so only the local part tells login apart from
     * loginResponse and from the rest. Two constants and two annotated methods with the same local
     * part would make two declarations claim one element, and JAXB reports that as an annotation
     * error when the context is built.
     */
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
    private final static QName _GetUsernameResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getUsernameResponse");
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
    /**
     * RemoteOperationFaultBean is the only local name in this list that starts with an upper-case
     * letter, and the XML must use exactly that spelling. The element factory near the end of the
     * class passes this constant.
     */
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
    private final static QName _GetUsername_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getUsername");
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
    /**
     * The constants are static and final, so each is built once when the class is initialised and
     * then shared by all instances. QName is immutable, so the same instance can be handed to
     * every JAXBElement created below without one wrapper affecting another.
     */
    private final static QName _GetUserRolesForGroups_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getUserRolesForGroups");

    /**
     * The constructor sets nothing. Any number of instances can exist, and every factory method
     * returns an equivalent result whichever instance it is called on.
     */
    public ObjectFactory() {
    }

    /**
     * Each no-argument factory returns a new, empty bean on every call. RemoteRoleEntry has no
     * QName constant and no element factory in this registry, so it gets no top-level element name
     * from here.
     */
    public RemoteRoleEntry createRemoteRoleEntry() {
        return new RemoteRoleEntry();
    }

    /**
     * The bean factories are overloaded with the element factories further down that share their
     * names. createGetMinimumSupportedVersionOfGeneious() with no argument returns the bare bean,
     * while the one-argument form wraps a bean in the getMinimumSupportedVersionOfGeneious
     * element; Java chooses between them by argument count alone.
     */
    public GetMinimumSupportedVersionOfGeneious createGetMinimumSupportedVersionOfGeneious() {
        return new GetMinimumSupportedVersionOfGeneious();
    }

    /**
     * A response bean made here has no element name yet. It gets the addGroupResponse name by
     * being passed to createAddGroupResponse(AddGroupResponse), which builds the wrapper a
     * marshaller writes under that tag.
     */
    public AddGroupResponse createAddGroupResponse() {
        return new AddGroupResponse();
    }

    public SaveAdditionalXml createSaveAdditionalXml() {
        return new SaveAdditionalXml();
    }

    /**
     * RemoteDocumentRemovalResult, like RemoteDocumentTimestamp below, has a bean factory but no
     * QName constant or element method here. It is therefore a data type without a top-level
     * element of its own in this registry.
     */
    public RemoteDocumentRemovalResult createRemoteDocumentRemovalResult() {
        return new RemoteDocumentRemovalResult();
    }

    public UpdateSpecialElementInDatabaseResponse createUpdateSpecialElementInDatabaseResponse() {
        return new UpdateSpecialElementInDatabaseResponse();
    }

    public RemoteDocumentTimestamp createRemoteDocumentTimestamp() {
        return new RemoteDocumentTimestamp();
    }

    public GetReadCountResponse createGetReadCountResponse() {
        return new GetReadCountResponse();
    }

    public RemoveUsers createRemoveUsers() {
        return new RemoveUsers();
    }

    /**
     * IntegerIndexValues belongs to a family of bean factories with no element names in this
     * registry: IndexValues, ListBackedIndexValues, and the Boolean, Date, Double, Float, Long and
     * String variants. Any type relationship among these classes is defined in their own classes,
     * not here.
     */
    public IntegerIndexValues createIntegerIndexValues() {
        return new IntegerIndexValues();
    }

    public RenameFolderInDatabase createRenameFolderInDatabase() {
        return new RenameFolderInDatabase();
    }

    /**
     * Each call returns a distinct RemoteGroup, so two calls never alias the same object, and
     * changing one bean leaves the other untouched.
     */
    public RemoteGroup createRemoteGroup() {
        return new RemoteGroup();
    }

    public RemoveGroupsResponse createRemoveGroupsResponse() {
        return new RemoveGroupsResponse();
    }

    public RemoveDocumentFromDatabaseResponse createRemoveDocumentFromDatabaseResponse() {
        return new RemoveDocumentFromDatabaseResponse();
    }

    public GetDocumentTimestampsForFolder createGetDocumentTimestampsForFolder() {
        return new GetDocumentTimestampsForFolder();
    }

    public SetFolderGroupResponse createSetFolderGroupResponse() {
        return new SetFolderGroupResponse();
    }

    public GetFolderViewDocumentUrn createGetFolderViewDocumentUrn() {
        return new GetFolderViewDocumentUrn();
    }

    public GetSpecialElementTimestampsForFolderResponse createGetSpecialElementTimestampsForFolderResponse() {
        return new GetSpecialElementTimestampsForFolderResponse();
    }

    public GetHiddenFolderDetailsForUser createGetHiddenFolderDetailsForUser() {
        return new GetHiddenFolderDetailsForUser();
    }

    /**
     * Nothing here sets fields on the new RemoteFolderInformation; its initial contents are
     * whatever its own constructor leaves.
     */
    public RemoteFolderInformation createRemoteFolderInformation() {
        return new RemoteFolderInformation();
    }

    public SetFolderGroup createSetFolderGroup() {
        return new SetFolderGroup();
    }

    public CreateChildFolderInDatabaseResponse createCreateChildFolderInDatabaseResponse() {
        return new CreateChildFolderInDatabaseResponse();
    }

    public GetDocumentElementsForUrnsResponse createGetDocumentElementsForUrnsResponse() {
        return new GetDocumentElementsForUrnsResponse();
    }

    public GetSearchFieldsFromDatabaseResponse createGetSearchFieldsFromDatabaseResponse() {
        return new GetSearchFieldsFromDatabaseResponse();
    }

    public RemoteIdTimestamp createRemoteIdTimestamp() {
        return new RemoteIdTimestamp();
    }

    public GetServerVersionResponse createGetServerVersionResponse() {
        return new GetServerVersionResponse();
    }

    public SetFolderViewDocumentResponse createSetFolderViewDocumentResponse() {
        return new SetFolderViewDocumentResponse();
    }

    public RemoteUser createRemoteUser() {
        return new RemoteUser();
    }

    /**
     * createLogin() returns an empty request bean for the login element. Its one-argument overload
     * further down attaches the login name that a marshaller writes.
     */
    public Login createLogin() {
        return new Login();
    }

    public EditUser createEditUser() {
        return new EditUser();
    }

    public GetFileDataInputStreamResponse createGetFileDataInputStreamResponse() {
        return new GetFileDataInputStreamResponse();
    }

    /**
     * FileDataInDatabase, FileDataHandler and RemoteStreamHandler have bean factories but no
     * element names in this registry, so nothing in this class wraps them in a JAXBElement.
     */
    public FileDataInDatabase createFileDataInDatabase() {
        return new FileDataInDatabase();
    }

    public RemoteGroupRoleEntry createRemoteGroupRoleEntry() {
        return new RemoteGroupRoleEntry();
    }

    public SupportsCreatingRemovingUsers createSupportsCreatingRemovingUsers() {
        return new SupportsCreatingRemovingUsers();
    }

    public GetSpecialElementFromDatabase createGetSpecialElementFromDatabase() {
        return new GetSpecialElementFromDatabase();
    }

    public RemoteAnnotatedPluginDocument createRemoteAnnotatedPluginDocument() {
        return new RemoteAnnotatedPluginDocument();
    }

    public GetAllSpecialElementTimestampsResponse createGetAllSpecialElementTimestampsResponse() {
        return new GetAllSpecialElementTimestampsResponse();
    }

    public LoginResponse createLoginResponse() {
        return new LoginResponse();
    }

    public GetUserRolesForGroups createGetUserRolesForGroups() {
        return new GetUserRolesForGroups();
    }

    public DeleteAdditionalXml createDeleteAdditionalXml() {
        return new DeleteAdditionalXml();
    }

    public RetrieveFolderTreeInformation createRetrieveFolderTreeInformation() {
        return new RetrieveFolderTreeInformation();
    }

    public GetAllSpecialElementTimestamps createGetAllSpecialElementTimestamps() {
        return new GetAllSpecialElementTimestamps();
    }

    public FileDataHandler createFileDataHandler() {
        return new FileDataHandler();
    }

    public GetReadCount createGetReadCount() {
        return new GetReadCount();
    }

    public GetAdditionalXmlKeysResponse createGetAdditionalXmlKeysResponse() {
        return new GetAdditionalXmlKeysResponse();
    }

    public GetHiddenFolderNamesFromDatabaseResponse createGetHiddenFolderNamesFromDatabaseResponse() {
        return new GetHiddenFolderNamesFromDatabaseResponse();
    }

    public MoveDocumentToThisDatabaseFolderResponse createMoveDocumentToThisDatabaseFolderResponse() {
        return new MoveDocumentToThisDatabaseFolderResponse();
    }

    public RemoteFolderRow createRemoteFolderRow() {
        return new RemoteFolderRow();
    }

    public GetSearchFieldsFromDatabase createGetSearchFieldsFromDatabase() {
        return new GetSearchFieldsFromDatabase();
    }

    public Logout createLogout() {
        return new Logout();
    }

    public SaveDocumentReadStatusResponse createSaveDocumentReadStatusResponse() {
        return new SaveDocumentReadStatusResponse();
    }

    public GetFolderIdsOfDocumentUrnsResponse createGetFolderIdsOfDocumentUrnsResponse() {
        return new GetFolderIdsOfDocumentUrnsResponse();
    }

    public ApplyUserGroupRoleSettingsResponse createApplyUserGroupRoleSettingsResponse() {
        return new ApplyUserGroupRoleSettingsResponse();
    }

    public GetGroupsUserIsAdminFor createGetGroupsUserIsAdminFor() {
        return new GetGroupsUserIsAdminFor();
    }

    public DeleteAdditionalXmlResponse createDeleteAdditionalXmlResponse() {
        return new DeleteAdditionalXmlResponse();
    }

    public GetAdditionalXmlResponse createGetAdditionalXmlResponse() {
        return new GetAdditionalXmlResponse();
    }

    public AddNewDocumentToDatabaseResponse createAddNewDocumentToDatabaseResponse() {
        return new AddNewDocumentToDatabaseResponse();
    }

    public RemoveDocumentFromDatabase createRemoveDocumentFromDatabase() {
        return new RemoveDocumentFromDatabase();
    }

    public GetUserDetailsAndAddToDatabaseIfNecessary createGetUserDetailsAndAddToDatabaseIfNecessary() {
        return new GetUserDetailsAndAddToDatabaseIfNecessary();
    }

    public RemoteUserDetails createRemoteUserDetails() {
        return new RemoteUserDetails();
    }

    public GetGroupsUserIsAdminForResponse createGetGroupsUserIsAdminForResponse() {
        return new GetGroupsUserIsAdminForResponse();
    }

    public GetDocumentTimestampsForFolderResponse createGetDocumentTimestampsForFolderResponse() {
        return new GetDocumentTimestampsForFolderResponse();
    }

    public DeleteChildFolderFromDatabase createDeleteChildFolderFromDatabase() {
        return new DeleteChildFolderFromDatabase();
    }

    public GetUrnsForDocumentsFromFoldersMatchingQueryResponse createGetUrnsForDocumentsFromFoldersMatchingQueryResponse() {
        return new GetUrnsForDocumentsFromFoldersMatchingQueryResponse();
    }

    public GetNamesOfSpecialElementsResponse createGetNamesOfSpecialElementsResponse() {
        return new GetNamesOfSpecialElementsResponse();
    }

    public GetFolderDocumentCount createGetFolderDocumentCount() {
        return new GetFolderDocumentCount();
    }

    public ListBackedIndexValues createListBackedIndexValues() {
        return new ListBackedIndexValues();
    }

    public GetHiddenFolderInformationFromDatabaseResponse createGetHiddenFolderInformationFromDatabaseResponse() {
        return new GetHiddenFolderInformationFromDatabaseResponse();
    }

    public EditUserResponse createEditUserResponse() {
        return new EditUserResponse();
    }

    public SetFolderViewDocument createSetFolderViewDocument() {
        return new SetFolderViewDocument();
    }

    public CreateChildFolderInDatabase createCreateChildFolderInDatabase() {
        return new CreateChildFolderInDatabase();
    }

    public GetNewHiddenElementName createGetNewHiddenElementName() {
        return new GetNewHiddenElementName();
    }

    public RemoteStreamHandler createRemoteStreamHandler() {
        return new RemoteStreamHandler();
    }

    public GetCurrentFolderDetails createGetCurrentFolderDetails() {
        return new GetCurrentFolderDetails();
    }

    public GetFolderIdsOfDocumentUrns createGetFolderIdsOfDocumentUrns() {
        return new GetFolderIdsOfDocumentUrns();
    }

    public GetUsernameResponse createGetUsernameResponse() {
        return new GetUsernameResponse();
    }

    public AddGroup createAddGroup() {
        return new AddGroup();
    }

    public DeleteChildFolderFromDatabaseResponse createDeleteChildFolderFromDatabaseResponse() {
        return new DeleteChildFolderFromDatabaseResponse();
    }

    public GetFileDataInputStream createGetFileDataInputStream() {
        return new GetFileDataInputStream();
    }

    public GetPluginElementStream createGetPluginElementStream() {
        return new GetPluginElementStream();
    }

    public SetStoreFileDataLocallyResponse createSetStoreFileDataLocallyResponse() {
        return new SetStoreFileDataLocallyResponse();
    }

    public CreateUserResponse createCreateUserResponse() {
        return new CreateUserResponse();
    }

    public FloatIndexValues createFloatIndexValues() {
        return new FloatIndexValues();
    }

    public UpdateSpecialElementInDatabase createUpdateSpecialElementInDatabase() {
        return new UpdateSpecialElementInDatabase();
    }

    public MarkFileIdsAsNeeded createMarkFileIdsAsNeeded() {
        return new MarkFileIdsAsNeeded();
    }

    public SupportsCreatingRemovingUsersResponse createSupportsCreatingRemovingUsersResponse() {
        return new SupportsCreatingRemovingUsersResponse();
    }

    public RemoteSearchField createRemoteSearchField() {
        return new RemoteSearchField();
    }

    public RenameFolderInDatabaseResponse createRenameFolderInDatabaseResponse() {
        return new RenameFolderInDatabaseResponse();
    }

    public GetServerVersion createGetServerVersion() {
        return new GetServerVersion();
    }

    public CreateUser createCreateUser() {
        return new CreateUser();
    }

    public GetAdditionalXmlKeys createGetAdditionalXmlKeys() {
        return new GetAdditionalXmlKeys();
    }

    /**
     * The base IndexValues has its own factory alongside its typed variants. The constructor
     * called here fixes the runtime class, so createIndexValues always yields a plain IndexValues
     * and never one of the typed variants.
     */
    public IndexValues createIndexValues() {
        return new IndexValues();
    }

    public RemoveSpecialElementFromDatabaseResponse createRemoveSpecialElementFromDatabaseResponse() {
        return new RemoveSpecialElementFromDatabaseResponse();
    }

    public RemoteDocumentElement createRemoteDocumentElement() {
        return new RemoteDocumentElement();
    }

    public RemoteFolderTree createRemoteFolderTree() {
        return new RemoteFolderTree();
    }

    public GetAdditionalXml createGetAdditionalXml() {
        return new GetAdditionalXml();
    }

    public SaveDocumentInDatabase createSaveDocumentInDatabase() {
        return new SaveDocumentInDatabase();
    }

    /**
     * SerializableStackTraceElement gets a bean factory here but no element name. The factory's
     * return type is the only place this registry refers to the class.
     */
    public SerializableStackTraceElement createSerializableStackTraceElement() {
        return new SerializableStackTraceElement();
    }

    public GetUserRolesForGroupsResponse createGetUserRolesForGroupsResponse() {
        return new GetUserRolesForGroupsResponse();
    }

    public SaveDocumentReadStatus createSaveDocumentReadStatus() {
        return new SaveDocumentReadStatus();
    }

    public SetStoreFileDataLocally createSetStoreFileDataLocally() {
        return new SetStoreFileDataLocally();
    }

    public RemoteCountForFolder createRemoteCountForFolder() {
        return new RemoteCountForFolder();
    }

    public GetDocumentElementsForUrns createGetDocumentElementsForUrns() {
        return new GetDocumentElementsForUrns();
    }

    public DoubleIndexValues createDoubleIndexValues() {
        return new DoubleIndexValues();
    }

    public MoveToDatabaseFolderResponse createMoveToDatabaseFolderResponse() {
        return new MoveToDatabaseFolderResponse();
    }

    public CreateDocumentsForUrnsFromDatabase createCreateDocumentsForUrnsFromDatabase() {
        return new CreateDocumentsForUrnsFromDatabase();
    }

    public GetGeneiousCoreVersionResponse createGetGeneiousCoreVersionResponse() {
        return new GetGeneiousCoreVersionResponse();
    }

    public GetUsername createGetUsername() {
        return new GetUsername();
    }

    public GetUrnsForDocumentsFromFoldersMatchingQuery createGetUrnsForDocumentsFromFoldersMatchingQuery() {
        return new GetUrnsForDocumentsFromFoldersMatchingQuery();
    }

    public StringIndexValues createStringIndexValues() {
        return new StringIndexValues();
    }

    public GetHiddenFolderDetailsForUserResponse createGetHiddenFolderDetailsForUserResponse() {
        return new GetHiddenFolderDetailsForUserResponse();
    }

    /**
     * Unlike the other data beans in this registry, RemoteOperationFaultBean also has a QName
     * constant and an element factory. It can therefore appear both as the top-level element
     * RemoteOperationFaultBean and as a plain bean.
     */
    public RemoteOperationFaultBean createRemoteOperationFaultBean() {
        return new RemoteOperationFaultBean();
    }

    public GetHiddenFolderInformationFromDatabase createGetHiddenFolderInformationFromDatabase() {
        return new GetHiddenFolderInformationFromDatabase();
    }

    public RemoveGroups createRemoveGroups() {
        return new RemoveGroups();
    }

    public GetNamesOfSpecialElements createGetNamesOfSpecialElements() {
        return new GetNamesOfSpecialElements();
    }

    public GetFolderDocumentCountResponse createGetFolderDocumentCountResponse() {
        return new GetFolderDocumentCountResponse();
    }

    public GetCurrentFolderDetailsResponse createGetCurrentFolderDetailsResponse() {
        return new GetCurrentFolderDetailsResponse();
    }

    public RetrieveFolderTreeInformationResponse createRetrieveFolderTreeInformationResponse() {
        return new RetrieveFolderTreeInformationResponse();
    }

    public BooleanIndexValues createBooleanIndexValues() {
        return new BooleanIndexValues();
    }

    public GetSpecialElementTimestampsForFolder createGetSpecialElementTimestampsForFolder() {
        return new GetSpecialElementTimestampsForFolder();
    }

    public MoveToDatabaseFolder createMoveToDatabaseFolder() {
        return new MoveToDatabaseFolder();
    }

    public LogoutResponse createLogoutResponse() {
        return new LogoutResponse();
    }

    public LongIndexValues createLongIndexValues() {
        return new LongIndexValues();
    }

    public AddHiddenSpecialToDatabase createAddHiddenSpecialToDatabase() {
        return new AddHiddenSpecialToDatabase();
    }

    public GetMetadataPropertyValue createGetMetadataPropertyValue() {
        return new GetMetadataPropertyValue();
    }

    public GetUserDetailsAndAddToDatabaseIfNecessaryResponse createGetUserDetailsAndAddToDatabaseIfNecessaryResponse() {
        return new GetUserDetailsAndAddToDatabaseIfNecessaryResponse();
    }

    public ApplyUserGroupRoleSettings createApplyUserGroupRoleSettings() {
        return new ApplyUserGroupRoleSettings();
    }

    public CreateDocumentsForUrnsFromDatabaseResponse createCreateDocumentsForUrnsFromDatabaseResponse() {
        return new CreateDocumentsForUrnsFromDatabaseResponse();
    }

    public GetUserFromDatabaseById createGetUserFromDatabaseById() {
        return new GetUserFromDatabaseById();
    }

    public RemoteElementTimestamp createRemoteElementTimestamp() {
        return new RemoteElementTimestamp();
    }

    public GetNewHiddenElementNameResponse createGetNewHiddenElementNameResponse() {
        return new GetNewHiddenElementNameResponse();
    }

    public GetGeneiousCoreVersion createGetGeneiousCoreVersion() {
        return new GetGeneiousCoreVersion();
    }

    public GetNewDocIdResponse createGetNewDocIdResponse() {
        return new GetNewDocIdResponse();
    }

    public AddNewDocumentToDatabase createAddNewDocumentToDatabase() {
        return new AddNewDocumentToDatabase();
    }

    public GetMinimumSupportedVersionOfGeneiousResponse createGetMinimumSupportedVersionOfGeneiousResponse() {
        return new GetMinimumSupportedVersionOfGeneiousResponse();
    }

    public GetSpecialElementFromDatabaseResponse createGetSpecialElementFromDatabaseResponse() {
        return new GetSpecialElementFromDatabaseResponse();
    }

    public GetNewDocId createGetNewDocId() {
        return new GetNewDocId();
    }

    public GetMetadataPropertyValueResponse createGetMetadataPropertyValueResponse() {
        return new GetMetadataPropertyValueResponse();
    }

    public GetHiddenFolderNamesFromDatabase createGetHiddenFolderNamesFromDatabase() {
        return new GetHiddenFolderNamesFromDatabase();
    }

    public RemoveUsersResponse createRemoveUsersResponse() {
        return new RemoveUsersResponse();
    }

    public UrnsToFolderId createUrnsToFolderId() {
        return new UrnsToFolderId();
    }

    public DateIndexValues createDateIndexValues() {
        return new DateIndexValues();
    }

    public SaveDocumentInDatabaseResponse createSaveDocumentInDatabaseResponse() {
        return new SaveDocumentInDatabaseResponse();
    }

    public RemoveSpecialElementFromDatabase createRemoveSpecialElementFromDatabase() {
        return new RemoveSpecialElementFromDatabase();
    }

    public GetFolderViewDocumentUrnResponse createGetFolderViewDocumentUrnResponse() {
        return new GetFolderViewDocumentUrnResponse();
    }

    public AddHiddenSpecialToDatabaseResponse createAddHiddenSpecialToDatabaseResponse() {
        return new AddHiddenSpecialToDatabaseResponse();
    }

    public GetUserFromDatabaseByIdResponse createGetUserFromDatabaseByIdResponse() {
        return new GetUserFromDatabaseByIdResponse();
    }

    public MarkFileIdsAsNeededResponse createMarkFileIdsAsNeededResponse() {
        return new MarkFileIdsAsNeededResponse();
    }

    public GetPluginElementStreamResponse createGetPluginElementStreamResponse() {
        return new GetPluginElementStreamResponse();
    }

    public MoveDocumentToThisDatabaseFolder createMoveDocumentToThisDatabaseFolder() {
        return new MoveDocumentToThisDatabaseFolder();
    }

    /**
     * This is the last no-argument factory. Every create method after it takes the bean to wrap
     * and returns a JAXBElement, so a new message type needs one method in each group plus a QName
     * constant at the top.
     */
    public SaveAdditionalXmlResponse createSaveAdditionalXmlResponse() {
        return new SaveAdditionalXmlResponse();
    }

    /**
     * Each element factory follows one pattern. The annotation's namespace and name register the
     * element with JAXB for reading, and the QName constant given to the JAXBElement is the name
     * written when marshalling. Both must spell the same name, or a value written through this
     * factory would not be read back as the same type.
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "applyUserGroupRoleSettingsResponse")
    public JAXBElement<ApplyUserGroupRoleSettingsResponse> createApplyUserGroupRoleSettingsResponse(ApplyUserGroupRoleSettingsResponse value) {
        // The constructor arguments are the element name, the declared type of the value, a null
        // scope and the value itself. A null scope makes the JAXBElement treat the element as
        // global rather than local to an enclosing class.
        return new JAXBElement<ApplyUserGroupRoleSettingsResponse>(_ApplyUserGroupRoleSettingsResponse_QNAME, ApplyUserGroupRoleSettingsResponse.class, null, value);
    }

    /**
     * The wrapper accepts a null CreateUser. In that case the result reports isNil() as true, and
     * how such an element is written is left to the marshaller.
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "createUser")
    public JAXBElement<CreateUser> createCreateUser(CreateUser value) {
        return new JAXBElement<CreateUser>(_CreateUser_QNAME, CreateUser.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "removeGroups")
    public JAXBElement<RemoveGroups> createRemoveGroups(RemoveGroups value) {
        return new JAXBElement<RemoveGroups>(_RemoveGroups_QNAME, RemoveGroups.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getFolderIdsOfDocumentUrnsResponse")
    public JAXBElement<GetFolderIdsOfDocumentUrnsResponse> createGetFolderIdsOfDocumentUrnsResponse(GetFolderIdsOfDocumentUrnsResponse value) {
        return new JAXBElement<GetFolderIdsOfDocumentUrnsResponse>(_GetFolderIdsOfDocumentUrnsResponse_QNAME, GetFolderIdsOfDocumentUrnsResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getUrnsForDocumentsFromFoldersMatchingQueryResponse")
    public JAXBElement<GetUrnsForDocumentsFromFoldersMatchingQueryResponse> createGetUrnsForDocumentsFromFoldersMatchingQueryResponse(GetUrnsForDocumentsFromFoldersMatchingQueryResponse value) {
        return new JAXBElement<GetUrnsForDocumentsFromFoldersMatchingQueryResponse>(_GetUrnsForDocumentsFromFoldersMatchingQueryResponse_QNAME, GetUrnsForDocumentsFromFoldersMatchingQueryResponse.class, null, value);
    }

    /**
     * A new wrapper is built on every call, so two calls with the same AddGroup produce two
     * distinct JAXBElement objects.
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "addGroup")
    public JAXBElement<AddGroup> createAddGroup(AddGroup value) {
        return new JAXBElement<AddGroup>(_AddGroup_QNAME, AddGroup.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getServerVersionResponse")
    public JAXBElement<GetServerVersionResponse> createGetServerVersionResponse(GetServerVersionResponse value) {
        return new JAXBElement<GetServerVersionResponse>(_GetServerVersionResponse_QNAME, GetServerVersionResponse.class, null, value);
    }

    /**
     * The declared-type argument is the class literal of the generic type parameter. Because the
     * JAXBElement constructor takes a Class<T>, the compiler rejects a mismatched class here.
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getMinimumSupportedVersionOfGeneious")
    public JAXBElement<GetMinimumSupportedVersionOfGeneious> createGetMinimumSupportedVersionOfGeneious(GetMinimumSupportedVersionOfGeneious value) {
        return new JAXBElement<GetMinimumSupportedVersionOfGeneious>(_GetMinimumSupportedVersionOfGeneious_QNAME, GetMinimumSupportedVersionOfGeneious.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "moveDocumentToThisDatabaseFolder")
    public JAXBElement<MoveDocumentToThisDatabaseFolder> createMoveDocumentToThisDatabaseFolder(MoveDocumentToThisDatabaseFolder value) {
        return new JAXBElement<MoveDocumentToThisDatabaseFolder>(_MoveDocumentToThisDatabaseFolder_QNAME, MoveDocumentToThisDatabaseFolder.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "deleteChildFolderFromDatabaseResponse")
    public JAXBElement<DeleteChildFolderFromDatabaseResponse> createDeleteChildFolderFromDatabaseResponse(DeleteChildFolderFromDatabaseResponse value) {
        return new JAXBElement<DeleteChildFolderFromDatabaseResponse>(_DeleteChildFolderFromDatabaseResponse_QNAME, DeleteChildFolderFromDatabaseResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "createDocumentsForUrnsFromDatabase")
    public JAXBElement<CreateDocumentsForUrnsFromDatabase> createCreateDocumentsForUrnsFromDatabase(CreateDocumentsForUrnsFromDatabase value) {
        return new JAXBElement<CreateDocumentsForUrnsFromDatabase>(_CreateDocumentsForUrnsFromDatabase_QNAME, CreateDocumentsForUrnsFromDatabase.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "removeUsers")
    public JAXBElement<RemoveUsers> createRemoveUsers(RemoveUsers value) {
        return new JAXBElement<RemoveUsers>(_RemoveUsers_QNAME, RemoveUsers.class, null, value);
    }

    /**
     * saveAdditionalXmlResponse and the saveAdditionalXml request declared further down are
     * independent declarations. A context built from this registry knows both names, so it can
     * read and write either element.
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "saveAdditionalXmlResponse")
    public JAXBElement<SaveAdditionalXmlResponse> createSaveAdditionalXmlResponse(SaveAdditionalXmlResponse value) {
        return new JAXBElement<SaveAdditionalXmlResponse>(_SaveAdditionalXmlResponse_QNAME, SaveAdditionalXmlResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getHiddenFolderDetailsForUserResponse")
    public JAXBElement<GetHiddenFolderDetailsForUserResponse> createGetHiddenFolderDetailsForUserResponse(GetHiddenFolderDetailsForUserResponse value) {
        return new JAXBElement<GetHiddenFolderDetailsForUserResponse>(_GetHiddenFolderDetailsForUserResponse_QNAME, GetHiddenFolderDetailsForUserResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "deleteAdditionalXmlResponse")
    public JAXBElement<DeleteAdditionalXmlResponse> createDeleteAdditionalXmlResponse(DeleteAdditionalXmlResponse value) {
        return new JAXBElement<DeleteAdditionalXmlResponse>(_DeleteAdditionalXmlResponse_QNAME, DeleteAdditionalXmlResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getGroupsUserIsAdminForResponse")
    public JAXBElement<GetGroupsUserIsAdminForResponse> createGetGroupsUserIsAdminForResponse(GetGroupsUserIsAdminForResponse value) {
        return new JAXBElement<GetGroupsUserIsAdminForResponse>(_GetGroupsUserIsAdminForResponse_QNAME, GetGroupsUserIsAdminForResponse.class, null, value);
    }

    /**
     * The returned wrapper is mutable. Calling setValue on it replaces the bean, but the element
     * name fixed here stays getNewDocIdResponse whatever value is set later.
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getNewDocIdResponse")
    public JAXBElement<GetNewDocIdResponse> createGetNewDocIdResponse(GetNewDocIdResponse value) {
        return new JAXBElement<GetNewDocIdResponse>(_GetNewDocIdResponse_QNAME, GetNewDocIdResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getNamesOfSpecialElements")
    public JAXBElement<GetNamesOfSpecialElements> createGetNamesOfSpecialElements(GetNamesOfSpecialElements value) {
        return new JAXBElement<GetNamesOfSpecialElements>(_GetNamesOfSpecialElements_QNAME, GetNamesOfSpecialElements.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getPluginElementStreamResponse")
    public JAXBElement<GetPluginElementStreamResponse> createGetPluginElementStreamResponse(GetPluginElementStreamResponse value) {
        return new JAXBElement<GetPluginElementStreamResponse>(_GetPluginElementStreamResponse_QNAME, GetPluginElementStreamResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "setFolderViewDocument")
    public JAXBElement<SetFolderViewDocument> createSetFolderViewDocument(SetFolderViewDocument value) {
        return new JAXBElement<SetFolderViewDocument>(_SetFolderViewDocument_QNAME, SetFolderViewDocument.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "createDocumentsForUrnsFromDatabaseResponse")
    public JAXBElement<CreateDocumentsForUrnsFromDatabaseResponse> createCreateDocumentsForUrnsFromDatabaseResponse(CreateDocumentsForUrnsFromDatabaseResponse value) {
        return new JAXBElement<CreateDocumentsForUrnsFromDatabaseResponse>(_CreateDocumentsForUrnsFromDatabaseResponse_QNAME, CreateDocumentsForUrnsFromDatabaseResponse.class, null, value);
    }

    /**
     * The declared type recorded here, EditUser.class, is what getDeclaredType() reports. A
     * marshaller compares it with the value's runtime class to decide whether it must add an
     * xsi:type attribute when the value is a subclass.
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "editUser")
    public JAXBElement<EditUser> createEditUser(EditUser value) {
        return new JAXBElement<EditUser>(_EditUser_QNAME, EditUser.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getHiddenFolderInformationFromDatabaseResponse")
    public JAXBElement<GetHiddenFolderInformationFromDatabaseResponse> createGetHiddenFolderInformationFromDatabaseResponse(GetHiddenFolderInformationFromDatabaseResponse value) {
        return new JAXBElement<GetHiddenFolderInformationFromDatabaseResponse>(_GetHiddenFolderInformationFromDatabaseResponse_QNAME, GetHiddenFolderInformationFromDatabaseResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "updateSpecialElementInDatabase")
    public JAXBElement<UpdateSpecialElementInDatabase> createUpdateSpecialElementInDatabase(UpdateSpecialElementInDatabase value) {
        return new JAXBElement<UpdateSpecialElementInDatabase>(_UpdateSpecialElementInDatabase_QNAME, UpdateSpecialElementInDatabase.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getDocumentTimestampsForFolderResponse")
    public JAXBElement<GetDocumentTimestampsForFolderResponse> createGetDocumentTimestampsForFolderResponse(GetDocumentTimestampsForFolderResponse value) {
        return new JAXBElement<GetDocumentTimestampsForFolderResponse>(_GetDocumentTimestampsForFolderResponse_QNAME, GetDocumentTimestampsForFolderResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "setFolderGroup")
    public JAXBElement<SetFolderGroup> createSetFolderGroup(SetFolderGroup value) {
        return new JAXBElement<SetFolderGroup>(_SetFolderGroup_QNAME, SetFolderGroup.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "renameFolderInDatabaseResponse")
    public JAXBElement<RenameFolderInDatabaseResponse> createRenameFolderInDatabaseResponse(RenameFolderInDatabaseResponse value) {
        return new JAXBElement<RenameFolderInDatabaseResponse>(_RenameFolderInDatabaseResponse_QNAME, RenameFolderInDatabaseResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "createChildFolderInDatabaseResponse")
    public JAXBElement<CreateChildFolderInDatabaseResponse> createCreateChildFolderInDatabaseResponse(CreateChildFolderInDatabaseResponse value) {
        return new JAXBElement<CreateChildFolderInDatabaseResponse>(_CreateChildFolderInDatabaseResponse_QNAME, CreateChildFolderInDatabaseResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getFolderDocumentCountResponse")
    public JAXBElement<GetFolderDocumentCountResponse> createGetFolderDocumentCountResponse(GetFolderDocumentCountResponse value) {
        return new JAXBElement<GetFolderDocumentCountResponse>(_GetFolderDocumentCountResponse_QNAME, GetFolderDocumentCountResponse.class, null, value);
    }

    /**
     * The constant is passed straight into the wrapper, so getName() on the result returns the
     * same QName instance stored in _Login_QNAME.
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "login")
    public JAXBElement<Login> createLogin(Login value) {
        return new JAXBElement<Login>(_Login_QNAME, Login.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "moveToDatabaseFolderResponse")
    public JAXBElement<MoveToDatabaseFolderResponse> createMoveToDatabaseFolderResponse(MoveToDatabaseFolderResponse value) {
        return new JAXBElement<MoveToDatabaseFolderResponse>(_MoveToDatabaseFolderResponse_QNAME, MoveToDatabaseFolderResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getCurrentFolderDetailsResponse")
    public JAXBElement<GetCurrentFolderDetailsResponse> createGetCurrentFolderDetailsResponse(GetCurrentFolderDetailsResponse value) {
        return new JAXBElement<GetCurrentFolderDetailsResponse>(_GetCurrentFolderDetailsResponse_QNAME, GetCurrentFolderDetailsResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "removeDocumentFromDatabase")
    public JAXBElement<RemoveDocumentFromDatabase> createRemoveDocumentFromDatabase(RemoveDocumentFromDatabase value) {
        return new JAXBElement<RemoveDocumentFromDatabase>(_RemoveDocumentFromDatabase_QNAME, RemoveDocumentFromDatabase.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getHiddenFolderDetailsForUser")
    public JAXBElement<GetHiddenFolderDetailsForUser> createGetHiddenFolderDetailsForUser(GetHiddenFolderDetailsForUser value) {
        return new JAXBElement<GetHiddenFolderDetailsForUser>(_GetHiddenFolderDetailsForUser_QNAME, GetHiddenFolderDetailsForUser.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getAdditionalXmlResponse")
    public JAXBElement<GetAdditionalXmlResponse> createGetAdditionalXmlResponse(GetAdditionalXmlResponse value) {
        return new JAXBElement<GetAdditionalXmlResponse>(_GetAdditionalXmlResponse_QNAME, GetAdditionalXmlResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getAllSpecialElementTimestamps")
    public JAXBElement<GetAllSpecialElementTimestamps> createGetAllSpecialElementTimestamps(GetAllSpecialElementTimestamps value) {
        return new JAXBElement<GetAllSpecialElementTimestamps>(_GetAllSpecialElementTimestamps_QNAME, GetAllSpecialElementTimestamps.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "addHiddenSpecialToDatabase")
    public JAXBElement<AddHiddenSpecialToDatabase> createAddHiddenSpecialToDatabase(AddHiddenSpecialToDatabase value) {
        return new JAXBElement<AddHiddenSpecialToDatabase>(_AddHiddenSpecialToDatabase_QNAME, AddHiddenSpecialToDatabase.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "removeSpecialElementFromDatabase")
    public JAXBElement<RemoveSpecialElementFromDatabase> createRemoveSpecialElementFromDatabase(RemoveSpecialElementFromDatabase value) {
        return new JAXBElement<RemoveSpecialElementFromDatabase>(_RemoveSpecialElementFromDatabase_QNAME, RemoveSpecialElementFromDatabase.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getMetadataPropertyValueResponse")
    public JAXBElement<GetMetadataPropertyValueResponse> createGetMetadataPropertyValueResponse(GetMetadataPropertyValueResponse value) {
        return new JAXBElement<GetMetadataPropertyValueResponse>(_GetMetadataPropertyValueResponse_QNAME, GetMetadataPropertyValueResponse.class, null, value);
    }

    /**
     * Names containing parts such as Ids and Urns are used exactly as written. The local part must
     * match in case between the constant and the annotation, for example
     * getFolderIdsOfDocumentUrns and not getFolderIDsOfDocumentURNs.
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getFolderIdsOfDocumentUrns")
    public JAXBElement<GetFolderIdsOfDocumentUrns> createGetFolderIdsOfDocumentUrns(GetFolderIdsOfDocumentUrns value) {
        return new JAXBElement<GetFolderIdsOfDocumentUrns>(_GetFolderIdsOfDocumentUrns_QNAME, GetFolderIdsOfDocumentUrns.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getNewHiddenElementNameResponse")
    public JAXBElement<GetNewHiddenElementNameResponse> createGetNewHiddenElementNameResponse(GetNewHiddenElementNameResponse value) {
        return new JAXBElement<GetNewHiddenElementNameResponse>(_GetNewHiddenElementNameResponse_QNAME, GetNewHiddenElementNameResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "addHiddenSpecialToDatabaseResponse")
    public JAXBElement<AddHiddenSpecialToDatabaseResponse> createAddHiddenSpecialToDatabaseResponse(AddHiddenSpecialToDatabaseResponse value) {
        return new JAXBElement<AddHiddenSpecialToDatabaseResponse>(_AddHiddenSpecialToDatabaseResponse_QNAME, AddHiddenSpecialToDatabaseResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getSpecialElementFromDatabase")
    public JAXBElement<GetSpecialElementFromDatabase> createGetSpecialElementFromDatabase(GetSpecialElementFromDatabase value) {
        return new JAXBElement<GetSpecialElementFromDatabase>(_GetSpecialElementFromDatabase_QNAME, GetSpecialElementFromDatabase.class, null, value);
    }

    /**
     * The element factories are instance methods, so callers need an ObjectFactory instance even
     * though none of these methods reads instance state.
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "markFileIdsAsNeeded")
    public JAXBElement<MarkFileIdsAsNeeded> createMarkFileIdsAsNeeded(MarkFileIdsAsNeeded value) {
        return new JAXBElement<MarkFileIdsAsNeeded>(_MarkFileIdsAsNeeded_QNAME, MarkFileIdsAsNeeded.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getReadCountResponse")
    public JAXBElement<GetReadCountResponse> createGetReadCountResponse(GetReadCountResponse value) {
        return new JAXBElement<GetReadCountResponse>(_GetReadCountResponse_QNAME, GetReadCountResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "removeUsersResponse")
    public JAXBElement<RemoveUsersResponse> createRemoveUsersResponse(RemoveUsersResponse value) {
        return new JAXBElement<RemoveUsersResponse>(_RemoveUsersResponse_QNAME, RemoveUsersResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getGroupsUserIsAdminFor")
    public JAXBElement<GetGroupsUserIsAdminFor> createGetGroupsUserIsAdminFor(GetGroupsUserIsAdminFor value) {
        return new JAXBElement<GetGroupsUserIsAdminFor>(_GetGroupsUserIsAdminFor_QNAME, GetGroupsUserIsAdminFor.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "saveDocumentReadStatusResponse")
    public JAXBElement<SaveDocumentReadStatusResponse> createSaveDocumentReadStatusResponse(SaveDocumentReadStatusResponse value) {
        return new JAXBElement<SaveDocumentReadStatusResponse>(_SaveDocumentReadStatusResponse_QNAME, SaveDocumentReadStatusResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getFolderViewDocumentUrn")
    public JAXBElement<GetFolderViewDocumentUrn> createGetFolderViewDocumentUrn(GetFolderViewDocumentUrn value) {
        return new JAXBElement<GetFolderViewDocumentUrn>(_GetFolderViewDocumentUrn_QNAME, GetFolderViewDocumentUrn.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getDocumentTimestampsForFolder")
    public JAXBElement<GetDocumentTimestampsForFolder> createGetDocumentTimestampsForFolder(GetDocumentTimestampsForFolder value) {
        return new JAXBElement<GetDocumentTimestampsForFolder>(_GetDocumentTimestampsForFolder_QNAME, GetDocumentTimestampsForFolder.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getUserDetailsAndAddToDatabaseIfNecessary")
    public JAXBElement<GetUserDetailsAndAddToDatabaseIfNecessary> createGetUserDetailsAndAddToDatabaseIfNecessary(GetUserDetailsAndAddToDatabaseIfNecessary value) {
        return new JAXBElement<GetUserDetailsAndAddToDatabaseIfNecessary>(_GetUserDetailsAndAddToDatabaseIfNecessary_QNAME, GetUserDetailsAndAddToDatabaseIfNecessary.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getHiddenFolderInformationFromDatabase")
    public JAXBElement<GetHiddenFolderInformationFromDatabase> createGetHiddenFolderInformationFromDatabase(GetHiddenFolderInformationFromDatabase value) {
        return new JAXBElement<GetHiddenFolderInformationFromDatabase>(_GetHiddenFolderInformationFromDatabase_QNAME, GetHiddenFolderInformationFromDatabase.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "saveDocumentInDatabaseResponse")
    public JAXBElement<SaveDocumentInDatabaseResponse> createSaveDocumentInDatabaseResponse(SaveDocumentInDatabaseResponse value) {
        return new JAXBElement<SaveDocumentInDatabaseResponse>(_SaveDocumentInDatabaseResponse_QNAME, SaveDocumentInDatabaseResponse.class, null, value);
    }

    /**
     * A request element may wrap a bean with no content. Passing a fresh bean from
     * createSupportsCreatingRemovingUsers() still gives an element whose isNil() is false, unlike
     * passing null.
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "supportsCreatingRemovingUsers")
    public JAXBElement<SupportsCreatingRemovingUsers> createSupportsCreatingRemovingUsers(SupportsCreatingRemovingUsers value) {
        return new JAXBElement<SupportsCreatingRemovingUsers>(_SupportsCreatingRemovingUsers_QNAME, SupportsCreatingRemovingUsers.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "retrieveFolderTreeInformationResponse")
    public JAXBElement<RetrieveFolderTreeInformationResponse> createRetrieveFolderTreeInformationResponse(RetrieveFolderTreeInformationResponse value) {
        return new JAXBElement<RetrieveFolderTreeInformationResponse>(_RetrieveFolderTreeInformationResponse_QNAME, RetrieveFolderTreeInformationResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getGeneiousCoreVersionResponse")
    public JAXBElement<GetGeneiousCoreVersionResponse> createGetGeneiousCoreVersionResponse(GetGeneiousCoreVersionResponse value) {
        return new JAXBElement<GetGeneiousCoreVersionResponse>(_GetGeneiousCoreVersionResponse_QNAME, GetGeneiousCoreVersionResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getHiddenFolderNamesFromDatabaseResponse")
    public JAXBElement<GetHiddenFolderNamesFromDatabaseResponse> createGetHiddenFolderNamesFromDatabaseResponse(GetHiddenFolderNamesFromDatabaseResponse value) {
        return new JAXBElement<GetHiddenFolderNamesFromDatabaseResponse>(_GetHiddenFolderNamesFromDatabaseResponse_QNAME, GetHiddenFolderNamesFromDatabaseResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "addNewDocumentToDatabase")
    public JAXBElement<AddNewDocumentToDatabase> createAddNewDocumentToDatabase(AddNewDocumentToDatabase value) {
        return new JAXBElement<AddNewDocumentToDatabase>(_AddNewDocumentToDatabase_QNAME, AddNewDocumentToDatabase.class, null, value);
    }

    /**
     * There is only one one-argument overload with this name, so createGetServerVersion(null)
     * compiles and resolves here, producing a nil element named getServerVersion.
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getServerVersion")
    public JAXBElement<GetServerVersion> createGetServerVersion(GetServerVersion value) {
        return new JAXBElement<GetServerVersion>(_GetServerVersion_QNAME, GetServerVersion.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getUsernameResponse")
    public JAXBElement<GetUsernameResponse> createGetUsernameResponse(GetUsernameResponse value) {
        return new JAXBElement<GetUsernameResponse>(_GetUsernameResponse_QNAME, GetUsernameResponse.class, null, value);
    }

    /**
     * The element name fixes the class in both directions. An unmarshaller that meets
     * getFileDataInputStream in this namespace builds a GetFileDataInputStream, not the response
     * type declared further down.
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getFileDataInputStream")
    public JAXBElement<GetFileDataInputStream> createGetFileDataInputStream(GetFileDataInputStream value) {
        return new JAXBElement<GetFileDataInputStream>(_GetFileDataInputStream_QNAME, GetFileDataInputStream.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getUserFromDatabaseByIdResponse")
    public JAXBElement<GetUserFromDatabaseByIdResponse> createGetUserFromDatabaseByIdResponse(GetUserFromDatabaseByIdResponse value) {
        return new JAXBElement<GetUserFromDatabaseByIdResponse>(_GetUserFromDatabaseByIdResponse_QNAME, GetUserFromDatabaseByIdResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "removeDocumentFromDatabaseResponse")
    public JAXBElement<RemoveDocumentFromDatabaseResponse> createRemoveDocumentFromDatabaseResponse(RemoveDocumentFromDatabaseResponse value) {
        return new JAXBElement<RemoveDocumentFromDatabaseResponse>(_RemoveDocumentFromDatabaseResponse_QNAME, RemoveDocumentFromDatabaseResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "removeSpecialElementFromDatabaseResponse")
    public JAXBElement<RemoveSpecialElementFromDatabaseResponse> createRemoveSpecialElementFromDatabaseResponse(RemoveSpecialElementFromDatabaseResponse value) {
        return new JAXBElement<RemoveSpecialElementFromDatabaseResponse>(_RemoveSpecialElementFromDatabaseResponse_QNAME, RemoveSpecialElementFromDatabaseResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getMinimumSupportedVersionOfGeneiousResponse")
    public JAXBElement<GetMinimumSupportedVersionOfGeneiousResponse> createGetMinimumSupportedVersionOfGeneiousResponse(GetMinimumSupportedVersionOfGeneiousResponse value) {
        return new JAXBElement<GetMinimumSupportedVersionOfGeneiousResponse>(_GetMinimumSupportedVersionOfGeneiousResponse_QNAME, GetMinimumSupportedVersionOfGeneiousResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getUserFromDatabaseById")
    public JAXBElement<GetUserFromDatabaseById> createGetUserFromDatabaseById(GetUserFromDatabaseById value) {
        return new JAXBElement<GetUserFromDatabaseById>(_GetUserFromDatabaseById_QNAME, GetUserFromDatabaseById.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "setFolderViewDocumentResponse")
    public JAXBElement<SetFolderViewDocumentResponse> createSetFolderViewDocumentResponse(SetFolderViewDocumentResponse value) {
        return new JAXBElement<SetFolderViewDocumentResponse>(_SetFolderViewDocumentResponse_QNAME, SetFolderViewDocumentResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "editUserResponse")
    public JAXBElement<EditUserResponse> createEditUserResponse(EditUserResponse value) {
        return new JAXBElement<EditUserResponse>(_EditUserResponse_QNAME, EditUserResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getAdditionalXmlKeysResponse")
    public JAXBElement<GetAdditionalXmlKeysResponse> createGetAdditionalXmlKeysResponse(GetAdditionalXmlKeysResponse value) {
        return new JAXBElement<GetAdditionalXmlKeysResponse>(_GetAdditionalXmlKeysResponse_QNAME, GetAdditionalXmlKeysResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getSpecialElementFromDatabaseResponse")
    public JAXBElement<GetSpecialElementFromDatabaseResponse> createGetSpecialElementFromDatabaseResponse(GetSpecialElementFromDatabaseResponse value) {
        return new JAXBElement<GetSpecialElementFromDatabaseResponse>(_GetSpecialElementFromDatabaseResponse_QNAME, GetSpecialElementFromDatabaseResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getFileDataInputStreamResponse")
    public JAXBElement<GetFileDataInputStreamResponse> createGetFileDataInputStreamResponse(GetFileDataInputStreamResponse value) {
        return new JAXBElement<GetFileDataInputStreamResponse>(_GetFileDataInputStreamResponse_QNAME, GetFileDataInputStreamResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getFolderDocumentCount")
    public JAXBElement<GetFolderDocumentCount> createGetFolderDocumentCount(GetFolderDocumentCount value) {
        return new JAXBElement<GetFolderDocumentCount>(_GetFolderDocumentCount_QNAME, GetFolderDocumentCount.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "deleteAdditionalXml")
    public JAXBElement<DeleteAdditionalXml> createDeleteAdditionalXml(DeleteAdditionalXml value) {
        return new JAXBElement<DeleteAdditionalXml>(_DeleteAdditionalXml_QNAME, DeleteAdditionalXml.class, null, value);
    }

    /**
     * getNewDocId and getNewDocIdResponse are declared far apart in this class. Their positions
     * have no effect, because JAXB finds each declaration through its annotation and not through
     * the order of methods.
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getNewDocId")
    public JAXBElement<GetNewDocId> createGetNewDocId(GetNewDocId value) {
        return new JAXBElement<GetNewDocId>(_GetNewDocId_QNAME, GetNewDocId.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "deleteChildFolderFromDatabase")
    public JAXBElement<DeleteChildFolderFromDatabase> createDeleteChildFolderFromDatabase(DeleteChildFolderFromDatabase value) {
        return new JAXBElement<DeleteChildFolderFromDatabase>(_DeleteChildFolderFromDatabase_QNAME, DeleteChildFolderFromDatabase.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "moveDocumentToThisDatabaseFolderResponse")
    public JAXBElement<MoveDocumentToThisDatabaseFolderResponse> createMoveDocumentToThisDatabaseFolderResponse(MoveDocumentToThisDatabaseFolderResponse value) {
        return new JAXBElement<MoveDocumentToThisDatabaseFolderResponse>(_MoveDocumentToThisDatabaseFolderResponse_QNAME, MoveDocumentToThisDatabaseFolderResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "setFolderGroupResponse")
    public JAXBElement<SetFolderGroupResponse> createSetFolderGroupResponse(SetFolderGroupResponse value) {
        return new JAXBElement<SetFolderGroupResponse>(_SetFolderGroupResponse_QNAME, SetFolderGroupResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getGeneiousCoreVersion")
    public JAXBElement<GetGeneiousCoreVersion> createGetGeneiousCoreVersion(GetGeneiousCoreVersion value) {
        return new JAXBElement<GetGeneiousCoreVersion>(_GetGeneiousCoreVersion_QNAME, GetGeneiousCoreVersion.class, null, value);
    }

    /**
     * The generic return type lets callers read getValue() as a GetDocumentElementsForUrnsResponse
     * without a cast.
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getDocumentElementsForUrnsResponse")
    public JAXBElement<GetDocumentElementsForUrnsResponse> createGetDocumentElementsForUrnsResponse(GetDocumentElementsForUrnsResponse value) {
        return new JAXBElement<GetDocumentElementsForUrnsResponse>(_GetDocumentElementsForUrnsResponse_QNAME, GetDocumentElementsForUrnsResponse.class, null, value);
    }

    /**
     * Here the annotation name, the QName local part and the type name all read
     * RemoteOperationFaultBean, including the upper-case first letter. The element is global like
     * the others, so it can be the root of a document on its own.
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "RemoteOperationFaultBean")
    public JAXBElement<RemoteOperationFaultBean> createRemoteOperationFaultBean(RemoteOperationFaultBean value) {
        return new JAXBElement<RemoteOperationFaultBean>(_RemoteOperationFaultBean_QNAME, RemoteOperationFaultBean.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getFolderViewDocumentUrnResponse")
    public JAXBElement<GetFolderViewDocumentUrnResponse> createGetFolderViewDocumentUrnResponse(GetFolderViewDocumentUrnResponse value) {
        return new JAXBElement<GetFolderViewDocumentUrnResponse>(_GetFolderViewDocumentUrnResponse_QNAME, GetFolderViewDocumentUrnResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getHiddenFolderNamesFromDatabase")
    public JAXBElement<GetHiddenFolderNamesFromDatabase> createGetHiddenFolderNamesFromDatabase(GetHiddenFolderNamesFromDatabase value) {
        return new JAXBElement<GetHiddenFolderNamesFromDatabase>(_GetHiddenFolderNamesFromDatabase_QNAME, GetHiddenFolderNamesFromDatabase.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "saveAdditionalXml")
    public JAXBElement<SaveAdditionalXml> createSaveAdditionalXml(SaveAdditionalXml value) {
        return new JAXBElement<SaveAdditionalXml>(_SaveAdditionalXml_QNAME, SaveAdditionalXml.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getSpecialElementTimestampsForFolder")
    public JAXBElement<GetSpecialElementTimestampsForFolder> createGetSpecialElementTimestampsForFolder(GetSpecialElementTimestampsForFolder value) {
        return new JAXBElement<GetSpecialElementTimestampsForFolder>(_GetSpecialElementTimestampsForFolder_QNAME, GetSpecialElementTimestampsForFolder.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getAllSpecialElementTimestampsResponse")
    public JAXBElement<GetAllSpecialElementTimestampsResponse> createGetAllSpecialElementTimestampsResponse(GetAllSpecialElementTimestampsResponse value) {
        return new JAXBElement<GetAllSpecialElementTimestampsResponse>(_GetAllSpecialElementTimestampsResponse_QNAME, GetAllSpecialElementTimestampsResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getDocumentElementsForUrns")
    public JAXBElement<GetDocumentElementsForUrns> createGetDocumentElementsForUrns(GetDocumentElementsForUrns value) {
        return new JAXBElement<GetDocumentElementsForUrns>(_GetDocumentElementsForUrns_QNAME, GetDocumentElementsForUrns.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getSearchFieldsFromDatabaseResponse")
    public JAXBElement<GetSearchFieldsFromDatabaseResponse> createGetSearchFieldsFromDatabaseResponse(GetSearchFieldsFromDatabaseResponse value) {
        return new JAXBElement<GetSearchFieldsFromDatabaseResponse>(_GetSearchFieldsFromDatabaseResponse_QNAME, GetSearchFieldsFromDatabaseResponse.class, null, value);
    }

    /**
     * Passing the result of this method to a marshaller gives the document the root tag
     * loginResponse, because the wrapper supplies the element name.
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "loginResponse")
    public JAXBElement<LoginResponse> createLoginResponse(LoginResponse value) {
        return new JAXBElement<LoginResponse>(_LoginResponse_QNAME, LoginResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getUserRolesForGroupsResponse")
    public JAXBElement<GetUserRolesForGroupsResponse> createGetUserRolesForGroupsResponse(GetUserRolesForGroupsResponse value) {
        return new JAXBElement<GetUserRolesForGroupsResponse>(_GetUserRolesForGroupsResponse_QNAME, GetUserRolesForGroupsResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getUserDetailsAndAddToDatabaseIfNecessaryResponse")
    public JAXBElement<GetUserDetailsAndAddToDatabaseIfNecessaryResponse> createGetUserDetailsAndAddToDatabaseIfNecessaryResponse(GetUserDetailsAndAddToDatabaseIfNecessaryResponse value) {
        return new JAXBElement<GetUserDetailsAndAddToDatabaseIfNecessaryResponse>(_GetUserDetailsAndAddToDatabaseIfNecessaryResponse_QNAME, GetUserDetailsAndAddToDatabaseIfNecessaryResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getNewHiddenElementName")
    public JAXBElement<GetNewHiddenElementName> createGetNewHiddenElementName(GetNewHiddenElementName value) {
        return new JAXBElement<GetNewHiddenElementName>(_GetNewHiddenElementName_QNAME, GetNewHiddenElementName.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "moveToDatabaseFolder")
    public JAXBElement<MoveToDatabaseFolder> createMoveToDatabaseFolder(MoveToDatabaseFolder value) {
        return new JAXBElement<MoveToDatabaseFolder>(_MoveToDatabaseFolder_QNAME, MoveToDatabaseFolder.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "renameFolderInDatabase")
    public JAXBElement<RenameFolderInDatabase> createRenameFolderInDatabase(RenameFolderInDatabase value) {
        return new JAXBElement<RenameFolderInDatabase>(_RenameFolderInDatabase_QNAME, RenameFolderInDatabase.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "setStoreFileDataLocally")
    public JAXBElement<SetStoreFileDataLocally> createSetStoreFileDataLocally(SetStoreFileDataLocally value) {
        return new JAXBElement<SetStoreFileDataLocally>(_SetStoreFileDataLocally_QNAME, SetStoreFileDataLocally.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getUsername")
    public JAXBElement<GetUsername> createGetUsername(GetUsername value) {
        return new JAXBElement<GetUsername>(_GetUsername_QNAME, GetUsername.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getSpecialElementTimestampsForFolderResponse")
    public JAXBElement<GetSpecialElementTimestampsForFolderResponse> createGetSpecialElementTimestampsForFolderResponse(GetSpecialElementTimestampsForFolderResponse value) {
        return new JAXBElement<GetSpecialElementTimestampsForFolderResponse>(_GetSpecialElementTimestampsForFolderResponse_QNAME, GetSpecialElementTimestampsForFolderResponse.class, null, value);
    }

    /**
     * logoutResponse and logout are separate QNames. Code that branches on getName() must compare
     * the exact local part, including the Response suffix.
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "logoutResponse")
    public JAXBElement<LogoutResponse> createLogoutResponse(LogoutResponse value) {
        return new JAXBElement<LogoutResponse>(_LogoutResponse_QNAME, LogoutResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "markFileIdsAsNeededResponse")
    public JAXBElement<MarkFileIdsAsNeededResponse> createMarkFileIdsAsNeededResponse(MarkFileIdsAsNeededResponse value) {
        return new JAXBElement<MarkFileIdsAsNeededResponse>(_MarkFileIdsAsNeededResponse_QNAME, MarkFileIdsAsNeededResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "createChildFolderInDatabase")
    public JAXBElement<CreateChildFolderInDatabase> createCreateChildFolderInDatabase(CreateChildFolderInDatabase value) {
        return new JAXBElement<CreateChildFolderInDatabase>(_CreateChildFolderInDatabase_QNAME, CreateChildFolderInDatabase.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "supportsCreatingRemovingUsersResponse")
    public JAXBElement<SupportsCreatingRemovingUsersResponse> createSupportsCreatingRemovingUsersResponse(SupportsCreatingRemovingUsersResponse value) {
        return new JAXBElement<SupportsCreatingRemovingUsersResponse>(_SupportsCreatingRemovingUsersResponse_QNAME, SupportsCreatingRemovingUsersResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "saveDocumentInDatabase")
    public JAXBElement<SaveDocumentInDatabase> createSaveDocumentInDatabase(SaveDocumentInDatabase value) {
        return new JAXBElement<SaveDocumentInDatabase>(_SaveDocumentInDatabase_QNAME, SaveDocumentInDatabase.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getCurrentFolderDetails")
    public JAXBElement<GetCurrentFolderDetails> createGetCurrentFolderDetails(GetCurrentFolderDetails value) {
        return new JAXBElement<GetCurrentFolderDetails>(_GetCurrentFolderDetails_QNAME, GetCurrentFolderDetails.class, null, value);
    }

    /**
     * The element methods set only the name and the type. They do not inspect the bean, so an
     * empty RemoveGroupsResponse is wrapped just as readily as a filled one.
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "removeGroupsResponse")
    public JAXBElement<RemoveGroupsResponse> createRemoveGroupsResponse(RemoveGroupsResponse value) {
        return new JAXBElement<RemoveGroupsResponse>(_RemoveGroupsResponse_QNAME, RemoveGroupsResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "saveDocumentReadStatus")
    public JAXBElement<SaveDocumentReadStatus> createSaveDocumentReadStatus(SaveDocumentReadStatus value) {
        return new JAXBElement<SaveDocumentReadStatus>(_SaveDocumentReadStatus_QNAME, SaveDocumentReadStatus.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getUrnsForDocumentsFromFoldersMatchingQuery")
    public JAXBElement<GetUrnsForDocumentsFromFoldersMatchingQuery> createGetUrnsForDocumentsFromFoldersMatchingQuery(GetUrnsForDocumentsFromFoldersMatchingQuery value) {
        return new JAXBElement<GetUrnsForDocumentsFromFoldersMatchingQuery>(_GetUrnsForDocumentsFromFoldersMatchingQuery_QNAME, GetUrnsForDocumentsFromFoldersMatchingQuery.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "addNewDocumentToDatabaseResponse")
    public JAXBElement<AddNewDocumentToDatabaseResponse> createAddNewDocumentToDatabaseResponse(AddNewDocumentToDatabaseResponse value) {
        return new JAXBElement<AddNewDocumentToDatabaseResponse>(_AddNewDocumentToDatabaseResponse_QNAME, AddNewDocumentToDatabaseResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getSearchFieldsFromDatabase")
    public JAXBElement<GetSearchFieldsFromDatabase> createGetSearchFieldsFromDatabase(GetSearchFieldsFromDatabase value) {
        return new JAXBElement<GetSearchFieldsFromDatabase>(_GetSearchFieldsFromDatabase_QNAME, GetSearchFieldsFromDatabase.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "createUserResponse")
    public JAXBElement<CreateUserResponse> createCreateUserResponse(CreateUserResponse value) {
        return new JAXBElement<CreateUserResponse>(_CreateUserResponse_QNAME, CreateUserResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "retrieveFolderTreeInformation")
    public JAXBElement<RetrieveFolderTreeInformation> createRetrieveFolderTreeInformation(RetrieveFolderTreeInformation value) {
        return new JAXBElement<RetrieveFolderTreeInformation>(_RetrieveFolderTreeInformation_QNAME, RetrieveFolderTreeInformation.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getMetadataPropertyValue")
    public JAXBElement<GetMetadataPropertyValue> createGetMetadataPropertyValue(GetMetadataPropertyValue value) {
        return new JAXBElement<GetMetadataPropertyValue>(_GetMetadataPropertyValue_QNAME, GetMetadataPropertyValue.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getReadCount")
    public JAXBElement<GetReadCount> createGetReadCount(GetReadCount value) {
        return new JAXBElement<GetReadCount>(_GetReadCount_QNAME, GetReadCount.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getAdditionalXmlKeys")
    public JAXBElement<GetAdditionalXmlKeys> createGetAdditionalXmlKeys(GetAdditionalXmlKeys value) {
        return new JAXBElement<GetAdditionalXmlKeys>(_GetAdditionalXmlKeys_QNAME, GetAdditionalXmlKeys.class, null, value);
    }

    /**
     * QName equality compares the namespace and the local part but ignores any prefix. The prefix
     * a marshaller picks for this namespace therefore makes no difference when
     * getPluginElementStream is read back.
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getPluginElementStream")
    public JAXBElement<GetPluginElementStream> createGetPluginElementStream(GetPluginElementStream value) {
        return new JAXBElement<GetPluginElementStream>(_GetPluginElementStream_QNAME, GetPluginElementStream.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "updateSpecialElementInDatabaseResponse")
    public JAXBElement<UpdateSpecialElementInDatabaseResponse> createUpdateSpecialElementInDatabaseResponse(UpdateSpecialElementInDatabaseResponse value) {
        return new JAXBElement<UpdateSpecialElementInDatabaseResponse>(_UpdateSpecialElementInDatabaseResponse_QNAME, UpdateSpecialElementInDatabaseResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "addGroupResponse")
    public JAXBElement<AddGroupResponse> createAddGroupResponse(AddGroupResponse value) {
        return new JAXBElement<AddGroupResponse>(_AddGroupResponse_QNAME, AddGroupResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "setStoreFileDataLocallyResponse")
    public JAXBElement<SetStoreFileDataLocallyResponse> createSetStoreFileDataLocallyResponse(SetStoreFileDataLocallyResponse value) {
        return new JAXBElement<SetStoreFileDataLocallyResponse>(_SetStoreFileDataLocallyResponse_QNAME, SetStoreFileDataLocallyResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getAdditionalXml")
    public JAXBElement<GetAdditionalXml> createGetAdditionalXml(GetAdditionalXml value) {
        return new JAXBElement<GetAdditionalXml>(_GetAdditionalXml_QNAME, GetAdditionalXml.class, null, value);
    }

    /**
     * Nothing in this registry imposes an order between the login and logout elements; each
     * factory works alone, whenever it is called.
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "logout")
    public JAXBElement<Logout> createLogout(Logout value) {
        return new JAXBElement<Logout>(_Logout_QNAME, Logout.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getNamesOfSpecialElementsResponse")
    public JAXBElement<GetNamesOfSpecialElementsResponse> createGetNamesOfSpecialElementsResponse(GetNamesOfSpecialElementsResponse value) {
        return new JAXBElement<GetNamesOfSpecialElementsResponse>(_GetNamesOfSpecialElementsResponse_QNAME, GetNamesOfSpecialElementsResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "applyUserGroupRoleSettings")
    public JAXBElement<ApplyUserGroupRoleSettings> createApplyUserGroupRoleSettings(ApplyUserGroupRoleSettings value) {
        return new JAXBElement<ApplyUserGroupRoleSettings>(_ApplyUserGroupRoleSettings_QNAME, ApplyUserGroupRoleSettings.class, null, value);
    }

    /**
     * This is the last element factory. Adding a message type means adding a QName constant at the
     * top, a no-argument bean factory and an annotated method like this one, all using the same
     * local name.
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getUserRolesForGroups")
    public JAXBElement<GetUserRolesForGroups> createGetUserRolesForGroups(GetUserRolesForGroups value) {
        return new JAXBElement<GetUserRolesForGroups>(_GetUserRolesForGroups_QNAME, GetUserRolesForGroups.class, null, value);
    }

}
