/*
 * Reads a bundled CSV of plasmid features and keeps a writable database service in step with it,
 * one sequence document per data row. importPlasmidFeatures compares a content hash kept in user
 * preferences to decide whether to run at all. parseCsv then splits the text into rows, and
 * importFeatureRows compares those rows with the documents already held, keyed by a hidden ID
 * field. A row whose stored source text matches is left alone, a changed row's document is
 * replaced, and documents whose IDs no longer appear are removed. A changed header row forces
 * every existing feature document to be deleted and rebuilt.
 */
package com.nordedex.iseek.application;

import com.nordedex.fileimportexport.Utilities;
import com.nordedex.geneious.common.logging.ApplicationLog;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseServiceActions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.prefs.Preferences;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.ProgressListener;

/**
 * Imports plasmid features from a CSV file into a database service.
 */
public class PlasmidFeatureImporter {
    /**
     * Header prefixes: columns starting with "ignore:" are never stored, and columns starting with
     * "anno:" feed the single annotation each feature sequence carries instead of becoming
     * document fields.
     */
    private static final String IGNORE_PREFIX = "ignore:";
    private static final String ANNO_PREFIX = "anno:";
    private static final String SEQUENCE_COLUMN = "sequence";
    private static final String MOLECULE_TYPE_COLUMN = "molecule type";
    private static final String ID_COLUMN = "ID";
    private static final String GENETIC_CODE_COLUMN = "genetic code";
    private static final String ANNOTATION_NAME_COLUMN = ANNO_PREFIX + "name";
    private static final String ANNOTATION_NAME_ALT_COLUMN = ANNO_PREFIX + "name";
    private static final String TYPE_COLUMN = ANNO_PREFIX + "type";
    private static final String TRUNCATED_LEFT_COLUMN = ANNO_PREFIX + "truncated left";
    private static final String TRUNCATED_RIGHT_COLUMN = ANNO_PREFIX + "truncated right";
    private static final String DIRECTION_COLUMN = ANNO_PREFIX + "direction";
    private static final String NOTE_COLUMN = ANNO_PREFIX + "note";

    /**
     * Both are set as hidden values on each imported document. The row's ID links the document
     * back to the CSV, and the row's re-serialised text lets a later import tell whether that row
     * changed.
     */
    private static final DocumentField PLASMID_FEATURE_ID_FIELD = DocumentField.createStringField("GeneiousPlasmidFeatureID","","GeneiousPlasmidFeatureID",false,false);
    private static final DocumentField PLASMID_FEATURE_SOURCE_FIELD = DocumentField.createStringField("GeneiousPlasmidFeatureSource","","GeneiousPlasmidFeatureSource",false,false);


    /**
     * Runs only when the file text differs from the last completed import or allowReimport is
     * true. The file path is relative to the working directory, which is why the failure messages
     * report user.dir and both path forms.
     */
    public static void importPlasmidFeatures(WritableDatabaseService service, boolean allowReimport) {
        long startTime = ApplicationLog.startTimer();
        File featuresFile = new File("resources/plasmidFeatures.csv");
        try {
            final String text = FileUtilities.getTextFromFile(featuresFile);
            // A name-based UUID over the file bytes (platform default charset) serves as the
            // content hash, so any edit to the file yields a different value.
            String currentHash = UUID.nameUUIDFromBytes(text.getBytes()).toString();
            Preferences preferences = Preferences.userNodeForPackage(PlasmidFeatureImporter.class);
            String key = "plasmidFeaturesImportedUUID";
            final String previousHash = preferences.get(key, "");
            if (!previousHash.equals(currentHash) || allowReimport) {
                ApplicationLog.info("Importing Plasmid Features...");
                final List<List<String>> lines;
                lines = parseCsv(text, true);
                // Clearing the stored hash first means that if importFeatureRows throws part-way,
                // the next call sees a mismatch and runs again. The hash is written back only
                // after every row has been processed.
                preferences.put(key,"");
                importFeatureRows(lines, service, preferences);
                preferences.put(key,currentHash);
                ApplicationLog.logDuration(startTime, 0, "Import Plasmid Features");
            } else {
                ApplicationLog.logDuration(startTime, 0, "Not Import Plasmid Features");
            }
        } catch (IOException e) {
            // Failures are rethrown as RuntimeException only while the service is still running.
            // During shutdown they are dropped, and the cleared hash makes the import repeat on
            // the next call.
            if(!service.hasShutdownOrStartedShuttingDown()) {
                throw new RuntimeException("Failed to import plasmid features: " + e.getMessage() + " featuresFile=" + featuresFile + " / " + featuresFile.getAbsoluteFile() + " exists=" + featuresFile.exists() + "/" + featuresFile.getAbsoluteFile().exists() + " user.dir=" + System.getProperty("user.dir"), e);
            }
        } catch (DatabaseServiceException e) {
            if(!service.hasShutdownOrStartedShuttingDown()) {
                throw new RuntimeException("Failed to import plasmid features: " + e.getMessage() + " featuresFile=" + featuresFile + " / " + featuresFile.getAbsoluteFile() + " exists=" + featuresFile.exists() + "/" + featuresFile.getAbsoluteFile().exists() + " user.dir=" + System.getProperty("user.dir"), e);
            }
        } catch (DocumentImportException e) {
            if(!service.hasShutdownOrStartedShuttingDown()) {
                throw new RuntimeException("Failed to import plasmid features: " + e.getMessage() + " featuresFile=" + featuresFile + " / " + featuresFile.getAbsoluteFile() + " exists=" + featuresFile.exists() + "/" + featuresFile.getAbsoluteFile().exists() + " user.dir=" + System.getProperty("user.dir"), e);
            }
        }
    }

