/*
 * Runs the Vienna fold program (RNAcofold when the dna flag is set, RNAfold otherwise) on a FASTA
 * text and turns its output into data for drawing. computeFoldAsync starts a new thread for each
 * run. That thread calls runRnaFold, which builds the command line, replaces the cancel token,
 * runs the process in a fresh temporary directory and waits in awaitResult for the energy values.
 * The thread then parses the structure PostScript file for layout coordinates and base pairs, and,
 * when the partition function is on, the dot plot file for per-base probabilities. It copies all
 * results into the fields in one block, sets computed, and calls the change listeners. A listener
 * on the options marks the result stale and schedules the same run again whenever an option
 * changes.
 */
package com.nordedex.plugins.rnafold;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jebl.util.Cancelable;

import org.virion.jam.util.SimpleListener;

/**
 * A little bean to stuff the results of the fold result into.
 */
public class FoldComputation {

    /**
     * Sequence text as given by the caller; the constructor uses its length to size the parsed
     * arrays.
     */
    final String sequence;
    /**
     * Null when only one sequence is folded.
     */
    final String secondSequence;
    /**
     * Number of positions the output arrays are sized for; with two sequences one extra position
     * is counted between them.
     */
    private int length;

    /**
     * The energy values stay null until awaitResult copies them from a finished process.
     */
    private Double mfeEnergy = null;
    private Double ensembleEnergy = null;
    private Double centroidEnergy = null;
    private Double mfeDistance = null;
    private Double ensembleDiversity = null;

    /**
     * Sized to length, but only the first coordinateCount entries of a run are filled; the rest
     * stay null.
     */
    private Point2D.Float[] coordinates;
    /**
     * Each row holds the two bases of a pair as 1-based indices, exactly as read from the file;
     * only the first pairCount rows are used.
     */
    private int[][] pairs;
    /**
     * Per-base value, indexed from zero; it stays null for runs without the partition function.
     */
    private float[] probabilities;
    private int pairCount;

    boolean dna;

    /**
     * After normalisation minX and minY are 0 and maxX, maxY and size are all the side of the
     * square the drawing is centred in.
     */
    private float minX, minY, maxX, maxY, size;

    /**
     * False from construction until the first result is published, and set back to false when an
     * option changes.
     */
    private boolean computed = false;

    /**
     * Replaced by a new token at the start of each run, after the old one is cancelled.
     */
    private CancelToken cancelToken;

    /**
     * Plain flag passed to Execution as its Cancelable; once set it is never cleared, so each run
     * needs a new token.
     */
    static class CancelToken implements Cancelable {
        boolean canceled = false;

        public boolean isCanceled() {
            return canceled;
        }

        public void cancel() {
            canceled = true;
        }
    }

    /**
     * Returns the token of the latest run, or null before any run has started.
     */
    public CancelToken getCancelToken() {
        return cancelToken;
    }

    RNAFoldOptions options;

    /**
     * Text passed to the program's standard input on every run.
     */
    String fastaInput;

    /**
     * Kept in a field so it can be removed from the options later; the constructor registers it.
     */
    public SimpleListener optionsListener;
    /**
     * Listeners are called from the compute thread at the end of a run, not from the thread that
     * started it.
     */
    List<SimpleListener> listeners = new ArrayList<SimpleListener>();

    public void addChangeListener(SimpleListener listener) {
        listeners.add(listener);
    }

    /**
     * Called only after a run's results have been published.
     */
    private void notifyListeners() {
        for(SimpleListener listener : listeners) {
            listener.objectChanged();
        }
    }

