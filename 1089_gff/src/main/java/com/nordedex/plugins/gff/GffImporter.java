/*
 * Reads a GFF-style annotation file line by line and hands its contents to an import context.
 * Feature lines are registered per sequence name, together with the parser that accepted them and
 * the current track. Directives feed sequence types, regions, document notes and embedded
 * sequences. Track lines switch the current track and register a track source whose newSource
 * yields an AnnotationSourceMultimap; that source later turns its collected features into
 * annotations through the context's grouper. The fields are only created in readDocuments, so
 * getNotes needs an import to have run first.
 */
package com.nordedex.plugins.gff;

import com.nordedex.fileimportexport.annotationimporter.AnnotationFileImporter;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.NoteUtilities;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.io.FastaImporter;
import jebl.evolution.io.ImportException;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.Utils;
import jebl.util.ProgressListener;

import unnamed.AnnotationSource;
import unnamed.AnnotationTrack;
import unnamed.DocumentContext;
import unnamed.TrackRegistry;

class GffImporter extends AnnotationFileImporter<ImportContext> {
    /**
     * Track sources keyed by the name from their track line; a later track line with the same name
     * replaces the earlier entry.
     */
    private Map<String, AnnotationTrack<FeatureCollector>> trackSequences;
    private final KeyValueParser trackParser = new KeyValueParser();
    /**
     * Nucleotide unless a ##Type directive without a sequence name selects another alphabet for
     * the whole file.
     */
    private SequenceDocument.Alphabet alphabet = SequenceDocument.Alphabet.NUCLEOTIDE;
    /**
     * Notes from "##key value" directives, keyed by directive name, so only the first value for
     * each key is kept.
     */
    private Map<String, DocumentNote> notes;
    private static final String TRACK_PREFIX = "track ";

    public SequenceDocument.Alphabet getAlphabet() {
        return alphabet;
    }

    public List<DocumentNote> getNotes() {
        // Up to 101 notes can be stored, because readDocuments checks the limit before adding one;
        // once the count passes 100 no notes are returned at all, so 101 distinct directives yield
        // an empty list.
        return notes.size() > 100 ? Collections.<DocumentNote>emptyList() : new ArrayList<DocumentNote>(notes.values());
    }

