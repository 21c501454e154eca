/*
 * Wraps a cloud-side Item as a lightweight summary document that Geneious can list, show fields
 * for and save as XML. Field values, name and description are read on demand from the Item's
 * metadata map. toXML writes that metadata, the permissions and the blob references into a flat
 * element tree, and fromXML rebuilds an Item from the same tree. Both directions are gated by
 * isCompatibleWithVersion. When a stored version is incompatible, fromXML keeps the raw element
 * and toXML hands it back unchanged, so the saved content survives a round trip it cannot parse.
 */
package com.nordedex.plugins.geneiouscloud.clouddb;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.nucleus.rest.model.BlobRef;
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

/**
 * Summary form of a cloud item. The state is either a live fileItem, or a cached raw element when
 * the stored version could not be read.
 */
public class GeneiousCloudSummaryDocument implements PluginDocument {
    private static final Logger LOGGER = LoggerFactory.getLogger(GeneiousCloudSummaryDocument.class);
    private static URL iconResource = GeneiousCloudSummaryDocument.class.getResource("cloudSummary16.png");
    private static Icons summaryDocumentIcon = new Icons(new ImageIcon(iconResource));
    /**
     * Registers the type with the 16-pixel icon loaded from a resource next to this class.
     */
    public static DocumentType<GeneiousCloudSummaryDocument> CLOUD_SUMMARY_TYPE = new DocumentType<>("Cloud summary", GeneiousCloudSummaryDocument.class, summaryDocumentIcon);

    /**
     * The code "file_type" is the key getFieldValue answers to. It holds the item's "documentType"
     * metadata.
     */
    private static final DocumentField FILE_TYPE = DocumentField.createStringField("File Type", "The type of file this document is", "file_type");
    /**
     * getVersion uses this as its default, and isCompatibleWithVersion uses it as the reference
     * version.
     */
    public static String CURRENT_VERSION = "1.0.0";

    /**
     * Null only for a bare instance that has not yet been through fromXML, or one whose stored
     * version was incompatible.
     */
    private Item fileItem;

    public String getId() {
        return id;
    }

    private String id;
    /**
     * Set only by fromXML. While it is null, getVersion reports CURRENT_VERSION, so documents
     * built from an Item always count as current.
     */
    private String version = null;
    /**
     * Holds the untouched XML when fromXML meets an incompatible version, so toXML can write it
     * back as it was.
     */
    private org.jdom.Element element = null;;

     public static String DEFAULT_NAME = "A document on Geneious Biologics";

    public GeneiousCloudSummaryDocument() {
    }

    /**
     * id is assigned before setFileItem runs, so the ID check there compares the item with itself
     * and passes.
     */
    public GeneiousCloudSummaryDocument(Item item) {
        this.id = item.getId();
        setFileItem(item);
    }

    /**
     * Guards against swapping in an item with a different ID once id is known.
     */
    private void setFileItem(Item item) {
        if(!item.getId().equals(id)) {
            throw new IllegalArgumentException("ID mismatch. Expected the Item provided to have an ID of '" + id + "', but it was '" + item.getId() + "'");
        }
        this.fileItem = item;
        this.id = item.getId();
    }

    public Item getFileItem() {
        return fileItem;
    }



    @Override
    public List<DocumentField> getDisplayableFields() {
        return Arrays.asList(DocumentField.SEQUENCE_LENGTH, FILE_TYPE);
    }

    @Override
    public Object getFieldValue(String code) {
        // Rebuilt on every call, so values always reflect the current metadata. A field with no
        // metadata entry yields null.
        Map<String, Object> vals = new HashMap<>();
        if(fileItem != null) {
            if(fileItem.getMetadata().get("documentType") != null) {
                vals.put(FILE_TYPE.getCode(), fileItem.getMetadata().get("documentType"));
            }
            // The metadata stores the length as text. It is parsed to an Integer so the
            // sequence-length column holds a number, for example "1500" gives 1500.
            String sequenceLength = (String)fileItem.getMetadata().get("sequenceLength");
            if(sequenceLength != null) {
                vals.put(DocumentField.SEQUENCE_LENGTH.getCode(), Integer.parseInt(sequenceLength));
            }
        }

        return vals.get(code);
    }

    @Override
    public String getName() {
        // Falls back to DEFAULT_NAME when there is no item or it has no "name" entry.
        if(fileItem != null && fileItem.getMetadata().get("name") != null) {
            return (String)fileItem.getMetadata().get("name");
        }
        return DEFAULT_NAME;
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
        // Uses DEFAULT_NAME as the fallback text when no description is stored.
        if(fileItem.getMetadata().get("description") == null) {
            return DEFAULT_NAME;
        }
        return (String)fileItem.getMetadata().get("description");
    }

