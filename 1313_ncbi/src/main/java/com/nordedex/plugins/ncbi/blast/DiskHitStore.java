/*
 * Stores BLAST hit documents in a temporary file and keeps only their positions in memory, indexed
 * by E-value and then by score. addHits appends each hit's XML to the file and records its byte
 * offset together with the query id. takeHits removes every indexed hit more significant than a
 * given hit, reads those back from their offsets, and returns them with the most significant
 * first. The running offset and the file-data list are shared by all writes, so records follow
 * each other in the file and each offset stays valid for later reads.
 */
package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.implementations.EValue;
import com.nordedex.geneious.publicapi.utilities.DataInputOutputUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.InputStreamFromRandomAccessFile;
import com.nordedex.geneious.publicapi.utilities.OutputStreamThatCountsBytesWritten;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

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
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

import org.jdom.Element;

@SuppressWarnings("unchecked")
public class DiskHitStore {
    /**
     * E-value buckets in key order, each holding score buckets in ascending order, each holding
     * (file offset, query id) pairs. Hits with equal E-value and score share one list in the order
     * they were added.
     */
    private NavigableMap<EValue, NavigableMap<Double, List<Pair<Long, String>>>> hitsByEValue = new TreeMap<EValue, NavigableMap<Double, List<Pair<Long, String>>>>();
    private File tempFile;
    /**
     * Collects the file-data attribute values found in each hit's XML as it is written.
     */
    private List<String> fileDataValues = new ArrayList<>();
    /**
     * Byte position where the next record starts. It is kept in an AtomicLong so writeSerialized
     * can move it forward through the shared reference.
     */
    private AtomicLong offset = new AtomicLong(0);

    public DiskHitStore() throws IOException {
        tempFile = FileUtilities.createTempFile("HitsOnDisk", null, true);
    }

    public void addHits(List<AbstractBlastHitDocument> hits, String queryId) throws IOException {
        // Offsets match hits by index. A null hit still gets an offset, but nothing is written for
        // it and it is not indexed.
        List<Long> offsets = writeDocuments(hits);

        for (int i = 0; i < hits.size(); i++) {
            AbstractBlastHitDocument hit = hits.get(i);
            if (hit != null) {
                Long offset = offsets.get(i);
                EValue e = hit.getEValue();
                Double score = hit.getScore();
                NavigableMap<Double, List<Pair<Long, String>>> eValueHits = hitsByEValue.get(e);
                if (eValueHits == null) {
                    eValueHits = new TreeMap<Double, List<Pair<Long, String>>>();
                    hitsByEValue.put(e, eValueHits);
                }
                List<Pair<Long, String>> scoreHits = eValueHits.get(score);
                if (scoreHits == null) {
                    scoreHits = new ArrayList<Pair<Long, String>>();
                    eValueHits.put(score, scoreHits);
                }
                scoreHits.add(new Pair<>(offset, queryId));
            }
        }
    }

    private <XMLS extends XMLSerializable> List<Long> writeDocuments(List<XMLS> hits) throws IOException {

        return writeSerialized(tempFile, hits, offset, fileDataValues);
    }

    /**
     * Appends one UTF record per non-null item to the end of the file. Each item's offset is
     * startAtOffset before writing, which then moves forward by the bytes written for that item.
     * Example: starting at 0 with records of 120 and 80 bytes gives offsets 0 and 120 and leaves
     * startAtOffset at 200. A null item writes nothing, so it shares the next item's offset. The
     * offsets are only correct if startAtOffset equals the file's current length on entry.
     */
    static <XMLS extends XMLSerializable> List<Long> writeSerialized(File file, List<XMLS> hits, AtomicLong startAtOffset, List<String> outFileDataCollector) throws IOException {
        OutputStreamThatCountsBytesWritten bytesWritten = new OutputStreamThatCountsBytesWritten(new BufferedOutputStream(new FileOutputStream(file, true)));
        Long lastOffset = 0L;
        List<Long> offsets = new ArrayList<Long>();
        DataOutputStream out = new DataOutputStream(bytesWritten);
        try {
            for (XMLS hit : hits) {
                offsets.add(startAtOffset.get());
                if (hit != null) {
                    Element xml = XMLSerializer.classToXML("x", hit, ProgressListener.EMPTY);
                    outFileDataCollector.addAll(DataInputOutputUtilities.getFileDataAttributeValues(xml));
                    DataInputOutputUtilities.writeUTF(out, StringUtilities.formatElement(xml));
                }
                Long currentOffset = bytesWritten.getBytesWritten();
                Long offsetDiff = currentOffset - lastOffset;
                lastOffset = currentOffset;
                startAtOffset.addAndGet(offsetDiff);
            }
            // The stream is closed explicitly so close errors are thrown, then set to null so the
            // finally block closes only on the error path.
            out.close();
            out = null;
            return offsets;
        } finally {
            GeneralUtilities.attemptClose(out);
        }
    }

