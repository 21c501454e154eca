/*
 * Defines the destination for parsed reads: unpaired reads arrive through addRead and mates
 * through addPairedRead, both keyed by reference name. finish receives the per-reference coverage
 * gaps and does nothing unless a subclass overrides it. noOp accepts and discards every read.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.util.Map;

import jebl.util.ProgressListener;

import unnamed.ReferenceGaps;

/**
 * Implementations are able to handle paired and unpaired reads into a common output format.
 */
public abstract class ReadSink {

    /**
     * Shared instance that ignores every read.
     */
    static ReadSink noOp = new ReadSink() {
        @Override
        void addRead(String refName, ReadRecord read) throws DocumentImportException {
        }

        @Override
        void addPairedRead(String refName, PairStatistics statistics, boolean first, ReadRecord read) throws DocumentImportException {
        }
    };

    abstract void addRead(String refName, ReadRecord read) throws DocumentImportException;

    abstract void addPairedRead(String refName, PairStatistics source, boolean first, ReadRecord read) throws DocumentImportException;

    void finish(Map<String, ReferenceGaps> coverages, ProgressListener progressListener) throws DocumentImportException {
        //subclasses can override if required
    }
}
