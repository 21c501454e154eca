/*
 * Imports the molecules table of a Vector NTI database as sequence documents and then rebuilds the
 * lineage between them. parseRow turns each row into an amino-acid or nucleotide document.
 * importMolecule attaches features, qualifiers, the creation date and a comment note, adds the
 * document through the import callback and records its molecule ID and URN in documentUrns.
 * finishImport must run after every molecule has been imported: it reads VEMOLRELATIONS for each
 * recorded ID, resolves parent IDs through the same map, builds fragment operations and links a
 * "PointLigation" operation record between parents and child. Annotations that cannot be placed
 * and lineage that cannot be rebuilt are noted in messages, which getIgnoredNames returns.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.OperationRecordDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.DocumentBuilder;
import com.nordedex.plugins.pointligation.Fragment;
import com.nordedex.plugins.pointligation.LiteralFragment;
import com.nordedex.plugins.pointligation.NucleotideFragment;
import com.nordedex.plugins.pointligation.ProteinFragments;
import com.nordedex.plugins.pointligation.RestrictionFragment;
import com.nordedex.plugins.pointligation.TranslatedFragment;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.jdom.Element;

public class VEMoleculesTable extends SubDatabaseImporter<DefaultSequenceDocument> {
    /**
     * Maps each imported molecule ID to the URN of its added document, in import order;
     * importMolecule fills it and finishImport reads it both to list the children and to look up
     * their parents, so a parent that was never imported cannot be linked.
     */
    private final Map<Integer, URN> documentUrns = new LinkedHashMap<>();

    public VEMoleculesTable(WritableDatabaseService rootFolder, DatabaseConnection h2Connection, String tableName,
                     String niceName) throws DocumentImportException {
        super(rootFolder, h2Connection, tableName, niceName);
    }

    VEMoleculesTable(WritableDatabaseService rootFolder, DatabaseConnection h2Connection, String tableName, String niceName, VntiDatabaseImportCallback callback) throws DocumentImportException {
        super(rootFolder, h2Connection, tableName, niceName, callback);
    }


    /**
     * Parse the row in the database and return the sequence document built from that row
     *
     * @param row -  ensure there are no calls to row.next() in this method
     */
    @Override
    protected Pair<Integer, DefaultSequenceDocument> parseRow(ResultSet row) throws SQLException {
        // The ID is read outside the try, so a failure here propagates, while a failure on any
        // later column yields the ID paired with a null document.
        int id = row.getInt("VEMOLECULEID");
        try {
            String type = row.getString("TYPE");
            String sequenceString = row.getString("SEQUENCE");
            String sequenceName = row.getString("NAME");
            String description = row.getString("DESCRIPTION");
            boolean isCircular = row.getBoolean("ISCIRCULAR");
            DefaultSequenceDocument document;
            // The type is compared ignoring case: "Protein" gives an amino-acid document, "DNA" or
            // "RNA" a nucleotide one, and any other type returns the ID with a null document.
            if (type.equalsIgnoreCase("Protein")) {
                document = new DefaultAminoAcidSequence(sequenceName, sequenceString);
            } else if (type.equalsIgnoreCase("DNA") || type.equalsIgnoreCase("RNA")) {
                document = new DefaultNucleotideSequence(sequenceName, sequenceString);
            } else {
                return new Pair<>(id, null);
            }
            document.setCircular(isCircular);
            document.setDescription(description);

            return new Pair<Integer, DefaultSequenceDocument>(id, document);
        } catch (SQLException e) {
            return new Pair<Integer, DefaultSequenceDocument>(id, null);
        }
    }

    @Override
    protected void importMolecule(DefaultSequenceDocument sequence, VntiObjectRecord object, DocumentFileImporter.ImportCallback importCallback, ProgressListener progressListener) throws SQLException, DocumentImportException {
        // -1 marks a linear sequence; the index helpers and loadFeatures treat any size of zero or
        // less as "no wrapping".
        int sizeOfCircle = sequence.isCircular() ? sequence.getSequenceLength() : -1;

        // Gather the annotations for this sequence
        List<SequenceAnnotation> annotations = loadFeatures(object.id, connection, sizeOfCircle, object.name).stream()
                .filter(annotation -> minimumIndexOnCircle(annotation, sizeOfCircle) <= sequence.getSequenceLength() &&
                        maximumIndexOnCircle(annotation, sizeOfCircle) > 0) // Annotations could be entirely off the circular sequence
                .collect(Collectors.toList());

        // The created field is set only when the archive record has a creation date.
        if (object.createDate != null) {
            sequence.setFieldValue(DocumentField.CREATED_FIELD, object.createDate);
        }

        // Holds either a single "Comment" note built from the record's comment or an empty list.
        List notes;
        if (object.comment != null) {
            notes = Collections.singletonList(DocumentBuilder.createNote("Comment", object.comment));
        } else {
            notes = Collections.emptyList();
        }

        // addDocument returns the stored document, whose URN is kept so finishImport can later
        // attach lineage to it by molecule ID.
        AnnotatedPluginDocument document = importCallback.addDocument(DocumentBuilder.buildDocument(sequence, object.modifyDate, annotations, notes, Collections.emptyMap()), progressListener);
        documentUrns.put(object.id, document.getURN());
    }

    /**
     * Shifts each interval's start by whole circle lengths into 1..sizeOfCircle and returns the
     * smallest. On a circle of 100, start 0 becomes 100 and start -5 becomes 95. With no intervals
     * the result is Integer.MAX_VALUE, which the caller's filter rejects.
     */
    private int minimumIndexOnCircle(SequenceAnnotation annotation, int sizeOfCircle) {
        int min = Integer.MAX_VALUE;

        int numIntervals = annotation.getNumberOfIntervals();
        for (int i = 0; i < numIntervals; i++) {
            SequenceAnnotationInterval interval = annotation.getInterval(i);
            int start = interval.getMinimumIndex();

            // Adjust the annotation in to fall within the circular sequence
            while (sizeOfCircle > 0 && start > sizeOfCircle) {
                start -= sizeOfCircle;
            }
            while (sizeOfCircle > 0 && start <= 0) {
                start += sizeOfCircle;
            }

            if (start < min) {
                min = start;
            }
        }

        return min;
    }

    /**
     * Shifts start and stop by the same whole circle lengths, so the interval keeps its length,
     * and returns the largest shifted stop, which may exceed the circle size: on a circle of 100,
     * 190..210 becomes 90..110 and gives 110. With no intervals the result is Integer.MIN_VALUE,
     * which the filter rejects.
     */
    private int maximumIndexOnCircle(SequenceAnnotation annotation, int sizeOfCircle) {
        int max = Integer.MIN_VALUE;

        int numIntervals = annotation.getNumberOfIntervals();
        for (int i = 0; i < numIntervals; i++) {
            SequenceAnnotationInterval interval = annotation.getInterval(i);
            int start = interval.getMinimumIndex();
            int stop = interval.getMaximumIndex();

            // Adjust the annotation in to fall within the circular sequence
            while (sizeOfCircle > 0 && start > sizeOfCircle) {
                start -= sizeOfCircle;
                stop -= sizeOfCircle;
            }
            while (sizeOfCircle > 0 && start <= 0) {
                start += sizeOfCircle;
                stop += sizeOfCircle;
            }

            if (stop > max) {
                max = stop;
            }
        }

        return max;
    }

    /**
     * Builds one single-interval annotation per VEMOLFEATURES row for the molecule, running one
     * qualifier query per feature.
     */
    private List<SequenceAnnotation> loadFeatures(int moleculeId, DatabaseConnection connection, int circularSequenceSize, String sequenceName) throws SQLException {
        try (PreparedStatement featureStatement = connection.prepareStatement("SELECT * FROM VEMOLFEATURES WHERE MOLID=?")) {
            featureStatement.setInt(1, moleculeId);
            List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
            try (ResultSet featureRecords = featureStatement.executeQuery()) {
                while (featureRecords.next()) {
                    String typeName = translateTypeName(featureRecords.getString("TYPENAME"));

                    int featureId = featureRecords.getInt("FEATUREID");
                    List<SequenceAnnotationQualifier> qualifiers = new ArrayList<SequenceAnnotationQualifier>();
                    // Fills qualifiers and returns the feature's label, which is "" when there is
                    // no label qualifier.
                    String label = loadQualifiers(featureId, connection, qualifiers);

                    int from = featureRecords.getInt("STARTPOSITION");
                    int to = featureRecords.getInt("ENDPOSITION");
                    // An end before the start means the feature crosses the origin. On a circular
                    // sequence the end is moved past the length (circle 100, 90..10 becomes
                    // 90..110); on a linear one the feature is skipped and a message is recorded.
                    if (to < from) {
                        if (circularSequenceSize < 0) {
                            messages.add("Annotation '" + label + "' could not be imported onto sequence '" + sequenceName + "'");
                            continue;
                        }
                        to += circularSequenceSize;
                    }
                    //this feature is a point we don't know the strand orientation
                    SequenceAnnotationInterval.Direction strand;
                    // A feature with equal ends gets no direction; otherwise a STRAND of
                    // "NEGATIVE" in any case gives rightToLeft and any other value gives
                    // leftToRight.
                    if (from == to) {
                        strand = SequenceAnnotationInterval.Direction.none;
                    } else {
                        String strandString = featureRecords.getString("STRAND");
                        strand = strandString.equalsIgnoreCase("NEGATIVE") ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight;
                    }
                    SequenceAnnotation annotation = new SequenceAnnotation(label, typeName,
                            new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(from, to, strand)});
                    // Qualifiers are set only when at least one was loaded.
                    if (!qualifiers.isEmpty()) {
                        annotation.setQualifiers(qualifiers);
                    }
                    annotations.add(annotation);
                }
            }
            return annotations;
        }
    }

    /**
     * Returns the alias for a database type name, or the name itself when none is registered; the
     * lookup is case-sensitive, so only exactly "primer" becomes "primer_bind".
     */
    private static String translateTypeName(String typeInDatabase) {
        String returnValue = typeAliases.get(typeInDatabase);
        return returnValue != null ? returnValue : typeInDatabase;
    }

    private static final Map<String, String> typeAliases = new HashMap<String, String>();

    static {
        typeAliases.put("primer", "primer_bind");
    }

    /**
     * Collects notes about skipped annotations and lineage that failed; getIgnoredNames returns
     * this same list rather than a copy.
     */
    private final List<String> messages = new ArrayList<String>();

    @Override
    public List<String> getIgnoredNames() {
        return messages;
    }

    /**
     * Loads qualifiers from database, adding them to the supplied list
     *
     * @param featureId  - the ID of the feature to get qualifiers for
     * @param connection - the connection to the database to load qualifiers from
     * @param qualifiers - an empty list to add the qualifiers to
     * @return - the label for the feature (a.k.a. the feature name)
     * @throws SQLException
     */
    private String loadQualifiers(int featureId, DatabaseConnection connection, List<SequenceAnnotationQualifier> qualifiers) throws SQLException {
        // Stays "" unless a label qualifier is found; when several rows have the key "label", the
        // last one read wins.
        String label = "";
        try (PreparedStatement featureQualifiersStatement = connection.prepareStatement("SELECT * FROM VEMOLFEATUREQUALIFIERS WHERE FEATUREID=?")) {
            featureQualifiersStatement.setInt(1, featureId);
            try (ResultSet idRecords = featureQualifiersStatement.executeQuery()) {
                while (idRecords.next()) {
                    String key = idRecords.getString("KEY");
                    String value = idRecords.getString("VALUE");
                    if ("label".equalsIgnoreCase(key)) {
                        label = value;
                    } else if (!key.equals("vntifkey")) {
                        if (value.endsWith(".")) {
                            value = value.substring(0, value.length() - 1);
                        }
                        SequenceAnnotationQualifier annotationQualifier = new SequenceAnnotationQualifier(key, value);
                        qualifiers.add(annotationQualifier);
                    }
                }
            }
        }
        return label;
    }

    @Override
    public void finishImport(ProgressListener progressListener) throws DocumentImportException {
        // Gives one subtask to each recorded document; the statement below is prepared once and
        // re-bound for every child ID.
        CompositeProgressListener overallProgress = new CompositeProgressListener(progressListener, documentUrns.size());
        overallProgress.beginSubtask();
        try (PreparedStatement parentMoleculeStatement = connection.prepareStatement("SELECT * FROM VEMOLRELATIONS WHERE OBJECTMOLID = ?")) {
            for (int id : documentUrns.keySet()) {
                URN objectDocumentUrn = documentUrns.get(id);

                //1. Get list of parent documents and create inputParentUrns list
                parentMoleculeStatement.setInt(1, id);
                List<LineageEntry> lineageEntries = new ArrayList<>();
                List<URN> inputParentUrns = new ArrayList<>();
                List<Fragment> operations = new NullIgnoringList<>();
                try (ResultSet parentMoleculeResultSet = parentMoleculeStatement.executeQuery()) {
                    boolean failures = false;
                    // Each relation row whose child is this molecule becomes a LineageEntry. A
                    // null entry (parent not imported) stops the scan, records a message and skips
                    // this child entirely, while an exception from fromResultSet aborts the whole
                    // lineage pass through the catch at the end.
                    while(parentMoleculeResultSet.next()) {
                        LineageEntry lineageEntry = LineageEntry.fromResultSet(parentMoleculeResultSet, documentUrns, objectDocumentUrn);
                        if(lineageEntry != null) {
                            lineageEntries.add(lineageEntry);
                        } else {
                            failures = true;
                            break;
                        }
                    }

                    if(failures) {
                        AnnotatedPluginDocument childDocument = DocumentUtilities.getDocumentByURN(objectDocumentUrn);
                        messages.add("Failed to recreate lineage for " + childDocument.getName() + ". Parent document was not in the database.");
                        continue;
                    }
                }

                //2. Create the remaining parts of the op XML

                int childPosStart = 1;
                boolean smallPartlySelected = false;
                int offset = 0;

                // Only molecules with at least one relation get an operation record;
                // loadingProgress splits their work into building the operations and linking them.
                if(!lineageEntries.isEmpty()) {
                    CompositeProgressListener loadingProgress = new CompositeProgressListener(overallProgress, 2);
                    loadingProgress.beginSubtask();

                    AnnotatedPluginDocument childDocument = DocumentUtilities.getDocumentByURN(objectDocumentUrn);
                    // The child was added by importMolecule, so failing to fetch it by URN ends
                    // the import with an exception.
                    if(childDocument == null) {
                        throw new DocumentImportException("Couldn't retrieve newly-added document to add lineage");
                    }
                    SequenceDocument childSequence = (SequenceDocument)childDocument.getDocument();


                    //intervals must be sorted in the order of the child sequence
                    lineageEntries.sort(Comparator.comparingInt(o -> o.childInterval.getMinimumIndex()));

                    for(LineageEntry lineageEntry : lineageEntries) {

                        SequenceAnnotationInterval childInterval = lineageEntry.childInterval;
                        SequenceAnnotationInterval parentInterval = lineageEntry.parentInterval;

                        // Picks the fragment kind from the entry's analysis type, and
                        // operations.size() is passed as the next fragment's number so numbering
                        // runs on from earlier entries. ReverseComplement reverses the parent
                        // interval, Translation uses the entry's genetic code as stored,
                        // RestrictionCloning carries the stripped left and right sites, and
                        // Extraction and Unknown fall to the default, which chooses by the child's
                        // alphabet.
                        switch (lineageEntry.analysisType) {
                            case ReverseComplement:
                                operations.addAll(buildFragmentOps(parentInterval, lineageEntry.parentUrn, childSequence, childInterval, true, lineageEntries.size(), operations.size()));
                                break;
                            case Translation:
                                List<SequenceAnnotationInterval> intervals = Collections.singletonList(parentInterval);
                                operations.add(new TranslatedFragment(operations.size(),
                                        lineageEntry.parentUrn, -1, intervals, lineageEntry.geneticCode, 0,
                                        true, true));
                                break;
                            case RestrictionCloning:
                                operations.add(new RestrictionFragment(operations.size(),
                                        lineageEntry.parentUrn, -1, true,
                                        lineageEntry.leftSite, lineageEntry.rightSite, parentInterval));
                                break;
                            default:
                                if (SequenceUtilities.getAlphabet(childSequence).equals(SequenceDocument.Alphabet.NUCLEOTIDE)) {
                                    operations.addAll(buildFragmentOps(parentInterval, lineageEntry.parentUrn, childSequence, childInterval, false, lineageEntries.size(), operations.size()));
                                } else {
                                    operations.add(buildSingleOp(parentInterval, lineageEntry.parentUrn, lineageEntry.geneticCode, operations.size()));
                                }
                                break;
                        }

                        // One parent URN is added per entry, so a parent used for two regions
                        // appears twice in the inputs.
                        inputParentUrns.add(lineageEntry.parentUrn);

                        //bump up the fragment position start
                        MutableBoolean smallPartlySelectedOutput = new MutableBoolean(false);
                        // The returned end becomes the start of the next fragment. At most one
                        // entry may be flagged by calculateFragmentEnd; a second flagged entry
                        // throws IllegalStateException.
                        int childPosEnd = LineageUtilities.calculateFragmentEnd(childPosStart, childInterval.getFrom(), childInterval.getTo(), parentInterval.getLength(), offset, smallPartlySelectedOutput);
                        if(smallPartlySelectedOutput.getValue()) {
                            if(smallPartlySelected) {
                                throw new IllegalStateException("Assumed that only one sequence could have from > to - this is wrong.");
                            }
                            smallPartlySelected = true;
                        }

                        //accumulate the lengths of the parent fragments used so far
                        offset += parentInterval.getLength();
                        childPosStart = childPosEnd;
                    }

                    // After the loop childPosStart holds the end returned for the last fragment,
                    // and that value is passed both to the fragments element and to the operation
                    // element.
                    Element fragmentOperationElement = LineageUtilities.createOperationElement(objectDocumentUrn, operations,
                            LineageUtilities.createFragmentsElement(ArchiveXmlBuilder.createFragments(objectDocumentUrn, operations, childPosStart)), childPosStart);

                    // The record takes the parent URNs as inputs and the child's creation time as
                    // its timestamp, and the child is then registered as its output before
                    // linking.
                    OperationRecordDocument fragmentOperationRecord = new OperationRecordDocument(inputParentUrns, Collections.emptyList(), "PointLigation", childDocument.getCreationDate().getTime(), fragmentOperationElement);
                    fragmentOperationRecord.addOutputDocument(objectDocumentUrn);
                    try {
                        loadingProgress.beginNextSubtask();
                        fragmentOperationRecord.linkDocumentsInDatabase(loadingProgress);
                    } catch (IllegalStateException e) {
                        // An IllegalStateException raised while linking is passed to wrapException
                        // and the result is rethrown, so it leaves finishImport through the
                        // method's declared exception type.
                        throw wrapException(e);
                    }
                }

                // The guard stops the listener from advancing past its last subtask after the
                // final document.
                if(overallProgress.hasNextSubtask()) {
                    overallProgress.beginNextSubtask();
                }
            }
        } catch (SQLException | DocumentOperationException e) {
            throw new DocumentImportException("Failed to import lineage", e);
        }
    }

    /**
     * Returns a NucleotideFragment for the parent region, numbered consecutively from
     * firstFragmentId. When this is the child's only relation, literal fragments are also added
     * for the child residues outside the child interval: for a child of length 100 and interval
     * 11..90, the 5' literal holds residues 1–10 (chars 0..9) and the 3' literal residues 91–100
     * (chars 90..99).
     */
    private List<Fragment> buildFragmentOps(SequenceAnnotationInterval parentInterval, URN parentUrn, SequenceDocument childSequence, SequenceAnnotationInterval childInterval, boolean isReversed, int numFragments, int firstFragmentId) throws DocumentOperationException {
        if(isReversed) {
            parentInterval = parentInterval.getReverse();
        }
        int fragmentPosNum = firstFragmentId;
        List<Fragment> operations = new ArrayList<>();
        if(numFragments == 1 && childInterval.getMinimumIndex() > 1) {
            String fivePrimeSequence = childSequence.getCharSequence().subSequence(0, childInterval.getMinimumIndex() - 1).toString();
            operations.add(new LiteralFragment(fragmentPosNum++, fivePrimeSequence));
        }
        operations.add(new NucleotideFragment(fragmentPosNum++, parentUrn, -1, parentInterval, true, false, false));
        if(numFragments == 1 && childInterval.getMaximumIndex() < childSequence.getSequenceLength()) {
            String threePrimeSequence = childSequence.getCharSequence().subSequence(childInterval.getMaximumIndex(), childSequence.getSequenceLength()).toString();
            operations.add(new LiteralFragment(fragmentPosNum, threePrimeSequence));
        }
        return operations;
    }

    /**
     * A protein parent gives a protein region fragment; any other known alphabet gives a
     * translated fragment using the entry's genetic code, or the default code when the entry has
     * none. A parent whose alphabet cannot be determined throws.
     */
    private Fragment buildSingleOp(SequenceAnnotationInterval parentInterval, URN parentUrn, GeneticCode geneticCode, int opNumber) throws DocumentOperationException {
        AnnotatedPluginDocument parent = DocumentUtilities.getDocumentByURN(parentUrn);
        SequenceDocument.Alphabet alphabet = SequenceUtilities.getAlphabet(new AnnotatedPluginDocument[]{parent});
        if(alphabet == null) {
            throw new DocumentOperationException("Failed to reconstruct lineage: Couldn't identify alphabet for document " + parent.getName());
        }
        if(alphabet.equals(SequenceDocument.Alphabet.PROTEIN)) {
            return new ProteinFragments.Region(opNumber, parentUrn, -1, Collections.singletonList(parentInterval), true, false, false);
        }
        return new TranslatedFragment(opNumber, parentUrn, -1, Collections.singletonList(parentInterval), geneticCode == null ? GeneticCode.getDefaultGeneticCode() : geneticCode, 0, true, true);
    }

    @Override
    protected double getImportWeight() {
        return 0.1;
    }


    /**
     * Gets rid of all text at index and after index of left parenthesis '(' in string is '(' at all. returns string with all text before leftParenthesisIndex
     * @param value the string to manipulate
     * @return the string before the index of '(' in string
     */
    private static String stripParenthetical(String value) {
        if(value != null) {
            int indexOfLeftParenthesis = value.indexOf('(');
            if(indexOfLeftParenthesis >= 0) {
                value = value.substring(0, indexOfLeftParenthesis);
            }
        }
        return value;
    }

    /**
     * Contains the information about a lineage operation from an entry in the VEMOLRELATIONS VNTI table
     */
    private static class LineageEntry {
        private final SequenceAnnotationInterval parentInterval;
        private final SequenceAnnotationInterval childInterval;
        private final String leftSite;
        private final String rightSite;
        private final URN parentUrn;
        private final URN childUrn;
        private AnalysisType analysisType;
        private GeneticCode geneticCode;

        private LineageEntry(URN parentUrn, SequenceAnnotationInterval parentInterval, URN childUrn, SequenceAnnotationInterval childInterval, AnalysisType analysisType,
                             @Nullable String leftSite, @Nullable String rightSite, @Nullable GeneticCode geneticCode) {
            this.parentUrn = parentUrn;
            this.parentInterval = parentInterval;
            this.childUrn = childUrn;
            this.childInterval = childInterval;
            this.analysisType = analysisType;
            this.leftSite = leftSite;
            this.rightSite = rightSite;
            this.geneticCode = geneticCode;
        }

        /**
         * Standard codes are listed before custom ones, so findGeneticCode returns the first code
         * whose name or description matches ignoring case, preferring a standard code over a
         * custom one with the same name, and null if none matches.
         */
        private final static List<GeneticCode> geneticCodes = new ArrayList<GeneticCode>(GeneticCode.getStandardGeneticCodes());
        static {
            geneticCodes.addAll(GeneticCode.getCustomGeneticCodes());
        }
        private static GeneticCode findGeneticCode(String geneticCodeName) {
            for(GeneticCode geneticCode : geneticCodes) {
                if(geneticCode.getName().equalsIgnoreCase(geneticCodeName) ||
                        geneticCode.getDescription().equalsIgnoreCase(geneticCodeName)) {
                    return geneticCode;
                }
            }
            return null;
        }

        /**
         * Reads the contents of the given {@link ResultSet} and returns an object representing a lineage operation, or null if the parent molecule was not imported.
         *
         * @param resultSet the result set to parse the fields of
         * @param documentUrns map of table IDs to URNs - this is used to link the ID in the table to the URN of the document that was imported
         * @param childUrn URN of the child sequence in this lineage
         * @return an object representing a lineage operation with details about the parent sequence that was used to create this new value, or null if the parent molecule was not imported.
         * @throws SQLException
         * @throws DocumentOperationException if the relationship type or genetic code is unknown
         */
        static LineageEntry fromResultSet(ResultSet resultSet, Map<Integer, URN> documentUrns, URN childUrn) throws SQLException, DocumentOperationException {

            // The parent is resolved first: a parent ID missing from documentUrns logs a warning
            // and returns null, which finishImport treats as a failed lineage rather than an
            // error.
            int subjectMolId = resultSet.getInt("SUBJECTMOLID");

            URN parentUrn = documentUrns.get(subjectMolId);
            if(parentUrn == null) {
                com.nordedex.geneious.common.logging.Log.warning("Failed to link parent with ID " + subjectMolId + " to descendant with ID " + resultSet.getInt("OBJECTMOLID"));
                return null;
            }

            String relationship = resultSet.getString("RELATION");
            // Only the relation "IsParentOf" (any case) is accepted; any other value throws and
            // aborts the lineage import.
            if(!"IsParentOf".equalsIgnoreCase(relationship)) {
                throw new DocumentOperationException("Failed to recreate lineage. Unknown relationship type:" + relationship);
            }

            int parentStart = resultSet.getInt("PARENTSTARTPOSITION");
            int parentStop = resultSet.getInt("PARENTSTOPPOSITION");
            // The parent positions are resolved against the parent document through
            // LineageUtilities, while the child positions are used exactly as stored.
            SequenceAnnotationInterval parentRegionUsed = LineageUtilities.resolveParentInterval(parentUrn, new SequenceAnnotationInterval(parentStart, parentStop));

            int childStart = resultSet.getInt("CHILDSTARTPOSITION");
            int childStop = resultSet.getInt("CHILDSTOPPOSITION");
            SequenceAnnotationInterval childRegionUsed = new SequenceAnnotationInterval(childStart, childStop);

            String leftRestrictionSite = stripParenthetical(resultSet.getString("LEFTRESTRICTIONSITE"));
            String rightRestrictionSite = stripParenthetical(resultSet.getString("RIGHTRESTRICTIONSITE"));

            // The integer code maps through AnalysisType.getAnalysisType, so unlisted codes become
            // Unknown and are handled like an extraction by finishImport.
            AnalysisType analysisType = AnalysisType.getAnalysisType(resultSet.getInt("ANALYSISTYPE"));

            String geneticCodeName = resultSet.getString("GENETICCODE");
            GeneticCode geneticCode = null;
            // A missing genetic code stays null; a code name that matches no known code throws
            // instead.
            if(geneticCodeName != null) {
                geneticCode = findGeneticCode(geneticCodeName);
                if(geneticCode == null) {
                    throw new DocumentOperationException("Unknown genetic code: " + geneticCodeName);
                }
            }

            return new LineageEntry(parentUrn, parentRegionUsed, childUrn, childRegionUsed, analysisType, leftRestrictionSite, rightRestrictionSite, geneticCode);
        }
    }

    enum AnalysisType {
        Extraction,
        ReverseComplement,
        RestrictionCloning,
        Translation,
        Unknown;

        /**
         * Maps -1 to ReverseComplement, 1 to Extraction, 2 to RestrictionCloning and 8 to
         * Translation; every other value gives Unknown.
         */
        static AnalysisType getAnalysisType(int value) {
            switch(value) {
                case -1:
                    return ReverseComplement;
                case 1:
                    return Extraction;
                case 2:
                    return RestrictionCloning;
                case 8:
                    return Translation;
                default:
                    return Unknown;
            }
        }
    }
}
