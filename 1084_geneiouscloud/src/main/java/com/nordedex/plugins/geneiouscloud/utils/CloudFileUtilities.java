package com.nordedex.plugins.geneiouscloud.utils;

import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.nucleus.rest.model.FolderInfo;
import com.nordedex.plugins.geneiouscloud.clouddb.GeneiousCloudFolderService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Utilities for working with cloud folders in Geneious.
 *
 */
public final class CloudFileUtilities {

    /**
     * The symbol put in place of each character that FileUtilities.getLegalFileName rejects. The
     * field is public and not final, so any caller can change it, and every later getLegalNames
     * call will use the new value.
     */
    public static String ILLEGAL_CHARACTER_REPLACEMENT = Character.toString('\u25A1');

    /**
     * Returns a Map of {@link FolderInfo} to String that maps each FolderInfo to a unique name.
     * Will modify any names to include " i" if multiple have the exact same name
     *
     * @param foldersToAdd the FolderInfos that we need to determine the names for
     * @param existingServices  the folders that already exist in Geneious alongside the new folders (may be null). Their names are treated as reserved.
     *
     * @return a Map of {@link FolderInfo} to String that contains the name to use for each FolderInfo in foldersToAdd
     */
    public static Map<FolderInfo, String> getLegalNames(List<FolderInfo> foldersToAdd, @Nullable List<GeneiousCloudFolderService> existingServices) {
        Map<FolderInfo, String> folderInfoToNames = new LinkedHashMap<FolderInfo, String>();
        // stores either 1 (if the name only occurs once), or the number of duplicates that have been given the current base name so far.
        Map<String, Integer> nameToNumberOfDuplicates = new LinkedHashMap<String, Integer>();

        if(existingServices != null) {
            // put all of the existing folders in Geneious that we will be adding new folders to
            for (GeneiousCloudFolderService service : existingServices) {
                String name = service.getNameWithoutFileCount();
                Integer duplicates = nameToNumberOfDuplicates.get(name);
                // Existing names are reserved with count 1. A repeat among them means the parent
                // folder already holds duplicate names, so no numbering scheme can make the result
                // unique.
                if(duplicates != null) {
                    // this should not happen
                    throw new IllegalStateException("Multiple subfolders with the name " + name + " discovered in folder " + service.getParentService().getName());
                } else {
                    nameToNumberOfDuplicates.put(name, 1);
                }
            }
        }
        for(FolderInfo folderInfo : foldersToAdd) {
            // Compare after sanitising, because two cloud names that differ only in illegal
            // characters end up as the same local name.
            String name = FileUtilities.getLegalFileName(folderInfo.getName(), ILLEGAL_CHARACTER_REPLACEMENT);
            String nameToUse = null;
            Integer duplicates = nameToNumberOfDuplicates.get(name);
            if(duplicates != null) {
                // we have a name clash
                // determine new nameToUse
                nameToUse = name + " " + duplicates; // this becomes our candidate
                // Example: existing "A" and "A 1", then a new "A". The stored count is 1, so "A 1"
                // is tried first. It is taken, so the name becomes "A 2" and the next start is set
                // to 3.
                int realDuplicates = duplicates; // keep counting up so we don't clash with names that already end in a number.
                while(nameToNumberOfDuplicates.get(nameToUse) != null) {
                    realDuplicates ++;
                    nameToUse = name + " " + realDuplicates;
                }
                int nextCount;
                if(realDuplicates > duplicates) {
                    // we had to skip past existing numbered names, so if this is used again we know where to start
                    nextCount = realDuplicates + 1;
                } else {
                    // just increment so the next clash starts at the following number.
                    nextCount = duplicates+1;
                }
                nameToNumberOfDuplicates.put(name, nextCount);
                // Reserve the generated name too, so a later folder whose own name is "A 2" is
                // numbered instead of reusing it.
                nameToNumberOfDuplicates.put(nameToUse, 1);
            } else {
                // the name needs no incrementation
                nameToUse = name;
                // Lets a later folder with the same sanitised name start numbering at " 1".
                nameToNumberOfDuplicates.put(name, 1);
            }
            // Entries are added in input order, and the map is a LinkedHashMap, so iterating it
            // follows foldersToAdd.
            folderInfoToNames.put(folderInfo, nameToUse);
        }
        return folderInfoToNames;
    }

