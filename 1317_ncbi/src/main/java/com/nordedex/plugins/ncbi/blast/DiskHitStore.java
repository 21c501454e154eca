/*
 * Keeps BLAST hits ordered by e-value while their serialized bodies live in a temporary file
 * rather than in memory. addHits appends each hit's XML to the file and indexes its byte offset
 * and accession under its e-value in a sorted map. removeHitsUpTo reads back, in ascending e-value
 * order, every hit below a cutoff, and drops those entries from the index. The file only grows;
 * removed hits stay on disk but can no longer be reached.
 */
package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.implementations.EValue;
import com.nordedex.geneious.publicapi.utilities.DataInputOutputUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.InputStreamFromRandomAccessFile;
import com.nordedex.geneious.publicapi.utilities.OutputStreamThatCountsBytesWritten;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

/**
 * Stores hits in order of e-value, but using only disk to store them.
 */
public class DiskHitStore {
    /**
     * Each key holds every hit with that e-value, in insertion order, as (file offset, accession)
     * pairs.
     */
    private NavigableMap<EValue, List<Pair<Long, String>>> hitsByEValue = new TreeMap<EValue, List<Pair<Long, String>>>();

    private File storageFile;
    /**
     * Running end-of-data position; each write starts at the value read here.
     */
    private AtomicLong byteOffset = new AtomicLong(0);

    public DiskHitStore() throws IOException {
        storageFile = FileUtilities.createTempFile("HitsOnDisk", null, true);
    }

    /**
     * appendDocuments returns one offset per list element in order, so index i of offsets belongs
     * to hit i. Null hits are not indexed, and every indexed hit in the batch records the same
     * accession.
     */
    public void addHits(List<AbstractBlastHitDocument> hits, String accession) throws IOException {
        List<Long> offsets = writeDocuments(hits);
        for (int i = 0; i < hits.size(); i++) {
            AbstractBlastHitDocument hit = hits.get(i);
            Long offset = offsets.get(i);
            if (hit != null) {
                EValue eValue = hit.getEValue();
                List<Pair<Long, String>> accnAndOffsets = hitsByEValue.get(eValue);
                if(accnAndOffsets == null) {
                    accnAndOffsets = new ArrayList<Pair<Long, String>>();
                    hitsByEValue.put(eValue, accnAndOffsets);
                }
                accnAndOffsets.add(new Pair<Long, String>(offset, accession));
            }
            
        }
    }

    private <XMLS extends XMLSerializable> List<Long> writeDocuments(List<XMLS> documents) throws IOException {
        return appendDocuments(storageFile, documents, byteOffset);
    }

    /**
     * Opens the file in append mode and records each document's start offset before writing it.
     * The counted byte delta then advances the shared counter. Offsets match file positions only
     * while every write to the file goes through this counter. For example, documents of 120 and
     * 80 bytes written at offset 1000 give offsets 1000 and 1120, leaving the counter at 1200.
     */
    static <XMLS extends XMLSerializable> List<Long> appendDocuments(File file, List<XMLS> documents, AtomicLong byteOffset) throws IOException {
        OutputStreamThatCountsBytesWritten outputStream = new OutputStreamThatCountsBytesWritten(new BufferedOutputStream(new FileOutputStream(file, true)));

        Long bytesWritten = 0L;
        List<Long> offsets = new ArrayList<Long>();
        DataOutputStream out = new DataOutputStream(outputStream);
        try {
            for (XMLS document : documents) {
                offsets.add(byteOffset.get());
                DataInputOutputUtilities.writeXmlSerializable(out, document, ProgressListener.EMPTY);
                long previousBytesWritten = bytesWritten;
                bytesWritten = outputStream.getBytesWritten();
                Long delta = bytesWritten - previousBytesWritten;
                byteOffset.addAndGet(delta);
            }
            return offsets;
        }
        finally {
            GeneralUtilities.attemptClose(out);
        }
    }

    private XMLSerializable readDocumentAt(Long byteOffset) throws IOException {
        return readDocumentFrom(storageFile, byteOffset);
    }

    /**
     * Opens a fresh read-only handle for each read, so a read does not depend on an open stream.
     * Seeking to the recorded offset and decoding one serialized object relies on the offset
     * marking the start of a record written by appendDocuments.
     */
    private static XMLSerializable readDocumentFrom(File file, Long byteOffset) throws IOException {

        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
        try {
            randomAccessFile.seek(byteOffset);

            DataInputStream in = new DataInputStream(new BufferedInputStream(new InputStreamFromRandomAccessFile(randomAccessFile), 64));
            try {
                return DataInputOutputUtilities.readXmlSerializable(in);
            }
            finally {
                in.close();
            }
        }
        finally {
            randomAccessFile.close();
        }
    }

    /**
     * A null hit means no cutoff, so every stored hit is returned and the index is emptied.
     * Otherwise, for example with stored e-values 1e-10, 1e-5 and 1e-3 and a cutoff hit at 1e-5,
     * only the 1e-10 hits are returned and the other two stay.
     */
    public List<Pair<AbstractBlastHitDocument, String>> removeHitsUpTo(@Nullable AbstractBlastHitDocument hit) throws IOException {
        EValue eValueCutoff = hit == null? null : hit.getEValue();
        Map<EValue, List<Pair<Long, String>>> subMap = headMapUpTo(hitsByEValue, eValueCutoff);
        List<Pair<AbstractBlastHitDocument, String>> toReturn = new ArrayList<Pair<AbstractBlastHitDocument, String>>();

        for (Iterator<Map.Entry<EValue, List<Pair<Long, String>>>> iterator = subMap.entrySet().iterator();
             iterator.hasNext(); ) {
            List<Pair<Long, String>> documents = iterator.next().getValue();
            for (Iterator<Pair<Long, String>> iterator1 = documents.iterator(); iterator1.hasNext(); ) {
                Pair<Long, String> pair = iterator1.next();
                AbstractBlastHitDocument document = (AbstractBlastHitDocument)readDocumentAt(pair.getItemA());
                toReturn.add(new Pair<AbstractBlastHitDocument, String>(document, pair.getItemB()));
                iterator1.remove();
            }
            // Removal works through the submap view, so the entries are also dropped from
            // hitsByEValue and are not returned by a later call.
            iterator.remove();
        }
        return toReturn;
    }

    /**
     * The result is a live view of the map, not a copy, so callers that remove from it change the
     * original.
     */
    static <K extends Comparable<K>, V> Map<K, V> headMapUpTo(NavigableMap<K, V> eValueDocumentNavigableMap, @Nullable K eValueCutoff) {
        // Returns the entries whose keys are strictly below the cutoff.
        // Hit with no eValue (null hit) will return everything.

        if(eValueCutoff == null) {
            return eValueDocumentNavigableMap;
        }
        else if(!eValueDocumentNavigableMap.isEmpty() && eValueDocumentNavigableMap.firstKey().compareTo(eValueCutoff) <= 0){
            return eValueDocumentNavigableMap.subMap(eValueDocumentNavigableMap.firstKey(), true, eValueCutoff, false);
        }
        else {
            return Collections.emptyMap();
        }
    }
}
