/*
 * Runs an external dot-plot program on one rectangular tile of a two-sequence comparison and turns
 * its data output into Line segments relative to that tile. computeLines writes the tile's two
 * sub-sequences to temporary files and builds the command line from fixed flags plus the
 * subclass's getExtraArguments. It then runs the program, finds the output file from the program's
 * stdout, parses each "Line" row and deletes the temporary files. Subclasses supply the program
 * name, extra arguments and default tile size. The tile size is stored in user preferences for
 * each program and sequence kind, and options are restored and auto-saved only once
 * loadPreferences is called.
 */
package com.nordedex.plugins.emboss.dotplot.data;

import com.nordedex.plugins.emboss.BaseEmbossOptions;
import com.nordedex.geneious.privateApi.emboss.EmbossApplicationRunner;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.emboss.EmbossToolsPlugin;

import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * DotplotAlgorithm backed by an external program; each instance serves the one pair of sequences
 * fixed by the DotplotDocuments given to its constructor.
 */
public abstract class AbstractEmbossDotplot implements DotplotAlgorithm {
    private static Preferences preferences() {
        return Preferences.userNodeForPackage(AbstractEmbossDotplot.class);
    }

    /**
     * Preference key such as "dotmatcher.Nucleotide.TileSize", so each program keeps separate tile
     * sizes for nucleotide and protein data in the shared package node.
     */
    private final String tileSizeKey;
    
    /**
     * Built in a field initializer, so getProgramName runs before the subclass constructor body;
     * its result must not depend on subclass instance fields, which are still unset then.
     */
    final Options options = new BaseEmbossOptions(getClass(), getProgramName());
    final String sequenceKind;
    private final DotplotDocuments documents;

    public AbstractEmbossDotplot(DotplotDocuments documents) {
        this.documents = documents;
        options.setInScrollPane(false);
        this.sequenceKind = documents.isNucleotide() ? "Nucleotide" : "Protein";
        this.tileSizeKey = getProgramName()+"."+sequenceKind+".TileSize";
    }

    public Options getOptions() {
        return options;
    }