    @Override
    public String toHTML() {
        return null;
    }

    @Override
    public Element toXML() {
        // An instance loaded from incompatible XML has no fileItem. It re-emits the cached element
        // instead of building a new tree.
        if(!isCompatibleWithVersion(getVersion())) {
            return this.element; // return the cached element
        }
        String id = null;
        String name = DEFAULT_NAME;
        // Defaults mirror those in fromXML: type FILE and the default name when there is no item.
        String itemType = Item.TypeEnum.FILE.toString();
        String description = "";
        String seqLength = null;
        String seqCount = null;
        String size = null;
        String permissions = null;
        Boolean uploaded = null;
        Element result = new Element("XMLSerialisableRootElement");
        if(fileItem != null) {            
            id = fileItem.getId();
            // Taken straight from metadata without the getName fallback, so a missing entry gives
            // a null name element text.
            name = (String)fileItem.getMetadata().get("name");
            if(fileItem.getType() != null) {
                itemType = fileItem.getType().toString();
            }            
            description = getDescription();            
            if(fileItem.getMetadata().get("sequenceLength") != null) {
                seqLength = (String)fileItem.getMetadata().get("sequenceLength");               
            }
            if(fileItem.getMetadata().get("sequenceCount") != null) {  
                seqCount = (String)fileItem.getMetadata().get("sequenceCount");             
            }
            if(fileItem.getMetadata().get("size") != null) { 
                size = (String)fileItem.getMetadata().get("size"); 
            }
            if(fileItem.getPermissions() != null) {
                permissions = getPermissionsAsString(fileItem.getPermissions());
            }
            if(fileItem.getMetadata().get("uploaded") != null) {  
                // Stored as text. Matching is case-insensitive, so "TRUE" gives true and any other
                // value gives false.
                uploaded = "true".equals(((String)fileItem.getMetadata().get("uploaded")).toLowerCase());
            }
        }
        
        result.addContent(new Element("id").setText(id));
        result.addContent(new Element("name").setText(name));
        result.addContent(new Element("itemType").setText(itemType));
        result.addContent(new Element("description").setText(description));
        // Always writes the effective version, which for Item-built documents is CURRENT_VERSION,
        // so a later fromXML treats it as compatible.
        result.addContent(new Element("version").setText(getVersion()));
        if(seqLength != null) {
            result.addContent(new Element("sequenceLength").setText(seqLength));
        }
        if(seqCount != null) {
            result.addContent(new Element("sequenceCount").setText(seqCount));
        }
        if(size != null) {
            result.addContent(new Element("size").setText(size));
        }
        if(permissions != null) {
            result.addContent(new Element("permissions").setText(permissions));
        }
        if(uploaded != null) {
            result.addContent(new Element("uploaded").setText(uploaded.toString()));
        }
        
        // Each blob becomes a "blob" child carrying name and ID attributes, plus length and
        // original file name only when those are present. fromXML reads the same attributes back.
        if (!fileItem.getBlobRefs().isEmpty()) {
            Element parentBlobsElem = new Element("blobs");
            for (BlobRef blob : fileItem.getBlobRefs()) {
                Element blobElem = new Element("blob");
                blobElem.setAttribute("blobName", blob.getBlobName());
                blobElem.setAttribute("blobId", blob.getBlobID());
                if (blob.getContentLength() != null) {
                    blobElem.setAttribute("blobContentLength", Long.toString(blob.getContentLength()));
                }
                if (blob.getOriginalFilename() != null) {
                    blobElem.setAttribute("blobOriginalFileName", blob.getOriginalFilename());
                }
                parentBlobsElem.addContent(blobElem);
            }
            result.addContent(parentBlobsElem);
        }
        
        return result;
    }
    
    /**
     * Writes each enum name followed by a comma, for example [FULL] gives "FULL,".
     * getPermissionsFromString reverses this.
     */
    private String getPermissionsAsString(List<Item.PermissionsEnum> permissions) {
        StringBuilder sb = new StringBuilder();
        permissions.forEach((permission) -> {            
            sb.append(permission.name()).append(","); 
        });        
        return sb.toString();
    }

