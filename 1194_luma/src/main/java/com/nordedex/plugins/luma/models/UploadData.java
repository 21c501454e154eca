/*
 * Builds the flat rows uploaded for one cloned construct. forConstruct turns a sequence document
 * into a construct row, then one row for its first backbone, then one row per insert followed by
 * that insert's primers. It appends all of them to the caller's list in that order. Rows link by
 * their random id: the construct keeps backboneId and the insert ids, each insert keeps its primer
 * ids, and buildPredictedTranslations records a translation row's id on the row it is given. Child
 * rows copy setId, setName, date and user from the construct. The private id lists are exposed
 * only as JSON array text.
 */
package com.nordedex.plugins.luma.models;

import com.nordedex.geneious.privateApi.cloning.CloningFragments;
import com.nordedex.geneious.privateApi.cloning.FragmentType;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.luma.LumaApi;
import com.nordedex.plugins.luma.LumaDocumentNotes;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonRawValue;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.stream.Collectors;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.MaybeBoolean;

public class UploadData {

    /**
     * the name of cell "type" in commons table.
     */
    public enum UploadDataType {
        /**
         * Predicted_Translations rows come only from buildPredictedTranslations. The other four
         * types come from forConstruct and its helpers.
         */
        Constructs, Inserts, Backbones, Primers, Predicted_Translations
    }

    // uuid
    public String id = UUID.randomUUID().toString();

    // contains the reference to the backbone row
    public String backboneId;

    // a list with reference to primer rows
    private List<String> primerIds;

    // a list with reference to insert rows
    private List<String> insertIds;

    // a list with reference to translation rows
    private List<String> predictedProductIds;

    // document urn
    public String urn;

    // the name or id showing in luma webapp
    public String setId;

    // the name or id showing in luma webapp
    public String setName;

    // the date when sequences get uploaded
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    public Date date;

    // the user who uploaded the sequences, get the value from Document History
    public String user;

    // for each row the type show which type the row belong to
    public UploadDataType type;

    // the full sequence Json string, will be inserted to sequenceJson cell
    @JsonRawValue
    public String sequenceJson;

    // the raw sequence value
    public String sequence;

    // the name of the sequence
    public String name;

    // only construct and insert have method value
    public String method;

    // only inserts have enzymes value
    public String enzymes;

    // only inserts have regionId
    public String regionId;

    public Boolean validated;

    public Boolean deleted;

    /**
     * Creates the list on first use, so getInsertIds stays null until an id is added. Duplicate
     * ids are kept.
     */
    public void addInsertId(String insertId) {
        if (insertIds == null) insertIds = new ArrayList<>();
        insertIds.add(insertId);
    }

    /**
     * Same lazy creation as addInsertId. buildPredictedTranslations calls this for every
     * translation row it makes.
     */
    public void addPredictedProductId(String predictedProductId) {
        if (predictedProductIds == null) predictedProductIds = new ArrayList<>();
        predictedProductIds.add(predictedProductId);
    }

    /**
     * Called on insert rows, not on the construct, so each primer is linked to the insert it
     * belongs to.
     */
    public void addPrimerId(String primerId) {
        if (primerIds == null) primerIds = new ArrayList<>();
        primerIds.add(primerId);
    }

    /**
     * Serialises the ids as JSON array text. For example, ids a and b give ["a","b"]. Returns
     * null, not "[]", when no id was added.
     */
    public String getInsertIds() throws JsonProcessingException {
        if (insertIds != null) {
            return LumaApi.getMapper().writer().writeValueAsString(insertIds);
        } else {
            return null;
        }
    }

    /**
     * Same output form as getInsertIds, built from the predicted translation ids.
     */
    public String getPredictedProductIds() throws JsonProcessingException {
        if (predictedProductIds != null) {
            return LumaApi.getMapper().writer().writeValueAsString(predictedProductIds);
        } else {
            return null;
        }
    }