    @Override
    public void readDocuments(Options options, File file, ProgressListener progressLister, ImportContext context) throws IOException, DocumentImportException {

        BufferedReader reader = new com.nordedex.fileimportexport.LineReader(new InputStreamReader(new ProgressInputStream(progressLister, file)));

        trackSequences = new HashMap<String, AnnotationTrack<FeatureCollector>>();
        notes = new HashMap<String, DocumentNote>();

        // Starts with the default parser; the first line it rejects switches the rest of the file
        // to the fallback parser.
        FeatureLineParser lineParser = new FeatureLineParser.DefaultLineParser();

        boolean somethingReversed = false;

        // Feature lines that appear before any track line belong to a track named after the file.
        String currentTrack = file.getName();
        String line;

        while ((line = reader.readLine()) != null) {
            if (line.startsWith(TRACK_PREFIX)) {
                currentTrack = parseTrackLine(line);
                continue;
            }

            boolean sequenceDetected = false;
            // A ##DNA, ##RNA or ##Protein directive starts a block of embedded residues that
            // readEmbeddedSequence consumes from the same reader, so this loop resumes after the
            // block's end.
            for (String sequenceType : Arrays.asList("DNA", "RNA", "Protein")) {
                if (line.startsWith("##"+sequenceType)) {
                    sequenceDetected = true;
                    DefaultSequenceDocument sequence = readEmbeddedSequence(file.getName(), line, sequenceType, reader);
                    context.addDocument(sequence);
                    break;
                }
            }
            if(sequenceDetected) {
                continue;
            }

            if (line.startsWith("##Type")) {
                // For "##Type Protein seq1" the first space is at 6 and the last at 14, giving
                // type "Protein" and sequence name "seq1". For "##Type DNA" both spaces coincide,
                // so the end moves to the line length and the type applies to the whole file. A
                // line without a space is skipped.
                int firstSpace = line.indexOf(" ");
                int lastSpace = line.lastIndexOf(" ");
                if(lastSpace == firstSpace) {
                    lastSpace = line.length();
                }
                if(firstSpace >= 0) {
                    SequenceDocument.Alphabet documentAlphabet = "Protein".equals(line.substring(firstSpace+1, lastSpace)) ? SequenceDocument.Alphabet.PROTEIN : SequenceDocument.Alphabet.NUCLEOTIDE;
                    if(lastSpace < line.length()) {
                        context.addSequenceType(FeatureRecord.unescape(line.substring(lastSpace).trim()), documentAlphabet);
                    } else {
                        this.alphabet = documentAlphabet;
                    }
                }
                continue;
            }

            // ##sequence-region <seqid> <start> <end>
            if (line.startsWith("##sequence-region")) {
                // Splitting on single spaces means the directive is used only when it has exactly
                // four tokens; extra spaces or non-numeric coordinates make it ignored without an
                // error.
                String[] data = line.split(" ");
                if (data.length == 4) {
                    String sequenceId = data[1].trim();
                    String startString = data[2].trim();
                    String endString = data[3].trim();
                    int start, end;
                    try {
                        start = Integer.parseInt(startString);
                        end = Integer.parseInt(endString);
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    // The interval is recorded on the source that findTrackPlugin creates for this
                    // sequence ID.
                    GffDocumentContext plugin = findTrackPlugin(context, sequenceId);
                    plugin.addRegion(new SequenceAnnotationInterval(start, end));
                }
                continue;
            }

            // A ##FASTA directive or a bare FASTA header ends feature parsing: everything after it
            // is treated as sequence data, and every path that does not throw leaves the loop with
            // break.
            if (line.startsWith("##FASTA") || line.startsWith(">")) {
                Reader reader2 = reader;
                if(line.startsWith(">")) {
                    // The header line has already been read, so it is handed to PrefixedReader
                    // along with the reader for the FASTA importer.
                    reader2 = new PrefixedReader(line, reader);
                }
                // Marks the position so the raw lines can be re-read if the FASTA importer finds
                // no records; the reset fails if more than this many characters were read since
                // the mark.
                reader.mark(99999999);
                FastaImporter importer = new FastaImporter(reader2, null);
                try {
                    List<Sequence> sequences;
                    try {
                        sequences = importer.importSequences();
                    }
                    catch (OutOfMemoryError e) {
                        // Running out of memory on a large sequence becomes an import error
                        // instead of propagating as an Error.
                        throw new DocumentImportException(e.getMessage(), e);
                    }
                    if (sequences.isEmpty()) {
                        List<String> sequenceNames = context.getSequenceNames();
                        reader.reset();
                        // When no FASTA records were found and the context knows exactly one
                        // sequence name, the remaining lines are joined as bare residues for that
                        // name. This happens only if a sequence type can be guessed and the text
                        // is not empty; otherwise nothing is added.
                        if(sequenceNames.size() == 1) {
                            StringBuilder sequence = new StringBuilder();
                            String seq;
                            while((seq = reader.readLine()) != null) {
                                sequence.append(seq);
                            }
                            SequenceType sequenceType = Utils.guessSequenceType(sequence);
                            if(sequenceType != null && sequence.length() > 0) {
                                String name = sequenceNames.iterator().next();
                                DefaultSequenceDocument sequenceDocument = SequenceUtilities.createSequenceDocument(sequenceType, name, name, sequence, new Date());
                                context.addDocument(sequenceDocument);
                            }
                        }
                        break;
                    }

                    for (Sequence sequence : sequences) {
                        String name = sequence.getTaxon().getName();
                        DefaultSequenceDocument sequenceDocument = SequenceUtilities.createSequenceDocument(sequence.getSequenceType(), name, name, SequenceCharSequence.valueOf(sequence.getString()), null);
                        context.addDocument(sequenceDocument);
                    }
                } catch (ImportException e) {
                    throw new DocumentImportException("The sequence data embedded in your file is invalid.");
                }
                break;
            }

            if (line.startsWith("#")) {
               // Only ## directives become notes, and single-# comments are skipped. The key is
               // the text between ## and the first space, so spaceIndex must exceed 2 for a
               // non-empty key.
               if (line.startsWith("##") && notes.size() <= 100) {
                   int spaceIndex = line.indexOf(" ");
                   if (spaceIndex > 2) {
                       String key = line.substring(2, spaceIndex);
                       if (notes.containsKey(key)) {
                           continue;
                       }
                       String value = line.substring(spaceIndex + 1);

                       DocumentNote note;
                       try {
                           note = NoteUtilities.getOneFieldNote(key, value);
                       } catch (DocumentOperationException ex) {
                           throw new DocumentImportException(ex.getMessage(), ex);
                       }

                       notes.put(key, note);
                   }
               }
             continue;
            }

            if (line.length() > 0) {
                FeatureRecord record;
                try {
                    record = lineParser.parseLine(line);
                    if(record == null) {
                        continue;
                    }
                    if(record.isReversed()) {
                        somethingReversed = true;
                    }
                } catch (DocumentImportException e) {
                    // Only the default parser may hand over to the fallback parser
                    if(!(lineParser instanceof FeatureLineParser.DefaultLineParser)) {
                        throw e;
                    }
                    // The failing line is re-parsed with the fallback parser, whose errors
                    // propagate because it is no longer the default parser; later lines keep using
                    // the fallback.
                    lineParser = FeatureLineParser.fallbackParser();
                    record = lineParser.parseLine(line);
                }
                String sequenceId = FeatureRecord.unescape(record.getSequenceName());
                
                // Sequence names must be valid XML character data, otherwise the import stops.
                String characterIssue = org.jdom.Verifier.checkCharacterData(sequenceId);
                if(characterIssue != null) {
                    throw new DocumentImportException("The sequence name " + sequenceId + " contains invalid characters");
                }
                // The current track's source is passed to the context on every feature line of a
                // registered track; lines under the file-name track have none unless a track line
                // used that name.
                if(trackSequences.get(currentTrack) != null) {
                    context.addTrack(trackSequences.get(currentTrack));
                }
                // Stores the raw line with the parser that accepted it and the track name, keyed
                // by the unescaped sequence name.
                context.addLine(sequenceId, new GffDocumentContext.ParsedLine(lineParser, line, currentTrack));
            }
        }

        if (somethingReversed) {
            // The notice is shown only in an interactive session, not under tests or in headless
            // runs.
            if (!TestGeneious.isRunningTest() && !com.nordedex.geneious.common.privateapi.ApplicationState.isHeadless()) {
                Dialogs.showMessageDialog("<html><b>At least one feature had a start position greater than its end position.</b><br><br>Geneious has reversed the numbers to meet the GFF specification meaning the features may not be correctly oriented.</html>",
                "GFF Import - Start Position Greater than End Position", null, Dialogs.DialogIcon.INFORMATION);
            }
        }
        // Document notes are taken from the parser in use at the end, which is the fallback parser
        // if a switch happened.
        context.addNotes(lineParser.getDocumentNotes());
    }

    static class TrackSequenceSource extends AnnotationTrack<FeatureCollector> {

        public TrackSequenceSource(String name) {
            super(name);
        }

        @Override
        public AnnotationSourceMultimap newSource() {
            // Each new source carries the track name, which becomes the key of the annotations it
            // produces.
            return new AnnotationSourceMultimap(name);
        }
    }

    private static class AnnotationSourceMultimap extends AnnotationSource<FeatureCollector> {

        /**
         * Features for this source; setSource must be called before getAnnotations, which
         * otherwise passes null to the grouper.
         */
        FeatureCollector source;
        private final String trackName;

        public AnnotationSourceMultimap(String name) {
            this.trackName = name;
        }

        @Override
        public void setSource(FeatureCollector source) {
            this.source = source;
        }

        /**
         * Expects a GffDocumentContext. A fresh grouper is built on each call, the features are
         * grouped using the context's region and the sequence length, and all results are stored
         * under the track name.
         */
        public ListMultimap<String, SequenceAnnotation> getAnnotations(DocumentContext context, SequenceDocument sequence) throws DocumentImportException, IOException {
            ListMultimap<String, SequenceAnnotation> map = ArrayListMultimap.create();
            
            com.nordedex.plugins.gff.AnnotationGrouper grouper = ((GffDocumentContext)context).getGrouperSource().createGrouper();
            map.putAll(trackName, grouper.group(source, ((GffDocumentContext) context).getRegion(), sequence.getSequenceLength()));
            return map;
        }
    }

    private GffDocumentContext findTrackPlugin(ImportContext context, String sequenceId) throws DocumentImportException {
        // The context must also be a TrackRegistry whose sources for sequence IDs are
        // GffDocumentContext instances, otherwise the casts throw ClassCastException.
        return (GffDocumentContext) ((TrackRegistry) context).getTrack(sequenceId).newSource();
    }

    private DefaultSequenceDocument readEmbeddedSequence(String filename, String line, String directiveType, BufferedReader reader) throws DocumentImportException, IOException {
        String filename2 = filename;
        // The tag is two hash marks, the keyword and a space, e.g. 6 for "##DNA ". Text after it
        // names the sequence, else the file name is used, and substring(2, tagLength - 1) recovers
        // the keyword for the end marker.
        int tagLength = directiveType.length() + 3;
        if (line.length() > tagLength) {
            filename2 = FeatureRecord.unescape(line.substring(tagLength).trim());
        }

        String characterIssue = org.jdom.Verifier.checkCharacterData(filename2);
        if(characterIssue != null) {
            throw new DocumentImportException("The sequence name " + filename2 + " contains invalid characters");
        }

        // Protein blocks become amino-acid documents and DNA or RNA blocks nucleotide documents;
        // residues are then checked, and an invalid one aborts the import.
        DefaultSequenceDocument sequence = SequenceUtilities.createSequenceDocument("Protein".equals(directiveType) ? SequenceType.AMINO_ACID : SequenceType.NUCLEOTIDE,filename2, null, readBlock(line.substring(2, tagLength - 1), reader), new Date());
        String error = SequenceUtilities.containsInvalidResidues(sequence, false,false);
        if(error != null) {
            throw new DocumentImportException(error);
        }
        return sequence;
    }

    private static String readBlock(String keyword, BufferedReader reader) throws IOException {
        StringBuilder seq = new StringBuilder();
        String line;
        // The block ends at ##end-<keyword>, at end of input or at any line shorter than two
        // characters, so a blank line also ends it. A leading ## is stripped from each residue
        // line before trimming.
        while (((line = reader.readLine())) != null && line.length() >= 2 && !line.startsWith("##end-" + keyword)) {
            if (line.startsWith("##")) line = line.substring(2);
            seq.append(line.trim());
        }
        return seq.toString();
    }

    private String parseTrackLine(String line) throws DocumentImportException {
        String trackName = "";
        // Any attribute without a value aborts the import. A name attribute, matched
        // case-insensitively, sets the track name and all others become qualifiers, so a track
        // line with no name attribute yields the empty track name.
        List<String[]> attributes = trackParser.parse(line, true);
        List<SequenceAnnotationQualifier> qualifiers = new ArrayList<SequenceAnnotationQualifier>();

        for (String[] attribute : attributes) {
            if (attribute.length < 2) {
                throw new DocumentImportException("The track line \""+line+"\" is not well formatted.");
            }
            if (attribute[0].equalsIgnoreCase("name")) {
                trackName = attribute[1];
            }
            else {
                qualifiers.add(new SequenceAnnotationQualifier(attribute[0], attribute[1]));
            }
        }

        AnnotationTrack<FeatureCollector> trackSequenceSource = new TrackSequenceSource(trackName);
        if(!qualifiers.isEmpty()) {
            trackSequenceSource.setQualifiers(qualifiers);
        }
        trackSequences.put(trackName, trackSequenceSource);
        return trackName;
    }

}
