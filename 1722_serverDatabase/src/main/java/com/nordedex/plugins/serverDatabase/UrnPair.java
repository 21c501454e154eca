package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.documents.URN;

import java.util.ArrayList;
import java.util.List;

/**
 * A container for two lists of URNs.
 */
public class UrnPair {

    /**
     * Both lists start empty; callers fill them directly.
     */
    public List<URN> firstUrns = new ArrayList<URN>();
    public List<URN> secondUrns = new ArrayList<URN>();
}