    /**
     * Creating the object does not start a computation; a run starts only through computeFold,
     * computeFoldAsync or a later options change.
     */
    public FoldComputation(String fastaInput, boolean dna, String sequence, String secondSequence, final RNAFoldOptions options) {
        this.sequence = sequence;
        this.secondSequence = secondSequence;
        if(secondSequence != null) {
            // Example: sequences of 4 and 2 bases give length 4 + 2 + 1 = 7.
            this.length = sequence.length() + secondSequence.length() + 1;
        }
        else {
            this.length = sequence.length();
        }
        this.dna = dna;
        this.fastaInput = fastaInput;
        this.options = options;

        // Reads every option again when it runs, so a recompute always uses the values current at
        // that moment.
        final Runnable recompute = new Runnable() {
            public void run() {
                computeFoldAsync(options.isPartitionFunction(), options.isNoGUPairs(), options.isAvoidIsolatedPairs(), options.getDanglingEnds(), options.getEnergyModel(), options.isCircular(), options.getTemperature());
            }
        };

        this.optionsListener = new SimpleListener() {
            // Marks the result stale at once and hands the new run to CallSoon, so the change
            // callback itself does not start the thread.
            public void objectChanged() {
                synchronized(this) {
                    computed = false;
                }
                CallSoon.add(recompute);
            }
        };
        options.addListener(optionsListener);
    }

    /**
     * Returns at once; the result arrives later through the change listeners.
     */
    public void computeFold(RNAFoldOptions options) {
        computeFoldAsync(options.isPartitionFunction(), options.isNoGUPairs(), options.isAvoidIsolatedPairs(), options.getDanglingEnds(), options.getEnergyModel(), options.isCircular(), options.getTemperature());
    }