    /**
     * Builds an ID-to-document map, in retrieval order, of the documents the service returns. Each
     * one must carry the hidden ID, otherwise the whole import stops with IllegalStateException.
     */
    private static Map<String, AnnotatedPluginDocument> retrieveFeatureDocumentsById(WritableDatabaseService service) {
        Map<String, AnnotatedPluginDocument> result = new LinkedHashMap<String, AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument document : (List<AnnotatedPluginDocument>)service.retrieve("")) {
            String id = (String)document.getFieldValue(PLASMID_FEATURE_ID_FIELD);
            if(id == null) {
                throw new IllegalStateException("id should not be null on sequence in plasmid features: " + document.getName());
            }
            result.put(id, document);
        }
        return result;
    }

    /**
     * Row 0 must be the header, and every named column looked up below must exist in it; otherwise
     * DocumentImportException is thrown before any document is touched.
     */
    private static void importFeatureRows(List<List<String>> lines, WritableDatabaseService service, Preferences preferences) throws DatabaseServiceException, DocumentImportException {

        Map<String, AnnotatedPluginDocument> documentMap = retrieveFeatureDocumentsById(service);


        List<String> headerLine = lines.get(0);
        int sequenceColumnIndex = findColumnIndex(headerLine, SEQUENCE_COLUMN);
        int moleculeTypeColumnIndex = findColumnIndex(headerLine, MOLECULE_TYPE_COLUMN);
        int idColumnIndex = findColumnIndex(headerLine, ID_COLUMN);
        int annotationNameColumnIndex = findColumnIndex(headerLine, ANNOTATION_NAME_COLUMN);
        int annotationNameAltColumnIndex = findColumnIndex(headerLine, ANNOTATION_NAME_COLUMN);
        int typeColumnIndex = findColumnIndex(headerLine, TYPE_COLUMN);
        int truncatedLeftColumnIndex = findColumnIndex(headerLine, TRUNCATED_LEFT_COLUMN);
        int truncatedRightColumnIndex = findColumnIndex(headerLine, TRUNCATED_RIGHT_COLUMN);
        int geneticCodeColumnIndex = findColumnIndex(headerLine, GENETIC_CODE_COLUMN);
        int directionColumnIndex = findColumnIndex(headerLine, DIRECTION_COLUMN);
        int noteColumnIndex = findColumnIndex(headerLine, NOTE_COLUMN);

        // mappedFields runs parallel to the header. Index j holds the document field that column
        // j's value is written to, or null for "anno:" and "ignore:" columns and the columns
        // handled specially below.
        List<DocumentField> mappedFields = new ArrayList<DocumentField>();
        for (int i = 0; i < headerLine.size(); i++) {
            String headerText = headerLine.get(i);
            if(headerText.startsWith("anno:") || headerText.startsWith("ignore:") || i == annotationNameColumnIndex || i == moleculeTypeColumnIndex || i == sequenceColumnIndex || i == idColumnIndex || i == geneticCodeColumnIndex) {
                mappedFields.add(null);
            }
            else {
                // A header naming a standard displayable field reuses that field; any other header
                // becomes a new string field whose code and name are the header text.
                DocumentField columnField = DocumentField.getStandardDisplayableField(headerText);
                if(columnField == null) {
                    columnField = DocumentField.createStringField(headerText, "", headerText, true, true);
                }
                mappedFields.add(columnField);
            }
        }

        // The header is tracked separately from the hash because the per-row source comparison
        // assumes the same column layout. The new header is stored before any rows are written, so
        // a rerun after a failure compares rows rather than deleting everything again.
        String preferenceName = "plasmidFeaturesImportedHeaders";
        String previousHeader = preferences.get(preferenceName, "");
        String header = toCsvLine(headerLine);
        // A header that differs from the stored one (the stored default is empty) deletes every
        // existing feature document and empties documentMap, so every row is written fresh.
        if(!header.equals(previousHeader)) {
            ApplicationLog.info("Deleting and reimporting all plasmid features because header changed from " + previousHeader + " to " + header);
            for (AnnotatedPluginDocument document : documentMap.values()) {
                WritableDatabaseServiceActions.removeDocumentIgnoringReadOnlyStatus(service, document, ProgressListener.EMPTY);
            }
            documentMap = new LinkedHashMap<String, AnnotatedPluginDocument>();
            preferences.put(preferenceName, header);
        }
        // Records the IDs seen in this file so that a repeated ID fails the import instead of one
        // row replacing another.
        Set<String> importedIds = new LinkedHashSet<String>();

        int importedFeatures = 0;
        for(int i = 1; i < lines.size(); i++) {
            final List<String> line = lines.get(i);
            String csvLine = toCsvLine(line);

            // Each data row must have exactly as many cells as the header, since every lookup
            // below indexes by header position.
            if(line.size() != headerLine.size()) {
                throw new RuntimeException("Line " + i + " size=" + line.size() + " doesn't match header size=" + headerLine.size());
            }
            String name = line.get(annotationNameColumnIndex);
            String sequence = line.get(sequenceColumnIndex);
            String moleculeType = line.get(moleculeTypeColumnIndex);
            String id = line.get(idColumnIndex);
            GeneticCode geneticCode = parseGeneticCode(line.get(geneticCodeColumnIndex));

            if(!importedIds.add(id)) {
                throw new DocumentImportException("Duplicate features with id " + id + " found in features file");
            }
            // Removing IDs from documentMap as rows are seen leaves only documents with no
            // matching row, and removeDocuments deletes those at the end.
            AnnotatedPluginDocument existingDocument = documentMap.remove(id);
            if(existingDocument != null) {
                String existingLine = (String) existingDocument.getFieldValue(PLASMID_FEATURE_SOURCE_FIELD);
                // For an unchanged row, the existing document is kept as is and is not counted in
                // importedFeatures.
                if(csvLine.equals(existingLine)) {
                    continue;
                }
                // For a changed row, the old document is deleted before its replacement is built,
                // so a failure later in this row leaves that ID absent until the next run.
                WritableDatabaseServiceActions.removeDocumentIgnoringReadOnlyStatus(service, existingDocument, ProgressListener.EMPTY);
            }

            // A molecule type of "dna" or "rna", in any case, means nucleotide; any other value,
            // including empty, is treated as protein.
            boolean isNucleotide = moleculeType.toLowerCase().equals("dna") || moleculeType.toLowerCase().equals("rna");

            String invalidChars = SequenceUtilities.containsInvalidResidues(sequence, isNucleotide ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN, false, false);
            if(invalidChars != null) {
                throw new DocumentImportException("Line " + i + "(" + name + ") invalid sequence residues: " + invalidChars);
            }

            // This second check compares the declared type with a guess made from the residues. A
            // mismatch aborts only while tests run and is just logged otherwise.
            jebl.evolution.sequences.SequenceType guessedType = Utilities.guessSequenceType(sequence, false);
            jebl.evolution.sequences.SequenceType correctType = isNucleotide ? jebl.evolution.sequences.SequenceType.NUCLEOTIDE : jebl.evolution.sequences.SequenceType.AMINO_ACID;
            if(correctType != guessedType) {
                String message = "for plasmid feature " + id + " (" + name + ") sequenceType is " + correctType + " but it's probably " + guessedType;
                if(TestGeneious.isRunningTest()) {
                    throw new IllegalStateException(message);
                }
                else {
                    ApplicationLog.warn(message);
                }
            }
            DefaultSequenceDocument sequenceDocument = isNucleotide ? new DefaultNucleotideSequence(name, sequence) : new DefaultAminoAcidSequence(name, sequence);
            String description = line.get(noteColumnIndex);
            // The description is set only when the note cell is non-empty.
            if(!description.isEmpty()) {
                ((DefaultSequenceDocument) sequenceDocument).setDescription(description);
            }
            // The annotation covers the whole sequence, from position 1 to its length. For
            // example, a 120-residue sequence gets one interval from 1 to 120, with its direction
            // and left and right truncation taken from their columns.
            SequenceAnnotation sequenceAnnotation = new SequenceAnnotation(line.get(annotationNameAltColumnIndex), line.get(typeColumnIndex));
            sequenceAnnotation.addInterval(new SequenceAnnotationInterval(1, sequence.length(), parseDirection(line.get(directionColumnIndex)), parseTruncated(line.get(truncatedLeftColumnIndex)), parseTruncated(line.get(truncatedRightColumnIndex))));
            for(int j = 0; j < line.size(); j++) {
                String value = line.get(j);
                String headerColumnName = headerLine.get(j);
                // Any other non-empty "anno:" column becomes a qualifier named without the prefix.
                // For example, a non-empty "anno:note" cell becomes a "note" qualifier as well as
                // the description set above.
                if(headerColumnName.startsWith(ANNO_PREFIX) && !value.isEmpty() && j != annotationNameAltColumnIndex && j != typeColumnIndex && j != truncatedLeftColumnIndex && j != truncatedRightColumnIndex && j != directionColumnIndex) {
                    sequenceAnnotation.addQualifier(headerColumnName.substring(ANNO_PREFIX.length()), value);
                }
            }

            ((DefaultSequenceDocument) sequenceDocument).addSequenceAnnotation(sequenceAnnotation);

            AnnotatedPluginDocument apd = DocumentUtilities.createAnnotatedPluginDocument(sequenceDocument);

            // The genetic code is stored as its description text, and only when its cell was not
            // empty.
            if(geneticCode != null) {
                apd.setFieldValue(DocumentField.GENETIC_CODE_FIELD, geneticCode.getDescription());
            }

            for(int j = 0; j < line.size(); j++) {
                String value = line.get(j);
                DocumentField field = mappedFields.get(j);
                if(field != null) {
                    apd.setFieldValue(field, value);
                }
            }

            // These hidden values are what retrieveFeatureDocumentsById and the unchanged-row
            // check read on the next import.
            apd.setHiddenFieldValue(PLASMID_FEATURE_ID_FIELD, id);
            apd.setHiddenFieldValue(PLASMID_FEATURE_SOURCE_FIELD, csvLine);
            WritableDatabaseServiceActions.addDocumentCopyWithPropertiesIgnoringReadOnlyStatus(service, apd, ProgressListener.EMPTY, null, null);
            importedFeatures++;
        }

        removeDocuments(service, documentMap.values());
        // importedFeatures counts only newly written documents, so with 10 rows of which 7 were
        // unchanged the log reads "Imported 3 of 10".
        ApplicationLog.info("Imported " + importedFeatures + " of " + (lines.size()-1) + " plasmid features to " + service.getUniqueID());
    }


    /**
     * Matches "forward", "undirected" and "reverse", ignoring case. Anything else, including an
     * empty cell, fails the import.
     */
    private static SequenceAnnotationInterval.Direction parseDirection(String s) throws DocumentImportException {
        if(s.toLowerCase().equals("forward")) {
            return SequenceAnnotationInterval.Direction.leftToRight;
        }
        else if(s.toLowerCase().equals("undirected")) {
            return SequenceAnnotationInterval.Direction.none;
        }
        else if(s.toLowerCase().equals("reverse")) {
            return SequenceAnnotationInterval.Direction.rightToLeft;
        }
        else {
            throw new DocumentImportException("Unknown annotation direction '" + s + "'");
        }
    }

    /**
     * An empty cell means no genetic code. Otherwise the text is tried first as a code name and
     * then as a code number, and if both fail an exception is thrown.
     */
    static GeneticCode parseGeneticCode(String s) throws DocumentImportException {
        if(s.isEmpty()) {
            return null;
        }
        // The code treats a null from the name lookup as no match, which sends the text on to the
        // numeric attempt.
        GeneticCode byText = GeneticCode.valueOf(s);
        if(byText != null) {
            return byText;
        }
        else {
            try {
                // Non-numeric text throws NumberFormatException here, which falls through to the
                // exception below.
                GeneticCode byInt = GeneticCode.valueOf(Integer.parseInt(s));
                if(byInt != null) {
                    return byInt;
                }
            } catch (NumberFormatException e) {
                // Do nothing, just goto the exception
            }

            throw new DocumentImportException("Unknown genetic code text: '" + s + "'");
        }

    }

    /**
     * Returns silently for an empty collection; otherwise it logs the count, then logs and removes
     * each document by name.
     */
    private static void removeDocuments(WritableDatabaseService service, Collection<AnnotatedPluginDocument> documents) throws DatabaseServiceException {
        if(!documents.isEmpty()) {
            ApplicationLog.info("Removing " + documents.size() + " features no longer present in the new database");
        } else {
            return;
        }
        for (AnnotatedPluginDocument document : documents) {
            ApplicationLog.info("Removing feature " + document.getName() + " no longer present in new plasmid feature database");
            WritableDatabaseServiceActions.removeDocumentIgnoringReadOnlyStatus(service, document, ProgressListener.EMPTY);
        }
    }

    /**
     * The check ignores case: "y" gives true, "n" or an empty cell gives false, and anything else
     * fails. The error message shows the upper-cased text.
     */
    private static boolean parseTruncated(String s) throws DocumentImportException {
        s = s.toUpperCase();
        if(s.equals("Y")) {
            return true;
        } else if (s.equals("N") || s.isEmpty()) {
            return false;
        } else {
            throw new DocumentImportException("Invalid truncated value: '" + s + "'");
        }
    }


    /**
     * Needs an exact, case-sensitive match of a whole header cell; if a header is repeated, the
     * first occurrence wins.
     */
    private static int findColumnIndex(List<String> columns, String name) throws DocumentImportException{
        int index = columns.indexOf(name);
        if(index < 0) {
            throw new DocumentImportException("Can't find column " + name + " in " + columns);
        }
        return index;
    }

    /**
     * Serialises cells back to one CSV line, quoting a cell only when it holds CR, LF, a comma or
     * a quote, and doubling any inner quotes. For example, the cells a and b,"c" become
     * a,"b,""c""". The result is used both as the stored header and as each row's stored source
     * text.
     */
    private static String toCsvLine(List<String> words) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < words.size(); i++) {
            if(i > 0) {
                sb.append(",");
            }
            String word = words.get(i);
            if(word.contains("\r") || word.contains("\n") || word.contains(",") || word.contains("\"")) {
                sb.append("\"");
                word = word.replace("\"","\"\"");
                sb.append(word);
                sb.append("\"");
            }
            else {
                sb.append(word);
            }
        }
        return sb.toString();
    }

    /**
     * A quote opens a quoted value only when it is the first character of a cell, and a doubled
     * quote inside it yields one literal quote. Commas and newlines outside quotes end a cell or a
     * row. For example, the text a,"b,""c""" followed by a newline gives one row with the cells a
     * and b,"c".
     */
    private static List<List<String>> parseCsv(String text, boolean trimWhitespace) {

        List<List<String>> lines = new ArrayList<List<String>>();
        List<String> currentLine = new ArrayList<String>();


        boolean valueStart = true;
        boolean insideQuotes = false;

        StringBuilder currentText = new StringBuilder();
        for(int charIndex = 0; charIndex < text.length(); charIndex++) {
            char nextChar = text.charAt(charIndex);
            // A quote that follows leading spaces is not at value start, so it is kept as a
            // literal character rather than opening a quoted value.
            if(valueStart && nextChar == '"') {
                valueStart = false;
                insideQuotes = true;
            }
            else {
                valueStart = false;
                // Looks ahead one character: two quotes in a row inside quotes append one quote
                // and skip the second. A single quote closes the quoted part, and any later
                // characters are still appended to the same cell.
                if(nextChar == '"' && insideQuotes) {
                    if(charIndex+1 < text.length() && text.charAt(charIndex+1) == '"') {
                        currentText.append('"');
                        charIndex++;
                    }
                    else {
                        insideQuotes = false;
                    }
                }
                else if(nextChar == '\r') {
                    // Carriage returns are dropped everywhere, even inside quotes, so CRLF files
                    // parse the same as LF files.
                    continue;
                }
                else if(!insideQuotes && nextChar == ',') {
                    // Trimming applies to the collected text when the cell closes, so spaces that
                    // were inside the quotes at either end are removed too.
                    currentLine.add(readCellText(currentText, trimWhitespace));
                    currentText = new StringBuilder();
                    valueStart = true;
                }
                else if(!insideQuotes && nextChar == '\n') {
                    currentLine.add(readCellText(currentText, trimWhitespace));
                    currentText = new StringBuilder();
                    valueStart = true;
                    lines.add(currentLine);
                    currentLine = new ArrayList<String>();
                }
                else {
                    currentText.append(nextChar);
                }
            }
        }

        // Flushes a final row that has no trailing newline. Text that ends in a newline leaves
        // both empty here, so no blank row is added.
        if(currentText.length() > 0 || currentLine.size() > 0) {
            currentLine.add(readCellText(currentText, trimWhitespace));
            lines.add(currentLine);
        }

        return lines;
    }

    private static String readCellText(StringBuilder currentText, boolean trimWhitespace) {
        return trimWhitespace ? currentText.toString().trim() : currentText.toString();
    }


}
