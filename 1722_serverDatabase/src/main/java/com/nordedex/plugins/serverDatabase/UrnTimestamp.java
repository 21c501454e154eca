package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.documents.URN;

import java.sql.Timestamp;
import java.util.List;

public class UrnTimestamp {
    /** A timestamp that can be used to ensure no urns are lost.  You use the timestamp to filter the ids by a
     * greater than or equals search condition, then filter by urn in a not in statement if they are equal
     */
    public Timestamp timestamp;
    public List<URN> urns;


    public UrnTimestamp(Timestamp timestamp, List<URN> urns) {
        this.timestamp = timestamp;
        this.urns = urns;
    }
}
