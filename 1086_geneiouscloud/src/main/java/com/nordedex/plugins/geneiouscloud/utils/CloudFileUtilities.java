/*
 * Helpers for matching cloud folder and file items with the local folder services. getLegalNames
 * picks names that are legal and do not clash. findFoldersToAddAndRemove compares server items
 * with the existing local folders by cloud id. The rest compare or convert permission lists and
 * build generic Item objects from FileInfo and FolderInfo records, storing their values as
 * metadata under the key constants below.
 */
package com.nordedex.plugins.geneiouscloud.utils;

import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.nucleus.rest.model.FileInfo;
import com.nordedex.nucleus.rest.model.FolderInfo;
import com.nordedex.nucleus.rest.model.Item;
import com.nordedex.nucleus.rest.model.PrincipalPermissions;
import com.nordedex.nucleus.rest.model.PrincipalType;
import com.nordedex.plugins.geneiouscloud.clouddb.GeneiousCloudFolderService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Miscellaneous utility methods for the Geneious Cloud plugin.
 */
public final class CloudFileUtilities {
    /**
     * The single character that getLegalNames passes to getLegalFileName as the replacement for
     * each illegal character in a folder name.
     */
    public static String ILLEGAL_CHARACTER_REPLACEMENT = Character.toString((char) 0x25A1);
    /**
     * Metadata keys used in Item metadata maps built and read in this class; values stored under
     * them are strings.
     */
    public static final String NAME = "name",
            KIND = "kind",
            SEQUENCE_LENGTH = "sequenceLength",
            DESCRIPTION = "description",
            SEQUENCE_COUNT = "sequenceCount",
            SIZE = "size",
            UPLOADED = "uploaded",
            DOCUMENTTYPE = "documentType",
            APDXML_BLOBNAME = "GeneiousXML";

    /**
     * Takes a list of folder items and determines suitable names for them that don't have illegal characters or clash with each other.
     * It also takes into account the names of any existing folders in the parent folder.
     *
     * @param foldersToAdd    the folders to determine names for
     * @param existingServices the existing subfolders of the parent folder, or null if there are none to consider
     * @return a map of folder literal to the name it should be given
     */
    public static Map<Item, String> getLegalNames(List<Item> foldersToAdd, @Nullable List<GeneiousCloudFolderService> existingServices) {
        // Linked maps keep the output in the same order as foldersToAdd.
        Map<Item, String> folderInfoToNames = new LinkedHashMap<Item, String>();
        // Maps each base name to the next number to try as a suffix; any name already taken,
        // including generated ones, is present with a non-null value.
        Map<String, Integer> nameToNumberOfDuplicates = new LinkedHashMap<String, Integer>();
        if (existingServices != null) {
            for (GeneiousCloudFolderService service : existingServices) {
                String name = service.getNameWithoutFileCount();
                Integer duplicates = nameToNumberOfDuplicates.get(name);
                if (duplicates != null) {
                    // Existing subfolder names must be unique; a repeat means the local state is
                    // inconsistent, so an exception is thrown rather than a name being picked.
                    throw new IllegalStateException("Multiple subfolders with the name " + name + " discovered in folder " + service.getParentService().getName());
                }
                nameToNumberOfDuplicates.put(name, 1);
            }
        }

        for (Item folderItem : foldersToAdd) {
            String name = FileUtilities.getLegalFileName((String) folderItem.getMetadata().get(NAME), ILLEGAL_CHARACTER_REPLACEMENT);
            String nameToUse = null;
            Integer duplicates = nameToNumberOfDuplicates.get(name);
            if (duplicates != null) {
                // The first suffix tried is the stored count. For example, with existing "A" and
                // "A 1", a new "A" tries "A 1", finds it taken, moves on to "A 2", and the count
                // for "A" becomes 3.
                nameToUse = name + " " + duplicates;
                int realDuplicates = duplicates;
                while (nameToNumberOfDuplicates.get(nameToUse) != null) {
                    realDuplicates++;
                    nameToUse = name + " " + realDuplicates;
                }
                // The counter only moves forward, so later duplicates of the same base start past
                // the suffixes already skipped.
                if (realDuplicates > duplicates) {
                    duplicates = realDuplicates;
                }
                nameToNumberOfDuplicates.put(name, duplicates + 1);
                // Reserves the generated name, so a later item whose own legal name equals it gets
                // a suffix too.
                nameToNumberOfDuplicates.put(nameToUse, 1);
            } else {
                nameToUse = name;
                nameToNumberOfDuplicates.put(name, 1);
            }
            folderInfoToNames.put(folderItem, nameToUse);
        }
        return folderInfoToNames;
    }

    /**
     * Compare the cloud items with the child folders we have in Geneious and determine what needs to be added and removed
     * @param childrenInGeneious    current children in Geneious
     * @param childrenOnCloud       the items from the server representing folders
     * @param toAdd                 items that need to be added if any
     * @param toRemove              items that need to be removed if any
     * @param toRename                items that need to be renamed;
     */

