package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.documents.URN;

import java.sql.Timestamp;
import java.util.List;

/**
 * A simple data class which holds URNs and a timestamp.
 *
 */
public class TimestampedUrns {
    /**
     * Public mutable fields; the list is stored as given, not copied.
     */
    public Timestamp timestamp;
    public List<URN> urns;

    /**
     * Either argument may be null; nothing here checks them.
     */
    public TimestampedUrns(Timestamp timestamp, List<URN> urns) {
        this.timestamp = timestamp;
        this.urns = urns;
    }
}
