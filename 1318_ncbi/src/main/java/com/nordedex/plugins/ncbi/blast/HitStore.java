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

/**
 * Stores BLAST hits as XML in a temporary file, indexed by e-value and bit score.
 *
 * @noinspection MismatchedQueryAndUpdateOfCollection
 */
public class HitStore {
    /**
     * Keyed by e-value ascending, then by bit score; each list holds (byte offset in hitFile,
     * database to retrieve from) pairs, so hit XML stays on disk.
     */
    private NavigableMap<EValue, NavigableMap<Double, List<Pair<Long, String>>>> hits = new TreeMap<EValue, NavigableMap<Double, List<Pair<Long, String>>>>();
    private File hitFile; // file containing hit XML for each hit written sequentially
    /**
     * Collects file data attribute values from every written hit's XML.
     */
    private List<String> hitFileNames = new ArrayList<String>();
    /**
     * Running byte size of hitFile, used as the offset of the next record written.
     */
    private AtomicLong counterForFileSize = new AtomicLong(0); // used to give byte size of hit file

    public HitStore() throws IOException {
        this.hitFile = FileUtilities.createTempFile("HitsOnDisk", null, true);
    }

    /**
     * Add the supplied hits to the store
     *
     * @param list the batch of hits to add
     * @param dbToRetrieveFrom the database file path to use for retrieving the full sequence of the hit
     * @throws IOException if the temp file can't be accessed as an output for some reason
     */
    public void addHits(List<AbstractBlastHitDocument> list, String dbToRetrieveFrom) throws IOException {
        List<Long> offsets = writeHits(list);

        // offsets has one entry per list element, null ones included, so index i lines up; null
        // hits take no space and are not indexed.
        for (int i = 0; i < list.size(); i++) {
            AbstractBlastHitDocument next = list.get(i);
            if (next == null) {
                continue;
            }

            Long offsetOfHitInFile = offsets.get(i);
            EValue eValue = next.getEValue();
            Double bitScore = next.getBitScore();
            // we first find the the map of hits for the specified evalue
            NavigableMap<Double, List<Pair<Long, String>>> hitsForEValue = hits.get(eValue);
            if (hitsForEValue == null) {
                hitsForEValue = new TreeMap<Double, List<Pair<Long, String>>>();
                hits.put(eValue, hitsForEValue);
            }
            // within that map hits are stored by a list of hits for their bitscore
            List<Pair<Long, String>> hitsForBitScore = hitsForEValue.get(bitScore);
            if(hitsForBitScore == null) {
                hitsForBitScore = new ArrayList<Pair<Long, String>>();
                hitsForEValue.put(bitScore, hitsForBitScore);
            }

            hitsForBitScore.add(new Pair<Long, String>(offsetOfHitInFile, dbToRetrieveFrom));
        }
    }

    /**
     * Serializes the specified documents to XML and appends them to the hit file
     *
     * @param hits the hits to write
     * @return a list of the location of the start of each hit as a byte offset
     * @throws IOException if an error occurs writing the file
     */
    private <XMLS extends XMLSerializable> List<Long> writeHits(List<XMLS> hits) throws IOException {
        return writeDocuments(hitFile, hits, counterForFileSize, hitFileNames);
    }
    
    @SuppressWarnings({"ResultOfMethodCallIgnored", "unchecked"})
    static <XMLS extends XMLSerializable> List<Long> writeDocuments(File file, List<XMLS> documents, AtomicLong counterForFileSize, List<String> fileNames) throws IOException {
        // Opened in append mode so that offsets computed from counterForFileSize stay valid across
        // batches.
        OutputStreamThatCountsBytesWritten byteCount = new OutputStreamThatCountsBytesWritten(new BufferedOutputStream(new FileOutputStream(file, true)));
        long previousSize = 0;
        List<Long> offsets = new ArrayList<Long>();
        DataOutputStream out = new DataOutputStream(byteCount);
        try {
            for (XMLS next : documents) {
                //remember where we are in the file
                offsets.add(counterForFileSize.get());
                if (next != null) {
                    Element pluginDocElement = XMLSerializer.classToXML("x", next, ProgressListener.EMPTY);
                    fileNames.addAll(DataInputOutputUtilities.getFileDataAttributeValues(pluginDocElement));
                    DataInputOutputUtilities.writeUTF(out, StringUtilities.formatElement(pluginDocElement));
                }
                long asWritten = byteCount.getBytesWritten();
                // Only the bytes added by this document are counted; for example, if 1200 bytes
                // were written so far and the previous total was 1000, the counter grows by 200.
                long size = asWritten - previousSize;
                previousSize = byteCount.getBytesWritten();
                counterForFileSize.addAndGet(size);
            }
            out.close();
            // Set to null after a successful close so the finally block does not close it again;
            // it closes only when an exception occurred.
            out = null;
        } finally {
            GeneralUtilities.attemptClose(out);
        }
        return offsets;
    }

    /**
     * Read a hit from the hit file
     *
     * @param offset the offset in the file to read the record from
     * @return the record
     * @throws IOException if there is an error reading the file
     */
    private XMLSerializable readDocument(Long offset) throws IOException {
        return readDocumentAt(hitFile, offset);
    }

