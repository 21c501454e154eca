/*
 * Pairs a URN with a revision number, read from or printed as text of the form urn@revision.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.UrnWithRevisionNumber;

import java.util.Objects;

public class VersionedUrn extends UrnWithRevisionNumber{
    private final URN urn;
    private final int revisionNumber;

    public VersionedUrn(URN urn, int revisionNumber) {
        this.urn = urn;
        this.revisionNumber = revisionNumber;
    }

    /**
     * Splits at the last @: 'X@7' gives URN X and revision 7. If the text after @ is not an
     * integer, as in 'X@v', or there is no @ at all, the whole text is the URN and the revision is
     * 0. A malformed URN becomes an unchecked exception.
     */
    public VersionedUrn(String versionedUrnString) {
        try {
            String urnString = versionedUrnString;
            int atPosition = urnString.lastIndexOf('@');
            int revisionNumber = 0;
            if (atPosition >= 0){
                try {
                    revisionNumber = Integer.parseInt(urnString.substring(atPosition + 1));
                } catch (NumberFormatException e) {
                    atPosition = urnString.length();
                }
                urnString = urnString.substring(0, atPosition);
            }
            urn = new URN(urnString);
            this.revisionNumber = revisionNumber;
        } catch (MalformedURNException e) {
            throw new RuntimeException("Invalid URN with revision '" + versionedUrnString + "'", e);
        }
    }

    @Override
    public URN getUrn() {
        return urn;
    }

    @Override
    public int getRevisionNumber() {
        return revisionNumber;
    }

    @Override
    public String toString() {
        // Always appends the revision, so text parsed without an @ prints back with @0.
        return urn.toString() + "@" + revisionNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only exact VersionedUrn instances can be equal, not other UrnWithRevisionNumber types.
        if (o == null || getClass() != o.getClass()) return false;
        VersionedUrn that = (VersionedUrn) o;
        return revisionNumber == that.revisionNumber && Objects.equals(urn, that.urn);
    }

    @Override
    public int hashCode() {
        return Objects.hash(urn, revisionNumber);
    }
}
