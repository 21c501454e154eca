/*
 * Carries, besides the message, the name of the document a BLAST problem concerns and a flag
 * saying whether trying again may succeed. equals and hashCode both use exactly these three
 * values, so two instances with the same document name, message and flag are equal and hash alike.
 */
package com.nordedex.plugins.ncbi.blast;

public class BugAtNcbisEndException extends Exception {

    final String documentName;
    final boolean tryAgain;

    public BugAtNcbisEndException(String documentName, String message, boolean tryAgain) {
        super(message);
        this.documentName = documentName;
        this.tryAgain = tryAgain;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BugAtNcbisEndException that = (BugAtNcbisEndException) o;

        if (tryAgain != that.tryAgain) return false;
        if (!documentName.equals(that.documentName)) return false;
        if (!getMessage().equals(that.getMessage())) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = documentName.hashCode();
        result = 31 * result + (tryAgain ? 1 : 0);
        result = 31 * result + getMessage().hashCode();
        return result;
    }
}
