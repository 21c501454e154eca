/*
 * Reads one GFF file line by line and hands what it finds to a GffMultiFileImporter. Track lines
 * set the current track. ##DNA, ##RNA and ##Protein blocks, and a final ##FASTA or '>' section,
 * become sequence documents. ##Type and ##sequence-region lines set alphabets and regions, other
 * ## lines become notes, and every remaining non-empty line is checked as a feature. Features are
 * not kept as objects: each is registered through addLookup with its raw line, the parser that
 * accepted it and its track. The tab parser is used until it rejects a line, then the whitespace
 * parser for the rest of the file, and the final parser's createStrategy becomes the importer's
 * index.
 */
package com.nordedex.plugins.gff;

import com.nordedex.fileimportexport.annotationimporter.a.j;
import com.nordedex.fileimportexport.annotationimporter.h;
import com.nordedex.fileimportexport.e;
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
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.evolution.io.FastaImporter;
import jebl.evolution.io.ImportException;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.Utils;
import jebl.util.ProgressListener;

import org.jdom.Verifier;

/**
 * A helper class to import a single gff file.
 */
@SuppressWarnings("ClassTooDeepInInheritanceTree")
class SingleGffFileImporter extends h<GffMultiFileImporter> {
    /**
     * Maps a track name to its annotation source; parseTrackLine fills it, and each call to a
     * starts it afresh.
     */
    private Map<String, com.nordedex.fileimportexport.annotationimporter.a.q<FeatureSet>> tracks;
    /**
     * Separate from the attribute parser inside FeatureLineParser; only track lines use it.
     */
    private final GffAttributeParser qualifierParser = new GffAttributeParser();
    /**
     * Default alphabet, changed only by a "##Type" line that names no sequence.
     */
    private SequenceDocument.Alphabet alphabet = SequenceDocument.Alphabet.NUCLEOTIDE;
    /**
     * Keyed by directive name, so only the first occurrence of each directive is kept.
     */
    private Map<String, DocumentNote> notes;

    public SequenceDocument.Alphabet getAlphabet() {
        return alphabet;
    }

    /**
     * Returns an empty list when more than 100 distinct directives were collected. Because a
     * creates the map, calling this before a would throw NullPointerException.
     */
    public List<DocumentNote> getNotes() {
        return notes.size() > 100 ? Collections.<DocumentNote>emptyList() : new ArrayList<DocumentNote>(notes.values());
    }

