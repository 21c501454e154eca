/*
 * Wraps a cloud file or entity as a Geneious document, backed by a FileInfo or an EntityInfo, plus
 * blobs grouped by the id of the entity they came from. toXML and fromXML carry it through XML
 * tagged with a version. A FileInfo is written as entity type FILE; on reading, FILE rebuilds a
 * FileInfo, while other types rebuild an EntityInfo whose metadata uses the Field keys. Input
 * whose version isCompatibleWithVersion rejects is kept as the raw element and handed back
 * unchanged by toXML.
 */
package com.nordedex.plugins.geneiouscloud.clouddb;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.nucleus.rest.model.BlobInfo;
import com.nordedex.nucleus.rest.model.EntityInfo;
import com.nordedex.nucleus.rest.model.FileInfo;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeneiousCloudSummaryDocument implements PluginDocument {

    private static final Logger LOGGER = LoggerFactory.getLogger(GeneiousCloudSummaryDocument.class); // Use SLF4J

    public String getId() {
        return this.id;
    }

    /**
     * Looked up through GeneiousCloudFolderService.class, so the image must sit beside that class
     * in its package.
     */
    private static URL iconResource = GeneiousCloudFolderService.class.getResource("cloudSummary16.png");
    private static Icons summaryDocumentIcon = new Icons(new ImageIcon(iconResource));
    public static DocumentType<GeneiousCloudSummaryDocument> CLOUD_SUMMARY_TYPE = new DocumentType<>("Cloud summary", GeneiousCloudSummaryDocument.class, summaryDocumentIcon);
    /**
     * Its code "file_type" is the key getFieldValue uses for the document type string.
     */
    private static final DocumentField FILE_TYPE = DocumentField.createStringField("File Type", "The type of file this document is", "file_type");

    /**
     * Only its major and minor parts matter in isCompatibleWithVersion, and getVersion falls back
     * to it when no version was read.
     */
    public static String CURRENT_VERSION = "1.0.0";

    private String id;
    private FileInfo fileInfo;
    /**
     * Within this class only fromXML assigns it. When set, it wins in getEntityType, while toXML
     * prefers fileInfo.
     */
    private EntityInfo entityInfo; // Alternative entity source
    /**
     * Keyed by source entity id; toXML writes one blob element for each list entry.
     */
    private Map<String, List<BlobInfo>> associatedBlobs;
    /**
     * Stays null until fromXML reads a version.
     */
    private String version = null;
    /**
     * Holds the raw XML of an incompatible version so toXML can return it.
     */
    private Element element = null;

    /**
     * Document type strings that getEntityType maps to CLONE and SEQUENCE.
     */
    public static final String CLONE_RESULT = "Clone Result";
    public static final String SEQUENCE_RESULT = "Sequence Result";

    // Constructors
    public GeneiousCloudSummaryDocument() {
        this.associatedBlobs = new HashMap<>();
    }

    public GeneiousCloudSummaryDocument(String id) {
        this.id = id;
        this.associatedBlobs = new HashMap<>();
    }

    public GeneiousCloudSummaryDocument(FileInfo fileInfo) {
        // The id is set before setFileInfo, so its id check compares the FileInfo against itself
        // and passes.
        this.id = fileInfo.getId();
        this.associatedBlobs = new HashMap<>();
        setFileInfo(fileInfo);
    }

    public void setFileInfo(FileInfo fileInfo){
        // Precondition: the FileInfo's id must equal the document's current id, or
        // IllegalArgumentException is thrown, so this method never changes the id.
        if (!fileInfo.getId().equals(id)) {
            throw new IllegalArgumentException("ID mismatch. Expected the FileInfo provided to have an ID of '" + id + "', but it was '" + fileInfo.getId() + "'");
        }
        this.fileInfo = fileInfo;
        this.id = fileInfo.getId();

    }

    // Methods to get entity type
    public EntityInfo.EntityTypeEnum getEntityType() {
        // An EntityInfo wins. Otherwise the FileInfo document type decides: "Clone Result" gives
        // CLONE, and any other non-null string gives FILE. With neither source, or a FileInfo
        // without a document type, the answer is CUSTOM.
        if (entityInfo != null) {
            return entityInfo.getEntityType();
        } else if (fileInfo != null && fileInfo.getDocumentType() != null) {
            switch (fileInfo.getDocumentType()) {
                case SEQUENCE_RESULT:
                    return EntityInfo.EntityTypeEnum.SEQUENCE;
                case CLONE_RESULT:
                    return EntityInfo.EntityTypeEnum.CLONE;
                default:
                    return EntityInfo.EntityTypeEnum.FILE;
            }
        }
        return EntityInfo.EntityTypeEnum.CUSTOM;
    }

    public void setAssociatedBlobs(Map<String, List<BlobInfo>> blobs) {
        this.associatedBlobs = blobs;
    }

    public Map<String, List<BlobInfo>> getAssociatedBlobs() {
        return associatedBlobs;
    }

    public FileInfo getFileInfo(){
        return fileInfo;
    }

    public List<DocumentField> getDisplayableFields() {
        return Arrays.asList(DocumentField.SEQUENCE_LENGTH, FILE_TYPE);
    }

    @Override
    public Object getFieldValue(String fieldCode) {
        // Builds the map afresh on each call from fileInfo, which must be set. A FileInfo value
        // that is null is left out, so it comes back as null, as does any code other than the two
        // displayable ones.
        Map<String, Object> vals = new HashMap<>();
        if (fileInfo.getDocumentType() != null) {
            vals.put(FILE_TYPE.getCode(), fileInfo.getDocumentType());
        }
        if (fileInfo.getSequenceLength() != null) {
            vals.put(DocumentField.SEQUENCE_LENGTH.getCode(), fileInfo.getSequenceLength().intValue());
        }
        return vals.get(fieldCode);
    }

    @Override
    public String getName() {
        if (fileInfo != null && fileInfo.getName() != null) {
            return fileInfo.getName();
        }
        return "A document on the cloud";
    }

    @Override
    public URN getURN() {
        return null;
    }

    @Override
    public Date getCreationDate() {
        return null;
    }

    public String getDescription() {
        // Reads only fileInfo, so it needs a FileInfo-backed document.
        return fileInfo.getDescription();
    }

    public String toHTML() {
        return null;
    }

    @Override
    public Element toXML() {
        // An element kept by fromXML is returned as is. Documents never read from XML report
        // CURRENT_VERSION and always pass.
        if (!isCompatibleWithVersion(this.getVersion())) {
            return this.element;
        }
        // Initialize variables with default values
        String id = null;
        // These defaults survive only when neither source is set; the id then stays null and the
        // type CUSTOM.
        String name = "A file on the cloud";
        String entityType = EntityInfo.EntityTypeEnum.CUSTOM.toString(); // Default to CUSTOM
        String description = "";
        String docType = null;
        String seqLength = null;
        String seqCount = null;
        String size = null;
        String permissions = null;
        Boolean uploaded = null;

        Element result = new Element("XMLSerialisableRootElement");
        if (fileInfo != null) {
            // Extract data from FileInfo
            id = fileInfo.getId();
            name = fileInfo.getName();
            // A FileInfo is always written as FILE whatever its document type, so fromXML rebuilds
            // a FileInfo from it.
            entityType = EntityInfo.EntityTypeEnum.FILE.toString();
            description = fileInfo.getDescription();
            docType = fileInfo.getDocumentType();
            if (fileInfo.getSequenceLength() != null) {
                seqLength = fileInfo.getSequenceLength().toString();
            }
            if (fileInfo.getSequenceCount() != null) {
                seqCount = fileInfo.getSequenceCount().toString();
            }
            if (fileInfo.getSize() != null) {
                size = fileInfo.getSize().toString();
            }

            if (fileInfo.getPermissions() != null) {
                permissions = getPermissionsAsString(fileInfo.getPermissions());
            }

            if (fileInfo.getUploaded() != null) {
                uploaded = fileInfo.getUploaded();
            }
        } else if (entityInfo != null) {
            // Extract data from EntityInfo
            EntityInfo.EntityTypeEnum type = entityInfo.getEntityType();
            // Which metadata key holds the name depends on the type; permissions and the uploaded
            // flag are never written for entities.
            Map<String, String> metadata = entityInfo.getMetadata();

            entityType = type.toString();

            id = entityInfo.getId();

            // Possible metadata keys for name
            switch (type) {
                case CLONE:
                    name = metadata.get(Field.CLONE_RESULT_NAME);
                    break;
                case SEQUENCE:
                    name = metadata.get(Field.SEQUENCE_RESULT_NAME);
                    break;
                default:
                    name = metadata.get(Field.FILE_NAME);
                    break;
            }

            // Possible metadata keys for description
            description = metadata.get(Field.DESCRIPTION);

            // Document type
            docType = metadata.get(Field.DOCUMENT_TYPE);

            // Possible metadata keys for sequence length
            seqLength = metadata.get(Field.SEQUENCE_LENGTH);

            // Possible metadata keys for sequence count
            seqCount = metadata.get(Field.SEQUENCE_COUNT);

            // Possible metadata keys for size
            size = metadata.get(Field.SIZE);


        }
        // When both sources are set, fileInfo has already supplied the values and this only logs
        // at debug level. When neither is set, an error is logged but the defaults are still
        // emitted.
        if (fileInfo != null && entityInfo != null) {
            LOGGER.debug("An EntityInfo and FileInfo were set on this summary document. Details follow.");
            LOGGER.debug("Document: {}\nEntityInfo: {}\nFileInfo: {}", this, entityInfo, fileInfo);
        } else if (fileInfo == null && entityInfo == null) {
            LOGGER.error("Both the FileInfo and EntityInfo fields on this summary document were null. At least one should be non-null.");
        }

        // Build XML elements with extracted data
        result.addContent(new Element("id").setText(id));
        result.addContent(new Element("name").setText(name));
        result.addContent(new Element("entityType").setText(entityType));
        result.addContent(new Element("description").setText(description));
        result.addContent(new Element("documentType").setText(docType));
        result.addContent(new Element("version").setText(this.getVersion()));

        // Optional elements are written only when non-null; fromXML leaves a missing one as null.
        if (seqLength != null) {
            result.addContent(new Element("sequenceLength").setText(seqLength));
        }
        if (seqCount != null) {
            result.addContent(new Element("sequenceCount").setText(seqCount));
        }
        if (size != null) {
            result.addContent(new Element("size").setText(size));
        }
        if (permissions != null) {
            result.addContent(new Element("permissions").setText(permissions));
        }
        if(uploaded != null){
            result.addContent(new Element("uploaded").setText(uploaded.toString()));
        }
         //add blobs
        if(!associatedBlobs.isEmpty()){
            Element blobsElem = new Element("blobs");
            for(Map.Entry<String, List<BlobInfo>> entry: associatedBlobs.entrySet()){
                String entityId = entry.getKey();
                List<BlobInfo> blobs = entry.getValue();
                for(BlobInfo blob: blobs){
                    Element blobElem = new Element("blob")
                            .setAttribute("srcEntityId", entityId)
                            .setAttribute("blobName", blob.getBlobName());
                    if(blob.getOriginalFilename() != null) {
                        blobElem.setAttribute("originalFileName", blob.getOriginalFilename());
                    }
                    if(blob.getSizeInBytes() != null) {
                        blobElem.setAttribute("sizeInBytes", "" + blob.getSizeInBytes());
                    }
                    blobsElem.addContent(blobElem);
                }
            }
            result.addContent(blobsElem);
        }
        return result;
    }

    private String getPermissionsAsString(List<FileInfo.PermissionsEnum> permissions) {
        // Appends each enum name followed by a comma, so [A, B] gives "A,B," and an empty list
        // gives the empty string.
        StringBuilder sb = new StringBuilder();
        permissions.forEach(permission -> {
            sb.append(permission.name()).append(",");
        });
        return sb.toString();
    }

    @Override
    public void fromXML(Element rootElement) throws XMLSerializationException {
        // A missing version element means "0.1.0", whose major 0 differs from the current 1, so
        // such input is kept raw below.
        if(rootElement.getChild("version") != null) {
            this.version = rootElement.getChild("version").getText();
        }else{
            this.version = "0.1.0";
        }
        // If the version can't be parsed, keep the raw element so toXML
        // can return it unchanged
        if(!isCompatibleWithVersion(this.version)) {
            this.element = rootElement;
            return;
        }
        Element entityTypeElement = rootElement.getChild("entityType");
        // A missing entityType element is read as FILE.
        EntityInfo.EntityTypeEnum entityType = EntityInfo.EntityTypeEnum.fromValue(entityTypeElement == null ? "FILE" : entityTypeElement.getText());
        String id = rootElement.getChild("id").getText();
        String name = rootElement.getChild("name").getText();
        String description = rootElement.getChild("description").getText();
        String documentType = rootElement.getChild("documentType").getText();
        Long sequenceLength = null;
        Long sequenceCount = null;
        Long size = null;
        Boolean uploaded = null;
        List<FileInfo.PermissionsEnum> permissions = null;

        // Present numeric elements must parse as long; absent ones stay null.
        if (rootElement.getChild("sequenceLength") != null) {
            sequenceLength = Long.parseLong(rootElement.getChild("sequenceLength").getText());
        }
        if (rootElement.getChild("sequenceCount") != null) {
            sequenceCount = Long.parseLong(rootElement.getChild("sequenceCount").getText());
        }
        if (rootElement.getChild("size") != null) {
            size = Long.parseLong(rootElement.getChild("size").getText());
        }
        if (rootElement.getChild("permissions") != null) {
            permissions = getPermissionsFromString(rootElement.getChild("permissions").getText());
        }
        if(rootElement.getChild("uploaded") != null){
            uploaded = Boolean.valueOf(rootElement.getChild("uploaded").getText());
        }

        //deserialize blobs
        Map<String, List<BlobInfo>> blobs = new HashMap<>();
        Element blobsElem = rootElement.getChild("blobs");
        if(blobsElem != null){
            for(Element blobElem: blobsElem.getChildren()){
                String entityId = blobElem.getAttributeValue("srcEntityId");
                // Blob elements without srcEntityId are filed under the document's own id.
                if(entityId == null) {
                    entityId = id;
                }
                BlobInfo blobInfo = new BlobInfo();
                blobInfo.setBlobName(blobElem.getAttributeValue("blobName"));
                String originalFileName = blobElem.getAttributeValue("originalFileName");
                if(originalFileName != null) {
                    blobInfo.setOriginalFilename(originalFileName);
                }
                // A missing attribute makes parseLong(null) throw NumberFormatException, so the
                // size is simply left unset.
                try {
                    blobInfo.setSizeInBytes(Long.parseLong(blobElem.getAttributeValue("sizeInBytes")));
                }catch (NumberFormatException e){
                    // Not everything needs to be set
                }
                // getOrDefault plus put groups blobs per source entity, so two blobs naming "e1"
                // end up in one two-item list.
                List<BlobInfo> existingBlobs = blobs.getOrDefault(entityId, new ArrayList<>(1));
                existingBlobs.add(blobInfo);
                blobs.put(entityId, existingBlobs);
            }
        }
        // FILE rebuilds a FileInfo that also carries permissions and uploaded. Any other type
        // builds an EntityInfo whose metadata keys come from Field, matching what toXML reads
        // back.
        switch(entityType) {
            case FILE:
                fileInfo = new FileInfo();
                fileInfo.setId(id);
                this.id = fileInfo.getId();
                fileInfo.setName(name);
                fileInfo.setDescription(description);
                fileInfo.setDocumentType(documentType);
                fileInfo.setSequenceLength(sequenceLength);
                fileInfo.setSequenceCount(sequenceCount);
                fileInfo.setSize(size);
                fileInfo.setPermissions(permissions);
                fileInfo.setUploaded(uploaded);
                break;
            default:
                entityInfo = new EntityInfo();
                entityInfo.setId(id);
                Map<String, String> metadata = new HashMap<>();
                // Set metadata based on entity type
                switch (entityType) {
                    case CLONE:
                        metadata.put(Field.CLONE_RESULT_NAME, name);
                        break;
                    case SEQUENCE:
                        metadata.put(Field.SEQUENCE_RESULT_NAME, name);
                        break;
                    default:
                        // Other types store no name
                        break;
                }
                metadata.put(Field.DESCRIPTION, description);
                metadata.put(Field.DOCUMENT_TYPE, documentType);
                // String concatenation turns an absent value into the text "null" instead of
                // leaving the key out.
                metadata.put(Field.SEQUENCE_LENGTH, "" + sequenceLength);
                metadata.put(Field.SEQUENCE_COUNT, "" + sequenceCount);
                metadata.put(Field.SIZE, "" + size);

                entityInfo.setMetadata(metadata);
        }
        // Replaces any blobs set earlier; for a compatible version this runs even when there is no
        // blobs element, leaving an empty map.
        this.associatedBlobs = blobs;
    }

    private List<FileInfo.PermissionsEnum> getPermissionsFromString(String permissionsString) {
        List<FileInfo.PermissionsEnum> permissions = new ArrayList<FileInfo.PermissionsEnum>();
        // split drops trailing empty strings, so "A,B," gives A and B. The empty check covers
        // input "", which splits into one empty token. An unknown name makes valueOf throw
        // IllegalArgumentException.
        String[] names = permissionsString.split(",");
        for(String name: names) {
            if(!name.equals("")) {
                permissions.add(FileInfo.PermissionsEnum.valueOf(name));
            }
        }
        return permissions;
    }

    // Inner class for field constants
    public static class Field {
        /**
         * Metadata keys shared by toXML and fromXML for EntityInfo-backed documents.
         */
        public static final String FILE_NAME = "name";
        public static final String CLONE_RESULT_NAME = "cloneId";
        public static final String SEQUENCE_RESULT_NAME = "sequenceName";
        public static final String DESCRIPTION = "description";
        public static final String DOCUMENT_TYPE = "documentType";
        public static final String SEQUENCE_LENGTH = "sequence_length";
        public static final String SEQUENCE_COUNT = "sequence_count";
        public static final String SIZE = "size";
    }

    public String getVersion(){
        // A document built in code has no version, so it serializes as CURRENT_VERSION.
        return this.version == null ? CURRENT_VERSION : this.version;
    }

    public static boolean isCompatibleWithVersion(String version) {
        // A null or empty version is never compatible.
        if (version == null || version.isEmpty()){
            return false;
        }
        try {
            // Only the first two dot-separated parts are compared, so the patch part is ignored.
            // Against "1.0.0", "1.0.9" passes, while "1.1.0" (newer minor) and "2.0.0" fail.
            // Non-numeric parts fail through the catch.
            String[] tokens = version.split("\\.");
            int major = Integer.parseInt(tokens[0]);
            int minor = Integer.parseInt(tokens[1]);
            String[] curTokens = CURRENT_VERSION.split("\\.");
            int curMajor = Integer.parseInt(curTokens[0]);
            int curMinor = Integer.parseInt(curTokens[1]);

            if(major != curMajor) {
                return false;
            } else if( curMinor >= minor) {
                return true;
            }
            return false;
        }catch(NumberFormatException e){
            return false;
        }
    }

}
