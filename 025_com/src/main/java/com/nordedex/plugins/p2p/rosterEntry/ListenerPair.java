/*
 * Bundles a contact id and an account connection with one listener for added list items and one
 * for removed ones, and forwards each notification to the matching listener. Equality and hashing
 * use all four fields, so an equal pair built later finds the stored one in hash-based
 * collections.
 */
package com.nordedex.plugins.p2p.rosterEntry;

import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;

import java.util.List;

public class ListenerPair {
    public static interface ListChangeListener {
        public void onListChanged(List<String> changes);
    }

    /**
     * A no-op listener for callers that only need one direction. All four fields must be non-null,
     * because hashCode and equals call methods on each.
     */
    public static final ListChangeListener EMPTY_LISTENER = new ListChangeListener(){

        public void onListChanged(List<String> changes) {

        }
    };

    private final JabberAccount connection;
    private final String jid;
    private final ListChangeListener addedListener;
    private final ListChangeListener removedListener;

    public ListenerPair(JabberAccount connection, String jid, ListChangeListener addedListener, ListChangeListener removedListener) {
        this.connection = connection;
        this.jid = jid;
        this.addedListener = addedListener;
        this.removedListener = removedListener;
    }

    public void notifyAdded(List<String> added) {
        addedListener.onListChanged(added);
    }

    public void notifyRemoved(List<String> removed) {
        removedListener.onListChanged(removed);
    }

    /**
     * Combines the four hashes in the order equals compares them, multiplying by 31 before each
     * addition.
     */
    public int hashCode(){
        int result = jid.hashCode();
        result*=31;
        result+= connection.hashCode();
        result*=31;
        result+=addedListener.hashCode();
        result*=31;
        result+= removedListener.hashCode();
        return result;
    }

    public boolean equals(Object that){
        if(this == that){ return true;}
        if(!(that instanceof ListenerPair)){return false;}
        ListenerPair thatP = (ListenerPair)that;
        return jid.equals(thatP.jid) && connection.equals(thatP.connection) 
                && addedListener.equals(thatP.addedListener) &&
                removedListener.equals(thatP.removedListener);
    }

}
