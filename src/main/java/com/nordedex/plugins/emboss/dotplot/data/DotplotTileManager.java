/*
 * Loads dot-plot line data in square tiles on one background thread and publishes progress through
 * Observable. queueTiles turns a visible area into a padded grid of tiles, nearest the view centre
 * first, and hands them to the thread through tileQueue. The thread runs the data source's
 * computeLines for each tile, adds reverse-complement lines when that option is on, and stores the
 * result in loadedTiles. A change of data source, tile size or reverse option goes through
 * setDataSource, which aborts the thread, waits for it to end, moves loaded tiles to previousTiles
 * and starts a fresh thread with an empty queue. tileQueue is the lock for the queue and both tile
 * maps.
 */
package com.nordedex.plugins.emboss.dotplot.data;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.prefs.Preferences;

import org.virion.jam.util.SimpleListener;

/**
 * Loads the data to be displayed on the dotplot.
 * The loaded tiles are available as Map<Rectangle, List<Line>>.
 * Calling queueTiles(Rectangle) will queue up and load the tiles that intersect the passed rectangle
 */
public class DotplotTileManager extends Observable {
    /**
     * Read by the loading thread for every tile; setDataSource replaces it after aborting that
     * thread.
     */
    private DotplotAlgorithm dataSource;
    /**
     * Keyed by tile rectangle; Rectangle equality uses x, y, width and height, so a newly built
     * tile finds an earlier result. Guarded by tileQueue.
     */
    private final HashMap<Rectangle, List<Line>> loadedTiles;
    /**
     * Tiles from before the latest restart, so getPreviousTiles still has data while the new
     * source loads.
     */
    private final HashMap<Rectangle, List<Line>> previousTiles;
    /**
     * Pending tiles in load order; also the monitor the loading thread waits on and the lock for
     * both maps.
     */
    private final List<Rectangle> tileQueue;
    /**
     * Starts true so the constructor's first startLoadingThread passes its check; abortLoading
     * sets it and the loading thread polls it.
     */
    private boolean aborted = true;
    private Thread loadingThread;
    private final Options displayOptions;
    private final static String PAIRWISE_ALIGNMENT_OPTION = "pairwiseAlignment";
    private final static String REVERSE_SEQUENCE_OPTION = "revereSequence";
    private final Options tileSizeOptions;
    private final static String TILE_SIZE_OPTION = "tileSize";
    /**
     * Set while setDataSource moves the combo to the new source's size, so the combo listener does
     * not call setDataSource again.
     */
    private boolean updatingTileSize = false;
    private static final String REVERSE_SEQUENCE_PREF = "ReverseSequence";
    private static final String PAIRWISE_ALIGNMENT_PREF = "PairwiseAlignment";
    private final DotplotDocuments documents;

    private static Preferences preferences() {
        return Preferences.userNodeForPackage(DotplotTileManager.class);
    }

