/*
 * Pairs a mutable list of added URNs with a list of removed URNs, both starting empty.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.documents.URN;

import java.util.ArrayList;
import java.util.List;

public class UrnLists {
    public List<URN> addedUrns = new ArrayList<URN>();
    public List<URN> removedUrns = new ArrayList<URN>();

}
