/*
 * Folds one nucleotide sequence by running an external RNAfold program on a background thread,
 * then turns its PostScript output into drawable structure data. The constructor registers a
 * listener on the options, so each option change clears the ready flag and queues compute through
 * CallSoon. compute calls runFold, then reads base coordinates and pairs from the structure file
 * and, when probabilities are requested, per-base values from the dot-plot file. Results are built
 * in local variables and published together under the object's lock; after that ready is set and
 * the registered listeners are told, and the synchronized getters read that published state.
 */
package com.nordedex.plugins.rnafold;

import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jebl.util.Cancelable;

import org.virion.jam.util.SimpleListener;

public class RNAFoldCalculator {

    /**
     * Only its length is used, to size the coordinate, pair and probability arrays to one slot per
     * base.
     */
    final String sequence;
    /**
     * One point per base, shifted and centred inside a square whose side is size; null until a run
     * has published.
     */
    private Point2D.Float[] coordinates;
    /**
     * Rows hold the 1-based base numbers exactly as read from the file; the array has one row per
     * base, but only the first pairCount rows are filled.
     */
    private int[][] pairs;
    /**
     * Indexed from 0 by base; null when the last run did not ask for probabilities.
     */
    private float[] baseProbabilities;
    /**
     * Number of coordinate lines read in the last run, which can be 0 if no coordinate block was
     * found.
     */
    private int length;
    private int pairCount;
    private float minX;
    private float minY;
    private float maxX;
    private float maxY;
    private float size;
    /**
     * Cleared when the options change and set again only when a run publishes, so it stays false
     * after a run that returns early.
     */
    private boolean ready = false;
    /**
     * Replaced by runFold on every run after the previous flag is cancelled; compute checks it to
     * abandon parsing.
     */
    private CancelFlag cancelFlag;

    /**
     * One-way flag: once cancel is called, isCanceled stays true for this instance, and a new run
     * gets a new instance.
     */
    static class CancelFlag implements Cancelable {

        boolean canceled = false;
        public boolean isCanceled() {
            return canceled;
        }

        public void cancel() {
            canceled = true;
        }
    }
    
    /**
     * Returns the flag of the latest run, or null if no run has started.
     */
    public CancelFlag getCancelFlag() {
        return cancelFlag;
    }

    RNAFoldOptions options;
    File workingDir;
    /**
     * Ends with a file separator so that binary and parameter file names can be appended directly.
     */
    String binaryDir;
    String fasta;
    public SimpleListener optionsListener;

    /**
     * Listeners are called from the fold thread, not from the Swing event thread.
     */
    List<SimpleListener> listeners = new ArrayList<SimpleListener>();

    public void addListener(SimpleListener listener) {
        listeners.add(listener);
    }

    /**
     * Runs on the background fold thread after the lock is released, so a listener that touches
     * Swing has to hand the work over itself.
     */
    private void notifyListeners() {
        for(SimpleListener listener : listeners) {
            listener.objectChanged();
        }
    }

    /**
     * The constructor itself starts no fold; a computation starts only when the options report a
     * change.
     */
    public RNAFoldCalculator(File workingDir, String fasta, String sequence, final RNAFoldOptions options) {
        this.sequence = sequence;
        this.workingDir = workingDir;
        this.fasta = fasta;
        this.options = options;
        binaryDir = options.getBinaryDirectory() + File.separator;

        // Reads the options when it runs, not when the change fired, so a deferred run uses the
        // values current at that time.
        Runnable recompute = new Runnable() {
            public void run() {
                compute(options.isComputeProbabilities(),
                options.isNoCloseGU(),
                options.isNoLP(),
                options.getSequenceType(),
                options.getTemperatureFile(),
                options.isCircular(),
                options.getThreads());
            }
        };

        optionsListener = new SimpleListener() {
            public void objectChanged() {
                // Cleared under the same lock the getters use, so isReady turns false before the
                // new run is even queued.
                synchronized(RNAFoldCalculator.this){
                    ready = false;
                }
                // The recomputation is deferred instead of running inside the options listener.
                CallSoon.add(recompute);
            }
        };
        options.addListener(optionsListener);
    }

