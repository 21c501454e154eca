/*
 * Holds the outcome of classifying query sequences against a database: a list of database matches
 * for each query, plus one best result per query, together with a taxonomy flag, an optional
 * query-name splitter and a taxonomic separator. toXML writes both result lists to a temporary
 * binary data file that starts with a format number, and attaches that file to the XML. Any URNs
 * met along the way are collected by a UrnWriter and stored as a separate "urns" element, in the
 * order they were written. fromXML reverses this with a UrnReader, so every read has to happen in
 * exactly the same order as the matching write. toHTML renders either a single-query table or a
 * pair of summary and best-hit tables.
 */
package com.nordedex.plugins.identifyOrganism;

import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectInputStream;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectOutputStream;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Results are added with addQueryResult and addBestResult, or loaded by fromXML, and the getters
 * hand out copies of the lists.
 */
public class IdentifyOrganismDocument extends AbstractPluginDocument {
    /**
     * Kept in insertion order, which is the order written to the data file and read back from it.
     */
    private List<QueryResult> queryResults = new ArrayList<QueryResult>();
    private List<BestResult> bestResults = new ArrayList<BestResult>();
    private boolean hasTaxonomy;
    /**
     * May be null; toXML then leaves the attribute out, and fromXML reads the missing attribute
     * back as null.
     */
    private String querySequenceNameSplitter;
    /**
     * Must be non-null before toXML, which calls getSeparator on it; fromXML falls back to
     * semicolon when the attribute is absent.
     */
    private ClassificationUtils.Separator taxonomicSeparator;

    /**
     * Written as the first int of the data file. fromXML rejects files below 3 or above this
     * value, and only format 4 carries a status byte per match.
     */
    private static final int FORMAT_VERSION = 4;

    /**
     * Leaves every field unset until fromXML restores them.
     */
    public IdentifyOrganismDocument() {
    }

    public IdentifyOrganismDocument(String name, String description, boolean hasTaxonomy,
                                    String querySequenceNameSplitter,
                                    ClassificationUtils.Separator taxonomicSeparator) {
        this.querySequenceNameSplitter = querySequenceNameSplitter;
        this.taxonomicSeparator = taxonomicSeparator;
        // setName and setDescription throw NullPointerException on null, so this constructor
        // rejects a null name or description.
        setName(name);
        setDescription(description);
        this.hasTaxonomy = hasTaxonomy;
    }

    public void setName(String name) {
        if (name == null) {
            throw new NullPointerException("name can't be null");
        }
        // Kept as a field value of the base document, which is where getName reads it back from.
        setFieldValue("name", name);
    }

    public void setDescription(String description) {
        if (description == null) {
            throw new NullPointerException("description can't be null");
        }
        setFieldValue("description", description);
    }

    public boolean hasTaxonomy() {
        return hasTaxonomy;
    }

    public String getQuerySequenceNameSplitter() {
        return querySequenceNameSplitter;
    }

    public ClassificationUtils.Separator getTaxonomicSeparator() {
        return taxonomicSeparator;
    }

    /**
     * @return the result for each query sequence
     */
    public List<QueryResult> getQueryResults() {
        // Returns a copy, so callers can't change the document's list, but the QueryResult objects
        // inside are shared.
        return new ArrayList<QueryResult>(queryResults);
    }

    /**
     * @return the best hit for each query sequence.
     */
    public List<BestResult> getBestResults() {
        return new ArrayList<BestResult>(bestResults);
    }

