/*
 * Bundles the Luma helpers: a Proceed/Cancel confirmation dialog, the "Luma Details" document note
 * type, conversion of sequences to and from sequence JSON, a genetic-code lookup, marking the
 * primary region, a product-annotation filter, a feature gate and wrapping of intervals. The
 * primary-region qualifier links two of these: setPrimaryRegion writes it onto an annotation, and
 * toJson strips it again so it never reaches exported JSON. The note type is fetched lazily and is
 * rebuilt whenever the stored one lacks a field or carries an old label. importSequenceJson fills
 * in defaults, rejects gapped input and applies the caller's metadata to every sequence it builds.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.jsonimportexport.transfer.JsonSequenceAndAnnotations;
import com.nordedex.plugins.jsonimportexport.ConversionUtilities;
import com.nordedex.plugins.jsonimportexport.JacksonUtilities;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import jebl.evolution.sequences.GeneticCode;

/**
 * Holds only static members; the private constructor stops it from being instantiated.
 */
public class LumaUtils {

  /**
   * Used as the code for the document note type and for looking up a Luma note on a document.
   */
  public static final String noteTypeName = "dotmaticsLuma";
  public static final String sequenceIdField = "sequenceId";
  public static final String setNameField = "setName";
  public static final String designSetIdField = "designSetId";
  public static final String registrationIdField = "registrationId";
  public static final String materialIdField = "materialId";
  public static final String proteinIdsField = "proteinIds";
  /**
   * Annotation types that isVisibleProductAnnotation treats as not being visible products.
   */
  private static final Set<String> predictedProductTypes = Set.of("primer_bind", "DNA probe bind", "restriction site");
  public static final String setTypeField = "setType";
  /**
   * Qualifier key that setPrimaryRegion sets and that withoutPrimaryRegion removes before export.
   */
  public static final String primaryRegionQualifier = ".hidden_lumaPrimaryRegion";

  private LumaUtils() {}

  /**
   * Shows a dialog with Proceed and Cancel options.
   *
   * @param title   The title of the dialog
   * @param message The message to display to the user
   * @param icon    The icon of the dialog
   * @return whether the user chose to proceed
   */
  public static boolean confirmProceedDialog(String title, String message, Dialogs.DialogIcon icon) {
    Dialogs.DialogAction proceed = new Dialogs.DialogAction("Proceed"){
      public boolean performed(GDialog owner) {
        return true;
      }
    };

    Dialogs.DialogOptions options = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{proceed, Dialogs.CANCEL},
        message, null, icon);

