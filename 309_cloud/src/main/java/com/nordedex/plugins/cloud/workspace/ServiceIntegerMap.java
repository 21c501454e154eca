/*
 * Stores one nullable Integer per cloud workspace service, keyed by folder UUID in insertion
 * order, with the deleted-items root kept in its own field. Each method first checks
 * isDeletedItemsRootFolder, then does the matching Map operation on either the field or the map.
 */
package com.nordedex.plugins.cloud.workspace;

import com.nordedex.plugins.cloud.database.CloudWorkspaceService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;

import javax.annotation.Nullable;

/**
 * Map that uses CloudWorkspaceService as its keys, keyed by cloud folder id.
 *
 * The deleted items root folder is stored in a separate value.
 *
 * Supports null values.
 */
class ServiceIntegerMap {

    private final Map<UUID, Integer> countsByFolder = new LinkedHashMap<>();
    /**
     * Value for the deleted-items root folder; null means no value is stored.
     */
    private Integer rootValue = null;

    public Integer mergeValue(CloudWorkspaceService service, int value, BiFunction<? super Integer, ? super Integer, ? extends Integer> remappingFunction) {
        if (service.isDeletedItemsRootFolder()) {
            // Works like Map.merge: the first value is stored as given, and later values are
            // combined with the old one, e.g. old 3 and value 2 with Integer::sum give 5. A null
            // result clears the field, which has the same effect as Map.merge removing a key.
            rootValue = rootValue == null ? Integer.valueOf(value) : remappingFunction.apply(rootValue, Integer.valueOf(value));
            return rootValue;
        }
        return countsByFolder.merge(service.getCloudFolderId(), value, remappingFunction);
    }

    @Nullable
    public Integer get(CloudWorkspaceService service) {
        if (service.isDeletedItemsRootFolder()) {
            return rootValue;
        }
        return countsByFolder.get(service.getCloudFolderId());
    }

    @Nullable
    public Integer remove(CloudWorkspaceService service) {
        if (service.isDeletedItemsRootFolder()) {
            Integer returnValue = rootValue;
            rootValue = null;
            return returnValue;
        }
        return countsByFolder.remove(service.getCloudFolderId());
    }

    @Nullable
    public Integer put(CloudWorkspaceService service, Integer value) {
        if (service.isDeletedItemsRootFolder()) {
            Integer returnValue = rootValue;
            rootValue = value;
            return returnValue;
        }
        return countsByFolder.put(service.getCloudFolderId(), value);
    }

    @Nullable
    public Integer putIfAbsent(CloudWorkspaceService service, Integer value) {
        if (service.isDeletedItemsRootFolder()) {
            Integer returnValue = rootValue;
            // Fills the root slot only when it is null; the previous value is returned either way,
            // and null means the new value was stored.
            if (rootValue == null) {
                rootValue = value;
            }
            return returnValue;
        }
        return countsByFolder.putIfAbsent(service.getCloudFolderId(), value);
    }
}