    private XMLSerializable readDocument(Long offset) throws IOException {

        return readDocumentAt(tempFile, offset);
    }

    private static XMLSerializable readDocumentAt(File file, Long offset) throws IOException {
        // Each read opens the file, seeks to the record start, reads one serialized object and
        // closes the file again.
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            f.seek(offset);
            DataInputStream inputStream = new DataInputStream(new BufferedInputStream(new InputStreamFromRandomAccessFile(f), 64));
            try {
                return DataInputOutputUtilities.readXmlSerializable(inputStream);
            } finally {
                inputStream.close();
            }
        } finally {
            f.close();
        }
    }

    public List<Pair<AbstractBlastHitDocument, String>> takeHits(@Nullable AbstractBlastHitDocument mostSignificant) throws IOException {
        // With a null cutoff both keys are null, so every stored hit is taken.
        EValue e = mostSignificant == null ? null : mostSignificant.getEValue();
        Double score = mostSignificant == null ? null : mostSignificant.getScore();
        // Whole E-value buckets ordered before the cutoff's E-value are taken. The cutoff's own
        // bucket is handled below.
        Map<EValue, NavigableMap<Double, List<Pair<Long, String>>>> eValueHits = headMapBelow(hitsByEValue, e);
        List<Pair<Long, String>> offsets = new ArrayList<Pair<Long, String>>();
        List<Pair<AbstractBlastHitDocument, String>> hits = new ArrayList<Pair<AbstractBlastHitDocument, String>>();
        offsets.addAll(
                eValueHits.entrySet().stream()
                        .flatMap(entry -> entry.getValue().entrySet().stream()
                                .flatMap(e2 -> e2.getValue().stream()))
                        .collect(Collectors.toList()));

        new TreeMap<EValue, Map<Double, List<Pair<Long, String>>>>(eValueHits).keySet().forEach(hitsByEValue::remove); // Have to clone, or we get a ConcurrentModificationException

        if (e != null) {
            NavigableMap<Double, List<Pair<Long, String>>> sameEValueHits = hitsByEValue.get(e);
            if (sameEValueHits != null) {
                // Inside the cutoff's own E-value bucket, only scores strictly above the cutoff's
                // score are taken. Equal scores, including the cutoff hit itself, stay in the
                // store.
                Map<Double, List<Pair<Long, String>>> lowerScored = tailMapAbove(sameEValueHits, score);
                offsets.addAll(lowerScored.entrySet().stream().flatMap(entry -> entry.getValue().stream()).collect(Collectors.toList()));
                new TreeMap<Double, List<Pair<Long, String>>>(lowerScored).keySet().forEach(sameEValueHits::remove); // Have to clone, or we get a ConcurrentModificationException
            }
        }
        // Records are read back only after the index entries are removed, so a read failure leaves
        // those hits unindexed.
        for (Pair<Long, String> offset : offsets) {
            hits.add(new Pair<>((AbstractBlastHitDocument) readDocument(offset.getItemA()), offset.getItemB()));
        }
        // Sorts by E-value in EValue order, then by score descending, so higher-scoring hits come
        // first within an E-value.
        hits.sort((o1, o2) -> {
            int hitSort = o1.getItemA().getEValue().compareTo(o2.getItemA().getEValue());
            if (hitSort != 0) {
                return hitSort;
            }
            hitSort = o1.getItemA().getScore().compareTo(o2.getItemA().getScore());
            if (hitSort == 0) {
                return hitSort;
            }
            return hitSort * -1;
        });
        return hits;
    }

    static <K extends Comparable<K>, V> Map<K, V> headMapBelow(NavigableMap<K, V> map, @Nullable K to) {
        // Entries with keys strictly below 'to'; subMap would throw if 'to' were lower than the first key
        if (to == null)
            return map;
        // Example: keys 2, 5 and 9 with to = 5 give only key 2. With to = 1, the first key is
        // above to, so the map is empty and subMap is not called.
        if (!map.isEmpty() && map.firstKey().compareTo(to) <= 0)
            return map.subMap(map.firstKey(), true, to, false);
        else
            return Collections.emptyMap();
    }

    static <K extends Comparable<K>, V> Map<K, V> tailMapAbove(NavigableMap<K, V> map, @Nullable K from) {
        // Entries with keys strictly above 'from'; subMap would throw if 'from' were greater than the last key
        if (from == null)
            return map;
        // Example: keys 2, 5 and 9 with from = 5 give only key 9. With from = 10, the last key is
        // below from, so the map is empty.
        if (!map.isEmpty() && map.lastKey().compareTo(from) >= 0)
            return map.subMap(from, false, map.lastKey(), true);
        else
            return Collections.emptyMap();
    }
}
