package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.implementations.EndGapsManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * A SequenceGraph is a graph that can be shown in a Sequence View.
 */
public abstract class SequenceGraph implements MouseListener, MouseMotionListener {

    private SequencePropertyRetriever propertyRetriever;

    /**
     * Locations a Sequence Graph can be displayed at
     */
    public enum Location {
        ABOVE_RESIDUES, BELOW_RESIDUES;
    }

    /**
     * The default of 0 reports no calculation cost per residue; graphs with heavy work override
     * it.
     */
    public int getApproximateCalculationWorkRequiredPerResidue()
    {
        return 0;
    }

    /**
     * A descriptive name for the graph. This may be shown to the user.
     *
     * @return descriptive name for the graph.
     */
    public abstract String getName();

    /**
     * The legends used to describe graphs could be different to the names in the case of multiple graphs
     * @return text for legend
     */
    public String getLegendName() {
        return getName();
    }

    /**
     * Extra text displayed on the settings screen for the graph
     *
     * @return description
     */
    public String getDescription() {
        return null;
    }

    public boolean getDefaultVisibility() {
        return true;
    }

    /**
     * Sets the sequence residues to use for the graph. 
     * @param residues list of sequences for which the graph is to summarise
     * @param nucleotideGraphs if sequences are nucleotides this is an ordered list of nucleotide graphs for each sequence.
     * @param areAa if the residues are Amino Acids.
     */
    public void setResidues(List<CharSequence> residues, List<NucleotideGraph> nucleotideGraphs, boolean areAa){
        // Residue-based graphs must override this; document-based graphs that never receive
        // residues can leave it.
        throw new UnsupportedOperationException("residue based graphs must implement setResidues");
    }

    /**
     * Optional method that lets you set the cursor that should be shown when the mouse is over
     * the generated graph.
     * @return the cursor that should be shown when the mouse is over the graph or null
     * to let the system determine the default.
     */
    public Cursor getCursor() {
        return null;
    }

    /**
     * Provides properties of the sequences the graph is drawn for.
     */
    public abstract static class SequencePropertyRetriever {
        public abstract String getSequenceName(int i);

        public abstract boolean isReferenceSequnece(int leadingLX);

        public abstract int getReferenceSequenceIndex();

        public abstract boolean isTrimmed(int leafId, int residueIndex);

        public abstract int getLeadingTrimLength(int sequenceIndex);

        public abstract int getTrailingTrimLength(int sequenceIndex);

        /**
         * @param sequenceIndex
         * @return the nucleotide graph for the sequence
         */
        public abstract ExtendedNucleotideGraph getNucleotideGraph(int sequenceIndex);

        /**
         * @return end gaps manager for this alignment, may be null
         */
        public abstract EndGapsManager getEndGapsManager();

        /**
         * @return the sequence char sequence
         */
        public abstract SequenceCharSequence getSequenceCharSequence(int sequenceIndex);

        /**
         * Without an end gaps manager the graph is treated as showing a single sequence.
         */
        public int getNumberOfSequences(){
            EndGapsManager endGapsManager = getEndGapsManager();
            if(endGapsManager == null){
                return 1;
            }
            return endGapsManager.getSequenceCount();
        }

        public static SequencePropertyRetriever forAlignment(SequenceAlignmentDocument alignment){
            return new SequencePropertiesRetrieverForAlignment(alignment);
        }
        
        public SequenceListSummary getSequenceListSummary() {
            return null;
        }
        
    	public boolean isCircularSequence(int sequenceIndex) {
    		return false;
    	}
    	
        /**
         * signify weather a sequence is the reverse or not.  The base implementation is to look at the name to see if
         * it ends with " (reversed)"
         * @param sequenceIndex
         * @return true if the sequence is reversed
         */
        public boolean isReversedSequence(int sequenceIndex){
            // Depends on the naming convention alone; a sequence renamed to drop the suffix is no
            // longer seen as reversed.
            return getSequenceName(sequenceIndex).endsWith(" (reversed)");

        }
    }

    /**
     * This callback stays null until the host sets it, so subclasses must not rely on it while
     * being constructed.
     */
    public final void setPropertyRetrievalCallback(SequencePropertyRetriever propertyRetriever){
        this.propertyRetriever = propertyRetriever;
    }