    /**
     * Same output form as getInsertIds, built from the primer ids.
     */
    public String getPrimerIds() throws JsonProcessingException {
        if (primerIds != null) {
            return LumaApi.getMapper().writer().writeValueAsString(primerIds);
        } else {
            return null;
        }
    }

    /**
     * Returns the construct row, which is always dataList's first new entry. Missing backbones are
     * recorded in warnings, as are inserts whose region id is ambiguous. A blank name field, no
     * cloning method or no inserts throws DocumentOperationException. Rows appended before a throw
     * stay in dataList.
     */
    public static UploadData forConstruct(List<UploadData> dataList, List<String> warnings, AnnotatedPluginDocument annotatedPluginDocument, String setId, String setName, Date date) throws DocumentOperationException {
        // warnings is not checked here, but it is written to whenever a backbone is missing or a
        // region id is ambiguous.
        if (dataList == null || annotatedPluginDocument == null || setName == null) {
            throw new IllegalArgumentException("The parameter data or annotatedPluginDocument or setName is null");
        }

        UploadData uploadDataFragment = new UploadData();

        // add the construct row into the data list
        dataList.add(uploadDataFragment);

        // The columns which are the same for all rows in the same "upload-set"
        SequenceDocument sequenceDocument = (SequenceDocument) annotatedPluginDocument.getDocumentOrCrash();

        // The name is set before the checks below so that every error message can name the
        // sequence.
        uploadDataFragment.name = sequenceDocument.getName();

        // The URN is required; a blank value stops the upload before any fragment is read.
        uploadDataFragment.urn = annotatedPluginDocument.getURN().toString();
        requireNotBlank(uploadDataFragment.urn, "The urn of sequence " + uploadDataFragment.name + " is empty ");

        uploadDataFragment.setId = setId;
        uploadDataFragment.setName = setName;
        uploadDataFragment.date = date;

        // get current user if it is from "Document History"
        String user = DocumentHistory.getUserName();
        // The user name comes from DocumentHistory, and a null or blank name fails the whole
        // construct.
        uploadDataFragment.user = user;
        requireNotBlank(uploadDataFragment.user, "The user of sequence " + uploadDataFragment.name + " is empty ");

        // The columns which are different between construct, inserts, backbone and primers
        uploadDataFragment.type = UploadDataType.Constructs;
        // The raw residues and the full JSON form are both required. The JSON is built from the
        // annotated document, while child rows build theirs from plain sequence documents.
        uploadDataFragment.sequence = sequenceDocument.getSequenceString();
        requireNotBlank(uploadDataFragment.sequence, "The sequence " + uploadDataFragment.name + " is empty ");
        uploadDataFragment.sequenceJson = LumaDocumentNotes.toJsonFromAnnotated(annotatedPluginDocument);
        requireNotBlank(uploadDataFragment.sequenceJson, "The Json of sequence " + uploadDataFragment.name + " is empty ");


        // Without cloning fragments there is no method, backbone or insert to record, so the
        // construct is rejected. By then its row is already in dataList.
        CloningFragments cloningFragments = CloningFragments.getCloningFragments(sequenceDocument);
        if (cloningFragments == null || cloningFragments.getCloningMethod() == null) {
            throw new DocumentOperationException("The sequence " + uploadDataFragment.name + " is not produced by a supported cloning method.");
        }
        uploadDataFragment.method = cloningFragments.getCloningMethod().getHumanReadableName();

        // Only the first backbone is recorded. Any further backbone fragments get no row.
        List<CloningFragments.CloningFragment> backbones = filterFragmentsByType(cloningFragments.getFragments(), FragmentType.Backbone);

        if (backbones == null || backbones.isEmpty()) {
            warnings.add("The sequence " + uploadDataFragment.name + " does not contain Backbone.");
        } else {
            // Appends the backbone row right after the construct and sets the construct's
            // backboneId.
            addBackboneData(dataList, uploadDataFragment, backbones.get(0));
        }

        List<CloningFragments.CloningFragment> insertFragments = filterFragmentsByType(cloningFragments.getFragments(), FragmentType.Insert);

        // At least one insert is required. If no insert fragment exists, the construct and any
        // backbone rows already appended stay in the list.
        if (insertFragments == null || insertFragments.isEmpty()) {
            throw new DocumentOperationException("The sequence " + uploadDataFragment.name + " does not contain any inserts.");
        } else {
            // Each insert row is followed at once by its own primer rows. Two inserts with one
            // primer each give the order insert, primer, insert, primer.
            for (CloningFragments.CloningFragment insertFragment : insertFragments) {
                addInsertData(dataList, uploadDataFragment, insertFragment, warnings);
            }
        }

        return uploadDataFragment;
    }