    @SuppressWarnings("unchecked")
    private static XMLSerializable readDocumentAt(File file, Long offset) throws IOException {
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            in.seek(offset);
            // A new RandomAccessFile is opened per read, seeked to the record start, and one UTF
            // record is decoded.
            DataInputStream stream = new DataInputStream(new BufferedInputStream(new InputStreamFromRandomAccessFile(in), 64));
            try {
                return DataInputOutputUtilities.readXmlSerializable(stream);
            } finally {
                stream.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Returns all hits up to (but not including) the one with most recent bitScore in the specified eValue,
     * then removes them from the store.
     * If eValue and bitScore are null, all hits will be returned and removed from the store.
     * Otherwise the following will be returned or removed:
     * <ul>
     *     <li>All hits from the lowest evalue to the preceding evalue to the one specified</li>
     *     <li>All hits in the specified evalue from the highest bitscore to just greater than the bitscore specified</li>
     * </ul>
     *
     * <br/><br/>
     * In other words, any hit with evalue &lt; eValue, or with evalue == eValue and bitScore &gt; bitScore, will be removed/returned
     * @param lastHitToTake The most recently returned hit from a retrieval operation. If null all hits will be
     *                                   returned.
     * @return all remaining hits according to the rules above, sorted by evalue then by descending bitscore
     * @throws IOException if the hit file can't be read
     */
    public List<Pair<AbstractBlastHitDocument, String>> takeHits(@Nullable AbstractBlastHitDocument lastHitToTake) throws IOException {
        // A null last hit makes both keys null, which turns headMap into the whole map and skips
        // the bit-score step, so everything is taken.
        EValue eValue = lastHitToTake == null ? null : lastHitToTake.getEValue();
        Double bitScore = lastHitToTake == null ? null : lastHitToTake.getBitScore();

        // These are hits with a strictly lower e-value than the last hit.
        Map<EValue,NavigableMap<Double, List<Pair<Long, String>>>> hitsWithEvalueBelowThreshold = headMap(hits, eValue);
        List<Pair<AbstractBlastHitDocument, String>> result = new ArrayList<Pair<AbstractBlastHitDocument, String>>();

        List<Pair<Long, String>> records = hitsWithEvalueBelowThreshold.entrySet().stream()
                .flatMap(entry -> entry.getValue().entrySet().stream().flatMap(e -> e.getValue().stream()))
                .collect(Collectors.toList());

        // The keys are copied before removing, since the view is backed by hits and removing
        // through it while iterating would fail.
        new TreeMap<EValue, NavigableMap<Double, List<Pair<Long, String>>>>(hitsWithEvalueBelowThreshold).keySet().forEach(hits::remove); // clear all EValues below (but not including) specified
        if(eValue != null) {
            NavigableMap<Double, List<Pair<Long, String>>> hitsAtEValue = hits.get(eValue);
            if(hitsAtEValue != null) {
                // At the same e-value, only strictly higher bit scores are taken; the last hit's
                // own score stays stored.
                Map<Double, List<Pair<Long, String>>> hitsAtEValueAboveThreshold = tailMap(hitsAtEValue, bitScore);

                records.addAll(hitsAtEValueAboveThreshold.entrySet().stream()
                        .flatMap(entry -> entry.getValue().stream())
                        .collect(Collectors.toList()));
                // Removal goes through a copy for the same reason as above; an emptied e-value map
                // is left in hits.
                new TreeMap<Double, List<Pair<Long, String>>>(hitsAtEValueAboveThreshold).keySet().forEach(hitsAtEValue::remove);
            }
        }

        for(Pair<Long, String> next : records) {
            AbstractBlastHitDocument hit = (AbstractBlastHitDocument) readDocument(next.getItemA());

            result.add(new Pair<AbstractBlastHitDocument, String>(hit, next.getItemB()));
        }

        // Records are sorted by ascending e-value, then by descending bit score; ties keep their
        // read order because List.sort is stable.
        result.sort((o1, o2) -> {
            int result1 = o1.getItemA().getEValue().compareTo(o2.getItemA().getEValue());
            if (result1 != 0) {
                return result1;
            }
            result1 = o1.getItemA().getBitScore().compareTo(o2.getItemA().getBitScore());
            if (result1 != 0) {
                return result1 * -1;
            }

            return result1;
        });
        
        return result;
    }

    static<K extends Comparable<K>, V> Map<K, V> headMap(NavigableMap<K, V> map, @Nullable K toKey) {
        if(toKey == null) {
            return map;
        }

        // Guards subMap, which throws when its from-key is greater than its to-key; if toKey is
        // below every key, nothing is returned.
        if(!map.isEmpty() && map.firstKey().compareTo(toKey) <= 0) {
            return map.subMap(map.firstKey(), true, toKey, false);
        }
        return Collections.emptyMap();
    }

    static<K extends Comparable<K>, V> Map<K, V> tailMap(NavigableMap<K, V> map, @Nullable K fromKey) {
        if(fromKey == null) {
            return map;
        }

        // Same guard from the upper side: if fromKey is above every key, the result is empty.
        if(!map.isEmpty() && map.lastKey().compareTo(fromKey) >= 0) {
            return map.subMap(fromKey, false, map.lastKey(), true);
        }
        return Collections.emptyMap();
    }

}