    @Override
    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType type) {
        // Takes the larger of 8.0 and the base class's answer, so the reported requirement is
        // never below 8.0.
        return Geneious.MajorVersion.max(new Geneious.MajorVersion[]{Geneious.MajorVersion.Version8_0, super.getVersionSupport(type)});
    }

    public void addBestResult(BestResult result) {
        bestResults.add(result);
    }

    public void addQueryResult(QueryResult result) {
        queryResults.add(result);
    }

    /**
     * Traffic-light status for a match; a null status is allowed and is serialized as its own
     * code.
     */
    public static enum ResultStatus {
        Green, Orange, Red;

        /**
         * Encodes the status as one byte: null is 0, Green 1, Orange 2, Red 3. read uses the same
         * table, so the two methods must change together.
         */
        public static void write(GeneiousObjectOutputStream out, ResultStatus resultStatus) throws IOException {
            final int status;
            if (resultStatus == Green) {
                status = 1;
            } else if (resultStatus == Orange) {
                status = 2;
            } else if (resultStatus == Red) {
                status = 3;
            } else if (resultStatus == null) {
                status = 0;
            } else {
                throw new IllegalArgumentException("invalid resultStatus: " + resultStatus);
            }
            out.writeByte(status);
        }

        public static ResultStatus read(GeneiousObjectInputStream in) throws IOException {
            // Any byte other than 0 to 3 falls through to the exception, including negative values
            // from the signed read.
            final int status = in.readByte();
            if (status == 0) {
                return null;
            } else if (status == 1) {
                return Green;
            } else if (status == 2) {
                return Orange;
            } else if (status == 3) {
                return Red;
            }
            throw new IllegalStateException("Invalid status: " + status);
        }
    }

    /**
     * Replays URNs from the "urns" element in stored order. Each readUrn call with a true flag
     * takes the next one, so the calls must mirror the earlier UrnWriter.writeUrn calls one for
     * one.
     */
    private static class UrnReader {
        List<URN> urns = new ArrayList<URN>();
        private int readIndex = 0;

        private UrnReader(Element urns) throws XMLSerializationException {
            // A missing element leaves an empty list. That fits toXML, which omits the element
            // only when no URN was written, so no true flag can then appear.
            if (urns != null) {
                this.urns = readUrns(urns);
            }
        }

        public URN readUrn(GeneiousObjectInputStream in) throws IOException {
            final boolean hasUrn = in.readBoolean();
            if (hasUrn) {
                // For example, flags true, false, true return the URNs at index 0, then null, then
                // index 1.
                return urns.get(readIndex++);
            }
            return null;
        }
    }

    /**
     * Writes a presence flag for each URN to the stream and keeps the non-null URNs in write
     * order, for the XML element.
     */
    private static class UrnWriter {
        List<URN> urns = new ArrayList<URN>();

        public void writeUrn(GeneiousObjectOutputStream out, URN urn) throws IOException {
            out.writeBoolean(urn != null);
            if (urn != null) {
                urns.add(urn);
            }
        }

        public void addUrnsToXml(Element parent, String name) {
            // Nothing is added when no URN was written, which UrnReader reads as an empty list.
            if (urns.size() > 0) {
                parent.addContent(IdentifyOrganismDocument.toXmlElement(name, urns));
            }
        }
    }

    /**
     * All hits for one query sequence, with a total count and optional URNs for the query and for
     * the document.
     */
    public static class QueryResult {
        private final List<DatabaseMatch> hits;
        private final int totalCount;
        private final String queryName;
        private URN queryUrn;
        private URN documentUrn;

        public QueryResult(List<DatabaseMatch> hits, int totalCount, String queryName, URN queryUrn, URN documentUrn) {
            if (queryName == null) {
                throw new NullPointerException("queryName can't be null");
            }
            this.totalCount = totalCount;
            this.queryName = queryName;
            // Copies the given hits, but getHits returns this internal list itself, not a copy.
            this.hits = new ArrayList<DatabaseMatch>(hits);
            this.queryUrn = queryUrn;
            this.documentUrn = documentUrn;
        }

        /**
         * Reads in write3 order: name, total count, query URN flag, document URN flag, hit count,
         * then each hit.
         */
        private QueryResult(GeneiousObjectInputStream in, UrnReader urnReader, int version) throws IOException {
            queryName = in.readUTF();
            totalCount = in.readInt();
            queryUrn = urnReader.readUrn(in);
            documentUrn = urnReader.readUrn(in);
            final int count = in.readInt();
            hits = new ArrayList<DatabaseMatch>(count);
            for (int i = 0; i < count; i++) {
                hits.add(new DatabaseMatch(in, urnReader, version));
            }
        }

        private void write3(GeneiousObjectOutputStream out, UrnWriter urnWriter) throws IOException {
            out.writeUTF(queryName);
            out.writeInt(totalCount);
            urnWriter.writeUrn(out, queryUrn);
            urnWriter.writeUrn(out, documentUrn);
            out.writeInt(hits.size());
            for (final DatabaseMatch hit : hits) {
                // Each hit is written with its status byte, which is the layout of format 4.
                hit.write4(out, urnWriter);
            }
        }

        public List<DatabaseMatch> getHits() {
            return hits;
        }

        public int getTotalCount() {
            return totalCount;
        }

        /**
         * The name of the query sequence in the document.
         *
         * @return The name of the query sequence in the document.
         */
        public String getQueryName() {
            return queryName;
        }

        public URN getQueryUrn() {
            return queryUrn;
        }

        public URN getDocumentUrn() {
            return documentUrn;
        }

    }

    /**
     * Turns the empty string and the two sentinel values into readable labels and returns any
     * other taxonomy unchanged. Matches store a null taxonomy as empty, so that case shows as no
     * match.
     */
    public static String toDisplayLabel(String taxonomy) {
        if (taxonomy.isEmpty()) {
            return "Unclassified (no match)";
        } else if (taxonomy.equals(UNCLASSIFIED_LOW_SIMILARITY)) {
            return "Unclassified (identity too low)";
        } else if (taxonomy.equals(UNCLASSIFIED_CONFLICTING_TAXONOMY)) {
            return "Unclassified (conflicting taxonomy)";
        }
        return taxonomy;
    }

    /**
     * Sentinel taxonomy values that toDisplayLabel recognises.
     */
    public static final String UNCLASSIFIED_CONFLICTING_TAXONOMY = "unclassified_due_to_conflicting_taxonomy";

    public static final String UNCLASSIFIED_LOW_SIMILARITY = "unclassified_due_to_low_similarity";

    /**
     * One database hit for a query, holding identity, overlap and locus counts; urn and status can
     * be set after construction.
     */
    public static class DatabaseMatch {
        private final String databaseSequenceName;
        private final String taxonomy;
        private final double identity;
        private final double overlap;
        private final int queryCount;
        private final int databaseCount;
        private final int sharedCount;
        private final String splitNamesMatched;
        private ResultStatus status;
        private URN urn;

        public DatabaseMatch(String databaseSequenceName, String taxonomy, double identity, double overlap,
                             int queryCount, int databaseCount, int sharedCount, String splitNamesMatched) {
            if (splitNamesMatched == null) {
                throw new NullPointerException("splitNamesMatched can't be null");
            }
            // The shared count may not exceed either side. For example, queryCount 2,
            // databaseCount 3 and sharedCount 3 throws here, before the name is checked.
            if ((sharedCount > queryCount || sharedCount > databaseCount)) {
                throw new IllegalArgumentException();
            }
            this.queryCount = queryCount;
            this.sharedCount = sharedCount;
            this.databaseCount = databaseCount;
            if (databaseSequenceName == null) {
                throw new NullPointerException("databaseSequenceName can't be null");
            }
            this.databaseSequenceName = databaseSequenceName;
            // A null taxonomy becomes the empty string, which toDisplayLabel shows as no match.
            this.taxonomy = taxonomy == null ? "" : taxonomy;
            this.identity = identity;
            this.overlap = overlap;
            this.splitNamesMatched = splitNamesMatched;
        }

        /**
         * Reads in write4 order. For format 3 files no status byte is read, so status stays null.
         */
        public DatabaseMatch(GeneiousObjectInputStream in, UrnReader urnReader, int version) throws IOException {
            databaseSequenceName = in.readUTF();
            taxonomy = in.readUTF();
            identity = in.readDouble();
            overlap = in.readDouble();
            queryCount = in.readInt();
            databaseCount = in.readInt();
            sharedCount = in.readInt();
            splitNamesMatched = in.readUTF();
            urn = urnReader.readUrn(in);
            if (version >= 4) {
                status = ResultStatus.read(in);
            }
        }

        /**
         * The field order here must match the stream constructor exactly.
         */
        private void write4(GeneiousObjectOutputStream out, UrnWriter urnWriter) throws IOException {
            out.writeUTF(databaseSequenceName);
            out.writeUTF(taxonomy);
            out.writeDouble(identity);
            out.writeDouble(overlap);
            out.writeInt(queryCount);
            out.writeInt(databaseCount);
            out.writeInt(sharedCount);
            out.writeUTF(splitNamesMatched);
            urnWriter.writeUrn(out, urn);
            ResultStatus.write(out, status);
        }

        public double getIdentity() {
            return identity;
        }

        public double getOverlap() {
            return overlap;
        }

        public String getDatabaseSequenceName() {
            return databaseSequenceName;
        }

        public String getTaxonomy() {
            return taxonomy;
        }

        public int getQueryCount() {
            return queryCount;
        }

        public int getDatabaseCount() {
            return databaseCount;
        }

        public int getSharedCount() {
            return sharedCount;
        }

        public String getSplitNamesMatched() {
            return splitNamesMatched;
        }

        /**
         * Package-private; the URN set here is written through UrnWriter when the document is
         * serialized.
         */
        void setUrn(URN urn) {
            this.urn = urn;
        }

        public URN getUrn() {
            return urn;
        }

        public void setStatus(ResultStatus status) {
            this.status = status;
        }

        public ResultStatus getStatus() {
            return status;
        }
    }

    /**
     * The best hit for one query. It carries no URN or status, so it is serialized without a
     * UrnWriter.
     */
    public static class BestResult {
        private final String queryName;
        private final String databaseSequenceName;
        private final String taxonomy;
        private final double overlapSimilarity;
        private final int queryCount;
        private final int databaseCount;
        private final int sharedCount;
        private final String splitNamesMatched;

        public BestResult(String queryName, String databaseSequenceName, String taxonomy,
                          double overlapSimilarity, int queryCount, int databaseCount, int sharedCount,
                          String splitNamesMatched) {
            if (splitNamesMatched == null) {
                throw new NullPointerException("splitNamesMatched can't be null");
            }
            this.splitNamesMatched = splitNamesMatched;
            // Same count rule as DatabaseMatch: shared may not exceed the query count or the
            // database count.
            if (sharedCount > queryCount || sharedCount > databaseCount) {
                throw new IllegalArgumentException();
            }
            this.queryCount = queryCount;
            this.sharedCount = sharedCount;
            this.databaseCount = databaseCount;
            if (queryName == null) {
                throw new NullPointerException("queryName can't be null");
            }
            if (databaseSequenceName == null) {
                throw new NullPointerException("databaseSequenceName can't be null");
            }
            this.queryName = queryName;
            this.databaseSequenceName = databaseSequenceName;
            this.taxonomy = taxonomy == null ? "" : taxonomy;
            this.overlapSimilarity = overlapSimilarity;
        }

        @Override
        public String toString() {
            return "BestResult{" +
                    "queryName='" + queryName + '\'' +
                    ", databaseSequenceName='" + databaseSequenceName + '\'' +
                    ", overlapSimilarity=" + overlapSimilarity +
                    '}';
        }

        /**
         * Reads in write2 order. There is no version check, so formats 3 and 4 share this layout.
         */
        private BestResult(GeneiousObjectInputStream in) throws IOException {
            queryName = in.readUTF();
            databaseSequenceName = in.readUTF();
            taxonomy = in.readUTF();
            overlapSimilarity = in.readDouble();
            queryCount = in.readInt();
            databaseCount = in.readInt();
            sharedCount = in.readInt();
            splitNamesMatched = in.readUTF();
        }

        private void write2(GeneiousObjectOutputStream out) throws IOException {
            out.writeUTF(queryName);
            out.writeUTF(databaseSequenceName);
            out.writeUTF(taxonomy);
            out.writeDouble(overlapSimilarity);
            out.writeInt(queryCount);
            out.writeInt(databaseCount);
            out.writeInt(sharedCount);
            out.writeUTF(splitNamesMatched);
        }

        public String getQueryName() {
            return queryName;
        }

        public String getDatabaseSequenceName() {
            return databaseSequenceName;
        }

        public String getTaxonomy() {
            return taxonomy;
        }

        public double getOverlapSimilarity() {
            return overlapSimilarity;
        }

        public int getQueryCount() {
            return queryCount;
        }

        public int getSharedCount() {
            return sharedCount;
        }

        public int getDatabaseCount() {
            return databaseCount;
        }

        public String getSplitNamesMatched() {
            return splitNamesMatched;
        }
    }


    /**
     * Adds an "identifyResults" element holding the settings as attributes, the attached data file
     * and, if needed, the URN list.
     */
    @Override
    public Element toXML(Geneious.MajorVersion majorVersion, ProgressListener progressListener) {
        Element rootElement = super.toXML(majorVersion, progressListener);
        Element dataElement = new Element("identifyResults");
        // Written only when true; fromXML treats a missing attribute as false.
        if (hasTaxonomy) {
            dataElement.setAttribute("hasTaxonomy", "true");
        }
        if (querySequenceNameSplitter != null) {
            dataElement.setAttribute("querySequenceNameSplitter", querySequenceNameSplitter);
        }
        // Stored as a one-character string, and fromXML reads back its first char.
        dataElement.setAttribute("taxonomicSeparator", taxonomicSeparator.getSeparator() + "");

        final File dataFile;
        try {
            dataFile = FileUtilities.createTempFile("IdentifyOrganismResults", ".dat", true);
            final FileOutputStream fos = new FileOutputStream(dataFile);
            final GeneiousObjectOutputStream out = new GeneiousObjectOutputStream(new BufferedOutputStream(fos), 100);
            // The format number comes first so fromXML can check it before reading anything else.
            out.writeInt(FORMAT_VERSION);
            UrnWriter urnWriter = new UrnWriter();
            try {
                // Best results are written before query results, and fromXML reads them in the
                // same order.
                out.writeInt(bestResults.size());
                for (final BestResult bestResult : bestResults) {
                    bestResult.write2(out);
                }

                out.writeInt(queryResults.size());
                for (final QueryResult hit : queryResults) {
                    hit.write3(out, urnWriter);
                }
            } finally {
                // Closing in finally flushes the buffered data before the file is attached, and
                // releases the file even if a write fails.
                out.close();
            }
            // Added after every query result is written, so it holds all collected URNs in write
            // order.
            urnWriter.addUrnsToXml(dataElement, "urns");
        } catch (IOException e) {
            // toXML declares no checked exception, so the IOException is wrapped twice and
            // rethrown unchecked.
            throw new RuntimeException(new XMLSerializationException(e));
        }
        DocumentUtilities.pluginDocumentFileDataToXml(dataElement, dataFile, false);
        rootElement.addContent(dataElement);
        return rootElement;
    }

    @Override
    public void fromXML(Element rootElement) throws XMLSerializationException {
        super.fromXML(rootElement);
        Element dataElement = rootElement.getChild("identifyResults");
        // Built before the stream is read; a missing "urns" child gives an empty list.
        UrnReader urnReader = new UrnReader(dataElement.getChild("urns"));
        hasTaxonomy = "true".equals(dataElement.getAttributeValue("hasTaxonomy"));
        querySequenceNameSplitter = dataElement.getAttributeValue("querySequenceNameSplitter");
        String separator = dataElement.getAttributeValue("taxonomicSeparator");
        // Documents without the attribute default to a semicolon separator.
        if (separator == null) {
            taxonomicSeparator = ClassificationUtils.Separator.semicolon;
        } else {
            taxonomicSeparator = ClassificationUtils.Separator.forSeparator(separator.charAt(0));
        }
        File dataFile = DocumentUtilities.pluginDocumentFileDataFromXml(dataElement, false, false);
        try {
            GeneiousObjectInputStream in = new GeneiousObjectInputStream(new BufferedInputStream(new FileInputStream(dataFile)));
            int version = in.readInt();
            // Together with the next check, only formats 3 and 4 get through: 0 or below is
            // corrupt, 1 and 2 are rejected, and above 4 is refused.
            if (version <= 0) {
                throw new XMLSerializationException(
                        "Corrupt data when reading version from data file"
                );
            }
            if (version < 3) {
                throw new XMLSerializationException(
                        "Can't read old format data file from development version");
            } else if (version > FORMAT_VERSION) {
                throw new RuntimeException("Can't read file from future version. Version=" + version);
            }

            // Best results first, in the order toXML wrote them.
            final int bestCount = in.readInt();
            for (int i = 0; i < bestCount; i++) {
                bestResults.add(new BestResult(in));
            }

            int total = in.readInt();
            for (int i = 0; i < total; i++) {
                // The version is passed down so that each match knows whether to read a status
                // byte.
                final QueryResult queryResult = new QueryResult(in, urnReader, version);
                queryResults.add(queryResult);
            }
        } catch (IOException e) {
            throw new XMLSerializationException(e);
        }
    }

    /**
     * Writes one "urn" child per URN and a "none" placeholder for null, so positions are kept;
     * readUrns turns any non-"urn" child back into null.
     */
    private static Element toXmlElement(String name, List<URN> urns) {
        Element element = new Element(name);
        for (URN urn : urns) {
            if (urn != null) {
                element.addContent(urn.toXML("urn"));
            } else {
                element.addContent(new Element("none"));
            }
        }
        return element;
    }

    /**
     * Returns null for a null element and turns a MalformedURNException into an
     * XMLSerializationException.
     */
    private static List<URN> readUrns(Element element) throws XMLSerializationException {
        List<URN> urns = null;
        if (element != null) {
            urns = new ArrayList<URN>();
            for (Element urnElement : (List<Element>) element.getChildren()) {
                if (urnElement.getName().equals("urn")) {
                    try {
                        urns.add(URN.fromXML(urnElement));
                    } catch (MalformedURNException e) {
                        throw new XMLSerializationException(e);
                    }
                } else {
                    urns.add(null);
                }
            }
        }
        return urns;
    }

    public String getName() {
        return (String) getFieldValue("name");
    }

    public String getDescription() {
        return (String) getFieldValue("description");
    }


    /**
     * With exactly one best result it renders a single-query table. Otherwise, including when
     * there are none, it renders a summary table followed by a best-hit table.
     */
    public String toHTML() {
        StringBuilder builder = new StringBuilder();

        // Passed as the width argument to every table's toHtml.
        final int maxIdentKeyWidth = 100;
        if (bestResults.size() == 1) {

            BestResult bestResult = bestResults.get(0);
            // With no query results stored, an empty placeholder named after the best result's
            // query is used, so the table can still be built.
            QueryResult results = queryResults.isEmpty() ? new QueryResult(Collections.<DatabaseMatch>emptyList(), 0, bestResult.getQueryName(), null, null) : queryResults.get(0);

            ResultsForSingleQueryTableModel resultsModel = new ResultsForSingleQueryTableModel(results, hasTaxonomy);
            builder.append(resultsModel.toHtml(false, maxIdentKeyWidth));



        } else {
            final SummaryTableModel resultsModel = new SummaryTableModel(bestResults);
            final BestResultsTableModel bestHitTableModel = new BestResultsTableModel(bestResults);
            builder.append(resultsModel.toHtml(true, maxIdentKeyWidth));
            builder.append(bestHitTableModel.toHtml(true, maxIdentKeyWidth));
        }
        return builder.toString();
    }
}