    /**
     * Makes a predicted translation row for rootUserInterval and records its id on
     * uploadDataFragment. It does not add the row to any list, so the caller must place the
     * returned row. The source document is added to docsWithMissingStartCodon and
     * docsWithIncorrectStopCodon when those checks fail.
     */
    public static UploadData buildPredictedTranslations(UploadData uploadDataFragment,
                                                        AnnotatedPluginDocument annotatedPluginDocument,
                                                        List<SequenceDocument> docsWithIncorrectStopCodon,
                                                        List<SequenceDocument> docsWithMissingStartCodon,
                                                        SequenceAnnotationInterval rootUserInterval,
                                                        GeneticCode geneticCode) throws DocumentOperationException {
        SequenceDocument fullSequence = (SequenceDocument) annotatedPluginDocument.getDocument();

        int translationStart, translationEnd;
        // Widens the interval by one codon for the codon checks. For a right-directed 10 to 60
        // span the checked span is 10 to 63. For a left-directed span the end moves 3 lower.
        if (rootUserInterval.getDirection().isDirectedLeft()) {
            translationStart = rootUserInterval.getFrom();
            translationEnd = rootUserInterval.getTo() - 3;
        } else {
            translationStart = rootUserInterval.getFrom();
            translationEnd = rootUserInterval.getTo() + 3;
        }

        // This widened nucleotide copy is used only to read codons; the uploaded sequence comes
        // from the translation below.
        SequenceAnnotationInterval interval = new SequenceAnnotationInterval(translationStart, translationEnd);
        SequenceDocument translationDoc = SequenceExtractionUtilities.extract(fullSequence,
                new SequenceExtractionUtilities.ExtractionOptions(interval));
        String translationSequence = translationDoc.getSequenceString();

        // Translates the unwidened interval with the given genetic code. Its residues and name
        // fill the uploaded row.
        SequenceDocument sequenceWithoutStartAndStopCodon = SequenceExtractionUtilities.extract(fullSequence,
                new SequenceExtractionUtilities.ExtractionOptions(rootUserInterval)
                        .setTranslation(geneticCode, 0, true, true));

        // Triplets to check
        String firstCodon = translationSequence.substring(0, 3);
        // The nucleotide text must be at least 6 long, or substring throws
        // StringIndexOutOfBoundsException. At length 54 the triplets checked are 0 to 3, 48 to 51
        // and 51 to 54.
        String secondLastCodon = translationSequence.substring(translationSequence.length() - 6, translationSequence.length() - 3);
        String lastCodon = translationSequence.substring(translationSequence.length() - 3);

        // Any answer other than True, including an unknown one, counts as a missing start codon.
        if (!geneticCode.isStartCodonString(firstCodon).equals(MaybeBoolean.True)) {
            docsWithMissingStartCodon.add(fullSequence);
        }
        // A stop in either of the last two triplets counts, so a stop just inside or just past the
        // interval both pass.
        boolean hasStopCodon = geneticCode.isStopCodonString(secondLastCodon).equals(MaybeBoolean.True) ||
                geneticCode.isStopCodonString(lastCodon).equals(MaybeBoolean.True);
        // An asterisk marks a stop codon in the translated text. An internal stop therefore flags
        // the document even when a final stop exists.
        if (!hasStopCodon || sequenceWithoutStartAndStopCodon.getSequenceString().contains("*")) {
            docsWithIncorrectStopCodon.add(fullSequence);
        }

        // The new row gets a fresh id, and setId, setName, date and user are copied from the given
        // row.
        UploadData uploadDataTranslation = new UploadData();

        uploadDataTranslation.name = sequenceWithoutStartAndStopCodon.getName();

        uploadDataTranslation.type = UploadDataType.Predicted_Translations;

        uploadDataTranslation.setId = uploadDataFragment.setId;
        uploadDataTranslation.setName = uploadDataFragment.setName;
        uploadDataTranslation.date = uploadDataFragment.date;
        uploadDataTranslation.user = uploadDataFragment.user;

        uploadDataTranslation.sequence = sequenceWithoutStartAndStopCodon.getSequenceString();
        uploadDataTranslation.sequenceJson = LumaDocumentNotes.toJson(sequenceWithoutStartAndStopCodon);

        // Records the link on the given row. Each call adds one more id, so calling twice for the
        // same interval links two rows.
        uploadDataFragment.addPredictedProductId(uploadDataTranslation.id);

        return uploadDataTranslation;
    }

