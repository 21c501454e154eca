/*
 * Draws a chromatogram trace above the residues of a single nucleotide sequence row.
 * createResidueBasedGraph hands back an anonymous SequenceGraph, and setResidues must run before
 * draw does anything. setResidues stores the sequences and trace graphs, copies four trace
 * channels into stateValues, derives the plot ceiling maxHeight and picks the colours. Each draw
 * call renders the screen slice for one or a few bases. It chooses a window of trace points around
 * the peaks, then draws a quality band and either line segments, a min/max bar per channel or a
 * single bar. The fields scale and lastZoom carry over between draw calls.
 */
package com.nordedex.plugins.chromatogramPlugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

import java.awt.Color;

import jebl.evolution.sequences.Nucleotides;

public class ChromatogramGraphFactory extends SequenceGraphFactory {
    @Override
    public SequenceGraph createDocumentBasedGraph(AnnotatedPluginDocument document) {
        // No chromatogram is offered per document; only the residue-based graph below is produced.
        return null;
    }

    @Override
    public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean supportsGaps, boolean hasPrimaryColours, boolean hasNonPrimaryColours) {
        // Rows whose alphabet supports gaps, or that have no primary colours, get no graph (null).
        if(supportsGaps || !hasPrimaryColours){
            return null;
        }

        return new SequenceGraph() {
            public double totalWidth = 0;    //the width of the entire graph in GUI coords
            public double scale = 0;  //the amount of width to allocate to each trace point
            // Zoom of the last computed layout; totalWidth and scale are rebuilt only when the
            // zoom changes, although the window branches in draw also overwrite scale.
            public double lastZoom = 0;
            public boolean enabled = true;
            public boolean visible = true;
            // Filled by setResidues in the order A, C, G, T at indices 0 to 3.
            public int[][] stateValues;     //the trace values for each nucleotide state index
            public Color[] stateColors;     //an array indicating, for each Nucleotide state index, what color to plot it
            // Derived in setResidues and never below 1, because scaleY divides by it.
            public int maxHeight;   //the maximum value in "data space" that we will plot.
            public CharSequence[] residues;
            public NucleotideGraph[] graphs;
            public Options options = new Options(ChromatogramGraphFactory.class);

            public String getName(){
                return "Chromatogram";
            }

            public Options getOptions(){
                return options;
            }

            public boolean isProOnly() {
	            return true;
            }

            // Renders one slice: bases startBaseNumber..endBaseNumber into pixels leftX..rightX,
            // with the peak windows saying how many bases away the neighbouring peaks are taken.
            public void draw(GeneiousGraphics2D g, int startBaseNumber, int endBaseNumber, int leftX, int topY, int rightX, int bottomY, double zoomLevel, int unAlignedStart, int unalignedEnd, int leftPeakWindow, int rightPeakWindow) {
                // Nothing is drawn until setResidues has supplied residues and a first graph.
                if(residues ==null || graphs==null || graphs.length<1 || graphs[0]==null){
                    return;
                }

                // A gap anywhere in the requested base range cancels the whole slice.
                for(int i=startBaseNumber; i<=endBaseNumber; i++){
                    char ch = residues[0].charAt(i);
                    if(ch == '-'){
                        return;
                    }
                }

                // Example: zoom 2 on a 100-base row gives totalWidth 200; with 1000 trace points
                // the scale is 0.2 pixels per point.
                if(this.lastZoom != zoomLevel){
                    this.totalWidth = zoomLevel*residues[0].length();
                    this.scale = totalWidth/graphs[0].getGraphLength();
                    this.lastZoom = zoomLevel;
                }

                // Colours are resolved again on every draw, so changes to the current residue
                // colours are picked up.
                initColors();

                int[] peakLocations = graphs[0].getGraphSitePositions();
                int[] basePeakValues = graphs[0].getGraphQualities();
                if(basePeakValues != null){
                    final double maxLogError = 60;
                    // Qualities are capped at 60 and mapped linearly onto the data range: with
                    // quality 30 and maxHeight 800, qb is 400, half the plot height.
                    int qb = (int)(maxHeight*(Math.min(basePeakValues[startBaseNumber], maxLogError)/maxLogError));

                    //add base quality graph
                    int qh = scaleY(qb, topY, bottomY);

                    // The vertical step at leftX joins this base's quality level to the previous
                    // base's level; without a usable previous base it runs down to bottomY.
                    int qh2 = bottomY;
                    if(startBaseNumber > 1){
                        qb = (int)(maxHeight*(Math.min(basePeakValues[startBaseNumber-1], maxLogError)/maxLogError));
                        qh2 = scaleY(qb, topY, bottomY);
                    }


                    // Light fill under the quality level first, then the darker outline on top of
                    // it.
                    g.setColor(new Color(0xE1E1FF));
                    g.fillRect(leftX, qh, rightX-leftX+1, bottomY-qh);

                    g.setColor(new Color(0x8C8CFF));

                    g.drawLine(leftX-1, qh, rightX+1, qh);
                    g.drawLine(leftX, qh, leftX, qh2);
                }

                //the peak locations we want to display (values to plot) are kept in stateValues, but need to be interpolated from
                //the graph according to the scale and locations
                //first we need to determine what needs to be interpolated from the array
                int lowTraceValue = leftX;
                int highTraceValue = rightX;
                int lowBaseNo;
                int highBaseNo;

                if(residues[0].charAt(startBaseNumber) == '-'){ 
                    highBaseNo = 1;
                    lowBaseNo = 2;
                    scale = rightX-leftX;
                }else if(startBaseNumber == 0){

                    //with a single peak, show the five trace points on either side of it
                    if(peakLocations.length == 1){
                        // With a single peak the window is five trace points either side of it,
                        // clamped to the trace: a peak at 3 gives 0..8.
                        lowBaseNo = Math.max(0,peakLocations[startBaseNumber]-5);
                        highBaseNo = Math.min(stateValues[0].length-1, peakLocations[startBaseNumber]+5);
                        scale = ((double)highBaseNo - (double)lowBaseNo)/((double)rightX - leftX);
                    }else{
                        //should draw the first half of the 0th trace
                        highBaseNo = peakLocations[startBaseNumber] + (peakLocations[Math.min(startBaseNumber+rightPeakWindow, peakLocations.length-1)]-peakLocations[startBaseNumber])/2;
                        scale = ((double)(rightX-leftX))/((double)(2*(highBaseNo - peakLocations[startBaseNumber])));
                        lowBaseNo = (int)(peakLocations[startBaseNumber] - (((double)rightX-(double)leftX)/2)*scale);
                    }
                }else if(endBaseNumber >= peakLocations.length - 1){
                    // At the last bases the window mirrors the first-base case: the left edge lies
                    // halfway back to the peak leftPeakWindow bases earlier.
                    lowBaseNo = (int)(peakLocations[startBaseNumber] - (peakLocations[startBaseNumber] - peakLocations[Math.max(0, startBaseNumber -leftPeakWindow)] )/2);
                    scale = ((double)(rightX-leftX))/((2*(peakLocations[endBaseNumber] - lowBaseNo)));
                    highBaseNo = (int)(peakLocations[endBaseNumber] + (((double)rightX-(double)leftX)/2)*scale);

                }else{
                    if(residues[0].charAt(startBaseNumber-1) != '-' && residues[0].charAt(startBaseNumber+1) != '-' ){
                        // Bases closer to the start than the left window are not drawn.
                        if(startBaseNumber < leftPeakWindow){
                            return;
                        }

                        // The window spans halfway to the neighbouring peaks on each side.
                        // Example: peaks 40, 52, 60 with both windows 1 give 46..56 for the middle
                        // base.
                        lowBaseNo = (int)(peakLocations[startBaseNumber] - (peakLocations[startBaseNumber] - peakLocations[Math.max(0, startBaseNumber -leftPeakWindow)] )/2);
                        highBaseNo = (int)(peakLocations[startBaseNumber] + (peakLocations[Math.min(startBaseNumber +rightPeakWindow, peakLocations.length - 1)] - peakLocations[startBaseNumber])/2);

                        //move one further left if the distance to the left peak is odd
                        if(((peakLocations[startBaseNumber] - peakLocations[Math.max(0, startBaseNumber -leftPeakWindow)] )%2)!=0){
                            lowBaseNo--;
                        }

                        // Here scale is pixels per trace point: 10 pixels over a 10-point window
                        // gives 1.
                        scale = ((double)rightX-(double)leftX)/(highBaseNo-lowBaseNo);
                        lowTraceValue = leftX;
                        highTraceValue = rightX +1;
                            //by adding one, we make sure that we don't miss any points.
                    }else{
                        // A scale of 0 means no earlier draw has set one, so there is nothing to
                        // reuse.
                        if(scale == 0){
                            return;
                        }
                        //next to a gap the peak spacing is unknown, so reuse the previous scale
                        lowBaseNo = peakLocations[startBaseNumber] - (int)(((double)rightX - (double)leftX)/(2.0 * scale));
                        highBaseNo = peakLocations[startBaseNumber] + (int)(((rightX-leftX)/2)*scale);
                        lowTraceValue = leftX  ;
                        highTraceValue = rightX +1;
                    }
                }

                //we should never see a trace that lies partially on and partially off the screen
                if(highBaseNo > stateValues[0].length){
                    return;
                }

                // Clamp both ends into 0..length-1 of the trace arrays.
                if(lowBaseNo < 0){
                    lowBaseNo = 0;
                }
                if(lowBaseNo >= stateValues[0].length){
                    lowBaseNo = stateValues[0].length-1;
                }
                if(highBaseNo >= stateValues[0].length){
                    highBaseNo = stateValues[0].length-1;
                }
                if(highBaseNo < 0){
                    highBaseNo = 0;
                }

                //if there is a low peak value or high peak value out of the list of peak value, we are in trouble.
                if(lowBaseNo < 0 || lowBaseNo > stateValues[0].length || highBaseNo > stateValues[0].length){
                    return;
                }

                // A window of one trace point becomes a flat line per channel at that value; at
                // zoom 0.5 or below all four lines stay black.
                if(highBaseNo-lowBaseNo == 0){
                    g.setColor(Color.BLACK);
                    for(int i=0; i<4;i++){
                        if(zoomLevel > 0.5){
                            g.setColor(stateColors[i]);
                        }
                        g.drawLine(leftX -1, scaleY(stateValues[i][lowBaseNo], topY, bottomY), rightX +1, scaleY(stateValues[i][lowBaseNo], topY, bottomY));
                    }
                    return;
                }

                //if we're really really zoomed out, just draw a line for the whole region.  Not ideal but better than
                //seeing a blank screen
                int maxYPeak = 0;
                // At zoom 0.5 or below, one black bar runs up to the highest value over all
                // channels among the window's non-gap points. Each trace index i is mapped back to
                // a base proportionally: bases 10..20 with window 100..200 send i = 150 to base
                // 15.
                if(zoomLevel <= 0.5){
                    for (int i = lowBaseNo; i < highBaseNo; i++) {
                        int pos = (int) (startBaseNumber + (endBaseNumber - startBaseNumber)*(((double)(i-lowBaseNo))/((double)(highBaseNo-lowBaseNo))));
                        if(pos > residues[0].length()){
                            pos = residues[0].length();
                        }
                        if(residues[0].charAt(pos) != '-'){
                            for (int j = 0; j < 4; j++) {
                                maxYPeak = Math.max(maxYPeak, stateValues[j][i]);
                            }
                        }
                    }
                    g.setColor(Color.BLACK);
                    int peakHeight = scaleY(maxYPeak, topY, bottomY);
                    // The bar is 3 pixels wide, centred on leftX.
                    g.fillRect(leftX -1, peakHeight, 3, bottomY - peakHeight);
                //if the number of bases to plot is really really small, we're mind as well just draw
                //directly to the pixel instead of bothering with a bunch of fancy bits for reducing the number of lines.
                }else if(!(scale < 0.001) && (endBaseNumber - startBaseNumber <= 1)){

                    if(lowBaseNo < 0){
                        return;
                    }
                    if(highBaseNo >= stateValues[0].length){
                        return;
                    }
                    // h walks the pixels in steps of scale while leftPos and rightPos walk trace
                    // indices; each step draws from point leftPos to point rightPos+1.
                    int leftPos = lowBaseNo;
                    int rightPos = lowBaseNo;
                    for(double h=lowTraceValue; h<highTraceValue; h+=scale){
                        int leftBoundary = (int)Math.round(h);
                        int rightBoundary = (int)Math.round(h+scale);
                        // When a step rounds to the same pixel, the point is folded into the next
                        // segment by widening rightPos instead of drawing a zero-width line.
                        if(leftBoundary==rightBoundary){
                            rightPos++;
                            continue;
                        }
                        //don't draw anything that will clearly fall off beyond the visible range
                        if((leftBoundary >= leftX && leftBoundary <= rightX) || (rightBoundary >= leftX && rightBoundary <= rightX)){
                            boolean success=true;
                            for(int i=0; i<stateValues.length; i++){
                                // A channel running out of trace points is skipped here, and
                                // drawing stops after the current step.
                                if(leftPos >= stateValues[i].length || (rightPos+1)>=stateValues[i].length){
                                    success = false;
                                    continue;
                                }
                                int y = scaleY(stateValues[i][leftPos], topY, bottomY);
                                int y2 = scaleY(stateValues[i][(rightPos+1)], topY, bottomY);
                                g.setColor(stateColors[i]);
                                drawSegment(g, leftBoundary, y, rightBoundary, y2, topY);
                            }
                            if(!success){
                                scale=1; // scale needs to be set so that we don't get in an endless loop waiting for the lowTraceValue to increment to the HighTraceValue
                                return;
                            }
                        }
                        // The next segment starts just past the last point consumed.
                        leftPos = rightPos;
                        leftPos+=1;
                        rightPos+=1;
                    }
                }else{
                    // Otherwise each channel is drawn as a vertical bar from its minimum to its
                    // maximum over the window's non-gap points.
                    int[] maxValues = new int[4];
                    int[]minValues = new int[4];

                    for(int i=0;i<4;i++){
                        minValues[i] = Integer.MAX_VALUE;
                    }

                    int validPositions=0;
                    for(int i=lowBaseNo; i<highBaseNo; i++){
                        int pos = (int) (startBaseNumber + (endBaseNumber - startBaseNumber)*(((double)(i-lowBaseNo))/((double)(highBaseNo-lowBaseNo))));
                        if(pos > residues[0].length()){
                            pos = residues[0].length();
                        }
                        if(residues[0].charAt(pos) == '-'){
                            continue;
                        }
                        validPositions++;
                        for(int j=0;j<4;j++){
                            minValues[j] = Math.min(minValues[j], stateValues[j][i]);
                            maxValues[j] = Math.max(maxValues[j], stateValues[j][i]);
                        }
                    }
                    if(validPositions == 0){
                        return; //if we are looking at the neighbourhood of a gap nothing will match.
                    }


                    for(int i=0;i<4;i++){
                       g.setColor(stateColors[i]);
                       int maxY = scaleY(maxValues[i], topY, bottomY);
                       int minY = scaleY(minValues[i], topY, bottomY);
                       //need to do one more pixel to allow for the next trace to be drawn.
                       g.fillRect(leftX -1, maxY, 3, minY-maxY);
                    }
                }
            }

            // Maps a data value to a pixel row: 0 lands on the lower edge and maxHeight on the
            // upper edge, whichever of topY and bottomY is larger. Example: edges 0 and 100,
            // maxHeight 800, value 400 gives 100 - 50 = 50. Values above maxHeight land past the
            // upper edge.
            private int scaleY(int inputVal, int topY, int bottomY){
                int startY;
                int stopY;
                if(topY < bottomY){
                    startY = topY;stopY = bottomY;
                }else{
                    startY = bottomY;stopY = topY;
                }

                return stopY - (inputVal*(stopY-startY))/maxHeight;
            }

            // Throws when the first graph is null; draw reads only the first sequence and the
            // first graph.
            public void setResidues(CharSequence[] sequences, NucleotideGraph[] nucleotideGraphs) {
                if(nucleotideGraphs[0] == null){
                    throw new IllegalArgumentException("nucleotideGraphs cannot have a null entry");
                }

                this.residues = sequences;
                this.graphs = nucleotideGraphs;

                if(this.graphs.length > 0){
                    stateValues = new int[4][];
                    stateValues[0] = graphs[0].getGraphValues(Nucleotides.A_STATE.getIndex());
                    stateValues[3] = graphs[0].getGraphValues(Nucleotides.T_STATE.getIndex());
                    stateValues[2] = graphs[0].getGraphValues(Nucleotides.G_STATE.getIndex());
                    stateValues[1] = graphs[0].getGraphValues(Nucleotides.C_STATE.getIndex());
                }

                //limit the plotted height to three deviations above the mean of the peak values,
                //but never more than the highest peak
                int maximumHeight = Integer.MIN_VALUE;
                float mean = 0;
                float sdVar = 0;
                int nValues = 0;
                float nonNormalisedSdVar = 0;
                for(int i=0;i<4;i++){
                    // Each channel is sampled only at the non-negative site positions, the
                    // base-call peaks.
                    int[] states = this.graphs[0].getGraphValues(i);
                    int[] sitePoints = this.graphs[0].getGraphSitePositions();
                    for(int site : sitePoints){
                        if(site < 0){
                            continue;
                        }
                        int value = states[site];
                        maximumHeight = Math.max(maximumHeight, value);
                        nValues++;
                        mean+=value;
                        sdVar+=value*value;
                    }
                }
                // With no usable sites nValues is 0 and the mean is NaN. The Math.min result is
                // then NaN, the int cast gives 0, and the floor below lifts it to 1.
                mean = mean/nValues;
                nonNormalisedSdVar = sdVar-(nValues*mean);
                sdVar = nonNormalisedSdVar/(nValues-1);
                maximumHeight = (int)Math.min(mean + 3*Math.sqrt(sdVar), maximumHeight);

                //has to have a minimum height of at least 1
                maximumHeight = Math.max(maximumHeight,1);
                maxHeight = maximumHeight;

                initColors();
            }


            // Takes the current foreground colour of each canonical nucleotide. If two are the
            // same object, it retries with darkened background colours. If any still coincide, all
            // four traces go black. Colours are compared with ==, so only identical instances
            // count as clashes, and two null background colours also count as a clash.
            private void initColors()  {
                int numCols = Nucleotides.getCanonicalStateCount();
                stateColors = new Color[numCols];
                Color foregroundColour;
                boolean success=true;
                for(int i=0; i< numCols; i++){
                    foregroundColour = getCurrentForegroundColorFor(Nucleotides.getState(i).getCode().charAt(0));
                    stateColors[i] = foregroundColour ;
                    for(int j=0; j<i; j++){
                        if(stateColors[i] == stateColors[j]){
                            success = false;
                            break;
                        }
                    }
                }
                if(!success){
                    success = true;
                    for(int i=0; i< numCols; i++){
                        foregroundColour = getCurrentBackgroundColorFor(Nucleotides.getState(i).getCode().charAt(0));
                        if(foregroundColour != null){
                            foregroundColour = foregroundColour.darker();
                        }
                        stateColors[i] = foregroundColour ;
                        for(int j=0; j<i; j++){
                            if(stateColors[i] == stateColors[j]){
                                success = false;
                                break;
                            }
                        }
                    }
                }
                if(!success){
                    //ok, so we couldn't tell the difference between the trace colours. Better default to black.
                    stateColors[0] = new Color(0x000000);
                    stateColors[1] = new Color(0x000000);
                    stateColors[2] = new Color(0x000000);
                    stateColors[3] = new Color(0x000000);
                }
            }

            public boolean supportsSlidingWindows() {
                return false;
            }

            public String getLegendName(){
                return "";
            }

            public Location getDefaultLocation(){
                return Location.ABOVE_RESIDUES;
            }

            // Called with topY as its limit. The parts of a segment lying above the limit (smaller
            // y) are flattened onto the limit line. Example: (0,-10) to (30,20) with limit 0 gives
            // a slope of 1 and a flat run from x 0 to 10, then a line to (30,20).
            private void drawSegment(GeneiousGraphics2D g, int startX, int startY, int stopX, int stopY, int bottomY){
                double slope;
                if(startY< bottomY && stopY < bottomY){  //both above the line
                    g.drawLine(startX, bottomY, stopX, bottomY);
                }else if(startY < bottomY){
                    slope = ((double)(stopY-startY))/((double)(stopX-startX));
                    double newDeltaX = ((double)(bottomY-startY))/slope;
                    g.drawLine(startX, bottomY, (int)(startX+newDeltaX), bottomY);
                    g.drawLine((int)(startX+newDeltaX), bottomY, stopX, stopY);
                }else if(stopY<bottomY){
                    slope = ((double)(stopY-startY))/((double)(stopX-startX));
                    double newDeltaX = ((double)(bottomY-stopY))/slope;
                    g.drawLine(startX, startY, (int)(stopX+newDeltaX), bottomY);
                    g.drawLine((int)(stopX+newDeltaX), bottomY, stopX, stopY);
                }else{
                    g.drawLine(startX, startY, stopX, stopY);
                }
            }
        };


    }
}
