/*
 * Turns a WIG file into one annotated document: a placeholder N sequence per chromosome, with
 * graph tracks attached. readDocument streams the file line by line through a byte-counting stream
 * and sorts each line into one of four kinds: skippable, track line, step header or data line.
 * Track lines become WigTrack objects through parseTrackLine, and step headers become WigHeader
 * objects through parseHeader. Data lines go to parseDataLine together with the current header,
 * the current track and a running position. Finished tracks are filed in a map keyed by
 * chromosome, and after the last line each chromosome becomes a sequence as long as the largest
 * end any of its tracks reached.
 */
package com.nordedex.plugins.wigimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class WigParser {

    public static final String DEFAULT_TRACK_NAME = "Wiggle";
    public static final Color defaultColor = Color.BLUE;

    /**
     * This is a case-sensitive prefix test, so "FixedStep" or a line with leading spaces does not
     * count as a header.
     */
    static boolean isStepHeader(String line) {
        return line.startsWith("variableStep") || line.startsWith("fixedStep");
    }

    static boolean isTrackHeader(String line) {
        // Both conditions are required: the "track" prefix, and "type=wiggle_0" anywhere in the
        // line.
        if(line.startsWith("track") && line.indexOf("type=wiggle_0") >= 0) {
            return true;
        }
        return false;
    }

    static boolean isBrowserLine(String line) {
        return line.startsWith("browser");
    }

    private static boolean isComment(String line) {
        return line.startsWith("#");
    }

    /**
     * The reading state carried across lines is the current track, the current step header and the
     * next fixed-step position. A track is filed under its chromosome only when it is replaced or
     * when the file ends. The file must contain at least one step header or BED-style data line,
     * otherwise a DocumentImportException is thrown.
     */
    static AnnotatedPluginDocument readDocument(File file, ProgressListener progressListener, double fractionOfTimeToSaveResults) throws IOException, DocumentImportException {
        final double WIG_READING_PORTION = 0.9;
        // The first subtask, reading, gets 0.9 of the progress range and the second, track
        // creation, gets 0.1.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, WIG_READING_PORTION, 0.1);

        final double epsilon = 1e-5;
        // With fractionOfTimeToSaveResults = 0.1 this is 0.9 × 0.9 − 0.00001 = 0.80999. It serves
        // as the ceiling for progress reported during reading.
        double maxFractionsTillSaving = WIG_READING_PORTION * (1 - fractionOfTimeToSaveResults) - epsilon;

        compositeProgressListener.beginSubtask("Reading file");
        CountingFileInputStream inputStream = new CountingFileInputStream(file);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

        String line = reader.readLine();

        // LinkedHashMap keeps chromosomes in first-seen order, which becomes the order of the
        // output sequences.
        Map<String, List<WigTrack>> tracks = new LinkedHashMap<>();

        // A null header means no step header has been seen since the last track line. position
        // holds the position the next fixed-step value will take.
        WigHeader header = null;
        int position = -1;
        WigTrack lastTrack = null;
        int lineNo=1;
        while(line != null) {
            if(progressListener.isCanceled()) {
                throw new DocumentImportException.Canceled();
            }

            // Progress is updated only on every tenth line. The byte count runs ahead of the
            // parsed line because the reader pulls the file in buffered chunks. For example, with
            // 500 of 1000 bytes read, progress is 0.9 × 0.5 = 0.45, and once all bytes are read it
            // is capped at 0.80999.
            if(lineNo % 10 == 0) {
                progressListener.setProgress(Math.min((1-fractionOfTimeToSaveResults)*inputStream.getCount()/inputStream.getLength(), maxFractionsTillSaving));
            }

            if(line.trim().isEmpty() || isComment(line) || isBrowserLine(line)) {
                // Skip blank lines, comments and browser lines
            } else if(isTrackHeader(line)) {
                // The previous track is filed only if a step header or data line gave it a header
                // since the last track line. The contains check stops a track that is already
                // filed from being added twice.
                if(header != null) {
                    List<WigTrack> list = tracks.computeIfAbsent(lastTrack.getChromosome(), s -> new ArrayList<>());
                    if(!list.contains(lastTrack)) {
                        list.add(lastTrack);
                    }
                }
                // The new track starts with no header and no position, so its next data line
                // either needs a step header or falls back to BED style.
                lastTrack = parseTrackLine(line);
                header = null;
                position = -1;
            } else if(isStepHeader(line)) {
                // For fixedStep, position starts at the header's start value. For variableStep the
                // start is −1, but each data line supplies its own position.
                header = WigHeader.parseHeader(line);
                position = header.start;

                // Step headers without a preceding track line create a track with the default name
                // "Wiggle" and blue colour.
                if(lastTrack == null) {
                    lastTrack = new WigTrack(DEFAULT_TRACK_NAME, defaultColor);
                }
                // setHeader also copies the header's chrom value onto the track.
                lastTrack.setHeader(header);
            } else {
                if(lastTrack != null) {
                    // Data lines that arrive before any step header are read as BED-style lines:
                    // chromosome, start, end, value.
                    if(header == null) {
                        header = WigHeader.newBedHeader();
                        lastTrack.setHeader(header);
                    }

                    if(header.isBed()) {
                        // In BED mode the chromosome comes from the first column of every line
                        // instead of from a header.
                        String chromosome = line.trim().split("\\s+")[0];
                        if(lastTrack.getChromosome() == null || lastTrack.getChromosome().isEmpty()) {
                            lastTrack.setChromosome(chromosome);
                        } else {
                            // When a BED line names a different chromosome, the current track is
                            // filed under its old chromosome. The parser then switches to a track
                            // with the same name on the new chromosome, so one named track is
                            // split per chromosome.
                            if(!lastTrack.getChromosome().equals(chromosome)) {
                                List<WigTrack> list = tracks.computeIfAbsent(lastTrack.getChromosome(), s -> new ArrayList<>());
                                if(!list.contains(lastTrack)) {
                                    list.add(lastTrack);
                                }

                                final String name = lastTrack.getName();
                                // An already-filed track with the same name on that chromosome is
                                // reused, so interleaved chromosomes keep adding to the same track
                                // object. Otherwise a new track with the same name and colour is
                                // created.
                                if(tracks.containsKey(chromosome)) {
                                    Optional<WigTrack> trackForChromosome = tracks.get(chromosome).stream()
                                            .filter(wigTrack -> wigTrack.getName().equals(name))
                                            .findFirst();
                                    lastTrack = trackForChromosome.isPresent() ? trackForChromosome.get() : new WigTrack(name, lastTrack.getColor());
                                } else {
                                    lastTrack = new WigTrack(lastTrack.getName(), lastTrack.getColor());
                                }

                                // The track keeps the shared BED header. setChromosome then runs
                                // after setHeader, because the BED header's chromosome is empty
                                // and would otherwise leave the track with no chromosome.
                                lastTrack.setHeader(header);
                                lastTrack.setChromosome(chromosome);
                            }
                        }
                    }
                    // The returned position is only used by fixed-step lines. Variable-step and
                    // BED lines read their position from the line itself.
                    position = parseDataLine(line, header, position, lastTrack);
                } else {
                    // Lines reaching here come before any track or step header, so they are not
                    // parsed and add no value.
                    com.nordedex.geneious.common.b.b.c("Unexpected line in WIG file: " + line);
                }
            }

            line = reader.readLine();
            lineNo++;
        }

        // header can only still be null here if the file had no step header and no data line after
        // its last track line.
        if(header == null) {
            throw new DocumentImportException("Wig file had no header");
        }
        // The last open track is filed here, because nothing after the loop replaces it.
        List<WigTrack> list = tracks.computeIfAbsent(lastTrack.getChromosome(), s -> new ArrayList<>());
        if(!list.contains(lastTrack)) {
            list.add(lastTrack);
        }


        compositeProgressListener.beginNextSubtask("Creating tracks");
        List<NucleotideSequenceDocument> sequences = new ArrayList<>(tracks.size());
        for(String chromosome : tracks.keySet()) {
            // The sequence length per chromosome is the largest end across its tracks. For
            // example, tracks ending at 100 and 250 give a 250-base sequence.
            OptionalInt maxEnd = tracks.get(chromosome).stream().mapToInt(WigTrack::getMaxEnd).max();
            // Chromosomes whose tracks received no values keep maxEnd at −1 and produce no
            // sequence.
            if(maxEnd.isPresent() && maxEnd.getAsInt() > 0){
                int length = maxEnd.getAsInt();
                // The sequence is all N, since a WIG file carries only graph values. It only gives
                // the tracks coordinates to attach to.
                DefaultNucleotideSequence sequence = new DefaultNucleotideSequence(chromosome, CharSequenceUtilities.repeatedCharSequence("N", length));
                SequenceTrack.Manager trackManager = sequence.getTrackManager(false);
                for(WigTrack track : tracks.get(chromosome)) {
                    trackManager.addTrack(track.createTrack(trackManager));
                }

                sequences.add(sequence);
            }
        }

        // A single chromosome is returned as a plain sequence document, and anything else is
        // wrapped in a sequence list.
        PluginDocument pluginDocument = sequences.size() == 1 ? sequences.get(0) : DefaultSequenceListDocument.forNucleotideSequences(sequences);
        return DocumentUtilities.createAnnotatedPluginDocument(pluginDocument);
    }

    /**
     * The leading .* is greedy, so when "name=" occurs more than once the last occurrence is
     * captured. A name is either a double-quoted string or a run of word characters, which may be
     * empty.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile(".*name=(\"[^\"]*\"|\\w*).*");
    private static final Pattern COLOR_PATTERN = Pattern.compile(".*color=(\\d*,\\d*,\\d*).*");

    /**
     * For example, 'track type=wiggle_0 name="My data" color=255,0,0' gives a track named My data
     * coloured (255,0,0). If a key is absent, the default name or blue colour is kept.
     */
    static WigTrack parseTrackLine(String line) {
        String trackName = DEFAULT_TRACK_NAME;
        Color color = defaultColor;

        line = line.trim();
        Matcher matcher = NAME_PATTERN.matcher(line);
        if(matcher.matches()) {
            trackName = matcher.group(1);
            if(trackName.startsWith("\"")) {
                // Only the surrounding quote characters are removed; the text inside is kept as
                // is.
                trackName = trackName.substring(1, trackName.length()-1);
            }
        }

        matcher = COLOR_PATTERN.matcher(line);
        if(matcher.matches()) {
            // Each of the three components must be a non-empty decimal number, or parseInt throws
            // NumberFormatException. A value above 255 makes the Color constructor throw
            // IllegalArgumentException.
            List<Integer> rgb = Stream.of(matcher.group(1).split(",")).map(Integer::parseInt).collect(Collectors.toList());
            color = new Color(rgb.get(0), rgb.get(1), rgb.get(2));
        }

        return new WigTrack(trackName, color);
    }

    /**
     * Splits the line on whitespace, picks position and value according to the header's step type
     * and records them on the track. It returns the position the next fixed-step line should use.
     */
    private static int parseDataLine(String line, WigHeader header, int position, WigTrack lastTrack) {
        String[] split = line.trim().split("\\s+");

        double value;
        int offset = header.stepSize;
        int end = -1;
        if(header.stepType.equals(Step.Bed)) {
            // BED starts are zero-based and ends exclusive, so both are shifted to one-based
            // inclusive coordinates. Here end holds the interval length. For example, "chr1 0 100
            // 5.0" gives position 1 and length 100 − 1 + 1 = 100, which WigTrack turns into the
            // end 1 + 100 − 1 = 100.
            position = Integer.parseInt(split[1]) + 1;
            end = Integer.parseInt(split[2]) - position + 1;
            value = Double.parseDouble(split[3]);
        } else if(header.stepType.equals(Step.Variable)) {
            position = Integer.parseInt(split[0]);
            value = Double.parseDouble(split[1]);
            // variableStep lines are "position value", and each value covers span bases from its
            // position.
            offset = header.span;
        } else {
            // fixedStep lines hold just a value. The position comes from the running counter, so a
            // header of start=10 step=5 gives positions 10, 15, 20 and so on.
            value = Double.parseDouble(split[0]);
        }

        if(header.isBed()) {
            lastTrack.addValueWithEnd(position, end, value);
        } else {
            lastTrack.addValue(position, value);
        }
        // For fixed steps this advances by stepSize, which is what makes consecutive values land
        // step bases apart.
        return position+offset;
    }

    /**
     * These names must match the header keyword prefix after fromHeaderLine normalises its case.
     * Bed is also used directly for headerless data.
     */
    public enum Step {
        Variable,
        Fixed,
        Bed;

        /**
         * The text before the first "step" (case-insensitive) becomes an enum name with a capital
         * first letter. "fixedStep chrom=chr1" gives "Fixed", and "variableStep" gives "Variable".
         * A prefix that matches no constant makes valueOf throw IllegalArgumentException.
         */
        public static Step fromHeaderLine(String line) throws DocumentImportException {
            int end = line.toLowerCase().indexOf("step");
            // A result of −1 means "step" is missing. A result of 0 means there is no prefix
            // before it; both are rejected.
            if(end < 1) {
                throw new DocumentImportException("Not a valid Wig header line: " + line);
            }
            String name = "" + Character.toUpperCase(line.charAt(0)) + line.substring(1, end).toLowerCase();
            return Step.valueOf(name);
        }
    }

    /**
     * Describes one step header. The value −1 for start and stepSize marks a key that was not
     * given, and span defaults to 1 base per value.
     */
    static class WigHeader {

        private Step stepType;

        public int getSpan() {
            return span;
        }

        private int span = 1;
        private int start = -1;
        private int stepSize = -1;
        private String chromosome = "";

        private WigHeader(Step stepType) {
            this.stepType = stepType;
        }

        private static WigHeader newBedHeader() {
            return new WigHeader(Step.Bed);
        }

        public boolean isBed() {
            return stepType.equals(Step.Bed);
        }

        /**
         * For example, "fixedStep chrom=chr1 start=10 step=5 span=5" gives Fixed, chr1, start 10,
         * step 5 and span 5. Keys are matched case-insensitively; values are kept as written, and
         * a numeric value that does not parse throws NumberFormatException.
         */
        public static WigHeader parseHeader(String line) throws DocumentImportException {
            WigHeader result = new WigHeader(Step.fromHeaderLine(line));

            // Tokens are split on single spaces, so two spaces in a row produce an empty token
            // with no '=' and the line is rejected.
            String[] split = line.split(" ");
            for(int i=1; i < split.length; i++) {
                int delim = split[i].indexOf('=');
                if(delim < 0) {
                    throw new DocumentImportException("Not a valid Wig header line: " + line);
                }

                String key = split[i].substring(0, delim).trim().toLowerCase();
                String value = split[i].substring(delim+1).trim();
                switch (key) {
                    case "span":
                        result.span = Integer.parseInt(value);
                        break;
                    case "chrom":
                        result.chromosome = value;
                        break;
                    case "step":
                        result.stepSize = Integer.parseInt(value);
                        break;
                    case "start":
                        result.start = Integer.parseInt(value);
                        break;
                    default:
                        // Unknown keys do not fail the header; they are skipped after this call.
                        com.nordedex.geneious.common.b.b.b("Ignoring Wig keyword: " + key);
                }
            }

            // chrom is required for both step types, since it decides which sequence the values
            // attach to.
            if(result.chromosome.isEmpty()) {
                throw new DocumentImportException("Wig header must specify a value for 'chrom'");
            }

            // A variableStep header that gives start or step is rejected, even with a value of −1
            // in neither case.
            if(result.stepType.equals(Step.Variable) && (result.start != -1 || result.stepSize != -1)) {
                throw new DocumentImportException("variableStep Wig headers must not specify values for start or step");
            }

            if(result.stepType.equals(Step.Fixed)) {

                if(result.start == -1 || result.stepSize == -1) {
                    throw new DocumentImportException("fixedStep Wig headers must specify values for start and step");
                }
                // This keeps fixed-step intervals from overlapping. For example, step=5 with
                // span=6 is rejected.
                if(result.span > result.stepSize) {
                    throw new DocumentImportException("span must not be greater than step for fixedStep Wig headers");
                }
            }

            return result;
        }

        public String getChromosome() {
            return chromosome;
        }

    }

    /**
     * Input stream that counts the number of bytes read from a file, so that reading progress can be reported.
     */
    public static class CountingFileInputStream extends InputStream {

        private final InputStream stream;
        /**
         * The length comes from URLConnection.getContentLength and serves as the denominator of
         * reading progress.
         */
        private final int length;
        private int count = 0;

        public CountingFileInputStream(File file) throws IOException {
            URL url = file.toURI().toURL();
            URLConnection connection = null;
            connection = url.openConnection();
            this.length = connection.getContentLength();
            this.stream = connection.getInputStream();
        }

        @Override
        public int available() {
            // This reports the bytes not yet read, based on the connection's content length.
            return length - count;
        }

        public int getCount() {
            return count;
        }

        public int getLength() {
            return length;
        }

        @Override
        public int read() throws IOException {
            // Every read overload adds only the bytes actually returned, and ignores the −1
            // end-of-stream result, so the count never exceeds what was consumed.
            int result = stream.read();
            if(result != -1) {
                count++;
            }
            return result;
        }

        @Override
        public int read(byte[] b) throws IOException {
            int i = stream.read(b);
            if(i != -1) {
                count += i;
            }
            return i;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int i = stream.read(b, off, len);
            if(i != -1) {
                count += i;
            }
            return i;
        }

    }
    
}