    /**
     * Appends one backbone row built from the fragment's source sequence. The construct's
     * backboneId is overwritten, so repeated calls leave the last id.
     */
    private static void addBackboneData(List<UploadData> dataList, UploadData con, CloningFragments.CloningFragment backbone) throws DocumentOperationException {
        UploadData uploadDataFragment = new UploadData();

        dataList.add(uploadDataFragment);

        SequenceDocument backboneDoc = backbone.getSourceSequence();

        uploadDataFragment.setId = con.setId;
        uploadDataFragment.setName = con.setName;
        uploadDataFragment.date = con.date;
        uploadDataFragment.user = con.user;

        uploadDataFragment.type = UploadDataType.Backbones;
        uploadDataFragment.sequenceJson = LumaDocumentNotes.toJson(backboneDoc);
        uploadDataFragment.sequence = backboneDoc.getSequenceString();
        uploadDataFragment.name = backboneDoc.getName();
        con.backboneId = uploadDataFragment.id;
    }

    /**
     * Appends one insert row, links it to the construct, then appends its primers. It reads the
     * source sequence with extensions, unlike the backbone, and also records production method and
     * enzymes.
     */
    private static void addInsertData(List<UploadData> dataList, UploadData con, CloningFragments.CloningFragment insert, List<String> warnings) throws DocumentOperationException {
        UploadData uploadDataFragment = new UploadData();

        dataList.add(uploadDataFragment);

        SequenceDocument insertDoc = insert.getSourceSequenceWithExtensions();

        uploadDataFragment.setId = con.setId;
        uploadDataFragment.setName = con.setName;
        uploadDataFragment.date = con.date;
        uploadDataFragment.user = con.user;

        uploadDataFragment.type = UploadDataType.Inserts;
        uploadDataFragment.sequenceJson = LumaDocumentNotes.toJson(insertDoc);
        uploadDataFragment.sequence = insertDoc.getSequenceString();
        uploadDataFragment.name = insertDoc.getName();
        uploadDataFragment.method = insert.getProductionMethod();
        uploadDataFragment.enzymes = insert.getEnzymes();
        try {
            uploadDataFragment.regionId = findSourceSequenceId(insert);
        } catch (ShouldWarnUserMoreThanOneFragmentHasSequenceId e) {
            warnings.add("More than one fragment has sequenceId in sequence " + con.name);
        }
        con.addInsertId(uploadDataFragment.id);

        // Passes the insert row as the owner, so primer ids land on the insert, not on the
        // construct.
        addPrimerData(dataList, con, insert, uploadDataFragment);
    }

