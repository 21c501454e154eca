package com.nordedex.plugins.nextgenBiologics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.agrona.collections.Int2IntHashMap;
import org.agrona.collections.Object2IntHashMap;

/**
 * Simple data class that represents a map of cluster to cluster id
 */
class ClusterIdMap {
    //Ids of clusters whose name hash collides with another name, keyed by name
    Map<String, Integer> idsByName;

    //Ids of all other clusters, keyed by the hash code of the name
    Map<Integer, Integer> idsByHash;

    /**
     * Splits the given ids into idsByName for colliding hashes and idsByHash for the rest. A
     * missing id reads as -1 in the underlying maps.
     */
    public ClusterIdMap(Map<String, Integer> idsByString) {
        idsByName = new Object2IntHashMap(-1);
        idsByHash = new Int2IntHashMap(-1);

        //Names with colliding hash codes are stored by name, the rest by hash code
        Set<String> forceName = findHashCollisions(idsByString.keySet());
        for(Map.Entry<String, Integer> id : idsByString.entrySet()) {
            if(forceName.contains(id.getKey())) {
                idsByName.put(id.getKey(), id.getValue());
            } else {
                idsByHash.put(id.getKey().hashCode(), id.getValue());
            }
        }
    }

    /**
     * Takes both maps as built, without checking for collisions. This is used by buildIndex, which
     * has already split names by hash collision.
     */
    public ClusterIdMap(Map<String, Integer> selectedClusterIds, Map<Integer, Integer> selectedHashes) {
        this.idsByName = selectedClusterIds;
        this.idsByHash = selectedHashes;
    }

    //Return null if no id for name
    public Integer get(String name) {
        // The name map is checked first, because colliding names are only stored there.
        Integer c = idsByName.get(name);
        if(c == null) {
            // A name that was never added may share a hash with a stored name, and would then
            // return that cluster's id.
            c = idsByHash.get(name.hashCode());
        }
        return c;
    }

    //Returns every name whose hash code is shared with a different name
    private static Set<String> findHashCollisions(Set<String> keys) {
        Set<String> forceStringComparison = new HashSet<>();
        Map<Integer, String> hashesToNames = new HashMap<>();
        for(String name : keys) {
            int hash = name.hashCode();
            String existingForHash = hashesToNames.get(hash);
            if(existingForHash == null) {
                hashesToNames.put(hash, name);
            } else if(!existingForHash.equals(name)) {
                forceStringComparison.add(existingForHash);
                forceStringComparison.add(name);
            }
        }
        return forceStringComparison;
    }
}