    public final SequencePropertyRetriever getSequencePropertyRetriever(){
        return this.propertyRetriever;
    }

    /**
     * Draws over the specified region of the sequence viewer.
     *
     * @param g2d           The {@link GeneiousGraphics2D} to draw to.
     * @param left          The left bound of the region to draw over (in pixels).
     * @param top           The top bound of the region to draw over (in pixels).
     * @param width         The width of the region to draw over (in pixels).
     * @param height        The height of the region to draw over (in pixels).
     * @param start         The start of the sequences as displayed.
     * @param end           The end of the sequences as displayed.
     * @param residueWidth  The width of the residues (in pixels).
     * @param firstResidue  The first residue to be displayed.
     * @param lastResidue   The last residue to be displayed.
     * @param firstLeafCont The first row to be displayed.
     * @param lastLeafLine  The last row to be displayed.
     */
    public abstract void draw(GeneiousGraphics2D g2d, int left, int top, int width, int height, int start, int end,
                              double residueWidth, int firstResidue, int lastResidue, int firstLeafCont, int lastLeafLine);

    /**
     * @return the default height of the graph (in pixels).
     */
    public int getDefaultHeight() {
        // Default pixel height when a graph sets none.
        return 25;
    }

    /**
     * The width of the scale bar.
     * @return width in pixels
     */
    public int getScaleBarWidth(){
        return 0;
    }

    /**
     * Draws nothing by default; graphs that return a scale bar width above zero should override
     * it.
     */
    public void drawScaleBar(GeneiousGraphics2D g2d, int w, int h, int top, int bottom){}

    /**
     * @return whether this Sequence Graph can handle a sliding window that may scroll off the edge of the window
     */

    public boolean supportsSlidingWindows() {
        return false;
    }

    /**
     * Get options to configure this graph
     *
     * @return the options to configure this graph
     */
    public Options getOptions() {
        return null;
    }


    /**
     * @return whether the graph supports rendering large regions of the sequence viewer at once
     */
    public boolean supportsRenderingLargeRegions() {
        return false;
    }



    /**
     * @return flag to indicate if graph is Pro only
     */
    public boolean isProOnly() {
        return false;
    }

    /**
     * @return true if {@link #getValue(int)} gives the graph's value at a position
     */
    public boolean hasValues() {
        return false;
    }

    /**
     * @param position a residue position (0-based)
     * @return the graph's value at that position, or null where it has none
     */
    public Double getValue(int position) {
        return null;
    }

    public Location getDefaultLocation() {
        return Location.BELOW_RESIDUES;
    }

    /**
     * Mouse handlers are empty so graphs can override just the events they need.
     */
    public void mouseClicked(MouseEvent e) {}

    public void mousePressed(MouseEvent e) {}

    public void mouseReleased(MouseEvent e) {}

    public void mouseEntered(MouseEvent e) {}

    public void mouseExited(MouseEvent e) {}

    public void mouseDragged(MouseEvent e) {}

    public void mouseMoved(MouseEvent e) {}

    /**
     * Performs calculations that are independent to the current view and may be time-consuming.
     * The default implementation does nothing.
     *
     * @param progressListener is the listener that will report the progress. 
     */

    public void performBackgroundCalculations(ProgressListener progressListener){
    }

    private Color[] backgroundColors;
    private Color[] foregroundColors;

    protected final Color getCurrentBackgroundColorFor(char c){
        // A char is never negative, so only the upper bound needs checking.
        if(backgroundColors == null || c >= backgroundColors.length){
            return null;
        }
        return backgroundColors[c];
    }

    protected final Color getCurrentForegroundColorFor(char c){
        if(foregroundColors == null || c >= foregroundColors.length){
            return null;
        }
        return foregroundColors[c];
    }

    /**
     * The arrays are stored as given, not copied; the caller's later changes show up in graph
     * drawing.
     */
    public final void setCurrentColorScheme(Color[] background, Color[] foreground) {
        this.backgroundColors = background;
        this.foregroundColors = foreground;
    }
}
