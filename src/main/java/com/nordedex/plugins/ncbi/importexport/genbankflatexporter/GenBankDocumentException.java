package com.nordedex.plugins.ncbi.importexport.genbankflatexporter;

/**
 * Thrown when a document cannot be written as a GenBank flat file.
 */
public class GenBankDocumentException extends Exception {

    public GenBankDocumentException() {
    }

    public GenBankDocumentException(String s) {
        super(s);
    }

    public GenBankDocumentException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public GenBankDocumentException(Throwable throwable) {
        super(throwable);
    }
}