    @Override
    @SuppressWarnings({"unchecked", "RawUseOfParameterizedType", "StringConcatenation"})
    public void a(Options ops, File file, ProgressListener progress, GffMultiFileImporter importer) throws IOException, DocumentImportException {
        // Progress is reported as bytes are read from the file.
        BufferedReader r = new e(new InputStreamReader(new ProgressInputStream(progress, file)));
        tracks = new HashMap<String, com.nordedex.fileimportexport.annotationimporter.a.q<FeatureSet>>();
        notes = new HashMap<String, DocumentNote>();
        AtomicBoolean cancelFlag = new AtomicBoolean(false);
        // Starts with the tab parser; the variable is replaced by the whitespace parser after the
        // first feature line it rejects.
        FeatureLineParser parser = new FeatureLineParser.TabLineParser(cancelFlag);
        boolean swapOccurred = false;
        boolean emptyFile = true;
        boolean noFeatures = true;
        // Feature lookups that come before any track line are tagged with the file name.
        String currentTrack = file.getName();
        while(true) {
            String line = r.readLine();
            if(line == null) {
                break;
            }
            // parseLine also returns null for these lines, but they are caught here first so the
            // track name can be recorded.
            if(line.startsWith(TRACK_PREFIX)) {
                currentTrack = parseTrackLine(line);
            }
            else {
                boolean lineHandled = false;
                for(String type : Arrays.asList("DNA", "RNA", "Protein")) {
                    // Example: "##DNA chr1" reads the following lines up to "##end-DNA" as the
                    // sequence chr1. Only these blocks clear emptyFile.
                    if(line.startsWith("##" + type)) {
                        emptyFile = false;
                        DefaultSequenceDocument seq = readEmbeddedSequence(file.getName(), line, type, cancelFlag, r);
                        lineHandled = true;
                        importer.addDocument(seq);
                        break;
                    }
                }
                if(lineHandled) {
                    continue;
                }
                // Example: "##Type DNA chr1" has spaces at 6 and 10, giving type "DNA" and name
                // "chr1". "##Type Protein" has one space, so end becomes the line length and only
                // the default alphabet changes. A line with no space leaves start at -1 and is
                // ignored. Any type other than "Protein" means nucleotide.
                if(line.startsWith("##Type")) {
                    int start = line.indexOf(" ");
                    int end = line.lastIndexOf(" ");
                    if(end == start) {
                        end = line.length();
                    }
                    if(start >= 0) {
                        String typeString = line.substring(start+1, end);
                        SequenceDocument.Alphabet alphabet = "Protein".equals(typeString) ? SequenceDocument.Alphabet.PROTEIN : SequenceDocument.Alphabet.NUCLEOTIDE;

                        if(end < line.length()) {
                            // line.substring(end) begins with the space, hence the trim before
                            // decoding.
                            String sequenceName = GFFFeature.decode(line.substring(end).trim(), cancelFlag);
                            importer.addFeature(sequenceName, alphabet);
                        }
                        else {
                            this.alphabet = alphabet;
                        }
                    }
                }
                else if(line.startsWith("##sequence-region")) {
                    // Example: "##sequence-region chr1 1 5000" splits into four parts and sets the
                    // region 1 to 5000 for chr1. Other shapes, and non-numeric bounds, are
                    // skipped.
                    String[] parts = line.split("\\s+");
                    if(parts.length != 4) {
                        continue;
                    }
                    String name = parts[1];
                    name = GFFFeature.decode(name.trim(), cancelFlag);
                    String startText = parts[2].trim();
                    String endText = parts[3].trim();
                    try {
                        int start = Integer.parseInt(startText);
                        int end = Integer.parseInt(endText);
                        RegionAnnotationImporter importer2 = resolveTrack(importer, name);
                        importer2.setRegion(new SequenceAnnotationInterval(start, end));
                    }
                    catch(NumberFormatException ex) {
                        // a region with non-numeric bounds is ignored
                    }
                }
                else if(line.startsWith("##FASTA")|| line.startsWith(">")) {
                    // A '>' line already belongs to the FASTA data, whereas a ##FASTA line does
                    // not.
                    Reader r2 = r;
                    if(line.startsWith(">")) {
                        r2 = new PrefixedReader(line, r);
                    }
                    // Marks the position after the current line with a large read-ahead limit, so
                    // the data can be read again if FastaImporter finds no sequences.
                    r.mark(99999999);
                    FastaImporter i = new FastaImporter(r2, null);
                    try {
                        List<Sequence> sequences;
                        try {
                            sequences = i.importSequences();
                        }
                        catch(OutOfMemoryError e) {
                            throw new DocumentImportException(e.getMessage(), e);
                        }
                        // Example: if the only known sequence name is "chr1", the remaining lines
                        // are joined without separators and added as chr1, provided a sequence
                        // type can be guessed and the text is non-empty.
                        if(sequences.isEmpty()) {
                            List<String> sequenceNames = importer.getSequenceNames();

                            // The remaining data is not FASTA. If there is exactly one sequence name,
                            // the remaining lines are taken as that sequence's residues.
                            r.reset();
                            if (sequenceNames.size() == 1) {
                                StringBuilder concatenatedLines = new StringBuilder();
                                String attemptedFastaLines;
                                while ((attemptedFastaLines = r.readLine()) != null) {
                                    concatenatedLines.append(attemptedFastaLines);
                                }
                                SequenceType seqType = Utils.guessSequenceType(concatenatedLines);
                                if (seqType != null && concatenatedLines.length() > 0) {
                                    String sequenceName = sequenceNames.iterator().next();
                                    DefaultSequenceDocument doc = SequenceUtilities.createSequenceDocument(seqType,
                                             sequenceName, sequenceName, concatenatedLines, new Date());
                                    importer.addDocument(doc);
                                }
                            }
                            // This break, like the one after the loop over sequences, ends reading
                            // the file: nothing after a FASTA section is parsed.
                            break;
                        }
                        for (Sequence sequence : sequences) {
                            String name = sequence.getTaxon().getName();
                            assert !name.contains("%20") : "Got un-decoded name from taxon : " + name;
                            Object description = sequence.getTaxon().getAttribute("description");
                            // A missing description attribute gives an empty description.
                            String desc = description == null ? "" : String.valueOf(description);
                            importer.addDocument(SequenceUtilities.createSequenceDocument(sequence.getSequenceType(), name,
                                    desc, SequenceCharSequence.valueOf(sequence.getString()), null));
                        }
                    } catch (ImportException e) {
                        throw new DocumentImportException("The sequence data embedded in your file is invalid.");
                    }
                    break;
                }
                else if(line.startsWith("#")) {
                    // Single-# comments are skipped, and once the map holds more than 100 entries
                    // no further directives are stored.
                    if(!line.startsWith("##") || notes.size()>100) {
                        continue;
                    }
                    // Example: "##gff-version 3" gives the note name "gff-version" and the value
                    // "3"; a directive with no space, or with a space right after "##", is
                    // ignored.
                    int numberEnd = line.indexOf(' ');
                    if(numberEnd > 2) {
                        String name = line.substring(2, numberEnd);
                        if(notes.containsKey(name)) {
                            continue;
                        }
                        String value = line.substring(numberEnd+1);
                        DocumentNote note;
                        try {
                            note = NoteUtilities.getOneFieldNote(name, value);
                        }
                        catch (DocumentOperationException e) {
                            throw new DocumentImportException(e.getMessage(), e);
                        }
                        notes.put(name, note);
                    }
                }
                else {
                    // Blank lines are skipped and do not count as features.
                    if(line.length() > 0) {
                        GFFFeature feature;
                        try {
                            feature = parser.parseLine(line);
                            if(feature == null) {
                                continue; // ignore this line
                            }
                            if(feature.hasReversedRange()) {
                                swapOccurred = true;
                            }
                        }
                        catch (DocumentImportException e) {
                            // These two types bypass the fallback and end the import.
                            if(e instanceof NoReallyPleaseThrowThis || e instanceof NoReallyPleaseThrowThisCanceled) {
                                throw e;
                            }
                            // Only on the first failure does the parser switch, for good, to the
                            // whitespace tokenizer and retry the same line; if that retry fails,
                            // or a later line fails, the exception propagates.
                            if(parser instanceof FeatureLineParser.TabLineParser) {
                                parser = FeatureLineParser.createWhitespaceParser(cancelFlag);
                                feature = parser.parseLine(line);
                            }
                            else {
                                throw e;
                            }
                        }
                        // The raw sequence-name column is decoded here and must be legal XML
                        // character data.
                        String name = GFFFeature.decode(feature.getRawName(), cancelFlag);
                        assert !feature.getRawName().contains("%20") || !name.contains("%20") : "Called decoder to decode \"" + feature.getRawName() + "\", but got \"" + name + "\"";
                        if(Verifier.checkCharacterData(name) != null) {
                            throw new DocumentImportException("The sequence name " + name + " contains invalid characters");
                        }


                        // The source for the current track, if a track line defined one, is passed
                        // to addTrack again for every feature line.
                        if(tracks.get(currentTrack) != null) {
                            importer.addTrack(tracks.get(currentTrack));
                        }
                        // The parser and the raw line are stored rather than the parsed feature,
                        // keyed by the decoded sequence name.
                        importer.addLookup(name, new RegionAnnotationImporter.FeatureLookup(parser, line, currentTrack));
                        noFeatures = false;
                    }
                }
            }
        }
        // Shown once per file, outside tests and only when the p.c() check is false.
        if(swapOccurred && !TestGeneious.isRunningTest() && !com.nordedex.geneious.common.privateapi.p.c()) {
            Dialogs.showMessageDialog("<html><b>At least one feature had a start position greater than its end position.</b><br><br>Geneious has reversed the numbers to meet the GFF specification meaning the features may not be correctly oriented.</html>", "GFF Import - Start Position Greater than End Position", null, Dialogs.DialogIcon.INFORMATION);
        }

        // If nothing was imported raise an error

        if (!TestGeneious.isRunningTest()) {
            // Both flags stay true only when no embedded ##DNA, ##RNA or ##Protein block and no
            // feature line was seen; a FASTA section does not clear emptyFile.
            if( noFeatures && emptyFile) {
                throw new DocumentImportException("The file " + file.getName() + " contains no sequences or feature lines.");
            }
            else if( noFeatures ) {
                Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "No Features Found", null, Dialogs.DialogIcon.WARNING), "<html>The GFF file " + file.getName() + " contained no feature lines.</html>", "GFFDocumentImport", "Don't show again");
            }
        }

        // Uses whichever parser was active at the end, so after a fallback the index is built from
        // the whitespace parser's state.
        importer.setIndex(parser.createStrategy());
    }

    /**
     * Gets the object for this name through the importer's a(String) and a() calls and casts it;
     * anything that is not a RegionAnnotationImporter fails with ClassCastException.
     */
    private RegionAnnotationImporter resolveTrack(GffMultiFileImporter importer, String trackName) throws DocumentImportException {
        com.nordedex.fileimportexport.annotationimporter.a.n<FeatureSet> tracked = importer;
        //noinspection ConstantConditions
        return (RegionAnnotationImporter)tracked.a(trackName).a();
    }

    /**
     * Example: the prefix "##DNA chr1" with type "DNA" gives prefixLength 6, the name "chr1" and
     * the end-marker type "DNA"; a bare "##DNA" keeps the file name as the sequence name. RNA is
     * read as nucleotide.
     */
    private DefaultSequenceDocument readEmbeddedSequence(String seqName, String prefix, String type, AtomicBoolean cancelFlag, BufferedReader br) throws DocumentImportException, IOException {
        String name = seqName;

        int prefixLength = type.length()+3;
        if(prefix.length() > prefixLength) {
            name = prefix.substring(prefixLength ).trim();
            name = GFFFeature.decode(name, cancelFlag);
        }
        if(Verifier.checkCharacterData(name) != null) {
            throw new DocumentImportException("The sequence name " + name + " contains invalid characters");
        }
        SequenceType sequenceType = "Protein".equals(type) ? SequenceType.AMINO_ACID : SequenceType.NUCLEOTIDE;
        DefaultSequenceDocument seq = SequenceUtilities.createSequenceDocument(sequenceType, name,
                        null, readBlock(prefix.substring(2, prefixLength-1), br), new Date());

        // Residues are checked after the document is built, and any problem text aborts the
        // import.
        String problem = SequenceUtilities.containsInvalidResidues(seq, false, false);
        if(problem != null) {
            throw new DocumentImportException(problem);
        }
        return seq;
    }

    /**
     * Stops at end of input, at a line shorter than two characters, or at "##end-" plus the type,
     * and the end line is consumed. A leading "##" is removed and each line trimmed, so "##ACGT "
     * contributes "ACGT".
     */
    private static String readBlock(String type, BufferedReader r) throws IOException {
        StringBuilder sb = new StringBuilder();
        String line;
        while((line = r.readLine()) != null) {
            if(line.length() < 2 || line.startsWith("##end-" + type)) {
                break;
            }
            else if(line.startsWith("##")) {
                line = line.substring(2);
            }
            sb.append(line.trim());
        }
        return sb.toString();
    }

    /**
     * Returns the track name, which becomes the current track. Every entry must be a key/value
     * pair. "name" in any letter case sets the name, which defaults to empty, and the other
     * entries become qualifiers on the source. A later track line with the same name replaces the
     * stored source.
     */
    private String parseTrackLine(String line) throws DocumentImportException {
        String name = "";
        List<String[]> stuff = qualifierParser.parseAttributes(line, true);
        List<SequenceAnnotationQualifier> qualifiers = new ArrayList<SequenceAnnotationQualifier>();
        for (String[] values : stuff) {
            if (values.length < 2) {
                throw new DocumentImportException("The track line \"" + line + "\" is not well formatted.");
            }
            if (values[0].equalsIgnoreCase("name")) {
                name = values[1];
            } else {
                qualifiers.add(new SequenceAnnotationQualifier(values[0], values[1]));
            }
        }
        com.nordedex.fileimportexport.annotationimporter.a.q<FeatureSet> source = new TrackAnnotationSource(name);
        if(!qualifiers.isEmpty()) {
            source.a(qualifiers);
        }
        tracks.put(name, source);
        return name;
    }


    /**
     * Holds the FeatureSet given to a(FeatureSet) and turns it into annotations, all filed under
     * this track's name.
     */
    private static class TrackAnnotationProvider extends com.nordedex.fileimportexport.annotationimporter.a.b<FeatureSet> {

        FeatureSet annotationSource;
        private final String trackName;

        public TrackAnnotationProvider(String trackName) {
            this.trackName = trackName;
        }

        @Override
        public void a(FeatureSet t) {
            annotationSource = t;
        }

        /**
         * Requires the importer to be a RegionAnnotationImporter whose index has been set, which a
         * does at its end. The reader is given the stored FeatureSet, the importer's region and
         * the document's sequence length.
         */
        public ListMultimap<String, SequenceAnnotation> a(j importer, SequenceDocument document) throws DocumentImportException, IOException {
            ListMultimap<String, SequenceAnnotation> to_return = ArrayListMultimap.create();
            //noinspection ConstantConditions
            AnnotationReader reader = ((RegionAnnotationImporter)importer).getIndex().getReader();
            to_return.putAll(trackName, reader.readAnnotations(annotationSource, ((RegionAnnotationImporter)importer).getRegion(), document.getSequenceLength()));
            return to_return;
        }
    }

    /**
     * One is created for each track line; each call to a() makes a new provider, named from the
     * inherited field a.
     */
    static class TrackAnnotationSource extends com.nordedex.fileimportexport.annotationimporter.a.q<FeatureSet> {

        public TrackAnnotationSource(String name) {
            super(name);
        }

        @Override
        public TrackAnnotationProvider a() {
            return new TrackAnnotationProvider(this.a);
        }
    }

    /**
     * Matches lines that begin with "track" and a space, the same test parseLine uses to return
     * null.
     */
    private static final String TRACK_PREFIX = "track ";

    /**
     * A cancellation that the feature loop rethrows instead of retrying with the whitespace
     * parser.
     */
    static class NoReallyPleaseThrowThisCanceled extends DocumentImportException.Canceled {}

    /**
     * An import error that the feature loop rethrows instead of retrying with the whitespace
     * parser.
     */
    static class NoReallyPleaseThrowThis extends DocumentImportException {

        public NoReallyPleaseThrowThis(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