    /**
     * Each call starts its own thread and its own temporary directory, so runs never read each
     * other's output files.
     */
    public void computeFoldAsync(final boolean partition, final boolean noGUPairs, final boolean avoidIsolatedPairs, final String danglingEnds, final String energyModel, final boolean isCircular, final int temperature) {

        new Thread("Compute Fold") {
            @Override
            public void run() {

                String outputDirectory = "";
                try {
                    outputDirectory = FileUtilities.createTempDir(false).getCanonicalPath();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                // runRnaFold sets outputDirectory as the program's working directory; these are
                // the file names the parser below opens there.
                String secondaryStructureFilename = outputDirectory + "/temp_rnaFold_ss.ps";
                String dotPlotFilename = outputDirectory + "/temp_rnaFold_dp.ps";

                // Results go into these locals first, so the fields change only in the single
                // block at the end; any early return leaves the previous result and computed
                // untouched.
                Point2D.Float[] coordinatesTemp = null;
                int[][] pairsTemp = null;
                float[] probabilitiesTemp = null;
                int coordinateCount = 0;
                int pairCountTemp = 0;
                float minXTemp = 0;
                float minYTemp = 0;
                float maxXTemp = 0;
                float maxYTemp = 0;
                float sizeTemp = 0;


                // First, run it
                if(! runRnaFold(fastaInput, outputDirectory, partition, noGUPairs, avoidIsolatedPairs, danglingEnds, energyModel, isCircular, temperature)) {
                    // Canceled, something went wrong
                    return;
                }
                // At this point, there should be an output file sitting in the output directory
                // if there is not, maybe we were canceled, or maybe an error popped up, or maybe it didn't exist for an unknown reason
                // Try opening the output file

                FileReader struct_fstream = null;
                BufferedReader struct_stream = null;
                try {
                    // Read the coordinates
                    try {
                        // Without a structure file the thread returns without publishing or
                        // notifying.
                        struct_fstream = new FileReader(secondaryStructureFilename);
                    } catch (IOException e) {
                        // No output file, nothing to read
                        return;
                    }

                    // get out early if we have been canceled.
                    if(cancelToken != null && cancelToken.isCanceled()) {
                        return;
                    }

                    try {
                        struct_stream = new BufferedReader(struct_fstream);
                        String ntString = null;
                        while ((ntString = struct_stream.readLine()) != null) {
                            // Skips the block that ends at a line containing ") def", so its
                            // contents are not matched against the markers below; the loop then
                            // tests the line it stopped on in the same pass.
                            if (ntString.contains("% data start here")) {
                                struct_stream.readLine();
                                struct_stream.readLine();
                                do {
                                    ntString = struct_stream.readLine();
                                } while (ntString != null && ! ntString.contains(") def"));
                            }
                            if (ntString != null && ntString.contains("/coor [")) {
                                ntString = struct_stream.readLine();

                                if (ntString != null) {
                                    coordinateCount = 0;
                                    // More coordinate lines than length would throw
                                    // ArrayIndexOutOfBoundsException, which is not caught here, so
                                    // the thread ends without publishing.
                                    coordinatesTemp = new Point2D.Float[length];

                                    // Starting from the opposite extremes lets the first point set
                                    // all four bounds.
                                    maxXTemp = maxYTemp = -Float.MAX_VALUE;
                                    minXTemp = minYTemp = Float.MAX_VALUE;

                                    do {
                                        // Drops the first and last characters as brackets, e.g.
                                        // "[12.5 30.0]" becomes "12.5 30.0" with tokens "12.5" and
                                        // "30.0".
                                        String trimmed = ntString.substring(1, ntString.length() - 1);
                                        String[] tokens = trimmed.split("\\s+");
                                        coordinatesTemp[coordinateCount] = new Point2D.Float();
                                        coordinatesTemp[coordinateCount].x = parseNumber(tokens[0]);
                                        coordinatesTemp[coordinateCount].y = parseNumber(tokens[1]);
                                        if (coordinatesTemp[coordinateCount].x < minXTemp) {
                                            minXTemp = coordinatesTemp[coordinateCount].x;
                                        }
                                        if (coordinatesTemp[coordinateCount].y < minYTemp) {
                                            minYTemp = coordinatesTemp[coordinateCount].y;
                                        }
                                        if (coordinatesTemp[coordinateCount].x > maxXTemp) {
                                            maxXTemp = coordinatesTemp[coordinateCount].x;
                                        }
                                        if (coordinatesTemp[coordinateCount].y > maxYTemp) {
                                            maxYTemp = coordinatesTemp[coordinateCount].y;
                                        }
                                        coordinateCount++;
                                        ntString = struct_stream.readLine();
                                    } while (ntString != null && ! ntString.contains("] def"));
                                }
                                // Move the coordinates so they start at zero and center them in a square
                                for (int count = 0; count < coordinateCount; count++) {
                                    // Shifts the points so the smallest x and y become 0.
                                    coordinatesTemp[count].x -= minXTemp;
                                    coordinatesTemp[count].y -= minYTemp;
                                }
                                maxXTemp -= minXTemp;
                                maxYTemp -= minYTemp;
                                minXTemp = minYTemp = 0;
                                // The square side is the diagonal of the bounding box plus 8.
                                // Example: x from 10 to 40 and y from 20 to 60 give 30 by 40, so
                                // the side is 50 + 8 = 58. The offsets are then (58 - 30) / 2 = 14
                                // in x and (58 - 40) / 2 = 9 in y. With no coordinates the side is
                                // just 8.
                                sizeTemp = (float) Math.sqrt(maxXTemp * maxXTemp + maxYTemp * maxYTemp) + 8;
                                for (int count = 0; count < coordinateCount; count++) {
                                    coordinatesTemp[count].x += (sizeTemp - maxXTemp) / 2;
                                    coordinatesTemp[count].y += (sizeTemp - maxYTemp) / 2;
                                }
                                maxXTemp = maxYTemp = sizeTemp;
                            }

                            // A block that starts directly with "] def" leaves pairCount at 0 with
                            // an empty array.
                            if (ntString != null && ntString.contains("/pairs [")) {
                                ntString = struct_stream.readLine();
                                pairCountTemp = 0;
                                pairsTemp = new int[length][2];
                                if (ntString == null) {
                                    // With no line after the marker, continue reaches the outer
                                    // readLine, which also returns null and ends the loop.
                                    continue;
                                }
                                if (! ntString.contains("] def") ) {
                                    do {
                                        String trimmed = ntString.substring(1, ntString.length() - 1);
                                        String[] tokens = trimmed.split("\\s+");
                                        // Indices stay 1-based here; the probability step below
                                        // subtracts one when it uses them.
                                        pairsTemp[pairCountTemp][0] = Integer.valueOf(tokens[0]);
                                        pairsTemp[pairCountTemp][1] = Integer.valueOf(tokens[1]);
                                        pairCountTemp++;
                                        ntString = struct_stream.readLine();
                                    } while (ntString != null && !ntString.contains("] def"));
                                }
                            }
                        }
                    } finally {
                        // Runs whether parsing finishes or throws, so the file is closed on every
                        // path.
                        GeneralUtilities.attemptClose(struct_stream);
                        GeneralUtilities.attemptClose(struct_fstream);
                    }

                    FileReader dotplot_fstream = null;
                    BufferedReader dotplot_stream = null;

                    // get out early if we have been canceled.
                    if(cancelToken != null && cancelToken.isCanceled()) {
                        return;
                    }
                    // read the probabilities, if we have any
                    if (partition) {
                        try {
                            dotplot_fstream = new FileReader(dotPlotFilename);
                        } catch (IOException e) {
                            // A missing dot plot makes the thread return, which also discards the
                            // structure already parsed above.
                            return;
                        }
                        probabilitiesTemp = new float[length];

                        for (int count = 0; count < length; count++) {
                            probabilitiesTemp[count] = 0;
                        }

                        try {
                            dotplot_stream = new BufferedReader(dotplot_fstream);
                            String ntString;
                            while ((ntString = dotplot_stream.readLine()) != null) {
                                // Data lines are read until the first line containing one of the
                                // three stop markers.
                                if (ntString.contains("%data starts here")) {
                                    ntString = dotplot_stream.readLine();
                                    while (ntString != null) {
                                        if (ntString.contains("lbox") || ntString.contains("showpage") || ntString.contains("81ubox")) {
                                            break;
                                        }
                                        String[] tokens = ntString.split("\\s+");
                                        if (tokens.length < 3) {
                                            System.out.println("Tokenizer failed on this string: \"" + ntString + "\"");
                                            // A data line with fewer than three tokens abandons
                                            // the whole run without publishing.
                                            return;
                                        } else {
                                            int base1;
                                            int base2;
                                            float probability;
                                            try {
                                                base1 = Integer.parseInt(tokens[0]);
                                                base2 = Integer.parseInt(tokens[1]);
                                                probability = parseNumber(tokens[2]);
                                            } catch (NumberFormatException e) {
                                                // A parse error after cancellation is reported and
                                                // ends the run quietly. Otherwise the exception is
                                                // not an IOException, so it escapes run and the
                                                // thread ends without publishing.
                                                if(cancelToken != null && cancelToken.isCanceled()) {
                                                    // I was cancelled, the exception is expected
                                                    System.out.println(e.getMessage() + " Number format error reading this line: " + ntString);
                                                    return;
                                                } else {
                                                    // rethrow the exception for unexpected tokens - invalid output file?
                                                    throw e;
                                                }
                                            }

                                            // The value read is squared before use, e.g. 0.9
                                            // becomes 0.81; after the decrements the indices are
                                            // 0-based.
                                            probability *= probability;
                                            base1--;
                                            base2--;
                                            // Each base keeps the largest value over all its
                                            // lines. Example: "3 10 0.5" and "3 12 0.9" leave
                                            // index 2 at max(0.25, 0.81) = 0.81.
                                            if (probabilitiesTemp[base1] < probability) {
                                                probabilitiesTemp[base1] = probability;
                                            }
                                            if (probabilitiesTemp[base2] < probability) {
                                                probabilitiesTemp[base2] = probability;
                                            }
                                        }
                                        ntString = dotplot_stream.readLine();
                                    }
                                }
                            }
                        } finally {
                            GeneralUtilities.attemptClose(dotplot_stream);
                            GeneralUtilities.attemptClose(dotplot_fstream);
                        }

                        // Both partners of each structure pair then take the larger of their two
                        // values, e.g. 0.81 and 0.64 both become 0.81, so paired bases show the
                        // same value.
                        for (int count = 0; count < pairCountTemp; count++) {
                            float probability = probabilitiesTemp[pairsTemp[count][0] - 1];
                            if (probabilitiesTemp[pairsTemp[count][1] - 1] > probability) {
                                probability = probabilitiesTemp[pairsTemp[count][1] - 1];
                            }
                            probabilitiesTemp[pairsTemp[count][0] - 1] = probability;
                            probabilitiesTemp[pairsTemp[count][1] - 1] = probability;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Also reached after an IOException caught above, in which case whatever
                // temporaries were filled by then are published.
                synchronized (this) {
                    coordinates = coordinatesTemp;
                    pairs = pairsTemp;
                    probabilities = probabilitiesTemp;
                    pairCount = pairCountTemp;
                    minX = minXTemp;
                    minY = minYTemp;
                    maxX = maxXTemp;
                    maxY = maxYTemp;
                    size = sizeTemp;
                    computed = true;
                }
                // Listeners run on this compute thread.
                notifyListeners();
            }
        }.start();
    }

    /**
     * Returns a boxed Float that callers unbox. Text forms of NaN and infinity are matched before
     * parsing: "-inf" gives negative infinity, and "1.#qnan" already matches "nan" in the first
     * branch.
     */
    private Float parseNumber(String s) {

        String string = s.trim().toLowerCase();

        if (string.contains("nan")) {
            return Float.NaN;
        } else if (string.contains("inf")) {
            if (string.startsWith("-")) {
                return Float.NEGATIVE_INFINITY;
            }
            return Float.POSITIVE_INFINITY;
        } else if (string.contains("1.#")) {
            // On Windows the output may be -1.#IND or 1.#INF for "not a number" or "infinity".
            // NaN is most likely.
            return Float.NaN;
        }

        try {
            return Float.parseFloat(string);
        } catch (NumberFormatException e) {
            // The new exception carries only the text and the original message, not the original
            // exception as its cause.
            throw new NumberFormatException("Don't know what number " + string + " is supposed to be." + e.getMessage());
        }

    }

    /**
     * Runs the fold computation and waits for the results.
     *
     * @param fastaInput The FASTA text passed to the program's standard input.
     * @param outputDirectory The directory in which to create the temporary files used in the computation.
     *
     * @param requestDotPlot   Whether or not to request a  dot plot.
     * @param doNoGUPairs         Whether or not to not allow GU pairs.
     * @param doNoLPs       Whether or not to avoid isolated lonely pairs.
     * @param doDanglingEnds    The program option to tell RNAfold how to cope with dangling ends.
     * @param doEnergyModel     The program option for the optional energy model to use, if not the default.
     * @param doCircular        Whether or not the RNA sequence is circular.
     * @param doTemperature     The temperature to pass to the program.
     * @return false if the run was cancelled or failed, true otherwise
     */
    boolean runRnaFold(String fastaInput, String outputDirectory,
                       boolean requestDotPlot, boolean doNoGUPairs, boolean doNoLPs,
                       String doDanglingEnds, String doEnergyModel, boolean doCircular, int doTemperature) {

        // The parent directory of the executable is where relative energy model file names are
        // resolved below.
        File execPath = options.getExecutable(dna ? "RNAcofold" : "RNAfold");
        File pathToRna = execPath.getParentFile(); // this is the path, next to where the executable is

        ArrayList<String> args = new ArrayList<String>();
        args.add(execPath.getAbsolutePath());

        if (requestDotPlot) {
            args.add("-p");
        }
        if (doNoGUPairs) {
            args.add("--noGU");
        }
        if (doNoLPs) {
            args.add("--noLP");
        }

        // Added as one argument exactly as given, with no flag put in front of it.
        args.add(doDanglingEnds);

        // A value of zero or one character adds no -P, so the program's default model is used.
        if (doEnergyModel.length() > 1 ) {
            args.add("-P");
            args.add(new File(pathToRna, doEnergyModel).getAbsolutePath());
        }

        if (doCircular) {
            args.add("--circ");
        }

        // The temperature is passed on every run, even when it is unchanged.
        args.add("-T");
        args.add(doTemperature + "");

        String[] argArray = args.toArray(new String[args.size()]);

        RnaFoldOutputListener outputListener = new RnaFoldOutputListener(options.isPartitionFunction(), dna);

        try {
            // Cancelling the previous token lets an Execution still running for an earlier run
            // stop before the new token replaces it in the shared field.
            if (cancelToken != null) {
                cancelToken.cancel();
            }
            cancelToken = new CancelToken();

            Execution execution = new Execution(argArray, cancelToken, outputListener, fastaInput, false);
            execution.setWorkingDirectory(outputDirectory);
            // Blocks this compute thread until the process ends.
            int exitCode = execution.execute();
            // A process killed through the cancel token returns false without showing a dialog.
            if(execution.wasKilledByGeneious()) {
                return false;
            }
            if (exitCode != 0) {
                // The dialog is raised from the compute thread and includes the process's standard
                // error text.
                Dialogs.showMessageDialog((
                        "<html><b>RNAFold failed with exit code " + exitCode + "</b>" +
                                "<br><br>Try using different settings. If this problem persists, send this message to us using the Support button.<br><br>"
                        + outputListener.getStderr()), "RNAFold Failed", null, Dialogs.DialogIcon.ERROR);
                return false;
            }

            // The exit code alone does not mean the output listener has finished, so the energy
            // values are copied only after it reports completion.
            awaitResult(outputListener);

        } catch (InterruptedException e1) {
            e1.printStackTrace();
            return false;

        } catch (IOException e1) {
            e1.printStackTrace();
            return false;

        }
        return true;
    }

    /**
     * Returns the shared array itself. A later run assigns newly allocated arrays instead of
     * writing into these, so a reference a caller already holds keeps its contents.
     */
    public synchronized Point2D.Float[] getCoordinates() {
        return coordinates;
    }

    public synchronized int[][] getPairs() {
        return pairs;
    }

    public synchronized float[] getProbabilities() {
        return probabilities;
    }

    public synchronized int getPairCount() {
        return pairCount;
    }

    public synchronized float getMinX() {
        return minX;
    }

    public synchronized float getMinY() {
        return minY;
    }

    public synchronized float getMaxX() {
        return maxX;
    }

    public synchronized float getMaxY() {
        return maxY;
    }

    public synchronized float getSize() {
        return size;
    }

    /**
     * Lets callers tell a published result apart from one that is missing or stale before drawing
     * it.
     */
    public synchronized boolean isComputed() {
        return computed;
    }

    /**
     * Null until a run has reached awaitResult.
     */
    public synchronized Double getMfeEnergy() {
        return mfeEnergy;
    }

    public synchronized Double getEnsembleEnergy() {
        return ensembleEnergy;
    }

    public synchronized Double getCentroidEnergy() {
        return centroidEnergy;
    }

    public synchronized Double getMfeDistance() {
        return mfeDistance;
    }

    public synchronized Double getEnsembleDiversity() {
        return ensembleDiversity;
    }

    /**
     * Waits until the process given has completed.
     * When this method exits, the data members should be filled using the
     * contents of the process' output.
     */
    public synchronized void awaitResult(RnaFoldOutputListener outputListener) {
        // The monitor of this object is released while waiting. The condition is checked again
        // after every wake-up, and interrupts are swallowed, so the method returns only once the
        // listener reports it is finished.
        while ( ! outputListener.isFinished()) {
            try {
                this.wait();
            } catch (InterruptedException e) {
                continue;
            }
        }

        // get the results
        mfeEnergy = outputListener.getMfeEnergy();
        ensembleEnergy = outputListener.getEnsembleEnergy();
        centroidEnergy = outputListener.getMfeFrequency();
        mfeDistance = outputListener.getEnsembleDiversity();
        ensembleDiversity = outputListener.getDeltaG();
    }
}