    // Only the Proceed action instance gives true, so Cancel or any other returned action gives
    // false.
    return Dialogs.showDialog(options, title).equals(proceed);
  }

  public static DocumentNoteType getNoteType() {
    return getOrCreateNoteType();
  }

  /**
   * Synchronized so that concurrent callers cannot each create and register a replacement note
   * type at the same time.
   */
  private static synchronized DocumentNoteType getOrCreateNoteType() {
    DocumentNoteType type = DocumentNoteUtilities.getNoteType(noteTypeName);
    // Rebuilds the whole type, all six fields, whenever needsNoteTypeUpdate reports any mismatch,
    // rather than adding just the missing field.
    if(needsNoteTypeUpdate(type)) {
      type = DocumentNoteUtilities.createNewNoteType("Luma Details", noteTypeName, "",
          List.of(
              DocumentNoteField.createTextNoteField("Submission ID", "", sequenceIdField, Collections.emptyList(),
                  false),
              DocumentNoteField.createTextNoteField("Set Name", "", setNameField, Collections.emptyList(), false),
              DocumentNoteField.createTextNoteField("Design Set ID", "", designSetIdField, Collections.emptyList(),
                  false),
              DocumentNoteField.createTextNoteField("Registration ID", "", registrationIdField, Collections.emptyList(),
                  false),
              DocumentNoteField.createTextNoteField("Material ID", "", materialIdField, Collections.emptyList(), false),
              DocumentNoteField.createTextNoteField("Antibody Protein ID", "", proteinIdsField, Collections.emptyList(),
                  false)
          ), true);
      // Registers the new type so that the next getNoteType lookup finds it and
      // needsNoteTypeUpdate returns false.
      DocumentNoteUtilities.setNoteType(type);
    }
    return type;
  }

  /**
   * A type that has not been registered at all always needs to be created.
   */
  private static boolean needsNoteTypeUpdate(DocumentNoteType type) {
    if (type == null) { return true; }
    // If any field is missing, setName has the old label, or the type name differs, the note type needs to be replaced
    return type.getField(sequenceIdField) == null
        || type.getField(setNameField) == null
        || type.getField(setNameField).getName().equals("Construct Set Name")
        || type.getField(designSetIdField) == null
        || type.getField(registrationIdField) == null
        || type.getField(materialIdField) == null
        || !type.getName().equals("Luma Details")
        || type.getField(proteinIdsField) == null;
  }

  // ==========================================================================
  //
  // SEQUENCE JSON and annotations
  //
  // ==========================================================================

  private static final ObjectMapper mapper = new ObjectMapper();

  /**
   * Top-level keys of one sequence entry; applyJsonDefaults fills in the annotations and metadata
   * keys when they are absent or null.
   */
  private static final String sequenceKey = "sequence";
  private static final String annotationsKey = "annotations";
  private static final String metadataKey = "metadata";

  /**
   * Exports the sequence with its annotations as a JSON array; any I/O failure from the writer is
   * rethrown as DocumentOperationException.
   */
  public static String toJson(SequenceDocument document) throws DocumentOperationException {
    try {
      DefaultSequenceDocument copy = SequenceUtilities.createSequenceCopyEditable(document);
      // Replaces each annotation with a copy that lacks the primary-region qualifier, and does
      // this on the editable copy, not on the caller's document.
      copy.setAnnotations(copy.getSequenceAnnotations().stream().map(LumaUtils::withoutPrimaryRegion).toList());
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Nucleotide entries come before protein entries in the written array.
      Stream<?> nodes = Stream.concat(
          ConversionUtilities.toSequenceStream(copy, SequenceDocument.Alphabet.NUCLEOTIDE),
          ConversionUtilities.toSequenceStream(copy, SequenceDocument.Alphabet.PROTEIN)
      );
      // Jackson writes a Stream value as a JSON array, so each element of both streams becomes one
      // array entry.
      JacksonUtilities.MAPPER.writer().writeValue(out, nodes);
      return out.toString(StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new DocumentOperationException("Failed to get JSON: " + e.getMessage(), e);
    }

  }

  /**
   * Parse sequence JSON into several SequenceDocuments.
   *
   * @param json JSON to convert
   * @param metadata metadata applied to each imported sequence
   * @return a list of Geneious sequences, if possible
   * @throws DocumentImportException if the JSON is empty or invalid, or contains gapped sequences
   */
  public static List<SequenceDocument> importSequenceJson(String json, LumaDocumentMetadata metadata) throws DocumentImportException {
    // The literal text null, in any case and with surrounding whitespace, counts as empty, just
    // like a null or blank string.
    if(json == null || json.isBlank() || json.trim().equalsIgnoreCase("null")) {
      throw new DocumentImportException("The sequence JSON provided is empty.");
    }

    //Collect JSON into a list of sequence DTOs
    List<JsonSequenceAndAnnotations> sequences = new ArrayList<>();
    try {
      JsonNode tree = mapper.readTree(json);
      List<JsonNode> sequenceJsonNodes = new ArrayList<>();
      // A single object is treated as a one-element list, so both {...} and [{...}, ...] are
      // accepted.
      if(tree instanceof ObjectNode) {
        sequenceJsonNodes.add(tree);
      }
      else if(tree instanceof ArrayNode) {
        ((ArrayNode)tree).forEach(sequenceJsonNodes::add);
      }
      else {
        // This exception is not a JsonProcessingException, so it passes the catch below and keeps
        // its own message.
        throw new DocumentImportException("The sequence JSON is not an object or an array of objects");
      }

      for(JsonNode sequenceNode : sequenceJsonNodes) {
        if(sequenceNode instanceof ObjectNode) {
          // Array elements that are not objects skip the defaults and go straight to treeToValue,
          // where a mapping failure is reported as invalid JSON.
          applyJsonDefaults((ObjectNode) sequenceNode);
        }
        // The DTOs are all built before any check below runs, so one bad entry fails the whole
        // import.
        sequences.add(mapper.treeToValue(sequenceNode, JsonSequenceAndAnnotations.class));
      }
    } catch (JsonProcessingException e) {
      throw new DocumentImportException("The sequence JSON is invalid", e);
    }

    // Checks every sequence for a gap character before any is converted; for example, "ACG-T"
    // rejects the whole batch.
    for(JsonSequenceAndAnnotations seq : sequences) {
      if(seq.getSequence().getSequence().contains("-")) {
        throw new DocumentImportException("Sorry, it looks like you are trying to import an alignment, since one or more of the sequences contained gaps." +
                "This is currently not supported");
      }
    }

    //Turn into Geneious sequences
    List<SequenceDocument> result = new ArrayList<>(sequences.size());
    // Metadata is applied to each converted sequence in input order, and the result list keeps
    // that order.
    for(JsonSequenceAndAnnotations seq : sequences) {
      DefaultSequenceDocument geneiousSequence = ConversionUtilities.toSequenceDocument(seq);
      metadata.applyTo(geneiousSequence);
      result.add(geneiousSequence);
    }
    return result;
  }

  /**
   * Fills in missing or null values so the DTO mapping gets a string sequence, an annotations
   * array and a metadata object; fields that are present are left alone.
   */
  private static void applyJsonDefaults(ObjectNode sequenceNode) {
    JsonNode sequence = sequenceNode.get(sequenceKey);
    // Only fills in when the sequence key holds an object; an empty string then passes the gap
    // check and converts to an empty sequence.
    if(sequence instanceof ObjectNode && !sequence.hasNonNull("sequence")) {
      ((ObjectNode) sequence).put("sequence", "");
    }
    if(!sequenceNode.hasNonNull(annotationsKey)) {
      sequenceNode.putArray(annotationsKey);
    }
    if(!sequenceNode.hasNonNull(metadataKey)) {
      sequenceNode.putObject(metadataKey);
    }
  }

  static boolean hasLumaData(AnnotatedPluginDocument document) throws DocumentOperationException {
    // A Luma note on the document itself is enough to count as having Luma data.
    if(document.getDocumentNotes(false).getNote(LumaUtils.noteTypeName) != null){
      return true;
    }
    // For sequence lists, only the nucleotide sequences are checked; one with any metadata value
    // makes the result true.
    if(document.getDocument() instanceof SequenceListDocument) {
      SequenceListDocument listDoc = (SequenceListDocument) document.getDocument();
      for (NucleotideSequenceDocument nadoc : listDoc.getNucleotideSequences()) {
        if (!LumaDocumentMetadata.fromDocument(nadoc).getValues().isEmpty()) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Reads the genetic-code field by name and falls back to UNIVERSAL when the lookup returns null.
   */
  @Nonnull
  public static GeneticCode getGeneticCode(AnnotatedPluginDocument document) {
    return Optional.ofNullable(
        GeneticCode.valueOf((String) document.getFieldValue(DocumentField.GENETIC_CODE_FIELD))
    ).orElse(GeneticCode.UNIVERSAL);
  }

  @Nonnull
  public static GeneticCode getGeneticCode(SequenceDocument document) {
    // The same lookup, done through the field code on a plain SequenceDocument.
    return Optional.ofNullable(
        GeneticCode.valueOf((String) document.getFieldValue(DocumentField.GENETIC_CODE_FIELD.getCode()))
    ).orElse(GeneticCode.UNIVERSAL);
  }

  /**
   * Marks the first annotation whose name (ignoring an optional "-REGION" suffix) equals the given peptide name
   * with the primary region qualifier set to the given value.
   * @param peptideSeq the peptide sequence. Must be editable.
   * @param peptideName the name of the peptide as it appears in the annotation field, excluding any "-REGION" suffix.
   *                    If null or empty, this function does nothing.
   * @param primaryVariant the value stored in the primary region qualifier
   * @throws IllegalStateException if the sequence is not editable
   */
  public static void setPrimaryRegion(SequenceDocument peptideSeq, String peptideName, String primaryVariant) {
    // Checked before the editability test, so a missing name returns quietly even for a read-only
    // document.
    if (peptideName == null || peptideName.isEmpty()) { return; }
    if (!(peptideSeq instanceof EditableSequenceDocument editable)) {
      throw new IllegalStateException(("Document %s (class %s) wasn't editable - it's expected that documents received from the " +
              "Sequence Sets service are editable.")
              .formatted(peptideSeq.getName(), peptideSeq.getClass().getName()));
    }
    // Strips one trailing "-REGION" before comparing; for example, "HC-REGION" and "HC" both match
    // peptideName "HC", but "HC-REGION-REGION" does not.
    Predicate<SequenceAnnotation> namePredicate = anno -> anno.getName().replaceFirst("-REGION$", "").equals(peptideName);
    List<SequenceAnnotation> annotations = editable.getSequenceAnnotations();
    // Only the first match in annotation order gets the qualifier; later matches are left
    // unchanged.
    annotations.stream()
        .filter(namePredicate)
        .findFirst()
        .ifPresent(anno -> anno.setQualifier(primaryRegionQualifier, primaryVariant));
    // Writes the modified list back through the editable interface.
    editable.setAnnotations(annotations);
  }

  /**
   * Builds a copy from the given annotation so the qualifier can be removed from the copy.
   */
  private static SequenceAnnotation withoutPrimaryRegion(SequenceAnnotation anno) {
    var result = new SequenceAnnotation(anno);
    result.removeQualifier(primaryRegionQualifier);
    return result;
  }

  /**
   * Because the conditional operator binds loosest, the result is true only when the annotation is
   * not invisible, its type is not a predicted-product type and its name is not blank.
   */
  public static boolean isVisibleProductAnnotation(SequenceAnnotation anno) {
    return anno.isInvisible()
        || predictedProductTypes.contains(anno.getType())
        || anno.getName().isBlank() ? false : true;
  }

  /**
   * Indicates whether Luma is enabled for this instance of Geneious.
   */
  public static boolean isLumaEnabled() {
    // Also true while tests are running, so tests work without the gated licence.
    return License.GatedFeature.Luma.isEnabled() || TestGeneious.isRunningTest();
  }

  /**
   * Shifts the whole interval so that its 1-based minimum falls in 1..length, keeping its span
   * unchanged; a length of zero makes floorMod throw ArithmeticException.
   */
  public static SequenceAnnotationInterval wrapIntervalToLength(SequenceAnnotationInterval interval, int length) {
    int min = interval.getMinimumIndex();
    // For example, with length 100 and minimum 105: floorMod(104, 100) = 4, so the offset is 1 + 4
    // - 105 = -100 and the new minimum is 5; a minimum of 0 gives offset 100 and a new minimum of
    // 100.
    return interval.offsetBy(1 + Math.floorMod(min - 1, length) - min);
  }
}