    public static void findFoldersToAddAndRemove(List<GeneiousCloudFolderService> childrenInGeneious, List<Item> childrenOnCloud, List<Item> toAdd, List<GeneiousCloudFolderService> toRemove, Map<Item, GeneiousCloudFolderService> toRename) {
        // Starts by treating every cloud item as new and every local folder as stale, then takes
        // matched pairs out of both lists; the output lists are added to, not cleared.
        toAdd.addAll(childrenOnCloud);
        toRemove.addAll(childrenInGeneious);
        Map<String, GeneiousCloudFolderService> idToFolderMap = new LinkedHashMap<>();
        for (GeneiousCloudFolderService service : childrenInGeneious) {
            idToFolderMap.put(service.getCloudFolderId(), service);
        }
        for (Item childOnCloud : childrenOnCloud) {
            if (idToFolderMap.get(childOnCloud.getId()) != null) {
                GeneiousCloudFolderService childInGeneious = idToFolderMap.get(childOnCloud.getId());
                toAdd.remove(childOnCloud);
                toRemove.remove(childInGeneious);
                // Matched folders whose server name differs from the locally recorded cloud name
                // are queued for renaming, keyed by the cloud item.
                if (! ((String)childOnCloud.getMetadata().get(NAME)).equals(childInGeneious.getNameOnCloud())) {
                    toRename.put(childOnCloud, childInGeneious);
                }
            }
        }
    }

    /**
     * Counts USER principals; the first non-user principal with any permissions marks the list as
     * shared at once. For example, one user plus a group with no permissions is not shared, and
     * two users are.
     */
    public static boolean isSharedControlList(List<PrincipalPermissions> controlList)
    {
        boolean hasGroupShare = false;
        int numOfUser = 0;
        for(PrincipalPermissions principalPermissions : controlList) {
            if(principalPermissions.getPrincipalType() == PrincipalType.USER) {
                numOfUser ++;
            } else if(!principalPermissions.getPermissions().isEmpty()) {
                hasGroupShare = true;
                break;
            }
        }
        // Treat group sharing as shared even if there is only one individual user
        return hasGroupShare || numOfUser > 1;
    }

    /**
     * Two null lists are equal, but one null list never equals a list; otherwise sizes must match
     * and every element of p1 must appear in p2, so order is ignored.
     */
    public static boolean permissionEqual(List<Item.PermissionsEnum> p1 , List<Item.PermissionsEnum> p2) {
        if(p1 == null && p2 == null) {
            return true;
        } else if(p1 == null || p2 == null) {
            return false;
        } else {
            if(p1.size() != p2.size()) {
                return false;
            }
            for(Item.PermissionsEnum p : p1) {
                if(!p2.contains(p)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * ADMIN becomes FULL, READ stays READ, and any other value becomes WRITE; the result has the
     * same length and order as the input.
     */
    public static List<Item.PermissionsEnum> convertFolderInfoPermissions(List<FolderInfo.PermissionsEnum> permissions) {
        List<Item.PermissionsEnum> res = new ArrayList<>();
        for(FolderInfo.PermissionsEnum permission : permissions) {
            if(FolderInfo.PermissionsEnum.ADMIN.equals(permission)) {
                res.add(Item.PermissionsEnum.FULL);
            } else if(FolderInfo.PermissionsEnum.READ.equals(permission)) {
                res.add(Item.PermissionsEnum.READ);
            } else {
                res.add(Item.PermissionsEnum.WRITE);
            }
        }
        return res;
    }

    /**
     * Size is converted with toString without a null check, so FileInfo must have a size; sequence
     * count, sequence length and upload time are stored only when present.
     */
    public static Item fileInfoToItem(FileInfo fileInfo) {
        Item res = new Item();
        res.id(fileInfo.getId());
        res.type(Item.TypeEnum.FILE);
        res.getMetadata().put(NAME, fileInfo.getName());
        res.getMetadata().put(SIZE, fileInfo.getSize().toString());
        res.getMetadata().put(DESCRIPTION, fileInfo.getDescription());
        if(fileInfo.getSequenceCount() != null) {
            res.getMetadata().put(SEQUENCE_COUNT, fileInfo.getSequenceCount().toString());
        }
        if(fileInfo.getSequenceLength() != null) {
           res.getMetadata().put(SEQUENCE_LENGTH, fileInfo.getSequenceLength().toString());
        }
        if(fileInfo.getUploaded() != null) {
            res.getMetadata().put(UPLOADED, fileInfo.getUploaded().toString());
        }
        return res;
    }

    public static Item folderInfoToItem(FolderInfo folderInfo) {
        Item res = new Item();
        res.id(folderInfo.getId());
        res.type(Item.TypeEnum.FOLDER);
        res.getMetadata().put(NAME, folderInfo.getName());
        // The kind is stored as the string code from folderInfoKindEnumToItemKindValue.
        String folderType = folderInfoKindEnumToItemKindValue(folderInfo.getKind());
        res.getMetadata().put(KIND, folderType);
        res.permissions(convertFolderInfoPermissions(folderInfo.getPermissions()));
        return res;
    }

    /**
     * Kinds not listed fall back to "0", the same code as FOLDER; a null kind throws
     * NullPointerException from the switch.
     */
    public static String folderInfoKindEnumToItemKindValue(FolderInfo.KindEnum kind) {
        switch (kind) {
            case FOLDER :
                return "0";
            case EXPERIMENT:
                return "1";
            case BLAST_ROOT:
                return "5";
            case BLAST:
                return "6";
            case PRIMERS:
                return "7";
            case REFERENCE_DATABASES:
                return "8";
            case SHARED_WORKSPACE:
                return "9";
            case PRIMER_SET:
                return "10";
            default:
                return "0";
        }
    }
}
