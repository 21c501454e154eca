package com.nordedex.plugins.geneiouscloud.clouddb;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.nucleus.rest.model.BlobInfo;
import com.nordedex.nucleus.rest.model.Item;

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

    private static final Logger LOGGER = LoggerFactory.getLogger(GeneiousCloudSummaryDocument.class);

    /**
     * The icon is loaded relative to GeneiousCloudFolderService, not this class.
     */
    private static URL iconResource = GeneiousCloudFolderService.class.getResource("cloudSummary16.png");

    private static Icons summaryDocumentIcon = new Icons(new ImageIcon(iconResource));

    public static DocumentType<GeneiousCloudSummaryDocument> CLOUD_SUMMARY_TYPE
            = new DocumentType<GeneiousCloudSummaryDocument>("Cloud summary", GeneiousCloudSummaryDocument.class, summaryDocumentIcon);

    /**
     * The file-type column reads the item's "documentType" metadata through the code "file_type".
     */
    private static final DocumentField FILE_TYPE = DocumentField.createStringField("File Type", "The type of file this document is", "file_type");

    /**
     * Written into each serialised document. isCompatibleWithVersion compares stored versions
     * against it.
     */
    public static String CURRENT_VERSION = "1.0.0";
    private String id;
    private com.nordedex.nucleus.rest.model.Item fileItem;

    /**
     * Maps a source-entity id to its blobs. Every constructor starts it empty, and fromXML
     * replaces it.
     */
    private Map<String, List<BlobInfo>> associatedBlobs;
    /**
     * Null means the document was not loaded from XML; getVersion then reports CURRENT_VERSION.
     */
    private String version = null;
    /**
     * Holds the original XML only when fromXML found an incompatible version, so that toXML can
     * write it back unchanged.
     */
    private Element element = null;
    private String DEFAULT_NAME = "A document on the cloud";
    public static final String CLONE_RESULT = "Clone Result";
    public static final String SEQUENCE_RESULT = "Sequence Result";

    public String getId() {
        return id;
    }

    /**
     * Leaves id and the item null until fromXML fills them. setFileItem cannot be used first,
     * because the item's id has to equal the current id.
     */
    public GeneiousCloudSummaryDocument() {
        associatedBlobs = new HashMap<>();
    }

    public GeneiousCloudSummaryDocument(String id) {
        this.id = id;
        associatedBlobs = new HashMap<>();

    }

    public GeneiousCloudSummaryDocument(com.nordedex.nucleus.rest.model.Item item) {
        this.id = item.getId();
        this.associatedBlobs = new HashMap<>();
        setFileItem(item);
    }

    /**
     * The item's id must equal the id this document already holds; for example, a document "abc"
     * given an item "abd" throws IllegalArgumentException.
     */
    public void setFileItem(com.nordedex.nucleus.rest.model.Item item) {
        if (!item.getId().equals(this.id)) {
            throw new IllegalArgumentException("ID mismatch. Expected the Item provided to have an ID of '" + this.id +
                    "', but it was '" + item.getId() + "'");
        }
        this.fileItem = item;
        this.id = item.getId();
    }

    /**
     * Reports FILE when no item is set.
     */
    public com.nordedex.nucleus.rest.model.Item.TypeEnum getItemType() {
        if (fileItem != null) {
            return fileItem.getType();
        }
        return Item.TypeEnum.FILE;
    }

    public void setAssociatedBlobs(Map<String, List<BlobInfo>> blobs) {
        this.associatedBlobs = blobs;
    }

    public Map<String, List<BlobInfo>> getAssociatedBlobs() {
        return associatedBlobs;
    }

    public com.nordedex.nucleus.rest.model.Item getFileItem() {
        return this.fileItem;
    }

    @Override
    public List<DocumentField> getDisplayableFields() {
        return Arrays.asList(DocumentField.SEQUENCE_LENGTH, FILE_TYPE);
    }

    /**
     * Rebuilds the value map on every call. Only the file type and sequence length are ever
     * present; sequence length is stored as a string and returned as an Integer. Any other code
     * gives null.
     */
    @Override
    public Object getFieldValue(String fieldCode) {
        Map<String, Object> vals = new HashMap<>();
        if (fileItem != null) {
            if (fileItem.getMetadata().get("documentType") != null) {
                vals.put(FILE_TYPE.getCode(), fileItem.getMetadata().get("documentType"));
            }
            String sequenceLength = (String) fileItem.getMetadata().get("sequenceLength");
            if (sequenceLength != null) {
                vals.put(DocumentField.SEQUENCE_LENGTH.getCode(), Integer.parseInt(sequenceLength));
            }
        }
        return vals.get(fieldCode);
    }

    /**
     * Falls back to DEFAULT_NAME when there is no item or it has no "name" metadata.
     */
    @Override
    public String getName() {
        if (fileItem != null && fileItem.getMetadata().get("name") != null) {
            return (String) fileItem.getMetadata().get("name");
        } else {
            return DEFAULT_NAME;
        }
    }

    @Override
    public URN getURN() {
        return null;
    }

    @Override
    public Date getCreationDate() {
        return null;
    }

    @Override
    public String getDescription() {
        // The description fallback is also DEFAULT_NAME, not an empty string.
        if (fileItem == null || fileItem.getMetadata().get("description") == null) {
            return DEFAULT_NAME;
        }
        return (String) fileItem.getMetadata().get("description");
    }

    @Override
    public String toHTML() {
        return null;
    }

    @Override
    public Element toXML() {
        // An incompatible stored version means the document came from fromXML with a raw element,
        // and that element is returned as is.
        if (!isCompatibleWithVersion(getVersion())) {
            return this.element;
        }
        // Defaults used when no item is set: no id, DEFAULT_NAME, FILE type and an empty
        // description.
        String id = null;
        String name = DEFAULT_NAME;
        String itemType = Item.TypeEnum.FILE.toString();
        String description = "";
        String seqLength = null;
        String seqCount = null;
        String size = null;
        String permissions = null;
        Boolean uploaded = null;

        Element result = new Element("XMLSerialisableRootElement");

        if (fileItem != null) {
            id = fileItem.getId();
            name = (String) fileItem.getMetadata().get("name");
            if (fileItem.getType() != null) {
                itemType = fileItem.getType().toString();
            }
            description = getDescription();
            if (fileItem.getMetadata().get("sequenceLength") != null) {
                seqLength = (String) fileItem.getMetadata().get("sequenceLength");
            }
            if (fileItem.getMetadata().get("sequenceCount") != null) {
                seqCount = (String) fileItem.getMetadata().get("sequenceCount");
            }
            if (fileItem.getMetadata().get("size") != null) {
                size = (String) fileItem.getMetadata().get("size");
            }
            if (fileItem.getPermissions() != null) {
                permissions = getPermissionsAsString(fileItem.getPermissions());
            }
            if (fileItem.getMetadata().get("uploaded") != null) {
                // Any capitalisation of "true" counts as true, and every other value counts as
                // false.
                uploaded = "true".equals(((String) fileItem.getMetadata().get("uploaded")).toLowerCase());
            }
        }

        if (fileItem != null) {
            LOGGER.debug("An Item descriptor was set on this summary document. Details follow.");
            LOGGER.debug("Document: {}\nItem: {}", this, fileItem);
        } else {
            if (fileItem == null) {
                LOGGER.error("No Item descriptor set in this summary document. DocID = " + getId());
            }
        }
        // id, name, itemType, description and version are always written; the optional elements
        // below are added only when their values are non-null.
        result.addContent(new Element("id").setText(id));
        result.addContent(new Element("name").setText(name));
        result.addContent(new Element("itemType").setText(itemType));
        result.addContent(new Element("description").setText(description));
        result.addContent(new Element("version").setText(getVersion()));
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
        if (uploaded != null) {
            result.addContent(new Element("uploaded").setText(uploaded.toString()));
        }
        // Writes one blob element per BlobInfo, each tagged with its map key; for example, {"e1":
        // [b1, b2]} gives two blob elements whose srcEntityId is e1.
        if (!associatedBlobs.isEmpty()) {
            Element blobsElem = new Element("blobs");
            for (Map.Entry<String, List<BlobInfo>> entry : associatedBlobs.entrySet()) {
                String entityId = entry.getKey();
                List<BlobInfo> blobs = entry.getValue();
                for (BlobInfo blob : blobs) {
                    Element blobElem = new Element("blob")
                            .setAttribute("srcEntityId", entityId)
                            .setAttribute("blobName", blob.getBlobName());
                    if (blob.getOriginalFilename() != null) {
                        blobElem.setAttribute("originalFileName", blob.getOriginalFilename());
                    }
                    if (blob.getSizeInBytes() != null) {
                        blobElem.setAttribute("sizeInBytes", "" + blob.getSizeInBytes());
                    }
                    blobsElem.addContent(blobElem);
                }
            }
            result.addContent(blobsElem);
        }

        return result;
    }


    /**
     * Each name is followed by a comma, so [FULL] becomes "FULL,". getPermissionsFromString splits
     * on commas, and the trailing empty piece is dropped by String.split.
     */
    private String getPermissionsAsString(List<Item.PermissionsEnum> permissions) {
        StringBuilder sb = new StringBuilder();
        permissions.forEach(permission -> {
            sb.append(permission.name()).append(",");
        });
        return sb.toString();
    }

    /**
     * A missing version element is treated as "0.1.0". Its major version 0 differs from the
     * current major version 1, so such XML is kept raw and none of the item fields are read.
     */
    public void fromXML(Element element) throws XMLSerializationException {
        if (element.getChild("version") != null) {
            version = element.getChild("version").getText();
        } else {
            version = "0.1.0";
        }

        if (!isCompatibleWithVersion(version)) {
            this.element = element;
            return;
        }
        // Expects id, name and description children. A missing itemType defaults to FILE.
        this.fileItem = new Item();
        Element itemTypeElement = element.getChild("itemType");
        this.fileItem.setType(itemTypeElement == null ? Item.TypeEnum.FILE : Item.TypeEnum.fromValue(itemTypeElement.getText()));
        this.fileItem.setId(element.getChild("id").getText());
        this.id = this.fileItem.getId();
        this.fileItem.getMetadata().put("name", element.getChild("name").getText());
        this.fileItem.getMetadata().put("description", element.getChild("description").getText());
        if (element.getChild("sequenceLength") != null) {
            this.fileItem.getMetadata().put("sequenceLength", element.getChild("sequenceLength").getText());
        }
        if (element.getChild("sequenceCount") != null) {
            this.fileItem.getMetadata().put("sequenceCount", element.getChild("sequenceCount").getText());
        }
        if (element.getChild("size") != null) {
            this.fileItem.getMetadata().put("size", element.getChild("size").getText());
        }
        if (element.getChild("permissions") != null) {
            this.fileItem.setPermissions(getPermissionsFromString(element.getChild("permissions").getText()));
        }
        if (element.getChild("uploaded") != null) {
            this.fileItem.getMetadata().put("uploaded", element.getChild("uploaded").getText());
        }
        Map<String, List<BlobInfo>> blobs = new HashMap<>();
        Element blobsElem = element.getChild("blobs");
        if (blobsElem != null) {
            for (Element blobElem : blobsElem.getChildren()) {
                // Blobs without a srcEntityId are assigned to this document's own id.
                String entityId = blobElem.getAttributeValue("srcEntityId");
                if (entityId == null) {
                    entityId = this.id;
                }
                BlobInfo blobInfo = new BlobInfo();
                blobInfo.setBlobName(blobElem.getAttributeValue("blobName"));
                String originalFileName = blobElem.getAttributeValue("originalFileName");
                if (originalFileName != null) {
                    blobInfo.setOriginalFilename(originalFileName);
                }
                // An absent size attribute makes Long.parseLong throw NumberFormatException, as
                // does a non-numeric one; either way the size is left unset.
                try {
                    blobInfo.setSizeInBytes(Long.parseLong(blobElem.getAttributeValue("sizeInBytes")));
                } catch (NumberFormatException ignore) {

                }
                // Groups blobs under their entity id in document order, creating the list on first
                // use.
                List<BlobInfo> existingBlobs = blobs.getOrDefault(entityId, new ArrayList<>(1));
                existingBlobs.add(blobInfo);
                blobs.put(entityId, existingBlobs);
            }
        }

        // Replaces, rather than merges into, any blobs set earlier.
        this.associatedBlobs = blobs;
    }

    /**
     * Null or empty input gives an empty list. Names are matched case-insensitively against
     * "admin" but must otherwise match an enum constant exactly, since valueOf is case-sensitive.
     */
    private List<Item.PermissionsEnum> getPermissionsFromString(String permissionsString) {
        List<Item.PermissionsEnum> permissions = new ArrayList<>();
        if (permissionsString == null || permissionsString.isEmpty()) {
            return permissions;
        }

        String[] names = permissionsString.split(",");
        for (String name : names) {
            if (name.toLowerCase().equals("admin")) {//the name "admin" maps to FULL
                permissions.add(Item.PermissionsEnum.FULL);
            } else {
                permissions.add(Item.PermissionsEnum.valueOf(name));
            }
        }
        return permissions;
    }

    /**
     * Gives CURRENT_VERSION for documents not loaded from XML.
     */
    public String getVersion() {
        return this.version == null ? CURRENT_VERSION : this.version;
    }

    /**
     * With CURRENT_VERSION "1.0.0": "1.0.0" gives true, "1.1.0" gives false because minor 1 is
     * greater than 0, "2.0.0" gives false, and "x.0" gives false through the NumberFormatException
     * path.
     */
    public static boolean isCompatibleWithVersion(String version) {
        //a summary document is not compatible if it has no or malformed version
        //otherwise assume that a document is compatible if it has the same major
        //version, and the same or lower minor version as our current version
        if (version == null || version.isEmpty()) {
            return false;
        }
        try {
            String[] tokens = version.split("\\.");
            int major = Integer.parseInt(tokens[0]);
            int minor = Integer.parseInt(tokens[1]);

            String[] curTokens = CURRENT_VERSION.split("\\.");
            int curMajor = Integer.parseInt(curTokens[0]);
            int curMinor = Integer.parseInt(curTokens[1]);
            if (major == curMajor) {
                if (curMinor >= minor) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
