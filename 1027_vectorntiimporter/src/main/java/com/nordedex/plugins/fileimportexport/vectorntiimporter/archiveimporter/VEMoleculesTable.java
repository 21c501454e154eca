/*
 * Reads the molecule rows of an H2 copy of a Vector NTI database into sequence documents, then
 * rebuilds parent/child lineage between them as point-ligation operation records. readDocument
 * turns each row into a nucleotide or protein document. importDocument adds that row's features
 * from VEMOLFEATURES and their qualifiers, hands the document to the import callback and records
 * the resulting URN against the molecule id. importLineage only walks that id-to-URN map, so only
 * molecules already passed through importDocument get lineage. It reads VEMOLRELATIONS for each
 * child and converts every relation into ligation parts. Skipped annotations and parents that
 * could not be found are collected as warning strings.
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
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiFileUtils;
import com.nordedex.plugins.pointligation.BluntLigation;
import com.nordedex.plugins.pointligation.GeneticCodeLigation;
import com.nordedex.plugins.pointligation.Ligation;
import com.nordedex.plugins.pointligation.LigationChecker;
import com.nordedex.plugins.pointligation.LigationPartFactory;
import com.nordedex.plugins.pointligation.SequenceFragment;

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

public class VEMoleculesTable extends DatabaseTable<DefaultSequenceDocument> {

    /**
     * Molecule id to the URN of the document added for it, filled by importDocument. Insertion
     * order is kept, so importLineage visits children in import order. LineageLink.read also looks
     * parents up here, so a parent that was never imported yields no link.
     */
    private final Map<Integer, URN> urnsByMoleculeId = new LinkedHashMap<Integer, URN>();

    public VEMoleculesTable(WritableDatabaseService importLocation, DatabaseConnection h2Connection, String tableName, String tableDescription) throws DocumentImportException {
        super(importLocation, h2Connection, tableName, tableDescription);
    }

    VEMoleculesTable(WritableDatabaseService importLocation, DatabaseConnection h2Connection, String tableName, String tableDescription, VntiDatabaseImportCallback importCallback) throws DocumentImportException {
        super(importLocation, h2Connection, tableName, tableDescription, importCallback);
    }

    @Override
    protected Pair<Integer, DefaultSequenceDocument> readDocument(ResultSet resultSet) throws SQLException {
        // The id is read outside the try so that a failure reading any other column still returns
        // this id, paired with a null document, instead of throwing.
        int moleculeId = resultSet.getInt("VEMOLECULEID");
        try {
            String type = resultSet.getString("TYPE");
            String sequence = resultSet.getString("SEQUENCE");
            String name = resultSet.getString("NAME");
            String description = resultSet.getString("DESCRIPTION");
            boolean isCircular = resultSet.getBoolean("ISCIRCULAR");
            DefaultSequenceDocument document;
            // DNA and RNA both become nucleotide documents, compared ignoring case; any other TYPE
            // gives a null document for this id.
            if(type.equalsIgnoreCase("DNA") || type.equalsIgnoreCase("RNA")) {
                document = new DefaultNucleotideSequence(name, sequence);
            }
            else if(type.equalsIgnoreCase("Protein")) {
                document = new DefaultAminoAcidSequence(name, sequence);
            }
            else {
                return new Pair<Integer, DefaultSequenceDocument>(moleculeId, null);
            }
            // Circularity must be set here because importDocument reads it to decide whether
            // feature positions wrap.
            document.setCircular(isCircular);
            document.setDescription(description);
            return new Pair<Integer, DefaultSequenceDocument>(moleculeId, document);
        } catch (SQLException e) {
            return new Pair<Integer, DefaultSequenceDocument>(moleculeId, null);
        }
    }

    @Override
    protected void importDocument(DefaultSequenceDocument document, MoleculeRecord molRecord, DocumentFileImporter.ImportCallback callback, ProgressListener progressListener) throws SQLException, DocumentImportException {
        // -1 marks a linear sequence for loadFeatures and both index helpers; for a circular
        // sequence its length is used to wrap positions.
        int sequenceLengthIfCircular = document.isCircular() ? document.getSequenceLength() : -1;
        // Keeps only annotations that overlap 1..length once wrapped. On a circular 100-residue
        // sequence an interval 105..110 wraps to 5..10 and is kept; on a linear one its min of 105
        // exceeds 100, so it is dropped. Annotations whose max ends at or before 0 are dropped
        // too.
        List<SequenceAnnotation> annotations = loadFeatures(molRecord.moleculeId, databaseConnection, sequenceLengthIfCircular, molRecord.name).stream()
            .filter(a -> getWrappedMinIndex(a, sequenceLengthIfCircular) <= document.getSequenceLength() && getWrappedMaxIndex(a, sequenceLengthIfCircular) > 0)
            .collect(Collectors.toList());

        if(molRecord.creationDate != null) {
            document.setFieldValue(DocumentField.CREATED_FIELD, molRecord.creationDate);
        }

        List<DocumentField> fields;
        // A Comment field is added only when the molecule record carries a comment.
        if(molRecord.comment != null) {
            fields = Collections.singletonList(
                    VectorNtiFileUtils.createField("Comment", molRecord.comment));
        } else {
            fields = Collections.emptyList();
        }
        // The returned document's URN, not the input's, is what gets stored for lineage lookups.
        AnnotatedPluginDocument result = callback.addDocument(
                VectorNtiFileUtils.createDocument(document,
                        molRecord.properties, annotations,
                        fields, Collections.emptyMap()),
                progressListener);
        urnsByMoleculeId.put(molRecord.moleculeId, result.getURN());
    }

    /**
     * For circular sequences we need to take into account that the annotations may wrap around or have a
     * wrapping intervals (i.e. from > to)
     * @param annotation The annotation to get the min index of
     * @param sequenceLengthIfCircular -1 if linear sequence, otherwise the length of the sequence.
     * @return The min index of the annotation
     */
    private int getWrappedMinIndex(SequenceAnnotation annotation, int sequenceLengthIfCircular) {
        // Starting at MAX_VALUE means an annotation with no intervals returns MAX_VALUE and so
        // fails the <= length check in importDocument's filter.
        int result = Integer.MAX_VALUE;
        for(int i = 0, intervalsSize = annotation.getNumberOfIntervals(); i < intervalsSize; i++) {
            int index = annotation.getInterval(i).getMinimumIndex();
            // Shifts the index by whole sequence lengths into 1..length: with length 100, index
            // 250 becomes 50 and index -20 becomes 80. For linear sequences the length is -1, so
            // both loops are skipped.
            while(sequenceLengthIfCircular > 0 && index > sequenceLengthIfCircular) {
                index -= sequenceLengthIfCircular;
            }
            while(sequenceLengthIfCircular > 0 && index <= 0) {
                index += sequenceLengthIfCircular;
            }
            if(index < result) {
                result = index;
            }
        }
        return result;

    }

    private int getWrappedMaxIndex(SequenceAnnotation annotation, int sequenceLengthIfCircular) {
        // Starting at MIN_VALUE means an annotation with no intervals fails the > 0 check in the
        // filter.
        int result = Integer.MIN_VALUE;
        for(int i = 0,intervalsSize = annotation.getNumberOfIntervals(); i < intervalsSize; i++) {
            SequenceAnnotationInterval interval = annotation.getInterval(i);
            int maxIndex = interval.getMaximumIndex();
            int minIndex = interval.getMinimumIndex();
            // The min is shifted into 1..length and the max moves by the same amount, so the span
            // is kept. An interval that runs past the origin can therefore end above the length:
            // with length 100, 195..210 becomes 95..110.
            while(sequenceLengthIfCircular > 0 && minIndex > sequenceLengthIfCircular) {
                minIndex -= sequenceLengthIfCircular;
                maxIndex -= sequenceLengthIfCircular;
            }
            while(sequenceLengthIfCircular > 0 && minIndex <= 0) {
                minIndex += sequenceLengthIfCircular;
                maxIndex += sequenceLengthIfCircular;
            }
            if(maxIndex > result) {
                result = maxIndex;
            }
        }
        return result;
    }

    private List<SequenceAnnotation> loadFeatures(int molId, DatabaseConnection h2Connection, int sequenceLengthIfCircular, String sequenceName) throws SQLException {
        // Each feature row becomes a single-interval annotation, labelled and qualified from
        // loadQualifiers.
        try(PreparedStatement statement = h2Connection.prepareStatement("SELECT * FROM VEMOLFEATURES WHERE MOLID=?")) {
            statement.setInt(1, molId);
            List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
            try(ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    String featureName = mapTypeName(resultSet.getString("TYPENAME"));
                    int featureId = resultSet.getInt("FEATUREID");

                    List<SequenceAnnotationQualifier> qualifiers = new ArrayList<SequenceAnnotationQualifier>();
                    String label = loadQualifiers(featureId, h2Connection, qualifiers);
                    int startPosition = resultSet.getInt("STARTPOSITION");
                    int endPosition = resultSet.getInt("ENDPOSITION");
                    // An end before the start is read as wrapping through the origin. On a
                    // circular sequence the length is added, so start 90 and end 10 on a
                    // 100-residue sequence become 90..110. On a linear sequence nothing is added,
                    // the end stays below the start, and the feature is logged, warned about and
                    // skipped.
                    if (endPosition < startPosition) {
                        int origEndPos = endPosition;
                        if (sequenceLengthIfCircular >= 0) {
                            endPosition += sequenceLengthIfCircular;
                        }
                        if (endPosition < startPosition) {
                            Logs.info("Skipping VNTI annotation " + label + " on " + (sequenceLengthIfCircular >= 0 ? "circular" : "linear") + " sequence "
                                + sequenceName + " STARTPOSITION=" + startPosition + " ENDPOSITION=" + origEndPos
                                + " sequenceLengthIfCircular=" + sequenceLengthIfCircular);
                            warnings.add("Annotation '" + label + "' could not be imported onto sequence '" + sequenceName + "'");
                            continue;
                        }
                    }

                    SequenceAnnotationInterval.Direction direction;
                    // A single-position feature gets no direction. Otherwise a STRAND of NEGATIVE,
                    // ignoring case, means right to left, and any other value means left to right.
                    if(startPosition == endPosition) {
                        direction = SequenceAnnotationInterval.Direction.none;
                    }
                    else {
                        direction = resultSet.getString("STRAND").equalsIgnoreCase("NEGATIVE") ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight;
                    }
                    SequenceAnnotation annotation = new SequenceAnnotation(label, featureName,
                            new SequenceAnnotationInterval(startPosition, endPosition, direction));
                    // Qualifiers are attached only when there is at least one.
                    if(!qualifiers.isEmpty()) {
                        annotation.setQualifiers(qualifiers);
                    }
                    annotations.add(annotation);
                }
            }
            return annotations;
        }
    }

    /**
     * Maps stored feature type names to the names used for annotations; mapTypeName passes types
     * without an entry through unchanged.
     */
    private static final Map<String, String> typeAliases = new HashMap<String, String>();

    static {
        typeAliases.put("primer", "primer_bind");
    }

    private static String mapTypeName(String type) {
        String alias = typeAliases.get(type);
        return alias == null ? type : alias;
    }
    /**
     * Holds messages for features skipped in loadFeatures and for children whose lineage could not
     * be rebuilt; getWarnings returns this list itself.
     */
    private final List<String> warnings = new ArrayList<String>();

    @Override
    public List<String> getWarnings() {
        return warnings;
    }

    /**
     * A key equal to label, ignoring case, supplies the returned label; the last such row wins,
     * and the label is empty if there is none. The key vntifkey is dropped. Every other pair is
     * added to the caller's list with one trailing period removed, so 'promoter.' becomes
     * 'promoter'.
     */
    private String loadQualifiers(int featureId, DatabaseConnection con, List<SequenceAnnotationQualifier> qualifiers) throws SQLException {
        String label = "";
        try(PreparedStatement qualifierStatement = con.prepareStatement("SELECT * FROM VEMOLFEATUREQUALIFIERS WHERE FEATUREID=?")) {
            qualifierStatement.setInt(1, featureId);
            try(ResultSet qualifierResultSet = qualifierStatement.executeQuery()) {
                while (qualifierResultSet.next()) {
                    String key = qualifierResultSet.getString("KEY");
                    String value = qualifierResultSet.getString("VALUE");
                    if ("label".equalsIgnoreCase(key)) {
                        label = value;
                    } else if (!key.equals("vntifkey")) {
                        if(value.endsWith(".")) {
                            value = value.substring(0, value.length() - 1);
                        }
                        qualifiers.add(new SequenceAnnotationQualifier(key, value));
                    }
                }
            }
        }
        return label;
    }

    /**
     * Kinds of derivation stored in a relation's ANALYSISTYPE column. Any number not matched in
     * getAnalysisType becomes Unknown, which importLineage handles in its default branch.
     */
    enum AnalysisType {
        Extraction,
        ReverseComplement,
        RestrictionCloning,
        Translation,
        Unknown;

        static AnalysisType getAnalysisType(int analysisType) {
            switch (analysisType) {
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

    @Override
    public void importLineage(ProgressListener parentProgress) throws DocumentImportException {
        // One subtask per imported molecule. The next one is begun only while hasNextSubtask
        // holds, so the last molecule does not overrun the count.
        CompositeProgressListener progressListener = new CompositeProgressListener(parentProgress, urnsByMoleculeId.size());
        progressListener.beginSubtask();
        // One prepared statement is reused, rebinding the child molecule id on each pass.
        try(PreparedStatement statement = databaseConnection.prepareStatement("SELECT * FROM VEMOLRELATIONS WHERE OBJECTMOLID = ?")) {
            for (int objectMolId : urnsByMoleculeId.keySet()) {
                URN objectUrn = urnsByMoleculeId.get(objectMolId);
                statement.setInt(1, objectMolId);
                List<LineageLink> lineages = new ArrayList<LineageLink>();
                List<URN> ingredients = new ArrayList<URN>();
                List<Ligation> ligationParts = new NullIgnoringList<Ligation>();

                // If any parent of this child is missing, the whole child is skipped with a
                // warning rather than given partial lineage.
                boolean fail = false;
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        LineageLink lineage = LineageLink.read(resultSet, urnsByMoleculeId, objectUrn);
                        if (lineage == null) {
                            AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(objectUrn);
                            warnings.add("Failed to recreate lineage for " + document.getName() + ". Parent document was not in the database.");
                            fail = true;
                            break;
                        }
                        lineages.add(lineage);
                    }
                }

                if (fail) {
                    continue;
                }
                boolean wrappingInterval = false;
                int offset = 0;
                if (!lineages.isEmpty()) {
                    CompositeProgressListener lineageProgress = new CompositeProgressListener(progressListener, 2);
                    lineageProgress.beginSubtask();
                    // The child must be retrievable by its URN; otherwise the import stops with an
                    // exception.
                    AnnotatedPluginDocument childAPD = DocumentUtilities.getDocumentByURN(objectUrn);
                    if (childAPD == null) {
                        throw new DocumentImportException("Couldn't retrieve newly-added document to add lineage");
                    }
                    SequenceDocument childDocument = (SequenceDocument) childAPD.getDocument();
                    // Relations are sorted by where they land in the child, so offsets and
                    // ligation part ids follow the child from left to right.
                    lineages.sort(Comparator.comparingInt(l -> l.childInterval.getMinimumIndex()));
                    // computeOffset advances this for each parent. Its final value is passed both
                    // to the descendant annotation calculation and to the point-ligation XML.
                    int prevChildMax = 1;
                    for (LineageLink lineage : lineages) {
                        SequenceAnnotationInterval childInterval = lineage.childInterval;
                        SequenceAnnotationInterval parentInterval = lineage.parentInterval;
                        // Each part's id is the current list size, so ids follow the order in
                        // which parts are added. Restriction cloning keeps its left and right
                        // sites. Translation uses the relation's genetic code and whether the
                        // child starts with M. Reverse complement reverses the parent interval.
                        // Other kinds become blunt parts for nucleotide children, or amino-acid or
                        // genetic-code parts otherwise.
                        switch (lineage.analysisType) {
                            case RestrictionCloning:
                                ligationParts.add(new LigationChecker(ligationParts.size(), lineage.parentUrn, -1,
                                    true, lineage.leftSite, lineage.rightSite, parentInterval));
                                break;
                            case Translation:
                                ligationParts.add(new GeneticCodeLigation(ligationParts.size(), lineage.parentUrn, -1,
                                    Collections.singletonList(parentInterval),
                                    lineage.geneticCode, 0, startsWithMet(childDocument), true, true));
                                break;
                            case ReverseComplement:
                                ligationParts.addAll(buildReverseComplementParts(parentInterval, lineage.parentUrn, childDocument,
                                        childInterval, true, lineages.size(), ligationParts.size()));
                                break;
                            default:
                                if (SequenceUtilities.getAlphabet(childDocument).equals(SequenceDocument.Alphabet.NUCLEOTIDE)) {
                                    ligationParts.addAll(buildReverseComplementParts(parentInterval, lineage.parentUrn, childDocument,
                                            childInterval, false, lineages.size(), ligationParts.size()));
                                }
                                else {
                                    ligationParts.add(createLigationPart(parentInterval, lineage.parentUrn, lineage.geneticCode, ligationParts.size(), startsWithMet(childDocument)));
                                }
                        }
                        ingredients.add(lineage.parentUrn);

                        // computeOffset sets this flag when the relation's child interval wraps. A
                        // child may have at most one wrapping relation; a second one throws.
                        MutableBoolean computeOffsetMutableBoolean = new MutableBoolean(false);
                        prevChildMax = VntiImportUtilities.computeOffset(prevChildMax, childInterval.getFrom(), childInterval.getTo(), parentInterval.getLength(), offset, computeOffsetMutableBoolean);
                        if(computeOffsetMutableBoolean.getValue()) {
                            if(wrappingInterval) {
                                throw new IllegalStateException("Assumed that only one sequence could have from > to - this is wrong.");
                            }
                            wrappingInterval = true;
                        }
                        // Running total of the lengths of the parents placed so far, passed to
                        // computeOffset for the next relation.
                        offset += parentInterval.getLength();
                    }
                    // The parts and the descendant annotations, minus site and motif annotations,
                    // go into a PointLigation record. Its inputs are the parent URNs, its time is
                    // the child's creation date, and the child is registered as its output.
                    Element xml = VntiImportUtilities.toPointLigationXml(objectUrn, ligationParts,
                            VntiImportUtilities.removeSiteAndMotifAnnotations(
                                    ParentDescendantCalculator.computeDescendantAnnotations(objectUrn, ligationParts, prevChildMax)
                            ),
                            prevChildMax);
                    OperationRecordDocument operationRecord = new OperationRecordDocument(
                            ingredients,
                            Collections.emptyList(), "PointLigation",
                            childAPD.getCreationDate().getTime(), xml
                    );
                    operationRecord.addOutputDocument(objectUrn);
                    // The second progress subtask covers linking the record in the database. An
                    // IllegalStateException from that call is passed to unwrapDatabaseException,
                    // and the result is thrown.
                    try {
                        lineageProgress.beginNextSubtask();
                        operationRecord.linkDocumentsInDatabase(lineageProgress);
                    } catch (IllegalStateException wrappedDatabaseException) {
                        throw unwrapDatabaseException(wrappedDatabaseException);
                    }
                }
                if (progressListener.hasNextSubtask()) {
                    progressListener.beginNextSubtask();
                }
            }
        } catch (SQLException | DocumentOperationException ex) {
            // SQL failures and the DocumentOperationException that LineageLink.read raises for
            // unknown relation types or genetic codes abort the whole lineage import.
            throw new DocumentImportException("Failed to import lineage", ex);
        }
    }

    /**
     * True when the first residue is M or m; an empty sequence gives false.
     */
    private boolean startsWithMet(SequenceDocument document) {
        return document.getSequenceLength() > 0 && Character.toLowerCase(document.getCharSequence().charAt(0)) == 'm';
    }

    /**
     * When the child has a single parent, the child residues before and after the copied interval
     * become sequence fragments around the blunt part. A 100-residue child with interval 11..90
     * gives fragments for residues 1..10 and 91..100. With more than one parent, only the blunt
     * part is returned. Part ids count up from ligationPartId.
     */
    private List<Ligation> buildReverseComplementParts(SequenceAnnotationInterval parentInterval, URN parentUrn, SequenceDocument childDocument, SequenceAnnotationInterval childInterval, boolean addRc, int lineageSize, int ligationPartId) throws DocumentOperationException {
        if (addRc) {
            parentInterval = parentInterval.getReverse();
        }
        List<Ligation> ligations = new ArrayList<Ligation>();
        if (lineageSize == 1 && (childInterval.getMinimumIndex() > 1)) {
            String fragmentSequence = childDocument.getCharSequence().subSequence(0, childInterval.getMinimumIndex() - 1).toString();
            ligations.add(new SequenceFragment(ligationPartId++, fragmentSequence));
        }
        ligations.add(new BluntLigation(ligationPartId++, parentUrn, -1, parentInterval, true, false, false));
        if (lineageSize == 1 && (childInterval.getMaximumIndex() < childDocument.getSequenceLength())) {
            String fragmentSequence = childDocument.getCharSequence().subSequence(childInterval.getMaximumIndex(), childDocument.getSequenceLength()).toString();
            ligations.add(new SequenceFragment(ligationPartId, fragmentSequence));
        }
        return ligations;
    }

    /**
     * Protein parents become amino-acid parts; other parents become genetic-code parts, using the
     * default code when the relation named none. A parent whose alphabet cannot be identified
     * stops the lineage import with an exception.
     */
    private Ligation createLigationPart(SequenceAnnotationInterval parentInterval, URN parentUrn, @Nullable GeneticCode geneticCode, int ligationPartId, boolean useAlternativeStartCodons) throws DocumentOperationException {
        AnnotatedPluginDocument parentDocument = DocumentUtilities.getDocumentByURN(parentUrn);
        SequenceDocument.Alphabet alphabet = SequenceUtilities.getAlphabet(parentDocument);
        if (alphabet == null) {
            throw new DocumentOperationException("Failed to reconstruct lineage: Couldn't identify alphabet for document " + parentDocument.getName());
        }
        if (alphabet.equals(SequenceDocument.Alphabet.PROTEIN)) {
            return new LigationPartFactory.AminoAcidLigation(ligationPartId, parentUrn, -1, Collections.singletonList(parentInterval), true, false, false);
        }
        else {
            return new GeneticCodeLigation(ligationPartId, parentUrn, -1, Collections.singletonList(parentInterval), geneticCode == null ? GeneticCode.getDefaultGeneticCode() : geneticCode, 0, useAlternativeStartCodons, true, true);
        }
    }

    @Override
    protected double getProgressWeight() {
        return .1;
    }

    /**
     * One VEMOLRELATIONS row resolved to URNs: which interval of a parent ends up at which
     * interval of the child, plus the analysis kind and the optional restriction sites and genetic
     * code.
     */
    private static class LineageLink {
        private final SequenceAnnotationInterval parentInterval;
        private final SequenceAnnotationInterval childInterval;
        private final String leftSite;
        private final String rightSite;
        private final URN parentUrn;
        private final URN childUrn;
        private AnalysisType analysisType;
        private GeneticCode geneticCode;

        private LineageLink(URN parentUrn, SequenceAnnotationInterval parentInterval, URN childUrn, SequenceAnnotationInterval childInterval, AnalysisType analysisType, @Nullable String leftSite, @Nullable String rightSite, @Nullable GeneticCode geneticCode) {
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
         * Returns null, after logging, when the parent molecule has no URN in the map. A relation
         * other than IsParentOf, or an unknown genetic code name, throws instead. The parent
         * interval is normalised against the parent document, while the child interval is kept as
         * stored.
         */
        static LineageLink read(ResultSet resultSet, Map<Integer, URN> urnsByMolId, URN objectUrn) throws SQLException, DocumentOperationException {
            int subjectMolId = resultSet.getInt("SUBJECTMOLID");
            URN parentUrn = urnsByMolId.get(subjectMolId);
            if (parentUrn == null) {
                Logs.info("Failed to link parent with ID " + subjectMolId + " to descendant with ID " + resultSet.getInt("OBJECTMOLID"));
                return null;
            }
            String relation = resultSet.getString("RELATION");
            if (!"IsParentOf".equalsIgnoreCase(relation)) {
                throw new DocumentOperationException("Failed to recreate lineage. Unknown relationship type:" + relation);
            }
            int parentStartPos = resultSet.getInt("PARENTSTARTPOSITION");
            int parentStopPos = resultSet.getInt("PARENTSTOPPOSITION");
            SequenceAnnotationInterval parentInterval = VntiImportUtilities.normaliseInterval(parentUrn,
                    new SequenceAnnotationInterval(parentStartPos, parentStopPos));
            int childStartPos = resultSet.getInt("CHILDSTARTPOSITION");
            int childStopPos = resultSet.getInt("CHILDSTOPPOSITION");
            SequenceAnnotationInterval childInterval = new SequenceAnnotationInterval(childStartPos, childStopPos);
            String leftRestrictionSite = stripSiteArguments(resultSet.getString("LEFTRESTRICTIONSITE"));
            String rightRestrictionSite = stripSiteArguments(resultSet.getString("RIGHTRESTRICTIONSITE"));

            AnalysisType analysisType = AnalysisType.getAnalysisType(resultSet.getInt("ANALYSISTYPE"));
            String geneticCodeName = resultSet.getString("GENETICCODE");
            GeneticCode geneticCode = null;
            if (geneticCodeName != null) {
                geneticCode = GeneticCode.valueOf(geneticCodeName);
                if (geneticCode == null) {
                    throw new DocumentOperationException("Unknown genetic code: " + geneticCodeName);
                }
            }
            return new LineageLink(parentUrn, parentInterval, objectUrn, childInterval, analysisType, leftRestrictionSite, rightRestrictionSite, geneticCode);
        }
    }

    /**
     * Drops everything from the first '(' onward, so a key such as Site(2) becomes Site. Null, and
     * keys without '(', are returned unchanged.
     */
    private static String stripSiteArguments(String siteKey) {
        if (siteKey != null) {
            int openBraceIndex = siteKey.indexOf('(');
            if (openBraceIndex >= 0) {
                siteKey = siteKey.substring(0, openBraceIndex);
            }
        }
        return siteKey;
    }
}