    /**
     * Creates a new DotplotTileManager for getting information to render the dotplot.
     * @param dataSource The data source for the dotplot tiles
     */
    public DotplotTileManager(DotplotAlgorithm dataSource, DotplotDocuments documents) {
        this.dataSource = dataSource;
        this.documents = documents;
        this.loadedTiles = new HashMap<Rectangle, List<Line>>();
        this.previousTiles = new HashMap<Rectangle, List<Line>>();
        this.tileQueue = new ArrayList<Rectangle>();
        displayOptions = new Options(this.getClass());
        displayOptions.setInScrollPane(false);


        final Options.BooleanOption reverseSequenceOption = displayOptions.addBooleanOption(
                REVERSE_SEQUENCE_OPTION,
                "Reverse complement",
                false
                );
        reverseSequenceOption.setDescription("<html>Also display matches with one of the sequences reverse complemented.<br>" +
                "Shown by lines running running bottom-left to top-right.</html>");
        // Enabled only for nucleotide pairs; the saved choice is restored only when the option is
        // enabled.
        reverseSequenceOption.setEnabled(documents.isNucleotide());
        final Preferences preferences = preferences();
        final boolean reverseSequenceDefault = preferences.getBoolean(REVERSE_SEQUENCE_PREF, false);
        if (reverseSequenceOption.isEnabled() && reverseSequenceDefault) {
            reverseSequenceOption.setValue(true);
        }

        // Saves the choice, then reloads every tile through setDataSource with the same source,
        // because cached tiles were built with the old reverse setting.
        reverseSequenceOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                preferences().putBoolean(REVERSE_SEQUENCE_PREF,
                        (Boolean)displayOptions.getValue(REVERSE_SEQUENCE_OPTION));
                setDataSource(DotplotTileManager.this.dataSource);
            }
        });

        // Has no listener: getPairwiseAlignmentLines reads it on each call, so toggling it needs
        // no tile reload.
        Options.BooleanOption pairwiseAlignmentOption = displayOptions.addBooleanOption(
                PAIRWISE_ALIGNMENT_OPTION,
                "Pairwise alignment path",
                false
                );
        pairwiseAlignmentOption.setDescription("<html>Also display the path that the pairwise alignment takes " +
                "through the sequences.<br>" +
                "Only available when a pairwise alignmnent is selected.</html>");
        pairwiseAlignmentOption.setEnabled(documents.isAlignment());
        final boolean pairwiseAlignmentDefault = preferences.getBoolean(PAIRWISE_ALIGNMENT_PREF, false);
        if (pairwiseAlignmentOption.isEnabled() && pairwiseAlignmentDefault) {
            pairwiseAlignmentOption.setValue(true);
        }

        this.tileSizeOptions = new Options(this.getClass());
        tileSizeOptions.setInScrollPane(false);
        Options.OptionValue[] values = new Options.OptionValue[]{
                new Options.OptionValue("1000", "1,000"),
                new Options.OptionValue("2000", "2,000"),
                new Options.OptionValue("5000", "5,000"),
                new Options.OptionValue("10000", "10,000"),
                new Options.OptionValue("20000", "20,000"),
                new Options.OptionValue("50000", "50,000"),
                new Options.OptionValue("100000", "100,000"),
                new Options.OptionValue("200000", "200,000"),
                new Options.OptionValue("500000", "500,000"),
                new Options.OptionValue("1000000", "1,000,000")
        };
        Options.OptionValue value = null;
        // Selects the entry whose name equals the stored tile size, e.g. 5000 matches "5000"; a
        // stored size outside the list fails the assertion.
        String objSequenceSizeString = Integer.toString(dataSource.getMaxSequenceLength());
        for(Options.OptionValue optionValue : values) {
            if(optionValue.getName().equals(objSequenceSizeString)) {
                value = optionValue;
                break;
            }
        }
        assert value != null;
        Options.ComboBoxOption option = tileSizeOptions.addComboBoxOption(
                TILE_SIZE_OPTION,
                "Tile Size:",
                values,
                value
            );

        option.setDescription("<html>Set the size of the tile the dotplot uses when generating data.<br>" +
                "Smaller tiles tend to generate data faster and use less memory whilst doing so.<br>" +
                "Of the current data sources Dottup uses lots of memory (RAM) when the " +
                "word size is small and/or the tile size is large.<br>" +
                "Dotmatcher doesn't require much memory, but uses a lot of CPU time.</html>");

        final DotplotTileManager tileManager = this;
        // Skipped during setDataSource's own combo update. A user choice is stored on the data
        // source, which persists it, and all tiles reload at the new size.
        option.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                if(!updatingTileSize) {

                    int newTileSize = Integer.parseInt(((Options.OptionValue) tileSizeOptions.getValue(TILE_SIZE_OPTION)).getName());
                    tileManager.dataSource.setMaxSequenceLength(newTileSize);
                    setDataSource(tileManager.dataSource);
                }
            }
        });

        // Started last, once displayOptions holds the reverse option that the thread reads.
        startLoadingThread();
    }

    /**
     *
     * @return options for display options
     */
    public Options getDisplayOptions() {
        return displayOptions;
    }

    /**
     * @return options for sequence tile size
     */
    public Options getTileSizeOptions() {
        return tileSizeOptions;
    }

    /**
     * Not tiled: the whole alignment path comes from documents, or an empty list when the option
     * is off.
     */
    public List<Line> getPairwiseAlignmentLines() {
        if ((Boolean)displayOptions.getValue(PAIRWISE_ALIGNMENT_OPTION)) {
            return documents.getAlignmentLines();
        }
        return Collections.emptyList();
    }

    /**
     * Returns a copy of the currently loaded tiles, and their data
     * @return A copy of the currently loaded tiles. Threadsafe.
     */
    public Map<Rectangle, List<Line>> getLoadedTiles() {
        // Copied under the tile lock, so callers can iterate while the loading thread keeps adding
        // tiles.
        synchronized(tileQueue) {
            return new HashMap<Rectangle, List<Line>>(loadedTiles);
        }
    }

    /**
     * Returns a copy of the tiles that were loaded before the loading thread was last restarted.
     */
    public Map<Rectangle, List<Line>> getPreviousTiles() {
        synchronized(tileQueue) {
            return new HashMap<Rectangle, List<Line>>(previousTiles);
        }
    }

    /**
     * Set the data source to be used to generate the data for the dotplot.
     * This will abort all queued tile loads, clear out the list of loaded tiles and start working out how to get data from this new data source.
     * Tiles will notify the observer as they are loaded.
     * @param newDataSource The new dot matrix data source
     */
    public void setDataSource(DotplotAlgorithm newDataSource) {
        // Aborting first stops the old thread from taking more tiles; startLoadingThread then
        // waits for it to finish.
        abortLoading();
        // Only a different source moves the combo; re-setting the same source keeps the user's
        // current tile size.
        if (newDataSource != dataSource) {
            final Options.ComboBoxOption tileSizeOption = (Options.ComboBoxOption)tileSizeOptions.getOption(TILE_SIZE_OPTION);
            updatingTileSize = true;
            tileSizeOption.setValueFromString(Integer.toString(newDataSource.getMaxSequenceLength()));
            updatingTileSize = false;
        }
        this.dataSource = newDataSource;
        // Observers are told before the restart; the new queue is empty, so nothing loads until
        // queueTiles is called again.
        setChanged();
        notifyObservers();
        startLoadingThread();
    }

    /**
     * Queue the tiles that intersect the given rectangle to be loaded.
     * @param rectangleToGetTilesFor The area of the graph that is visible, and should have data loaded for.
     */
    public void queueTiles(Rectangle rectangleToGetTilesFor) {
        // The grid size is read from the combo, not from the data source.
        int objSequenceLength = Integer.parseInt(((Options.OptionValue)tileSizeOptions.getValue(TILE_SIZE_OPTION)).getName());
        
        // Pads the visible area by one tile on each side, clamped to the sequences. Example: tile
        // 1000, visible x 2500 width 800, first sequence 10000 gives startX 1500 and width
        // min(2800, 8500) = 2800, spanning 1500 to 4300.
        int startX = Math.max(rectangleToGetTilesFor.x - objSequenceLength, 0);
        int startY = Math.max(rectangleToGetTilesFor.y - objSequenceLength, 0);
        int width = Math.min(rectangleToGetTilesFor.width + objSequenceLength + rectangleToGetTilesFor.x - startX, documents.getFirstCharSequence().length() - startX);
        int height = Math.min(rectangleToGetTilesFor.height + objSequenceLength + rectangleToGetTilesFor.y - startY, documents.getSecondCharSequence().length() - startY);
        final Rectangle visibleRectangle = rectangleToGetTilesFor;
        rectangleToGetTilesFor = new Rectangle(startX, startY, width, height);
        List<Rectangle> tiles = new ArrayList<Rectangle>();
        // Snaps to the tile grid: 1500 becomes 1000, and the loop yields columns 1000, 2000, 3000
        // and 4000. Tiles stay full size and may pass the sequence end; computeLines clamps them.
        Point currentXYPosition = new Point((rectangleToGetTilesFor.x / objSequenceLength) * objSequenceLength, (rectangleToGetTilesFor.y / objSequenceLength) * objSequenceLength);
        for (int x = currentXYPosition.x; x < rectangleToGetTilesFor.x + rectangleToGetTilesFor.width; x += objSequenceLength) {
            for (int y = currentXYPosition.y; y < rectangleToGetTilesFor.y + rectangleToGetTilesFor.height; y += objSequenceLength) {
                Rectangle currentTile = new Rectangle(x, y, objSequenceLength, objSequenceLength);
                assert currentTile.intersects(rectangleToGetTilesFor) : "tile = "+currentTile+", rectangleToGetTilesFor = "+rectangleToGetTilesFor;
                assert currentTile.x >= 0 && currentTile.x < documents.getFirstCharSequence().length()+objSequenceLength: "tile = "+currentTile+", getXAxisSequence().length() = "+documents.getFirstCharSequence().length();
                assert currentTile.y >= 0 && currentTile.y < documents.getSecondCharSequence().length()+objSequenceLength: "tile = "+currentTile+", getYAxisSequence().length() = "+documents.getSecondCharSequence().length();
                tiles.add(currentTile);
            }
        }

        // tiles closest to the centre of the visible area are loaded first
        final Point center = new Point(visibleRectangle.x+visibleRectangle.width/2, visibleRectangle.y+visibleRectangle.height/2);

        // Orders tiles by the distance from each tile centre to the view centre, with the
        // difference truncated to int.
        Collections.sort(tiles, new Comparator() {
            public int compareByDistance(Rectangle o1, Rectangle o2) {
                Point r1Center = new Point(o1.x+o1.width/2, o1.y+o1.height/2);
                Point r2Center = new Point(o2.x+o2.width/2, o2.y+o2.height/2);
                return (int)(r1Center.distance(center) - r2Center.distance(center));
            }
            @Override
            public int compare(Object o1, Object o2) {
                return compareByDistance((Rectangle)o1, (Rectangle)o2);
            }
        });

        // The queue is replaced, not extended, so tiles for an area no longer in view are dropped;
        // tiles already loaded are skipped, and each added tile wakes the waiting thread.
        synchronized(tileQueue) {
            tileQueue.clear();
            for(Rectangle tile : tiles) {
                boolean notify = false;
                if(!loadedTiles.containsKey(tile)) {
                    tileQueue.add(tile);
                    notify = true;
                }
                if(notify) {
                    tileQueue.notify();
                }
            }
        }
    }

    /**
     * Stops all tiles loading.
     * The current tile may continue to load but will be discarded
     */
    public void abortLoading() {
        // The interrupt wakes a thread blocked in wait and may end a running computeLines early; a
        // result still being computed is dropped at the aborted check before storing.
        aborted = true;
        loadingThread.interrupt();
    }

    private void startLoadingThread() {
        // Precondition: the previous thread has already been told to abort.
        if(!aborted) {
            throw new IllegalStateException("Attempting to start new tile loading thread without aborting previous");
        }
        // Blocks until the old thread ends; if this caller is interrupted, it just joins again.
        while(loadingThread != null && loadingThread.isAlive()) {
            try {
                loadingThread.join();
            } catch (InterruptedException e) {
                //go back around the loop
            }
        }
        aborted = false;

        synchronized(tileQueue) {
            // Loaded tiles become previous tiles only when there are some, so a restart before any
            // tile finished keeps the older previous set.
            if(loadedTiles.size() != 0) {
                previousTiles.clear();
                previousTiles.putAll(loadedTiles);
                loadedTiles.clear();
            }
            // The new thread starts with nothing to do until queueTiles runs.
            tileQueue.clear();
        }

        loadingThread = new Thread("Emboss dotplot TileManager tile loading queue") {
            @Override
            public void run() {
                List<Line> lines;
                queueLoop:
                while(!aborted) {
                    Rectangle currentlyLoadingTile;
                    synchronized(tileQueue) {
                        // Sleeps until queueTiles adds work; an interrupt restarts the outer loop,
                        // which re-checks aborted.
                        while(tileQueue.size() == 0) {
                            try {
                                tileQueue.wait();
                            } catch(InterruptedException e) {
                                //go round and find out why we were woken up
                                continue queueLoop;
                            }
                        }

                        // Peeked, not removed: the tile stays queued while it is computed and is
                        // removed only after its lines are stored.
                        currentlyLoadingTile = tileQueue.get(0);
                    }
                    lines = new ArrayList<Line>();

                    // Do the actual work
                    List<Line> datasourceLines;
                    try {
                        // A failure is retried once; a second failure ends this thread, so no more
                        // tiles load until the next restart.
                        datasourceLines = dataSource.computeLines(currentlyLoadingTile, false);
                    } catch(DocumentOperationException e) {
                        e.printStackTrace();
                        // try again
                        try {
                            datasourceLines = dataSource.computeLines(currentlyLoadingTile, false);
                        } catch(DocumentOperationException e2) {
                            ErrorUtilities.a("Error running Emboss tool", e2);
                            return;
                        }
                    }
                    // Forward and reverse lines are each sorted with Line's length comparator;
                    // forward lines are stored first.
                    Collections.sort(datasourceLines, Line.getLengthComparator());
                    lines.addAll(datasourceLines);

                    if ((Boolean)displayOptions.getValue(REVERSE_SEQUENCE_OPTION) && !aborted) {
                        // double pass for reverse complement lines
                        List<Line> revLines;
                        try {
                            revLines = dataSource.computeLines(currentlyLoadingTile, true);
                        } catch(DocumentOperationException e) {
                            e.printStackTrace();
                            // try again
                            try {
                                revLines = dataSource.computeLines(currentlyLoadingTile, true);
                            } catch(DocumentOperationException e2) {
                                ErrorUtilities.a("Error running Emboss tool", e2);
                                return;
                            }
                        }

                        Collections.sort(revLines, Line.getLengthComparator());
                        lines.addAll(revLines);
                    }

                    for(Line l : lines) {
                        assert currentlyLoadingTile.intersectsLine(l.startX+currentlyLoadingTile.x, l.startY+currentlyLoadingTile.y, l.endX+currentlyLoadingTile.x, l.endY+currentlyLoadingTile.y) :
                                "line = "+l+", tile = "+currentlyLoadingTile;
                    }

                    // check if we should be aborting
                    synchronized(tileQueue) {
                        // Checked under the lock so a tile computed before an abort is not stored
                        // after startLoadingThread has moved the maps.
                        if(aborted) {
                            return;
                        }
                        loadedTiles.put(currentlyLoadingTile, lines);
                        tileQueue.remove(currentlyLoadingTile);
                    }

                    // Observers are called on this loading thread, outside the lock.
                    setChanged();
                    notifyObservers();
                }
            }
        };
        loadingThread.start();
    }
}