    /**
     * Restores before attaching the listener, so restoring is not itself written back; after this,
     * every option change is saved immediately under sequenceKind.
     */
    void loadPreferences() {
        options.restorePreferences(sequenceKind, false);
        options.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                options.savePreferences(sequenceKind);
            }
        });
    }

    abstract String getProgramName();

    abstract List<String> getExtraArguments();

    abstract int getDefaultTileSize();

    /**
     * Falls back to getDefaultTileSize when nothing is stored. DotplotTileManager expects the
     * value to equal one of its combo entries (1000 to 1000000).
     */
    public int getMaxSequenceLength() {
        return preferences().getInt(tileSizeKey, getDefaultTileSize());
    }

    /**
     * Persisted at once; DotplotTileManager calls this when the user picks a tile size, just
     * before restarting tile loading.
     */
    public void setMaxSequenceLength(int maxSequenceLength) {
        preferences().putInt(tileSizeKey, maxSequenceLength);
    }

    /**
     * Returned coordinates are offsets from the rectangle's top-left corner. Too-short dotmatcher
     * input or an interrupted run gives an empty list instead of an exception. With reverse set,
     * the second sub-sequence is reverse complemented and its y offsets are mirrored back onto
     * forward positions.
     */
    public List<Line> computeLines(Rectangle rectangle, boolean reverse)
            throws DocumentOperationException
    {
        boolean isNucleotide = documents.isNucleotide();
        CharSequence firstSequence = documents.getFirstCharSequence();
        CharSequence secondSequence = documents.getSecondCharSequence();

        // Reverse complement exists only for nucleotides, so asking for it on protein data is
        // rejected.
        if(reverse && !isNucleotide) {
            throw new IllegalArgumentException("Can't reverse complement an amino acid sequence!");
        }

        // For dotmatcher, either sequence shorter than 3 residues yields no lines without starting
        // the program.
        if (getProgramName().equals("dotmatcher") && (firstSequence.length() < 3 || secondSequence.length() < 3)) {
            return Collections.emptyList();
        }

        // Tiles are full-size squares that may run past the sequence end; clamping keeps
        // subSequence in range. Example: x 9000, width 2000, length 10500 gives an end of 10500.
        int exclusiveMaxX = rectangle.x + rectangle.width;
        if(exclusiveMaxX > firstSequence.length()) {
            exclusiveMaxX = firstSequence.length();
        }
        int exclusiveMaxY = rectangle.y + rectangle.width;
        if(exclusiveMaxY > secondSequence.length()) {
            exclusiveMaxY = secondSequence.length();
        }

        File firstSequenceFile;
        File secondSequenceFile;
        BufferedWriter out = null;
        // out is set to null after each close, so the finally block only closes a writer left open
        // by an exception.
        try {
            firstSequenceFile = FileUtilities.createTempFile("embossDotplot", ".sequence", false);
            secondSequenceFile = FileUtilities.createTempFile("embossDotplot", ".sequence", false);
            CharSequence subSequence = firstSequence.subSequence(rectangle.x, exclusiveMaxX);
            String text = SequenceUtilities.replaceQuestionMarksWithMaximalAmbiguitySymbol(isNucleotide ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID, subSequence.toString());
            out = new BufferedWriter(new FileWriter(firstSequenceFile));
            out.write(text);
            out.close();
            out = null;
            subSequence = secondSequence.subSequence(rectangle.y, exclusiveMaxY);
            // Only the y-axis (second) sequence is ever reversed; the x-axis sequence is always
            // written forward.
            if(reverse) {
                subSequence = SequenceUtilities.reverseComplement(subSequence);
            }
            text = SequenceUtilities.replaceQuestionMarksWithMaximalAmbiguitySymbol(isNucleotide ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID, subSequence.toString());
            out = new BufferedWriter(new FileWriter(secondSequenceFile));
            out.write(text);
            out.close();
            out = null;
        } catch (IOException e) {
            throw new DocumentOperationException("Error writing sub-sequence to temp file", e);
        } finally {
            GeneralUtilities.attemptClose(out);
        }
        List<String> arguments = new ArrayList<String>();

        arguments.addAll(Arrays.asList("-asequence", firstSequenceFile.getAbsolutePath(), "-sformat1", "plain"));
        arguments.addAll(Arrays.asList("-bsequence", secondSequenceFile.getAbsolutePath(), "-sformat2", "plain"));

        if(isNucleotide) {
            arguments.addAll(Arrays.asList("-snucleotide1", "true", "-snucleotide2", "true"));
        }
        else {
            arguments.addAll(Arrays.asList("-sprotein1", "true", "-sprotein2", "true"));
        }
        if(SystemUtilities.isMac()) {
            arguments.addAll(Arrays.asList("-xygraph", "none"));
        }
        // -graph data together with -goutfile makes the program write the text rows that are
        // parsed further down.
        arguments.addAll(Arrays.asList("-graph", "data"));

        File outputFile;
        try {
            outputFile = FileUtilities.createTempFile("embossDotplot", ".out", false);
            arguments.addAll(Arrays.asList("-goutfile", outputFile.getAbsolutePath()));
        } catch (IOException e) {
            throw new DocumentOperationException("Error creating temp file for Emboss output", e);
        }
        arguments.addAll(getExtraArguments());

        final StringBuilder stdout = new StringBuilder();
        final StringBuilder stderr = new StringBuilder();

        Execution.OutputListener outputListener = new Execution.OutputListener() {
            @Override
            public void stdoutWritten(String line) {
                stdout.append(line); // This actually returns the filename
            }

            @Override
            public void stderrWritten(String line) {
                stderr.append(line);
                GeneralUtilities.println(getProgramName()+" stderr: "+line);
            }
        };

        // Shared with progressListener, whose isCanceled reports it; the other progress callbacks
        // do nothing.
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        ProgressListener progressListener = new ProgressListener() {
            @Override
            protected void _setProgress(double fractionComplete) {
            }

            @Override
            protected void _setIndeterminateProgress() {
            }

            @Override
            protected void _setMessage(String message) {
            }

            @Override
            public boolean isCanceled() {
                return cancelled.get();
            }
        };

        try {
            EmbossApplicationRunner.execute(EmbossToolsPlugin.class, getProgramName(), arguments, null, new Options(this.getClass()), outputListener, progressListener, false);
        } catch(DocumentOperationException e) {
            // DotplotTileManager.abortLoading interrupts the loading thread; a failure caused by
            // InterruptedException counts as cancellation and yields an empty list, while any
            // other failure propagates.
            if(e.getCause() instanceof InterruptedException) {
                cancelled.set(true);
                GeneralUtilities.println("Interrupted, aborting Emboss dotplot process");
                e.getCause().printStackTrace(System.out);
                return Collections.emptyList();
            }
            else {
                throw e;
            }
        }

        String out2 = stdout.toString();
        // Without stdout there is no output file name to read, so the failure is reported with the
        // captured stderr.
        if(out2.isEmpty()) {
            throw new DocumentOperationException(getProgramName() + " failed to generate any output.\nExecutable stderr: "+stderr.toString());
        }
        GeneralUtilities.println(getProgramName()+" stdout: "+out2);
        // Stdout carries the path after a "Created " prefix; "Created /tmp/embossDotplot1.out"
        // becomes /tmp/embossDotplot1.out.
        File outputFileFromStdout = new File(out2.replace("Created ", ""));
        if(!outputFileFromStdout.exists()) {
            throw new DocumentOperationException("Output file " +outputFileFromStdout.getAbsolutePath()+" does not exist."+
                    "\nExecutable stderr: " + stderr.toString() + "\nExecutable stdout: " + out2+"\n");
        }
        // A different path only logs a warning; parsing continues with the path from stdout, and
        // both files are deleted at the end.
        if(!outputFileFromStdout.getAbsolutePath().startsWith(outputFile.getAbsolutePath())) {
            Logs.warning("Emboss dotplot output file is different to the one we told it to use: "+outputFileFromStdout.getAbsolutePath()+" instead of "+outputFile.getAbsolutePath());
        }
        List<Line> lines = new ArrayList<Line>();

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(outputFileFromStdout));

            String line = reader.readLine();
            while(line != null) {
                if(line.startsWith("Line")) {
                    String[] halves = line.split("\\s+");
                    int pos1Start;
                    int pos1End;
                    int pos2Start;
                    int pos2End;
                    try {
                        // Tokens 4 and 8 give the x (first sequence) start and end, tokens 2 and 6
                        // the y start and end, each cut at the decimal point, so "12.000" becomes
                        // 12. A missing token or dot throws and is reported with the row.
                        pos1Start = Integer.parseInt(halves[4].substring(0, halves[4].indexOf(".")));
                        pos1End = Integer.parseInt(halves[8].substring(0, halves[8].indexOf(".")));
                        pos2Start = Integer.parseInt(halves[2].substring(0, halves[2].indexOf(".")));
                        pos2End = Integer.parseInt(halves[6].substring(0, halves[6].indexOf(".")));
                    } catch(Exception e) {
                        throw new DocumentOperationException("Bad Output from Emboss: "+line, e);
                    }
                    // Segments with no extent on either axis are dropped.
                    if (pos1Start != pos1End && pos2Start != pos2End) {
                        Line l;
                        // Subtracting 1 turns the program's positions into tile offsets. In
                        // reverse mode y is mirrored: with rectangle.y 1000 and exclusiveMaxY
                        // 2000, pos2Start 1 maps to y 999, the tile's last row, because the
                        // reversed file begins at the tile's end.
                        if (reverse) {
                            l = new Line(pos1Start-1, exclusiveMaxY-rectangle.y-pos2Start, pos1End-1, exclusiveMaxY-rectangle.y-pos2End);
                        } else {
                            l = new Line(pos1Start-1, pos2Start-1, pos1End-1, pos2End-1);
                        }
                        assert rectangle.intersectsLine(l.startX+rectangle.x, l.startY+rectangle.y, l.endX+rectangle.x, l.endY+rectangle.y) : "Line="+l+", sequenceIndices="+rectangle;
                        lines.add(l);
                    }
                }
                line = reader.readLine();
            }
        } catch(IOException e) {
            throw new DocumentOperationException("Error reading data from Emboss output file: "+e.getMessage()+
                    "\nExecutable stderr: " + stderr.toString() + "\nExecutable stdout: " + out2+"\n", e);
        }
        finally {
            // Runs whether parsing succeeds or throws, so the reader is closed and the output file
            // and both input files are removed.
            GeneralUtilities.attemptClose(reader);
            outputFileFromStdout.delete();
            firstSequenceFile.delete();
            secondSequenceFile.delete();
            outputFile.delete();
        }

        return lines;
    }

}
