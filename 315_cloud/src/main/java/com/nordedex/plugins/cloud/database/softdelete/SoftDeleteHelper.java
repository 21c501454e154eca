/*
 * Answers two questions about cloud workspace services: is a service the deleted-items root
 * folder, and does another service sit directly beneath that root?
 */
package com.nordedex.plugins.cloud.database.softdelete;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;

public class SoftDeleteHelper {

    public static boolean isChildOfDeletedItems(CloudWorkspaceService deletedItemsService, CloudWorkspaceService otherService) {
        if(!deletedItemsService.isDeletedItemsRootFolder()) {
            throw new IllegalArgumentException("Provided service isn't the deleted items root service.");
        }
        if(otherService.isDeletedItemsRootFolder()) {
            throw new IllegalArgumentException("Shouldn't call this on the deleted items root service. If you're wanting to check if a service's parent service is the deleted items service, please check for this by calling parent.isDeletedItemsRootFolder().");
        }
        // Both arguments are checked first, so this lookup runs only from the root towards a
        // non-root service; the result is true when findDirectChild returns a non-null match.
        return deletedItemsService.findDirectChild(otherService) != null;
    }

    public static boolean isDeletedItemsService(GeneiousService service) {
        // A non-cloud service, or null, yields false because the instanceof test fails before the
        // cast.
        return service instanceof CloudWorkspaceService && ((CloudWorkspaceService)service).isDeletedItemsRootFolder();
    }
}