    /**
     * Appends one primer row per primer document, in list order. A null or empty primer list adds
     * nothing. con supplies only the shared set, date and user values.
     */
    private static void addPrimerData(List<UploadData> dataList, UploadData con, CloningFragments.CloningFragment fragment, UploadData uploadDataFragment) throws DocumentOperationException {
        List<SequenceDocument> primers = fragment.getPrimers();

        if (primers == null || primers.isEmpty()) return;

        for (SequenceDocument sequenceDocument : primers) {
            UploadData primerOfFragment = new UploadData();
            dataList.add(primerOfFragment);

            primerOfFragment.setId = con.setId;
            primerOfFragment.setName = con.setName;
            primerOfFragment.date = con.date;
            primerOfFragment.user = con.user;

            primerOfFragment.type = UploadDataType.Primers;
            primerOfFragment.sequenceJson = LumaDocumentNotes.toJson(sequenceDocument);
            primerOfFragment.sequence = sequenceDocument.getSequenceString();
            primerOfFragment.name = sequenceDocument.getName();

            uploadDataFragment.addPrimerId(primerOfFragment.id);
        }
    }

    /**
     * Breadth-first walk from the fragment through the cloning fragments of each source sequence,
     * starting with the fragment itself. Returns the single id found, or null if none. For
     * example, a fragment without an id whose two children both carry ids throws at the second
     * child.
     */
    private static String findSourceSequenceId(CloningFragments.CloningFragment fragment) throws DocumentOperationException, ShouldWarnUserMoreThanOneFragmentHasSequenceId {
        if (fragment == null) {
            return null;
        }
        String sequenceId = null;
        Queue<CloningFragments.CloningFragment> queue = new LinkedList<>();
        queue.add(fragment);
        while (!queue.isEmpty()) {
            CloningFragments.CloningFragment fragmentFromQueue = queue.poll();
            String fragmentSequenceId = getSequenceId(fragmentFromQueue.getSourceSequence());
            if (fragmentSequenceId != null) {
                if (sequenceId != null) {
                    throw new ShouldWarnUserMoreThanOneFragmentHasSequenceId();
                }
                sequenceId = fragmentSequenceId;
            }
            // Source sequences that were themselves cloned add their own fragments to the queue,
            // so ids are searched at every depth.
            CloningFragments nextLevelFragments = CloningFragments.getCloningFragments(fragmentFromQueue.getSourceSequence());
            if (nextLevelFragments != null && nextLevelFragments.getFragments() != null) {
                queue.addAll(nextLevelFragments.getFragments());
            }
        }
        return sequenceId;
    }

    private static String getSequenceId(SequenceDocument sequenceDocument) {
        if (sequenceDocument == null) {
            return null;
        }
        // The document's own field wins when it is non-blank; a blank value falls through to the
        // note.
        String sequenceId = (String) sequenceDocument.getFieldValue("dotmaticsLuma.sequenceId");
        if (sequenceId != null && !sequenceId.isBlank()) {
            return sequenceId;
        }
        // Fall back to the note on the document that contains this sequence
        AnnotatedPluginDocument annotatedPluginDocument = DocumentUtilities.getAnnotatedPluginDocumentThatContains(sequenceDocument);
        if (annotatedPluginDocument == null) {
            return null;
        }
        AnnotatedPluginDocument.DocumentNotes documentNotes = annotatedPluginDocument.getDocumentNotes(false);
        if (documentNotes == null) {
            return null;
        }
        DocumentNote lumaNote = documentNotes.getNote("dotmaticsLuma");
        if (lumaNote == null) {
            return null;
        }
        return (String) lumaNote.getFieldValue("sequenceId");
    }

    // thrown when more than one fragment in the source tree has a sequence id
    private static class ShouldWarnUserMoreThanOneFragmentHasSequenceId extends Exception {
    }

    /**
     * Null, empty and whitespace-only values all fail with the given message.
     */
    private static void requireNotBlank(String value, String message) throws DocumentOperationException {
        if (value != null && !value.isBlank()) return;
        throw new DocumentOperationException(message);
    }

    /**
     * Keeps the input order and returns a possibly empty list, never null. fragments itself must
     * be non-null.
     */
    private static List<CloningFragments.CloningFragment> filterFragmentsByType(List<CloningFragments.CloningFragment> fragments, FragmentType fragmentType) {
        return fragments.stream().filter(fragment -> fragment.getFragmentType() == fragmentType).collect(Collectors.toList());
    }
}
