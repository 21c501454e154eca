/*
 * Pairs a URN with an integer revision; toString writes "urn@revision", and the string constructor
 * parses that same form back.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;

public class RevisionedUrn {
    private final URN urn;
    private final int revision;

    public RevisionedUrn(URN urn, int revision) {
        this.urn = urn;
        this.revision = revision;
    }

    public RevisionedUrn(String urnString){
        try {
            int index = urnString.lastIndexOf('@');
            if (index >= 0) {
                int revisionToSet = 0;
                try {
                    revisionToSet = Integer.parseInt(urnString.substring(index + 1));
                } catch (NumberFormatException e) {
                    index = urnString.length();
                }
                urn = new URN(urnString.substring(0, index));
                revision = revisionToSet;
            } else {
                urn = new URN(urnString);
                revision = 0;
            }
        } catch (MalformedURNException ex) {
            throw new RuntimeException("Invalid URN with revision '" + urnString + "'", ex);
        }
    }

    public URN getUrn() {
        return urn;
    }

    public int getRevision() {
        return revision;
    }

    public String toString() {
        return urn.toString() + "@" + revision;
    }
}
