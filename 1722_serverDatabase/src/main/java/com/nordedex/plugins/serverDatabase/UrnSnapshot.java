package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.documents.URN;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A list of document URNs together with their timestamps.
 */
public class UrnSnapshot {

    public List<URN> urns = new ArrayList<URN>();
    /**
     * Lookup by URN; the urns list keeps the order.
     */
    public Map<URN, Timestamp> timestamps = new HashMap<URN, Timestamp>();
}
