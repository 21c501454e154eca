/*
 * Predicates for telling whether a cloud workspace service is the deleted-items root or lies
 * beneath it. isWithinDeletedTree needs the root itself and a service that is not the root. It
 * rejects either mistake with an IllegalArgumentException before it searches.
 */
package com.nordedex.plugins.cloud.database.deleted;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;

/**
 * @see CloudWorkspaceService
 */
public class ServiceChecks {
    public static boolean isWithinDeletedTree(CloudWorkspaceService deletedRoot, CloudWorkspaceService possibleChild) {
        if (!deletedRoot.isDeletedItemsRootFolder()) {
            throw new IllegalArgumentException("Provided service isn't the deleted items root service.");
        } else if (possibleChild.isDeletedItemsRootFolder()) {
            throw new IllegalArgumentException("Shouldn't call this on the deleted items root service. If " +
                    "you're wanting to check if a service's parent service is the deleted items service, " +
                    "please check for this by calling parent.isDeletedItemsRootFolder().");
        }

        // Membership is decided by whether the root can find a parent for the service anywhere in
        // its tree; a null parent means the service is outside.
        return deletedRoot.findParentOf(possibleChild) != null;
    }

    public static boolean isDeletedItemsRoot(GeneiousService service) {
        // The instanceof test runs first, so any other kind of service, and null, gives false
        // instead of failing on the cast.
        return (service instanceof CloudWorkspaceService) && ((CloudWorkspaceService) service).isDeletedItemsRootFolder();
    }
}