    /**
     * Returns at once; each call starts its own thread, which ends by publishing results and
     * notifying listeners unless it returns early.
     */
    public void compute(final boolean computeProbabilities, final boolean noCloseGU, final boolean noLP, final String sequenceType, final String temperatureFile, final boolean circular, final int threads) {
        new Thread("Compute Fold") {
            public void run() {

                // runFold makes this directory the program's working directory, so the structure
                // and dot-plot files named below are looked for here.
                String temp = "";
                try {
                    temp = FileUtilities.createTempDir(false).getCanonicalPath();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                String ssName = temp + "/temp_rnaFold_ss.ps";
                String dpName = temp + "/temp_rnaFold_dp.ps";
                String line;
                Point2D.Float[] newCoords = null;
                int[][] newPairs = null;
                float[] newProbs = null;
                int count = 0;
                int newPairCount = 0;
                float newMinX = 0.0f;
                float newMinY = 0.0f;
                float newMaxX = 0.0f;
                float newMaxY = 0.0f;
                float newSize = 0.0f;

                // If the run was killed, interrupted or failed with an I/O error, nothing is
                // published and ready keeps its current value.
                boolean success = runFold(fasta, temp, computeProbabilities, noCloseGU, noLP, sequenceType, temperatureFile, circular, threads);
                if (!success) return;
                try {
                    FileReader ssReader;
                    try {
                        ssReader = new FileReader(ssName);
                    } catch (IOException e) {
                        // A missing structure file also ends the run without publishing anything.
                        return;
                    }

                    BufferedReader buffReader = new BufferedReader(ssReader);
                    String[] coords;

                    // Check if fold has been cancelled
                    if (cancelFlag != null && cancelFlag.isCanceled()) return;

                    // Scans the whole structure file once; the coordinate and pair blocks are each
                    // handled when their opening marker is met.
                    while((line = buffReader.readLine()) != null) {
                        /* skip the data header block */
                        if (line.contains("% data start here")) {
                            /* skip two lines */
                            line = buffReader.readLine();
                            line = buffReader.readLine();

                            /* read on until the ') def' is found */
                            do {
                                line = buffReader.readLine();
                            } while (line != null && !line.contains(") def"));
                        }

                        /* extract data if we read the line containing the coordinates */
                            if (line != null && line.contains("/coor [")) {
                            /* read in the first line of data */
                            line = buffReader.readLine();
                            /* read in the data until the '] def' is found */
                            if (line != null) {
                                // Resets the count and bounds so that only this block's lines
                                // count; the minimums start at the largest float so the first
                                // point always lowers them.
                                count = 0;
                                newCoords = new Point2D.Float[sequence.length()];
                                newMaxY = Float.MIN_VALUE;
                                newMaxX = Float.MIN_VALUE;
                                newMinY = Float.MAX_VALUE;
                                newMinX = Float.MAX_VALUE;
                                do {
                                    // tokenize the line
                                    coords = line.substring(1, line.length()-1).split(" ");
                                    /* store the coordinates of this base */
                                    newCoords[count] = new Point2D.Float();
                                    newCoords[count].x = new Float(coords[0]);
                                    newCoords[count].y = new Float(coords[1]);

                                    if (newCoords[count].x < newMinX) newMinX = newCoords[count].x;
                                    if (newCoords[count].y < newMinY) newMinY = newCoords[count].y;
                                    if (newCoords[count].x > newMaxX) newMaxX = newCoords[count].x;
                                    if (newCoords[count].y > newMaxY) newMaxY = newCoords[count].y;
                                    count++;
                                    line = buffReader.readLine();
                                } while (line != null && !line.contains("] def"));
                            }
                            /* re-scale coordinates to start at index 0 */
                            for (int i = 0; i<  count; i++) {
                                newCoords[i].x -= newMinX;
                                newCoords[i].y -= newMinY;
                            }
                            newMaxX -= newMinX;
                            newMaxY -= newMinY;
                            newMinX = 0;
                            newMinY = 0;
                            /* size of a square that holds the structure in any orientation, with a margin */
                            newSize = (float)Math.sqrt((newMaxX*newMaxX) + (newMaxY*newMaxY)) + 8;
                            /* centre the structure in that square */
                            for (int i = 0; i < count; i++) {
                                // Continuing the example, x moves by (108 - 60) / 2 = 24 and y by
                                // (108 - 80) / 2 = 14, so both ranges sit in the middle of the
                                // square.
                                newCoords[i].x += (newSize - newMaxX) / 2;
                                newCoords[i].y += (newSize - newMaxY) / 2;
                            }
                            newMaxX = newSize;
                            newMaxY = newSize;
                        }
                        // Pair lines have the same "[i j]" form as coordinates, so "[3 20]"
                        // records bases 3 and 20 as a pair, still numbered from 1.
                        if (line != null && line.contains("/pairs [")) {
                            /* read in the first line of data */
                            line = buffReader.readLine();
                            newPairCount = 0;
                            newPairs = new int[sequence.length()][2];
                            // A block that closes straight away leaves newPairCount at 0 and an
                            // empty array, not null.
                            if (line != null && !line.contains("] def")) {
                                do {
                                    // tokenize the line for ease of use
                                    coords = line.substring(1, line.length()-1).split(" ");
                                    newPairs[newPairCount][0] = new Integer(coords[0]);
                                    newPairs[newPairCount][1] = new Integer(coords[1]);
                                    newPairCount++;
                                    line = buffReader.readLine();
                                } while (line != null && !line.contains("] def"));
                            }
                        }
                    }
                    buffReader.close();
                    ssReader.close();

                    // Check if fold has been cancelled
                    if (cancelFlag != null && cancelFlag.isCanceled()) return;
                    /* if probability data is also required, read it from the dot plot file. */
                    if (computeProbabilities) {
                        FileReader dpReader;
                        try {
                            dpReader = new FileReader(dpName);
                        } catch(IOException e) {
                            return;
                        }
                        BufferedReader pBuffReader = new BufferedReader(dpReader);

                        newProbs= new float[sequence.length()];
                        /* initialise the base probabilities */
                        for (int i = 0; i < sequence.length(); i++) {
                            newProbs[i] = 0.0f;
                        }
                        /* read the file until the EOF */
                        while((line = pBuffReader.readLine()) != null) {
                            /* extract data if the line encountered starts the pair probabilities */
                            if (line.contains("%data starts here")) {
                                line = pBuffReader.readLine();
                                float tempProb = 0.0f;
                                while (line != null) {
                                    // Reading stops at the first line containing any of these
                                    // three markers, which end the probability data.
                                    if (line.contains("lbox") || line.contains("showpage") || line.contains("81ubox")) break;
                                    String[] tokens = line.split("\\s+");
                                    // A line with fewer than three whitespace-separated fields
                                    // ends the whole run without publishing, so ready stays false.
                                    if (tokens.length < 3) {
                                        System.out.println("Tokenizer failed on this string: \"" + line + "\"");
                                        return;
                                    }
                                    int index1, index2;
                                    float prob;
                                    try {
                                        index1 = Integer.parseInt(tokens[0]);
                                        index2 = Integer.parseInt(tokens[1]);
                                        prob = new Float(tokens[2]);
                                    }
                                    catch (NumberFormatException e) {
                                        // A parse error is only logged when the run was cancelled;
                                        // otherwise the NumberFormatException is rethrown, escapes
                                        // run (it is not an IOException), and the thread ends
                                        // without publishing.
                                        if(cancelFlag != null && cancelFlag.isCanceled()) {
                                            System.out.println(e.getMessage() + " Number format error reading this line: " + line);
                                            return;
                                        }
                                        else {
                                            throw e;
                                        }
                                    }
                                    // The value on the line is squared, so 0.9 becomes 0.81.
                                    tempProb = prob * prob;
                                    // Converts the file's 1-based base numbers to array indices.
                                    index1--; index2--;
                                    /* keep the highest squared probability for each base of the pair */
                                    if (newProbs[index1] < tempProb) newProbs[index1] = tempProb;
                                    if (newProbs[index2] < tempProb) newProbs[index2] = tempProb;
                                    line = pBuffReader.readLine();
                                }
                            }
                        }
                        /* close the file */
                        pBuffReader.close();
                        dpReader.close();

                        /* both bases of a pair in the structure share the higher of their probabilities */
                        for (int i = 0; i < newPairCount; i++) {
                            float maxP = newProbs[newPairs[i][0]-1];
                            if (newProbs[newPairs[i][1]-1] > maxP) {
                                maxP = newProbs[newPairs[i][1]-1];
                            }
                            newProbs[newPairs[i][0]-1] = maxP;
                            newProbs[newPairs[i][1]-1] = maxP;
                        }

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Every field is swapped in one locked block, so a single synchronized getter
                // never sees a mix of old and new values.
                synchronized (RNAFoldCalculator.this) {
                    coordinates = newCoords;
                    pairs = newPairs;
                    baseProbabilities = newProbs;
                    length = count;
                    pairCount = newPairCount;
                    minX = newMinX;
                    minY = newMinY;
                    maxX = newMaxX;
                    maxY = newMaxY;
                    size = newSize;
                    ready = true;
                }
                // Called outside the lock so that listeners can call the synchronized getters
                // straight away.
                notifyListeners();
            }
        }.start();
    }

    /**
     * Runs the RNAfold binary and waits for it to finish.
     * @return true if the command completed without being killed, false otherwise.
     */
    boolean runFold(String fasta, String tempDir, boolean pFlag, boolean noCloseGUFlag, boolean noLPFlag, String sequenceType, String temperatureFile, boolean circFlag, int threads) {
        // The program name depends on the operating system reported at run time; each file is
        // looked for in binaryDir.
        String binary = "";
        /* pick the binary for this platform */
        if (SystemUtilities.isWindows()) {
            binary = binaryDir + "RNAfold.exe";
                } else if (SystemUtilities.isMac()) {
                    binary = binaryDir + "RNAfold.OSX";
                } else if (SystemUtilities.isLinux()) {
                    binary = binaryDir + "RNAfold.linux";
                }

        // Arguments follow a fixed order: program, optional switches, the sequence type, optional
        // parameter file, circular switch, then the thread count.
        ArrayList<String> commandBuilder = new ArrayList<String>();

        commandBuilder.add(binary);

        if(pFlag) {
            commandBuilder.add("-p");
        }

        if(noCloseGUFlag) {
            commandBuilder.add("-noCloseGU");
        }

        if(noLPFlag) {
            commandBuilder.add("-noLP");
        }
        
        // Added as its own argument on every run, so the options must supply a string the program
        // accepts.
        commandBuilder.add(sequenceType);
        

        // A name shorter than two characters, such as an empty one, means no parameter file;
        // otherwise the file is taken from binaryDir.
        if(temperatureFile.length() > 1) {
            commandBuilder.add("-P");
            commandBuilder.add(binaryDir + temperatureFile);
        }

        if(circFlag) {
            commandBuilder.add("-circ");
        }

        commandBuilder.add("-T");
        commandBuilder.add(""+threads);

        String[] command = commandBuilder.toArray(new String[commandBuilder.size()]);
        FoldOutputListener foldOutputStream = new FoldOutputListener();
        Execution exec;
        boolean success;
        try
        {
            // Cancels any run still holding the old flag, then installs a fresh flag that this
            // execution and the later parsing checks use.
            if(cancelFlag != null) {
                cancelFlag.cancel();
            }
            cancelFlag = new CancelFlag();
            exec = new Execution(command, cancelFlag, foldOutputStream, fasta, false);
            // The working directory is the temporary directory that compute reads the output files
            // from.
            exec.setWorkingDirectory(tempDir);
            exec.execute();
            // The result reflects only whether the run was killed.
            success = !exec.wasKilledByGeneious();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            return false;
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            return false;
        }
        return success;
    }

    /**
     * Each getter takes the lock on its own, so values read in separate calls can come from
     * different runs if a publish happens between them; arrays are handed out as the fields
     * themselves, not as copies.
     */
    public synchronized Point2D.Float[] getCoordinates() {
        return coordinates;
    }

    public synchronized int[][] getPairs() {
        return pairs;
    }

    public synchronized float[] getBaseProbabilities() {
        return baseProbabilities;
    }

    public synchronized int getLength() {
        return length;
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
     * Polled to tell whether the getters hold results for the current options.
     */
    public synchronized boolean isReady() {
        return ready;
    }
}