    @Override
    public void fromXML(Element xmlElement) throws XMLSerializationException {

        // XML written before versioning has no version child. It is treated as "0.1.0", whose
        // major 0 differs from 1, so it takes the cached-element path.
        if(xmlElement.getChild("version") != null) {
            this.version = xmlElement.getChild("version").getText();
        } else {
            this.version = "0.1.0";
        }

        if(!isCompatibleWithVersion(this.version)) {
            this.element = xmlElement;
            return;
        }

        this.fileItem = new Item();
        Element itemTypeElement = xmlElement.getChild("itemType");
        // A missing itemType means FILE. Otherwise the stored text is mapped back through the
        // enum's fromValue.
        this.fileItem.setType(itemTypeElement == null ? Item.TypeEnum.FILE : Item.TypeEnum.fromValue(itemTypeElement.getText()));
        this.fileItem.setId(xmlElement.getChild("id").getText());
        this.id = fileItem.getId();
        // The id, name and description children are read without null checks, so they must be
        // present in compatible XML. toXML always writes them.
        this.fileItem.getMetadata().put("name", xmlElement.getChild("name").getText());
        
        this.fileItem.getMetadata().put("description", xmlElement.getChild("description").getText());
        if(xmlElement.getChild("sequenceLength") != null) {
            this.fileItem.getMetadata().put("sequenceLength", xmlElement.getChild("sequenceLength").getText());
        }
        if(xmlElement.getChild("sequenceCount") != null) {
            this.fileItem.getMetadata().put("sequenceCount", xmlElement.getChild("sequenceCount").getText());
        }
        if(xmlElement.getChild("size") != null) {
            this.fileItem.getMetadata().put("size", xmlElement.getChild("size").getText());
        }
        if(xmlElement.getChild("permissions") != null) {
            this.fileItem.setPermissions(getPermissionsFromString(xmlElement.getChild("permissions").getText()));
        }
        if(xmlElement.getChild("uploaded") != null) {
            this.fileItem.getMetadata().put("uploaded",(xmlElement.getChild("uploaded").getText()));
        }
        List<BlobRef> blobs = new ArrayList<>();
        Element blobsElem = xmlElement.getChild("blobs");
        if (blobsElem != null) {
            // Rebuilds one BlobRef per child. The optional attributes are set only when present,
            // matching what toXML emits.
            for (Element blobElem : blobsElem.getChildren()) {
                BlobRef blobRef = new BlobRef();
                blobRef.setBlobName(blobElem.getAttributeValue("blobName"));
                blobRef.setBlobID(blobElem.getAttributeValue("blobId"));
                if (blobElem.getAttributeValue("blobContentLength") != null) {
                    blobRef.setContentLength(Long.valueOf(blobElem.getAttributeValue("blobContentLength")));
                }
                if (blobElem.getAttributeValue("blobOriginalFileName") != null) {
                    blobRef.setOriginalFilename(blobElem.getAttributeValue("blobOriginalFileName"));
                }
                blobs.add(blobRef);
            }
        }
        // Always replaces the item's blob list, with an empty list when the XML has no blobs
        // element.
        this.fileItem.setBlobRefs(blobs);
    }

    private List<Item.PermissionsEnum> getPermissionsFromString(String permissionsString) {        
        List<Item.PermissionsEnum> permissions = new ArrayList<>();
        if(permissionsString != null && !permissionsString.isEmpty()) {
            // String.split drops trailing empty strings, so the trailing comma in "FULL," yields
            // just ["FULL"].
            String [] names = permissionsString.split(",");
            for(String name : names) {
                // "admin" in any letter case maps to FULL. Every other name must match an enum
                // constant exactly, or Enum.valueOf throws IllegalArgumentException.
                if(name.toLowerCase().equals("admin")) {
                    permissions.add(Item.PermissionsEnum.FULL);
                } else {
                    permissions.add(Item.PermissionsEnum.valueOf(name));
                }
            }

            return permissions;
        }
        return permissions;
    }

    public String getVersion() {
        // Null means the document was built in memory rather than read from XML.
        return version == null ? CURRENT_VERSION : version;
    }

    /**
     * Only major and minor are compared; patch is ignored. With CURRENT_VERSION "1.0.0", "1.0.7"
     * is compatible (same major, 0 >= 0). "1.2.0" is not (0 < 2), and neither is "2.0.0"
     * (different major).
     */
    public static boolean isCompatibleWithVersion(String version) {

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

            if (major != curMajor) {
                return false;
            }
            else if (curMinor >= minor) {
                return true;
            }

        } catch (NumberFormatException ex) {
            return false;
        }

        return false;
    }
}
