package com.nordedex.plugins.ncbi.blast.server.stubs;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the com.nordedex.plugins.ncbi.blast.server.stubs package. 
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
@javax.xml.bind.annotation.XmlRegistry
public class ObjectFactory {

    /**
     * Every element name shares one namespace URI, and it must match the service's schema exactly,
     * or the unmarshaller will not recognise incoming elements and marshalled requests will be
     * rejected. Only the local part differs between these constants.
     */
    private final static javax.xml.namespace.QName removeDatabaseResponseQName = new javax.xml.namespace.QName("http://blast.geneiousserver.nordedex.com/", "removeDatabaseResponse");
    private final static javax.xml.namespace.QName addBlastDatabaseFromFileQName = new javax.xml.namespace.QName("http://blast.geneiousserver.nordedex.com/", "addBlastDatabaseFromFile");
    private final static javax.xml.namespace.QName getDatabasesResponseQName = new javax.xml.namespace.QName("http://blast.geneiousserver.nordedex.com/", "getDatabasesResponse");
    private final static javax.xml.namespace.QName addBlastDatabaseFromDocumentsQName = new javax.xml.namespace.QName("http://blast.geneiousserver.nordedex.com/", "addBlastDatabaseFromDocuments");
    private final static javax.xml.namespace.QName getRetrievalStatusQName = new javax.xml.namespace.QName("http://blast.geneiousserver.nordedex.com/", "getRetrievalStatus");
    private final static javax.xml.namespace.QName submitBlastJobResponseQName = new javax.xml.namespace.QName("http://blast.geneiousserver.nordedex.com/", "submitBlastJobResponse");
    private final static javax.xml.namespace.QName getBlastResultQName = new javax.xml.namespace.QName("http://blast.geneiousserver.nordedex.com/", "getBlastResult");
    private final static javax.xml.namespace.QName submitBlastJobQName = new javax.xml.namespace.QName("http://blast.geneiousserver.nordedex.com/", "submitBlastJob");
    private final static javax.xml.namespace.QName getAddDatabaseProgressQName = new javax.xml.namespace.QName("http://blast.geneiousserver.nordedex.com/", "getAddDatabaseProgress");
    private final static javax.xml.namespace.QName submitFullDocumentRetrievalJobQName = new javax.xml.namespace.QName("http://blast.geneiousserver.nordedex.com/", "submitFullDocumentRetrievalJob");
    private final static javax.xml.namespace.QName getRetrievalStatusResponseQName = new javax.xml.namespace.QName("http://blast.geneiousserver.nordedex.com/", "getRetrievalStatusResponse");
    private final static javax.xml.namespace.QName addBlastDatabaseFromDocumentsResponseQName = new javax.xml.namespace.QName("http://blast.geneiousserver.nordedex.com/", "addBlastDatabaseFromDocumentsResponse");
    private final static javax.xml.namespace.QName getBlastResultResponseQName = new javax.xml.namespace.QName("http://blast.geneiousserver.nordedex.com/", "getBlastResultResponse");
    private final static javax.xml.namespace.QName addBlastDatabaseFromFileResponseQName = new javax.xml.namespace.QName("http://blast.geneiousserver.nordedex.com/", "addBlastDatabaseFromFileResponse");
    /**
     * This local name starts with a capital letter, unlike the operation names around it. It has
     * to match the fault element's declared name exactly, since element matching is case
     * sensitive.
     */
    private final static javax.xml.namespace.QName remoteOperationFaultBeanQName = new javax.xml.namespace.QName("http://blast.geneiousserver.nordedex.com/", "RemoteOperationFaultBean");
    private final static javax.xml.namespace.QName submitFullDocumentRetrievalJobResponseQName = new javax.xml.namespace.QName("http://blast.geneiousserver.nordedex.com/", "submitFullDocumentRetrievalJobResponse");
    private final static javax.xml.namespace.QName getDatabasesQName = new javax.xml.namespace.QName("http://blast.geneiousserver.nordedex.com/", "getDatabases");
    private final static javax.xml.namespace.QName getAddDatabaseProgressResponseQName = new javax.xml.namespace.QName("http://blast.geneiousserver.nordedex.com/", "getAddDatabaseProgressResponse");
    /**
     * These names are static and final, so one QName instance is shared by every JAXBElement this
     * factory builds. QName is immutable, so that sharing is harmless.
     */
    private final static javax.xml.namespace.QName removeDatabaseQName = new javax.xml.namespace.QName("http://blast.geneiousserver.nordedex.com/", "removeDatabase");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.nordedex.plugins.ncbi.blast.server.stubs
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link RemoveDatabase }
     * 
     */
    public RemoveDatabase createRemoveDatabase() {
        // The no-argument creators return a fresh, unpopulated instance on every call. Callers
        // fill in the fields before marshalling, and no instance is cached or shared.
        return new RemoveDatabase();
    }

    /**
     * Create an instance of {@link GetRetrievalStatusResponse }
     * 
     */
    public GetRetrievalStatusResponse createGetRetrievalStatusResponse() {
        return new GetRetrievalStatusResponse();
    }

    /**
     * Create an instance of {@link RemoveDatabaseResponse }
     * 
     */
    public RemoveDatabaseResponse createRemoveDatabaseResponse() {
        return new RemoveDatabaseResponse();
    }

    /**
     * Create an instance of {@link GetBlastResultResponse }
     * 
     */
    public GetBlastResultResponse createGetBlastResultResponse() {
        return new GetBlastResultResponse();
    }

    /**
     * Create an instance of {@link GetAddDatabaseProgressResponse }
     * 
     */
    public GetAddDatabaseProgressResponse createGetAddDatabaseProgressResponse() {
        return new GetAddDatabaseProgressResponse();
    }

    /**
     * Create an instance of {@link SubmitFullDocumentRetrievalJob }
     * 
     */
    public SubmitFullDocumentRetrievalJob createSubmitFullDocumentRetrievalJob() {
        return new SubmitFullDocumentRetrievalJob();
    }

    /**
     * Create an instance of {@link AddBlastDatabaseFromDocumentsResponse }
     * 
     */
    public AddBlastDatabaseFromDocumentsResponse createAddBlastDatabaseFromDocumentsResponse() {
        return new AddBlastDatabaseFromDocumentsResponse();
    }

    /**
     * Create an instance of {@link GetDatabasesResponse }
     * 
     */
    public GetDatabasesResponse createGetDatabasesResponse() {
        return new GetDatabasesResponse();
    }

    /**
     * Create an instance of {@link StringToStringEntry }
     * 
     */
    public StringToStringEntry createStringToStringEntry() {
        // This creator is for a helper type that has no top-level element declaration of its own.
        // It appears only nested inside other messages, so there is no matching JAXBElement method
        // for it.
        return new StringToStringEntry();
    }

    /**
     * Create an instance of {@link UrnAndRevision }
     * 
     */
    public UrnAndRevision createUrnAndRevision() {
        // This is also a nested helper type with no top-level element, so it has only this plain
        // creator.
        return new UrnAndRevision();
    }

    /**
     * Create an instance of {@link CurrentProgress }
     * 
     */
    public CurrentProgress createCurrentProgress() {
        // This is also a nested helper type with no top-level element, so it has only this plain
        // creator.
        return new CurrentProgress();
    }

    /**
     * Create an instance of {@link SubmitFullDocumentRetrievalJobResponse }
     * 
     */
    public SubmitFullDocumentRetrievalJobResponse createSubmitFullDocumentRetrievalJobResponse() {
        return new SubmitFullDocumentRetrievalJobResponse();
    }

    /**
     * Create an instance of {@link ExportedDocumentsData }
     * 
     */
    public ExportedDocumentsData createExportedDocumentsData() {
        // This is also a nested helper type with no top-level element, so it has only this plain
        // creator.
        return new ExportedDocumentsData();
    }

    /**
     * Create an instance of {@link AddBlastDatabaseFromFile }
     * 
     */
    public AddBlastDatabaseFromFile createAddBlastDatabaseFromFile() {
        return new AddBlastDatabaseFromFile();
    }

    /**
     * Create an instance of {@link RemoteOperationFaultBean }
     * 
     */
    public RemoteOperationFaultBean createRemoteOperationFaultBean() {
        return new RemoteOperationFaultBean();
    }

    /**
     * Create an instance of {@link AddBlastDatabaseFromFileResponse }
     * 
     */
    public AddBlastDatabaseFromFileResponse createAddBlastDatabaseFromFileResponse() {
        return new AddBlastDatabaseFromFileResponse();
    }

    /**
     * Create an instance of {@link GetRetrievalStatus }
     * 
     */
    public GetRetrievalStatus createGetRetrievalStatus() {
        return new GetRetrievalStatus();
    }

    /**
     * Create an instance of {@link ServerBlastDatabase }
     * 
     */
    public ServerBlastDatabase createServerBlastDatabase() {
        // This is also a nested helper type with no top-level element, so it has only this plain
        // creator.
        return new ServerBlastDatabase();
    }

    /**
     * Create an instance of {@link SubmitBlastJob }
     * 
     */
    public SubmitBlastJob createSubmitBlastJob() {
        return new SubmitBlastJob();
    }

    /**
     * Create an instance of {@link GetAddDatabaseProgress }
     * 
     */
    public GetAddDatabaseProgress createGetAddDatabaseProgress() {
        return new GetAddDatabaseProgress();
    }

    /**
     * Create an instance of {@link GetDatabases }
     * 
     */
    public GetDatabases createGetDatabases() {
        return new GetDatabases();
    }

    /**
     * Create an instance of {@link AddBlastDatabaseFromDocuments }
     * 
     */
    public AddBlastDatabaseFromDocuments createAddBlastDatabaseFromDocuments() {
        return new AddBlastDatabaseFromDocuments();
    }

    /**
     * Create an instance of {@link SerializableStackTraceElement }
     * 
     */
    public SerializableStackTraceElement createSerializableStackTraceElement() {
        // This is also a nested helper type with no top-level element, so it has only this plain
        // creator.
        return new SerializableStackTraceElement();
    }

    /**
     * Create an instance of {@link SubmitBlastJobResponse }
     * 
     */
    public SubmitBlastJobResponse createSubmitBlastJobResponse() {
        return new SubmitBlastJobResponse();
    }

    /**
     * Create an instance of {@link GetBlastResult }
     * 
     */
    public GetBlastResult createGetBlastResult() {
        return new GetBlastResult();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RemoveDatabaseResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://blast.geneiousserver.nordedex.com/", name = "removeDatabaseResponse")
    public JAXBElement<RemoveDatabaseResponse> createRemoveDatabaseResponse(RemoveDatabaseResponse value) {
        // The third constructor argument is the scope. Passing null declares the element as
        // global, so JAXB maps it by name anywhere in a document rather than only inside one
        // enclosing type. The value may be null; the wrapper still carries the name and declared
        // type.
        return new JAXBElement<RemoveDatabaseResponse>(removeDatabaseResponseQName, RemoveDatabaseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AddBlastDatabaseFromFile }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://blast.geneiousserver.nordedex.com/", name = "addBlastDatabaseFromFile")
    public JAXBElement<AddBlastDatabaseFromFile> createAddBlastDatabaseFromFile(AddBlastDatabaseFromFile value) {
        // The declared type is passed as a class literal because generics are erased at run time.
        // JAXB needs this class to choose the binding when marshalling the wrapper.
        return new JAXBElement<AddBlastDatabaseFromFile>(addBlastDatabaseFromFileQName, AddBlastDatabaseFromFile.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetDatabasesResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://blast.geneiousserver.nordedex.com/", name = "getDatabasesResponse")
    public JAXBElement<GetDatabasesResponse> createGetDatabasesResponse(GetDatabasesResponse value) {
        // A response wrapper like this one is what the runtime produces when it reads a
        // getDatabasesResponse element. The annotation above tells it which method and class
        // handle that element name.
        return new JAXBElement<GetDatabasesResponse>(getDatabasesResponseQName, GetDatabasesResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AddBlastDatabaseFromDocuments }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://blast.geneiousserver.nordedex.com/", name = "addBlastDatabaseFromDocuments")
    public JAXBElement<AddBlastDatabaseFromDocuments> createAddBlastDatabaseFromDocuments(AddBlastDatabaseFromDocuments value) {
        return new JAXBElement<AddBlastDatabaseFromDocuments>(addBlastDatabaseFromDocumentsQName, AddBlastDatabaseFromDocuments.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetRetrievalStatus }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://blast.geneiousserver.nordedex.com/", name = "getRetrievalStatus")
    public JAXBElement<GetRetrievalStatus> createGetRetrievalStatus(GetRetrievalStatus value) {
        return new JAXBElement<GetRetrievalStatus>(getRetrievalStatusQName, GetRetrievalStatus.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SubmitBlastJobResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://blast.geneiousserver.nordedex.com/", name = "submitBlastJobResponse")
    public JAXBElement<SubmitBlastJobResponse> createSubmitBlastJobResponse(SubmitBlastJobResponse value) {
        return new JAXBElement<SubmitBlastJobResponse>(submitBlastJobResponseQName, SubmitBlastJobResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetBlastResult }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://blast.geneiousserver.nordedex.com/", name = "getBlastResult")
    public JAXBElement<GetBlastResult> createGetBlastResult(GetBlastResult value) {
        return new JAXBElement<GetBlastResult>(getBlastResultQName, GetBlastResult.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SubmitBlastJob }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://blast.geneiousserver.nordedex.com/", name = "submitBlastJob")
    public JAXBElement<SubmitBlastJob> createSubmitBlastJob(SubmitBlastJob value) {
        // The annotation's namespace and name must equal the QName constant passed here. If they
        // differ, reading and writing use different names, and a document this factory writes
        // would not read back into the same type.
        return new JAXBElement<SubmitBlastJob>(submitBlastJobQName, SubmitBlastJob.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetAddDatabaseProgress }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://blast.geneiousserver.nordedex.com/", name = "getAddDatabaseProgress")
    public JAXBElement<GetAddDatabaseProgress> createGetAddDatabaseProgress(GetAddDatabaseProgress value) {
        return new JAXBElement<GetAddDatabaseProgress>(getAddDatabaseProgressQName, GetAddDatabaseProgress.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SubmitFullDocumentRetrievalJob }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://blast.geneiousserver.nordedex.com/", name = "submitFullDocumentRetrievalJob")
    public JAXBElement<SubmitFullDocumentRetrievalJob> createSubmitFullDocumentRetrievalJob(SubmitFullDocumentRetrievalJob value) {
        return new JAXBElement<SubmitFullDocumentRetrievalJob>(submitFullDocumentRetrievalJobQName, SubmitFullDocumentRetrievalJob.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetRetrievalStatusResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://blast.geneiousserver.nordedex.com/", name = "getRetrievalStatusResponse")
    public JAXBElement<GetRetrievalStatusResponse> createGetRetrievalStatusResponse(GetRetrievalStatusResponse value) {
        return new JAXBElement<GetRetrievalStatusResponse>(getRetrievalStatusResponseQName, GetRetrievalStatusResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AddBlastDatabaseFromDocumentsResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://blast.geneiousserver.nordedex.com/", name = "addBlastDatabaseFromDocumentsResponse")
    public JAXBElement<AddBlastDatabaseFromDocumentsResponse> createAddBlastDatabaseFromDocumentsResponse(AddBlastDatabaseFromDocumentsResponse value) {
        return new JAXBElement<AddBlastDatabaseFromDocumentsResponse>(addBlastDatabaseFromDocumentsResponseQName, AddBlastDatabaseFromDocumentsResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetBlastResultResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://blast.geneiousserver.nordedex.com/", name = "getBlastResultResponse")
    public JAXBElement<GetBlastResultResponse> createGetBlastResultResponse(GetBlastResultResponse value) {
        return new JAXBElement<GetBlastResultResponse>(getBlastResultResponseQName, GetBlastResultResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AddBlastDatabaseFromFileResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://blast.geneiousserver.nordedex.com/", name = "addBlastDatabaseFromFileResponse")
    public JAXBElement<AddBlastDatabaseFromFileResponse> createAddBlastDatabaseFromFileResponse(AddBlastDatabaseFromFileResponse value) {
        return new JAXBElement<AddBlastDatabaseFromFileResponse>(addBlastDatabaseFromFileResponseQName, AddBlastDatabaseFromFileResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RemoteOperationFaultBean }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://blast.geneiousserver.nordedex.com/", name = "RemoteOperationFaultBean")
    public JAXBElement<RemoteOperationFaultBean> createRemoteOperationFaultBean(RemoteOperationFaultBean value) {
        // This fault element wraps the details a failed remote operation sends back. It is
        // registered like the operation messages so that the fault payload can be unmarshalled
        // into its bean.
        return new JAXBElement<RemoteOperationFaultBean>(remoteOperationFaultBeanQName, RemoteOperationFaultBean.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SubmitFullDocumentRetrievalJobResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://blast.geneiousserver.nordedex.com/", name = "submitFullDocumentRetrievalJobResponse")
    public JAXBElement<SubmitFullDocumentRetrievalJobResponse> createSubmitFullDocumentRetrievalJobResponse(SubmitFullDocumentRetrievalJobResponse value) {
        return new JAXBElement<SubmitFullDocumentRetrievalJobResponse>(submitFullDocumentRetrievalJobResponseQName, SubmitFullDocumentRetrievalJobResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetDatabases }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://blast.geneiousserver.nordedex.com/", name = "getDatabases")
    public JAXBElement<GetDatabases> createGetDatabases(GetDatabases value) {
        return new JAXBElement<GetDatabases>(getDatabasesQName, GetDatabases.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetAddDatabaseProgressResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://blast.geneiousserver.nordedex.com/", name = "getAddDatabaseProgressResponse")
    public JAXBElement<GetAddDatabaseProgressResponse> createGetAddDatabaseProgressResponse(GetAddDatabaseProgressResponse value) {
        return new JAXBElement<GetAddDatabaseProgressResponse>(getAddDatabaseProgressResponseQName, GetAddDatabaseProgressResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RemoveDatabase }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://blast.geneiousserver.nordedex.com/", name = "removeDatabase")
    public JAXBElement<RemoveDatabase> createRemoveDatabase(RemoveDatabase value) {
        // Each operation name is paired with a request element and a matching Response element,
        // and both need a declaration here. Removing either one breaks that direction of the call,
        // because the element would no longer be recognised.
        return new JAXBElement<RemoveDatabase>(removeDatabaseQName, RemoveDatabase.class, null, value);
    }

}
