/*
 * Converts between the two REST models for cloud content: EntityInfo with its BlobInfo list, and
 * Item with its BlobRef list. Each direction copies id, metadata and blobs field by field and
 * translates the type enum. toEntityInfo relies on toEntityTypeEnum and toBlobInfo, while
 * entityInfoToItem relies on entityTypeToItemType and blobInfoToBlobRef. The two type mappings
 * treat unknown values differently.
 */
package com.nordedex.plugins.geneiouscloud.utils;

import com.nordedex.nucleus.rest.model.BlobInfo;
import com.nordedex.nucleus.rest.model.BlobRef;
import com.nordedex.nucleus.rest.model.EntityInfo;
import com.nordedex.nucleus.rest.model.Item;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

public final class CloudFileUtilities {

    public static final String NAME = "name";
    public static final String KIND = "kind";

    public static final String SEQUENCE_LENGTH = "sequenceLength";
    public static final String DESCRIPTION = "description";
    public static final String SEQUENCE_COUNT = "sequenceCount";
    public static final String SIZE = "size";
    public static final String UPLOADED = "uploaded";
    public static final String DOCUMENTTYPE = "documentType";

    public static final String APDXML_BLOBNAME = "GeneiousXML";
    public static final String SEQUENCE_DATA_BLOBNAME = "SEQUENCE_BINARY_DATA";
    public static final String FILE_DATA_BLOBNAME = "FILE";

    /**
     * Equality is by id alone, using equals on the first item's id, so a null id on entity1 throws
     * NullPointerException.
     */
    public static boolean doItemsHaveSameId(Item entity1, Item entity2) {
        return entity1.getId().equals(entity2.getId());
    }

    public static Item entityInfoToItem(EntityInfo entityInfo) {
        Item item = new Item();
        item.setId(entityInfo.getId());
        // Each blob is converted with blobInfoToBlobRef, keeping the order of the source list.
        item.setBlobRefs((List) entityInfo.getBlobs().stream().map(CloudFileUtilities::blobInfoToBlobRef).collect(Collectors.toList()));
        // Metadata goes into a new LinkedHashMap, which keeps the source map's iteration order.
        item.setMetadata(new LinkedHashMap<>(entityInfo.getMetadata()));
        item.setType(entityTypeToItemType(entityInfo.getEntityType()));
        return item;
    }

    public static BlobRef blobInfoToBlobRef(BlobInfo blobInfo) {
        BlobRef blobRef = new BlobRef();
        blobRef.setBlobName(blobInfo.getBlobName());
        blobRef.setBlobID(blobInfo.getBlobID());
        blobRef.setOriginalFilename(blobInfo.getOriginalFilename());
        // The blob's size in bytes becomes the ref's content length, and toBlobInfo maps it back.
        blobRef.setContentLength(blobInfo.getSizeInBytes());
        return blobRef;
    }

    /**
     * Six entity types have matching item types. Any other non-null entity type falls through to
     * FILE, so this mapping does not reject values. A null entityType makes the switch throw
     * NullPointerException.
     */
    private static Item.TypeEnum entityTypeToItemType(EntityInfo.EntityTypeEnum entityType) {
        Item.TypeEnum typeEnum;
        switch (entityType) {
            case FOLDER:
                typeEnum = Item.TypeEnum.FOLDER;
                break;
            case NGS_COMPARISON:
                typeEnum = Item.TypeEnum.NGSCOMPARISON;
                break;
            case SEQUENCE_LIST:
                typeEnum = Item.TypeEnum.SEQUENCELIST;
                break;
            case NGS_RESULT:
                typeEnum = Item.TypeEnum.NGSRESULT;
                break;
            case SEQUENCE:
                typeEnum = Item.TypeEnum.SEQUENCE;
                break;
            case SEQUENCE_ALIGNMENT:
                typeEnum = Item.TypeEnum.SEQUENCEALIGNMENT;
                break;
            default:
                typeEnum = Item.TypeEnum.FILE;
        }
        return typeEnum;
    }

    public static EntityInfo toEntityInfo(Item item) {
        EntityInfo entity = new EntityInfo();
        // Throws IllegalArgumentException before anything else is copied if the item type has no
        // entity counterpart.
        entity.setEntityType(toEntityTypeEnum(item.getType()));
        entity.setBlobs((List) item.getBlobRefs().stream().map(CloudFileUtilities::toBlobInfo).collect(Collectors.toList()));
        // hasChildren and version are not taken from the item: an entity built here always has
        // hasChildren false and a null version.
        entity.setHasChildren(false);
        entity.setId(item.getId());
        // Unlike entityInfoToItem, the item's metadata map is passed on without building a new
        // map.
        entity.setMetadata(item.getMetadata());
        entity.setVersion(null);
        return entity;
    }

    public static EntityInfo.EntityTypeEnum toEntityTypeEnum(Item.TypeEnum typeEnum) {
        EntityInfo.EntityTypeEnum entityTypeEnum =
                  typeEnum == Item.TypeEnum.FOLDER ? EntityInfo.EntityTypeEnum.FOLDER :
                  typeEnum == Item.TypeEnum.FILE ? EntityInfo.EntityTypeEnum.FILE :
                  typeEnum == Item.TypeEnum.SEQUENCE ? EntityInfo.EntityTypeEnum.SEQUENCE :
                  typeEnum == Item.TypeEnum.NGSCOMPARISON ? EntityInfo.EntityTypeEnum.NGS_COMPARISON :
                  typeEnum == Item.TypeEnum.NGSRESULT ? EntityInfo.EntityTypeEnum.NGS_RESULT :
                  typeEnum == Item.TypeEnum.SEQUENCEALIGNMENT ? EntityInfo.EntityTypeEnum.SEQUENCE_ALIGNMENT :
                  typeEnum == Item.TypeEnum.SEQUENCELIST ? EntityInfo.EntityTypeEnum.SEQUENCE_LIST :
                  null;

        // A null type, or any Item type outside the seven listed, ends here. For example, a null
        // typeEnum gives "Unknown Item type: null".
        if (entityTypeEnum == null) {
            throw new IllegalArgumentException("Unknown Item type: " + typeEnum);
        }
        return entityTypeEnum;
    }

    public static BlobInfo toBlobInfo(BlobRef blobRef) {
        BlobInfo blobInfo = new BlobInfo();
        blobInfo.setSizeInBytes(blobRef.getContentLength());
        blobInfo.setOriginalFilename(blobRef.getOriginalFilename());
        blobInfo.setBlobName(blobRef.getBlobName());
        blobInfo.setBlobID(blobRef.getBlobID());
        return blobInfo;
    }

    public static String name(Item item) {
        // Reads the NAME metadata entry. Returns null if the entry is absent, and throws
        // ClassCastException if the stored value is not a String.
        return (String) item.getMetadata().get(NAME);
    }
}
