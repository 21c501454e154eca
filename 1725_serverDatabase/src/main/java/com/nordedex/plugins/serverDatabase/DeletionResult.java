/*
 * Holds the URNs of deleted documents together with a timestamp for each, keyed by URN.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.documents.URN;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeletionResult {
    public List<URN> urns = new ArrayList<URN>();
    public Map<URN, Timestamp> timestamps = new HashMap<URN, Timestamp>();
}