    /**
     * Given a list of folders within a folder, creates lists of the changes that need to be made in Geneious.
     * Will compare and find the foldersOnCloud contained in folderInGeneious (by using their ids) that are not already in Geneious.
     *
     * @param childrenInGeneious, all the folders Geneious knows about that are contained in the same folder as we are merging children with
     * @param childrenOnCloud, all the folders that the cloud knows about that are contained in the same folder as we are merging children with
     * @param toAdd An empty list. This method will populate it with any folders that exist on the server, but not in Geneious. Must be mutable.
     * @param toRemove An empty list. This method will populate it with any folders that exist in Geneious, but not on the server. Must be mutable.
     * @param toRename An empty map. This method will populate it with any folders whose name have changed on cloud. SO we can subsequently rename them in Geneious. Map key is the new folder info and the value is the existing GS that needs renaming. Must be mutable.
     * @param toChangePermission An empty map. This method will populate it with any folders whose permission have changed on cloud. SO we can subsequently change them in Geneious. Map key is the GS that needs permission change and the value is the new permission for access the folder. Must be mutable.
     */
    public static void findFoldersToAddAndRemove(List<GeneiousCloudFolderService> childrenInGeneious, List<FolderInfo> childrenOnCloud,
                                                       List<FolderInfo> toAdd, List<GeneiousCloudFolderService> toRemove, Map<FolderInfo, GeneiousCloudFolderService> toRename, Map<GeneiousCloudFolderService, List<FolderInfo.PermissionsEnum>> toChangePermission) {
        // Start by assuming every cloud folder is new and every local folder is gone. Each id
        // found on both sides is then removed from both lists.
        toAdd.addAll(childrenOnCloud);
        toRemove.addAll(childrenInGeneious);
        Map<String, GeneiousCloudFolderService> idToFolderMap = new LinkedHashMap<String, GeneiousCloudFolderService>();
        for(GeneiousCloudFolderService service : childrenInGeneious) {
            // If two local folders share a cloud id, the later one replaces the earlier here. The
            // earlier one is never removed from toRemove.
            idToFolderMap.put(service.getCloudFolderId(), service);
        }
        // now compare with the children on the cloud
        for(FolderInfo childOnCloud : childrenOnCloud) {
            if(idToFolderMap.get(childOnCloud.getId()) != null) {
                GeneiousCloudFolderService childInGeneious = idToFolderMap.get(childOnCloud.getId());
                // List.remove uses equals, so this removes the first matching FolderInfo, not
                // necessarily this exact instance.
                toAdd.remove(childOnCloud);
                toRemove.remove(childInGeneious);
                // The comparison is against the name on the cloud, not the local name. A folder
                // renamed locally for legal characters or numbering is not reported as a rename.
                if(!childOnCloud.getName().equals(childInGeneious.getNameOnCloud())) {
                    toRename.put(childOnCloud, childInGeneious);
                }
                if(!permissionEqual(childInGeneious.getPermissions(),childOnCloud.getPermissions())){
                    toChangePermission.put(childInGeneious,childOnCloud.getPermissions());
                }
            }
        }
    }


    /**
     * Compares the lists as sets, ignoring order. Two nulls count as equal, and a null never
     * equals a non-null list, even an empty one.
     */
    private static boolean permissionEqual(List<FolderInfo.PermissionsEnum> permissions1, List<FolderInfo.PermissionsEnum> permissions2){
        if(permissions1==null && permissions2==null) return true;
        if((permissions1!=null && permissions2==null) || (permissions2!=null && permissions1==null)) return false;
        // The size check plus one-way containment can still treat [A, A, B] and [A, B, B] as
        // equal, because duplicates are not counted.
        if(permissions1.size()!=permissions2.size()) return false;
        for(FolderInfo.PermissionsEnum value : permissions1){
            if(!permissions2.contains(value)) return false;
        }
        return true;
    }

}
