/*
 * Builds and shows a virtual agarose-style gel from the selected documents, with one column of
 * bands per lane, a size ladder in the first column, and an options panel for colour scheme,
 * ladder, intensity, labels and per-enzyme digestion. loadDocuments walks the input once and fills
 * two lane lists. The lanes list comes straight from fragment, sequence, sequence-list and contig
 * documents. The digestLanes list comes from sequences carrying restriction-site annotations,
 * which loadDigests runs through the platform digest operation. The Swing component first shows a
 * loading label; loadDocuments then swaps it for the gel component on the event thread. Painting,
 * hit-testing and printing all share a 60-pixel lane pitch that is offset by the measured ladder
 * width. The option listeners write straight into the viewer's fields and then repaint.
 */
package com.nordedex.plugins.gelPlugin.virtualGel;

import com.nordedex.components.ExpanderPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.options.SliderOption;
import com.nordedex.plugins.FragmentDocument;
import com.nordedex.utilities.L;
import com.nordedex.utilities.av;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Viewer state is filled once by loadDocuments, and createGelComponent reads it afterwards, so the
 * gel component must not be built before loading has finished.
 */
public class VirtualGelDocumentViewer extends DocumentViewer {
    /**
     * Input documents in selection order; lanes are built in this order, apart from sequences that
     * are merged into the shared combined lane.
     */
    private List<AnnotatedPluginDocument> documents;

    /**
     * Total number of bands added across all non-digest lanes; it sets the default intensity and
     * is passed to paintBand with a floor of 1.
     */
    private int bandCount;

    /**
     * Lanes built directly from the input, indexed before the digest lanes in the combined lane
     * numbering used by getLane.
     */
    private List<e> lanes;

    /**
     * Stays null until the first sequence with restriction sites is found while a digest operation
     * is available; null means there are no digest lanes and the split option is disabled.
     */
    private List<AnnotatedPluginDocument> digestDocuments;

    /**
     * Rebuilt from scratch on each loadDigests call, so toggling the split option replaces the
     * digest lanes rather than appending to them.
     */
    private List<e> digestLanes;

    /**
     * Replaced from the ladders array by the ladder option; ladderWidth must be reset whenever
     * this changes.
     */
    private f ladder = new m();

    private o colorScheme = new g();

    /**
     * Band opacity multiplier taken from the slider; a band's alpha scales with
     * min(count*intensity, 1).
     */
    private double intensity = 0;

    private boolean showNames = false;

    private boolean namesGoUp = false;

    /**
     * Per-package preference node, used here only to remember whether the options expander is
     * open.
     */
    private Preferences preferences = Preferences.userNodeForPackage(getClass());

    /**
     * Index into ladders chosen from the largest band size seen; it becomes the ladder combo's
     * starting value before preferences are restored.
     */
    private int initialLadderIndex;

    private boolean splitEnzymes = false;

    /**
     * Stores the list without loading anything; loadDocuments does the document access later.
     */
    public VirtualGelDocumentViewer(List<AnnotatedPluginDocument> documents) {
        this.documents = documents;
    }

    /**
     * Synchronized together with the loaded flag, so the document walk runs at most once even if
     * several threads call this.
     */
    public synchronized void loadDocuments() {
        if (loaded) {
            return;
        }
        loaded = true;
        // Index of the single lane shared by plain nucleotide sequences, or -1 until the first
        // such sequence creates it.
        bandCount = 0;
        lanes = new ArrayList<e>();
        int combinedSequenceLane = -1;
        for (AnnotatedPluginDocument document : documents) {
            // This check stands apart from the else-if chain below, so a fragment document that
            // also matched a later type would be handled twice.
            if (FragmentDocument.class.isAssignableFrom(document.getDocumentClass())) {
                FragmentDocument fragDoc = (FragmentDocument) document.getDocumentOrCrash();
                List<FragmentDocument.Fragment> frags = fragDoc.a();

                // One lane per fragment document, named after the document, with one band per
                // fragment sized by frag.a().
                e lane = new e(document.getName(), null, 1);

                for (FragmentDocument.Fragment frag : frags) {
                    r band = new r(null, frag.a());
                    bandCount++;
                    lane.a(band);
                }

                lanes.add(lane);
            }

            // For a list document, the per-sequence path is taken when at least one sequence has
            // restriction sites, despite the helper's name; otherwise the whole list becomes a
            // single lane.
            if (SequenceListDocument.class.isAssignableFrom(document.getDocumentClass())) {
                SequenceListDocument sld = (SequenceListDocument) document.getDocumentOrCrash();

                if (containsNucleotideSequences(sld)) {
                    List<NucleotideSequenceDocument> sequences = sld.getNucleotideSequences();
                    for (NucleotideSequenceDocument sequence : sequences) {
                        // A sequence goes to the digest set only when it has restriction sites and
                        // the digest operation exists; otherwise it is drawn undigested in the
                        // combined lane.
                        if(hasRestrictionSites(sequence) && digestOperation != null) {
                            if (digestDocuments == null) {
                                digestDocuments = new ArrayList<AnnotatedPluginDocument>();
                            }
                            // List members are not annotated documents themselves, so each one is
                            // wrapped before the digest operation receives it.
                            digestDocuments.add(DocumentUtilities.createAnnotatedPluginDocument(sequence));
                        } else {
                            e lane;
                            // The first plain sequence creates the combined lane and records its
                            // index; later ones reuse that lane from lanes by index.
                            if(combinedSequenceLane >= 0) {
                                lane = lanes.get(combinedSequenceLane);
                            } else {
                                lane = new e(sequence.getName(), null, 1);
                            }
                            r band = new r(sequence, sequence.getSequenceLength());
                            bandCount++;
                            lane.a(band);
                            if(combinedSequenceLane < 0) {
                                combinedSequenceLane = lanes.size();
                                lanes.add(lane);
                            }
                        }
                    }
                } else {
                    // No sequence in this list has restriction sites, so every member becomes a
                    // band in one lane named after the list document.
                    e lane = new e(document.getName(), null, 1);
                    for (NucleotideSequenceDocument sequence : sld.getNucleotideSequences()) {
                        r band = new r(sequence, sequence.getSequenceLength());
                        bandCount++;
                        lane.a(band);
                    }
                    lanes.add(lane);
                }
            } else if (NucleotideSequenceDocument.class.isAssignableFrom(document.getDocumentClass())) {
                NucleotideSequenceDocument sequence = (NucleotideSequenceDocument) document.getDocumentOrCrash();
                if (hasRestrictionSites(sequence) && digestOperation != null) {
                    if (digestDocuments == null) {
                        digestDocuments = new ArrayList<AnnotatedPluginDocument>();
                    }
                    digestDocuments.add(document);
                } else {
                    e lane;
                    if(combinedSequenceLane >= 0) {
                        lane = lanes.get(combinedSequenceLane);
                        // When an extra sequence joins the existing combined lane, the lane is
                        // renamed to a_4() plus one followed by " sequences".
                        lane.b((lane.a_4() + 1) + " sequences");
                    } else {
                        lane = new e(document.getName(), null, 1);
                    }
                    r band = new r(sequence, sequence.getSequenceLength());
                    bandCount++;
                    lane.a(band);
                    if(combinedSequenceLane < 0) {
                        combinedSequenceLane = lanes.size();
                        lanes.add(lane);
                    }
                }
            } else if (SequenceAlignmentDocument.class.isAssignableFrom(document.getDocumentClass())) {
                e lane = new e(document.getName(), null, 1);
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) document.getDocumentOrCrash();
                // Non-contig alignments are skipped, and the continue also bypasses the lane
                // preparation and ladder selection at the end of this loop iteration.
                if (!alignment.isContig()) {
                    continue;
                }
                for (int i = 0; i < alignment.getNumberOfSequences(); i++) {
                    // The reference sequence is skipped, so only the aligned reads become bands.
                    if (i == alignment.getContigReferenceSequenceIndex()) {
                        continue;
                    }
                    SequenceDocument sequence = alignment.getSequence(i);
                    if (sequence instanceof NucleotideSequenceDocument) {
                        // Gap characters are removed from the length; for example "AC--GTA" has 7
                        // characters and 2 gaps, giving a 5 bp band.
                        SequenceCharSequence chars = sequence.getCharSequence();
                        int gaps = chars.count('-');
                        int fragLength = chars.length() - gaps;
                        r band = new r(sequence, fragLength);
                        bandCount++;
                        lane.a(band);
                    }
                }
                lanes.add(lane);
            }

            // These run inside the loop, once per document processed, so the lanes and the digests
            // are recomputed after each document.
            prepareLanes();
            loadDigests();

            // Collects the smallest and largest band sizes across both lane lists; only the
            // largest decides the ladder choice.
            int min = Integer.MAX_VALUE;
            int max = 0;
            for(e lane : lanes) {
                for(d band : lane.a_2()) {
                    min = Math.min(min, band.a());
                    max = Math.max(max, band.a());
                }
            }
            if(digestLanes != null) {
                for(e lane : digestLanes) {
                    for(d band : lane.a_2()) {
                        min = Math.min(min, band.a());
                        max = Math.max(max, band.a());
                    }
                }
            }
            initialLadderIndex = ladderIndexFor(min, max);
        }
        // The container swap is queued on the event thread because Swing components must be
        // changed there, and loadDocuments may run elsewhere.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Locks container, the same monitor the field's JPanel provides, while its loading
                // label is replaced by the gel component.
                synchronized(container) {
                    container.removeAll();
                    container.add(getGelComponent(), BorderLayout.CENTER);
                    container.revalidate();
                }
            }
        });
    }

    /**
     * Returns true only when some sequence in the list carries a non-empty restriction-site
     * annotation; this is not a test for nucleotide content.
     */
    private boolean containsNucleotideSequences(SequenceListDocument sld) {
        for (NucleotideSequenceDocument sequence : sld.getNucleotideSequences()) {
            if(hasRestrictionSites(sequence)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans from the last ladder down to the first and returns the first one whose final a() value
     * exceeds max, falling back to 0 when none does. For example, with max 12000, a later ladder
     * ending at 10000 is passed over in favour of an earlier one ending above 12000.
     */
    private int ladderIndexFor(int min, int max) {
        for(int i=ladders.length-1; i>=0; i--) {
            int[] a = ladders[i].a();
            if(a[a.length - 1] > max) {
                return i;
            }
        }
        return 0;
    }

    /**
     * A sequence counts as digestible only if getRestrictionSites leaves at least one annotation
     * that has intervals.
     */
    public static boolean hasRestrictionSites(SequenceDocument sequence) {
        return !getRestrictionSites(sequence).isEmpty();
    }

    /**
     * Draw a string rotated 90 degrees clockwise or anti-clockwise.
     *
     * @param graphics The global graphics context to draw the text on.
     * @param string The string to draw.
     * @param bounds The rectangle in which to draw the string.
     */
    private void drawRotatedLabel(Graphics2D graphics, String string, Rectangle bounds) {
        // fit the string in the given rectangle
        string = av.a(string, graphics.getFont(), bounds.height, 0, graphics);

        // measure the string for rotation
        int length = av.a(string, graphics.getFont(), graphics);
        int height = av.b(string, graphics.getFont());

        // The label is turned about a pivot point, and drawString then starts the text at that
        // pivot.
        double angle;
        int x; // pivot point of the rotation
        int y;

        // Upward text (-90 degrees) pivots at the bottom of the bounds, shifted right by half the
        // text height so the glyphs sit centred in the column.
        if (namesGoUp) {
            angle = -Math.PI/2;
            x = bounds.x + bounds.width/2 + height/2;
            y = bounds.y + bounds.height;
        } else {
            // Downward text (90 degrees) starts ladderHeight minus its length below the top, so
            // its end lines up with the bottom of the names area.
            angle = Math.PI/2;
            x = bounds.x + bounds.width/2;
            y = bounds.y + ladderHeight - length;
        }

        // rotate
        graphics.rotate(angle, x, y);

        // draw the string, starting at the pivot point
        graphics.drawString(string, x, y);

        // rotate back
        graphics.rotate(-angle, x, y);
    }

    /**
     * A negative value means not measured yet; the value is computed lazily from the current
     * ladder by measureLadder at the next paint.
     */
    private int ladderWidth = -1;

    /**
     * Paint the lane names above the gel.
     */
    private void paintLadder(Graphics graphics, int x, int y, int width, int height, int firstLane, int lastLane) {
        // Measuring needs a Graphics2D for font metrics, so it happens here on first paint rather
        // than at construction.
        if (ladderWidth < 0) {
            measureLadder((Graphics2D)graphics);
        }

        // erase the background
        graphics.setColor(colorScheme.b());
        // Only ladderHeight rows are cleared, whatever height was passed in.
        graphics.fillRect(x, y, width, ladderHeight);

        // draw labels
        ((Graphics2D)graphics).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setColor(colorScheme.a_2());
        // lastLane is clamped to the final lane, so callers may pass laneCount() or a page's
        // nominal end.
        for (int i = firstLane; i <= Math.min(lastLane, laneCount()-1); i++) {
            // The i+1 leaves the first 60-pixel column for the ladder; for example, firstLane 0
            // and ladderWidth 45 put lane 0's label at x+105 with a 40-wide box.
            drawRotatedLabel((Graphics2D)graphics, getLane(i).a_3(), new Rectangle(x + (i+1-firstLane)*60 + ladderWidth, y, 40, height-10));
        }
    }

    /**
     * Lanes and digest lanes are numbered together, so painting and printing treat them as one
     * sequence.
     */
    private int laneCount() {
        return lanes.size() + (digestLanes != null ? digestLanes.size() : 0);
    }

    /**
     * Indices past the end of lanes map into digestLanes; for example, with 3 lanes, index 4
     * returns digestLanes.get(1).
     */
    private e getLane(int index) {
        if (index < lanes.size()) {
            return lanes.get(index);
        } else {
            return digestLanes.get(index - lanes.size());
        }
    }

    /**
     * The graphics are translated to (x, y) so everything below draws in local coordinates; the
     * translation is undone at the end because the caller's graphics object is reused.
     */
    private void paintGel(Graphics graphics, int x, int y, int width, int height, int first, int last) {
        ((Graphics2D)graphics).translate(x, y);
        ((Graphics2D)graphics).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setColor(colorScheme.b());
        graphics.fillRect(0, 0, width, height);

        // Ladder values are painted in column 0 with their sizes written beside them, and each
        // receives the full band count as its opacity count.
        int[] ladderBands = ladder.a();
        for (int band : ladderBands) {
            paintBand((Graphics2D)graphics, 0, band, Math.max(bandCount, 1), 4, new Dimension(width, height), true);
        }
        // Each lane is drawn in column i+1-first, so the first lane of a printed page lands right
        // after the ladder.
        for(int i=first; i<=Math.min(last, laneCount()-1); i++) {
            List<d> sequences = getLane(i).a_2();
            for (d band : sequences) {
                paintBand((Graphics2D)graphics, i+1-first, band.a(), band.b(), Math.max(bandCount, 1), new Dimension(width, height), false);
            }
        }

        // The hover box is drawn last so it sits above the bands; it is placed relative to the
        // visible viewport, minus the names area, rather than the whole panel.
        if (hoverText != null && mouseLocation != null) {
            Rectangle rectangle = scrollPane.getViewport().getViewRect();
            rectangle.setSize(rectangle.width, rectangle.height - ladderHeight);
            Rectangle2D bounds = new TextLayout(hoverText, graphics.getFont(), ((Graphics2D)graphics).getFontRenderContext()).getBounds();
            Rectangle2D hover = new Rectangle2D.Double(bounds.getX() - 5, bounds.getY() - 5, bounds.getWidth() + 10, bounds.getHeight() + 10);
            int hx = 25;
            // The mouse point is in panel coordinates, but drawing here is shifted down by
            // ladderHeight when names show, so that height is subtracted back.
            int hy = 15 - (showNames ? ladderHeight : 0);
            // If the box would pass the viewport's right edge, it is pulled left until its right
            // edge meets that edge, and moved 15 pixels lower so it does not cover the cursor.
            if (hx + mouseLocation.x + (int) (hover.getX() + hover.getWidth()) > rectangle.x + rectangle.width) { // check if off-right
                hx = rectangle.x + rectangle.width - mouseLocation.x - (int) (hover.getX() + hover.getWidth());
                hy += 15;
            }
            // If the box would come within 10 pixels of the bottom, the vertical offset is negated
            // so the box flips above the pointer.
            if (hy + mouseLocation.y + (int) (hover.getY() + hover.getHeight()) > rectangle.y + rectangle.height - 10) {
                hy = -hy;
            }
            // Red marks a band whose a_4() is true (its text then omits the bp length); blue marks
            // all others; both are partly transparent.
            graphics.setColor(hoverHasNoLength ? new Color(170, 0, 0, 164) : new Color(0, 128, 255, 164));
            graphics.fillRoundRect(mouseLocation.x + hx + (int)hover.getX(), mouseLocation.y + hy + (int)hover.getY(), (int)hover.getWidth(), (int)hover.getHeight(),
                    (int)hover.getHeight() / 2, (int)hover.getHeight() / 2);
            graphics.setColor(L.a(colorScheme.a_2()));
            graphics.drawString(hoverText, mouseLocation.x + hx, mouseLocation.y + hy);
        }

        ((Graphics2D)graphics).translate(-x, -y);
    }

    /**
     * Calls a() on every direct lane; loadDigests does the same for the digest lanes it builds.
     */
    public void prepareLanes() {
        for (e lane : lanes) {
            lane.a();
        }
    }

    /**
     * Shared between getComponent and the loader, which replaces its contents once loading
     * completes.
     */
    final JPanel container = new JPanel(new BorderLayout());
    /**
     * Returns the container holding only a centred loading label; the gel appears after
     * loadDocuments swaps it in.
     */
    public JComponent getComponent() {
        container.add(new JLabel("Loading GEL...") {
            {
                setHorizontalAlignment(CENTER);
            }
        }, BorderLayout.CENTER);
        return container;
    }

    public ExtendedPrintable getExtendedPrintable() {
        return new ExtendedPrintable() {
            public int print(Graphics2D g, Dimension pageSize, int pageNum, Options options) throws PrinterException {
                // Temporarily modify the drawing state
                String tempHoverText = hoverText;
                // The hover tooltip is cleared so it is not printed, and restored before
                // returning.
                hoverText = null;

                // The names strip is clamped to the page height, and it is dropped entirely when
                // names are hidden.
                int ladderHeight = showNames ? Math.min(VirtualGelDocumentViewer.this.ladderHeight, pageSize.height) : 0;

                int lanesPerPage = lanesPerPage(pageSize);

                // Pages are consecutive blocks of lanes; for example, 8 lanes per page makes page
                // 2 cover lanes 16 to 23.
                int firstLane = pageNum * lanesPerPage;
                int lastLane = pageNum * lanesPerPage + (lanesPerPage - 1);

                if (showNames) {
                    paintLadder(g, 0, 0, pageSize.width, ladderHeight, firstLane, lastLane);
                }
                // The gel is painted only if the names strip left room on the page.
                if (ladderHeight < pageSize.height) {
                    paintGel(g, 0, ladderHeight, pageSize.width, pageSize.height - ladderHeight, firstLane, lastLane);
                }
                hoverText = tempHoverText;
                // A page exists while its number is below the required page count.
                return pageNum < getPagesRequired(pageSize, options) ? PAGE_EXISTS : NO_SUCH_PAGE;
            }

            public int getPagesRequired(Dimension pageSize, Options options) {
                int lanesPerPage = lanesPerPage(pageSize);
                // Rounds up so a partial block of lanes gets its own page; for example, 20 lanes
                // at 8 per page need 3 pages.
                return (int)Math.ceil((double)laneCount() / lanesPerPage);
            }

            private int lanesPerPage(Dimension pageSize) {
                // Width left after the ladder margin and 40 pixels, divided by the 60-pixel lane
                // pitch; for example, (600-45-40)/60 = 8.
                return (pageSize.width - ladderWidth - 40)/60;
            }
        };
    }

    /**
     * The order must match the colour-scheme combo values, since the listener maps the selected
     * value's position back into this array.
     */
    private static final o[] colorSchemes = new o[] {
                new g(),
                new n(),
                new y(), 
    };

    /**
     * The order matters twice: ladderIndexFor scans from the end of this array, and the ladder
     * combo maps positions back into it.
     */
    private static final f[] ladders = new f[] {
            new s(),
            new m(),
            new p(),
            new c(),
            new l(),
    };

    /**
     * Kept as a field because paintGel reads its viewport to place the hover box.
     */
    JScrollPane scrollPane;

    private boolean loaded = false;

    /**
     * Looked up by id when the viewer is built; if it is null, sequences with restriction sites
     * are shown undigested instead.
     */
    private DocumentOperation digestOperation = PluginUtilities.getDocumentOperation("com.nordedex.plugins.restrictionAnalysis.DigestOperation");

    /**
     * Turns every stored digest document into one digest lane, or into one lane per enzyme when
     * splitting is on. Each call builds a fresh digestLanes list.
     */
    public void loadDigests() {
        if (digestDocuments == null) {
            return;
        }
        digestLanes = new ArrayList<e>();
        for (AnnotatedPluginDocument digestDoc : digestDocuments) {
            try {
                // Options are built by the digest operation with defaults restored; an empty
                // holder or fewer than two options makes the method return at once, leaving the
                // remaining documents unprocessed and skipping the final a() loop.
                final AtomicReference<Options> digestOptions = getDigestOptions(digestDoc);
                if(digestOptions.get() == null) {
                    return;
                }
                if(digestOptions.get().getOptions().size() < 2) {
                    return;
                }
                // Split mode digests a copy of the sequence once per distinct restriction-site
                // name, so each enzyme gets its own lane.
                if(splitEnzymes) {
                    NucleotideSequenceDocument nsd = (NucleotideSequenceDocument) digestDoc.getDocument();
                    // The set removes repeated names, so an enzyme that cuts several times still
                    // yields only one lane.
                    Set<String> enzymeNames = new HashSet<String>();
                    List<SequenceAnnotation> cuts = getRestrictionSites(nsd);
                    for (SequenceAnnotation annotation : cuts) {
                        enzymeNames.add(annotation.getName());
                    }
                    for (String name : enzymeNames) {
                        List<SequenceAnnotation> anns = new ArrayList<SequenceAnnotation>();
                        for (SequenceAnnotation cut : cuts) {
                            if(cut.getName().equals(name)) {
                                anns.add(cut);
                            }
                        }
                        // Each copy keeps the original's circularity but only this enzyme's sites,
                        // so the digest runs on the same topology with fewer cuts.
                        DefaultNucleotideSequence copy = new DefaultNucleotideSequence(nsd, new Date());
                        ((DefaultSequenceDocument)copy).setCircular(nsd.isCircular());
                        ((DefaultSequenceDocument)copy).setAnnotations(anns);
                        AnnotatedPluginDocument annotatedDocument = DocumentUtilities.createAnnotatedPluginDocument(copy);
                        try {
                            // The lane is named after the enzyme, with the document name appended
                            // in parentheses only when more than one document is being digested.
                            e lane = digest(annotatedDocument, getDigestOptions(annotatedDocument), name+(digestDocuments.size() > 1 ? "  ("+digestDoc.getName()+")" : ""));
                            // Each band's a_2() text is prefixed with the enzyme name via
                            // band.a(...).
                            for (d band : lane.a_2()) {
                                band.a(name+" digestion of "+band.a_2());
                            }
                            digestLanes.add(lane);
                        } catch (DocumentOperationException e) {
                            e.printStackTrace();
                            // If the digest fails, the lane falls back to one band spanning the
                            // full stored sequence length, and the message is passed to the lane.
                            e lane = new e(digestDoc.getName(), Arrays.asList(
                                    new r((NucleotideSequenceDocument) digestDoc.getDocumentOrCrash(), (Integer) digestDoc.getFieldValue(
                                            DocumentField.SEQUENCE_LENGTH))
                            ), 1);
                            digestLanes.add(lane);
                            lane.a("cut sites are overlapping, digest not supported");
                        }
                    }
                } else {
                    // Without splitting, the whole document is digested with all of its sites in a
                    // single lane named after the document.
                    e digestLane = digest(digestDoc, digestOptions, null);
                    digestLanes.add(digestLane);
                }
            } catch (DocumentOperationException e) {
                e.printStackTrace();
                // The same full-length fallback lane, used when the unsplit digest or the options
                // lookup throws.
                e lane2 = new e(digestDoc.getName(), Arrays.asList(
                                    new r((NucleotideSequenceDocument) digestDoc.getDocumentOrCrash(), (Integer) digestDoc.getFieldValue(
                                            DocumentField.SEQUENCE_LENGTH))
                            ), 1);
                digestLanes.add(lane2);
                lane2.a("cut sites are overlapping, digest not supported");
            }
        }
        // Runs a() on each digest lane, as prepareLanes does for the direct lanes.
        for (e lane : digestLanes) {
            lane.a();
        }
    }

    /**
     * Returns the restriction-site annotations, dropping any that have no intervals. The loop
     * walks a copy so that removing from cuts does not disturb the iteration.
     */
    private static List<SequenceAnnotation> getRestrictionSites(SequenceDocument document) {
        List<SequenceAnnotation> cuts = SequenceUtilities.getAnnotationsOfType(document, "restriction site", true);
        for (SequenceAnnotation annotation : new ArrayList<SequenceAnnotation>(cuts)) {
            if (annotation.getIntervals().isEmpty()) {
                cuts.remove(annotation);
            }
        }
        return cuts;
    }

    /**
     * The options are built through ThreadUtilities.invokeNowOrWait and the caller waits for them;
     * on DocumentOperationException the holder is left empty, which loadDigests treats as a reason
     * to stop.
     */
    private AtomicReference<Options> getDigestOptions(final AnnotatedPluginDocument nsd) {
        final AtomicReference holder = new AtomicReference<Options>();
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                try {
                    Options options = digestOperation.getOptions(new AnnotatedPluginDocument[]{nsd});
                    // Defaults are restored so any settings the user left in the digest dialog do
                    // not affect the gel.
                    options.restoreDefaults();
                    holder.set(options);
                } catch (DocumentOperationException e1) {
                    // leave the reference empty
                }
            }
        });
        return holder;
    }

    /**
     * Runs the digest with no progress reporting and builds one lane from the results: one band
     * per nucleotide result, and one per member of a list result. Other result types are ignored.
     */
    private e digest(AnnotatedPluginDocument digestDoc, AtomicReference<Options> options, String nameOverride) throws DocumentOperationException {
        List<AnnotatedPluginDocument> digests = digestOperation.performOperation(new AnnotatedPluginDocument[]{digestDoc}, ProgressListener.EMPTY, options.get());
        // nameOverride names the lane when it is given and is also passed into every band; when it
        // is null, the lane takes the document's name.
        e digestLane = new e(nameOverride != null ? nameOverride : digestDoc.getName(), null, 1);
        for (AnnotatedPluginDocument digest : digests) {
            if(NucleotideSequenceDocument.class.isAssignableFrom(digest.getDocumentClass())) {
                    digestLane.a(new r((NucleotideSequenceDocument)digest.getDocument(), nameOverride, ((NucleotideSequenceDocument)digest.getDocument()).getSequenceLength()));
            } else if((SequenceListDocument.class.isAssignableFrom(digest.getDocumentClass()))) {
                List<NucleotideSequenceDocument> digestedSequences = ((SequenceListDocument)digest.getDocument()).getNucleotideSequences();
                for (NucleotideSequenceDocument digestedSequence : digestedSequences) {
                    digestLane.a(new r(digestedSequence, nameOverride, digestedSequence.getSequenceLength()));
                }
            }
        }
        return digestLane;
    }

    /**
     * Text of the band under the pointer, or null when there is none; paintGel draws the tooltip
     * only when this and mouseLocation are both set.
     */
    private String hoverText = null;

    /**
     * Holds band.a_4() for the hovered band; it chooses the red tooltip colour and drops the bp
     * suffix.
     */
    private boolean hoverHasNoLength = false;

    /**
     * Sets the left margin to the pixel width of the comma-formatted last ladder value, plus 5, so
     * ladder labels fit left of the first band column.
     */
    public void measureLadder(Graphics2D graphics) {
        String max = StringUtilities.commaFormat(ladder.a()[ladder.a().length-1]);
        Rectangle2D bounds = new TextLayout(max, graphics.getFont(), graphics.getFontRenderContext()).getBounds();
        ladderWidth = (int)(bounds.getWidth() + bounds.getX()) + 5;
    }

    /**
     * Built lazily and cached, so every later call returns the same component and listener set.
     */
    private JComponent gelComponent = null;

    /**
     * Gets this component's gel component, creating it on first use.
     *
     * @return the gel component
     * @see #createGelComponent()
     */
    public JComponent getGelComponent() {
        if(gelComponent == null) {
            this.gelComponent = createGelComponent();
        }
        return this.gelComponent;
    }

    /**
     * Height of the names strip in pixels; it can be dragged, is clamped to the panel height, and
     * is reset to 70 or 100 by the split option.
     */
    private int ladderHeight = 100;

    /**
     * Create the complete gel component, with a gel panel in a scroll pane, with a settings panel on the right.
     *
     * @return the JComponent that contains the entire Gel Viewer.
     */
    public JComponent createGelComponent() {
        // Paints the names strip and then the gel below it, with each part's height depending on
        // showNames.
        final JPanel gelPanel = new JPanel() {
            @Override
            protected void paintComponent(Graphics graphics) {
                int x = 0;
                int y = showNames ? ladderHeight : 0;
                if (showNames) {
                    paintLadder(graphics, x, 0, getWidth(), ladderHeight, 0, laneCount());
                }
                // All lanes are painted, and the scroll pane handles what is out of view.
                paintGel(graphics, x, y, getWidth()-x, getHeight()-y, 0, laneCount()-1);
            }

            @Override
            public Dimension getPreferredSize() {
                // Width is one column per lane plus one for the ladder, plus 60 pixels; for
                // example, 3 lanes in total give 4*60+60 = 300.
                return new Dimension((1+lanes.size() + (digestLanes != null ? digestLanes.size() : 0))*60+20+40, 100);
            }
        };

        //add mouse listeners
        final AtomicReference<Integer> dragOffset = new AtomicReference<Integer>();
        // A press within 7 pixels of the names-strip border starts a drag, and the stored offset
        // keeps the border from jumping to the pointer.
        gelPanel.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                if(showNames && e.getY() > ladderHeight-7 && e.getY() < ladderHeight+7) {
                    dragOffset.set(e.getY() - ladderHeight);
                }
            }
            // Releasing ends any resize drag.
            public void mouseReleased(MouseEvent e) {
                dragOffset.set(null);
            }
        });
        // Dragging reuses the move handler, so resizing and hover updates share one path.
        gelPanel.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                mouseMoved(e);
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                // The resize cursor appears only over the 14-pixel band around the names-strip
                // border.
                if (showNames && e.getY() > ladderHeight-7 && e.getY() < ladderHeight+7) {
                    gelPanel.setCursor(new Cursor(Cursor.N_RESIZE_CURSOR));
                } else {
                    gelPanel.setCursor(Cursor.getDefaultCursor());
                }

                if(dragOffset.get() != null) {
                    // The new height is clamped between 0 and the panel height.
                    ladderHeight = Math.max(e.getY() + dragOffset.get(), 0);
                    ladderHeight = Math.min(ladderHeight, gelPanel.getHeight());
                    gelPanel.repaint();
                }

                int top = showNames ? ladderHeight : 0;
                // Hit-testing covers only the gel area below the names strip.
                d band = findBandAt(e.getX(), e.getY(), new Rectangle(0, top, gelPanel.getWidth(), gelPanel.getHeight() - top));
                hoverHasNoLength = (band != null && band.a_4());
                // Builds "<band text>, <size>bp", or just the band text when the band has no
                // length.
                hoverText = band == null ? null : (band.a_2() + (hoverHasNoLength ? "" : (", " + band.a() + "bp")));
                // The location is cleared whenever no band is hit, which hides the tooltip on the
                // next paint.
                mouseLocation = band == null ? null : e.getPoint();
                gelPanel.repaint();
            }
        });
        gelPanel.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // The names strip is shrunk when the panel gets shorter than it.
                ladderHeight = Math.min(ladderHeight, gelPanel.getHeight());
            }
        });

        // create the options panel
        Options options = new Options(getClass());
        // The scheme's a() value is used as both key and label, so the position in this list
        // matches the array.
        List<Options.OptionValue> colourSchemeValues = new ArrayList<Options.OptionValue>();
        for (o sc : colorSchemes) {
            colourSchemeValues.add(new Options.OptionValue(sc.a(), sc.a()));
        }
        final Options.ComboBoxOption colorSchemeOption = options.addComboBoxOption("colorScheme", "Color Scheme:", colourSchemeValues, colourSchemeValues.get(0));
        List<Options.OptionValue> ladderValues = new ArrayList<Options.OptionValue>();
        for(f l : ladders) {
            ladderValues.add(new Options.OptionValue(l.a_2(), l.a_2()));
        }
        final Options.ComboBoxOption ladderOption = options.addComboBoxOption("ladder", "Ladder:", ladderValues, ladderValues.get(0));
        // The best-fit ladder is set first, so a saved preference restored below can override it.
        ladderOption.setValue(ladderValues.get(initialLadderIndex));
        final Options.BooleanOption showNamesOption = options.addBooleanOption("showNames", "Show Names", true);
        final Options.BooleanOption namesGoUpOption = options.addBooleanOption("namesGoUp", "Names face right", true);
        // The default intensity is 8/bandCount, capped at 1; for example, 16 bands give 0.5, and 0
        // bands give infinity, which caps to 1.
        SliderOption intensity = new SliderOption("intensity", "Intensity:", Math.min(8./bandCount, 1));
        // The saved value is ignored on restore, so each gel starts from its own band-count
        // default.
        intensity.setRestorePreferenceApplies(false);
        intensity.setRestoreDefaultApplies(true);
        options.addCustomOption(intensity);
        // Forced off and disabled when no document could be digested.
        final Options.BooleanOption splitOption = options.addBooleanOption("splitEnzymes", "Digest by single enzymes", false);
        splitOption.setDisabledValue(false);
        splitOption.setEnabled(digestDocuments != null);
        // Preferences are restored before any field is read from the options, so the fields start
        // with the saved choices.
        options.restorePreferences();

        // add listeners to the options panel
        final SimpleListener splitListener = new SimpleListener() {
            // Stores the choice, sets the names height (70 for a single split document, otherwise
            // 100), rebuilds the digest lanes, and then re-lays out and repaints the panel.
            public void objectChanged() {
                splitEnzymes = splitOption.getValue();
                // a single document split by enzyme gets a shorter name area
                ladderHeight = (splitEnzymes && digestDocuments != null && digestDocuments.size() == 1) ? 70 : 100;
                loadDigests();
                gelPanel.revalidate();
                gelPanel.repaint();
            }
        };
        splitOption.addChangeListener(splitListener);
        // Called once right away so splitEnzymes and the digest lanes match the restored option
        // before the first paint.
        splitListener.objectChanged();
        colorSchemeOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                // Maps the chosen value back to a scheme by its position in the value list.
                VirtualGelDocumentViewer.this.colorScheme = colorSchemes[colourSchemeValues.indexOf(colorSchemeOption.getValue())];
                options.savePreferences();
                gelPanel.revalidate();
                gelPanel.repaint();
            }
        });
        // Each field is initialised from its option right after the listener is added, so the
        // restored values are applied without waiting for a change.
        colorScheme = colorSchemes[colourSchemeValues.indexOf(colorSchemeOption.getValue())];

        ladderOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                VirtualGelDocumentViewer.this.ladder = ladders[ladderValues.indexOf(ladderOption.getValue())];
                // Resetting the width makes the next paint remeasure it for the new ladder's
                // largest label.
                ladderWidth = -1;
                options.savePreferences();
                gelPanel.repaint();
            }
        });
        ladder = ladders[ladderValues.indexOf(ladderOption.getValue())];

        intensity.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                VirtualGelDocumentViewer.this.intensity = intensity.getValue();
                gelPanel.repaint();
            }
        });
        this.intensity = intensity.getValue();
        showNamesOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                VirtualGelDocumentViewer.this.showNames = showNamesOption.getValue();
                gelPanel.repaint();
            }
        });
        showNames = showNamesOption.getValue();
        this.namesGoUp = namesGoUpOption.getValue();
        namesGoUpOption.addChangeListener(new SimpleListener() {

            public void objectChanged() {
                VirtualGelDocumentViewer.this.namesGoUp = namesGoUpOption.getValue();
                gelPanel.repaint();
            }
        });
        // Any change to any option saves preferences.
        options.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                options.savePreferences();
            }
        });
        options.setHorizontallyCompact(true);

        //create expander
        final ExpanderPanel expander = new ExpanderPanel(preferences.getBoolean("expanded", true));
        expander.setBorder(new MatteBorder(0, 0, 0, 1, Color.GRAY));
        // The open or closed state is saved, and the options panel's visibility follows it.
        expander.addExpansionListener(new SimpleListener() {
            public void objectChanged() {
                preferences.putBoolean("expanded", expander.isExpanded());
                options.setVisible(expander.isExpanded());
            }
        });
        // create top panel to put the expander panel and option panels in
        JPanel top = new JPanel(new BorderLayout());

        // set margin between options panel and gel panel
        JPanel optionsWrapper = new JPanel(new BorderLayout());
        optionsWrapper.setBorder(new EmptyBorder(5, 5, 5, 5));
        optionsWrapper.add(options.getPanel(), BorderLayout.NORTH);

        top.add(expander, BorderLayout.WEST);
        top.add(optionsWrapper, BorderLayout.CENTER);

        // wrap the gel panel in a scroll pane
        scrollPane = new JScrollPane(gelPanel);
        // The default scroll step is raised to 15 pixels per unit.
        scrollPane.getHorizontalScrollBar().setUnitIncrement(15);
        scrollPane.getVerticalScrollBar().setUnitIncrement(15);

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(scrollPane, BorderLayout.CENTER);
        // The options sit to the right of the scrollable gel.
        panel.add(top, BorderLayout.EAST);

        return panel;
    }

    /**
     * Maps a panel point to a band: the lane comes from x on a 60-pixel pitch, and the band is one
     * whose mapped y lies within 4 pixels. Null is returned outside any lane or band.
     */
    private d findBandAt(int x, int y, Rectangle rect) {
        // The lane index comes from x; for example, x = 160 gives (160-40)/60 - 1 = 1, and any x
        // below 100 gives a negative index and no band.
        int lane = (x-40)/60 - 1;
        // Rejects indices past the end of the combined lanes when digest lanes exist; the next
        // check covers the case without them.
        if(lane < 0 || (digestLanes != null && lane > lanes.size() + digestLanes.size()-1)) {
            return null;
        }
        if(digestLanes == null && lane > lanes.size()-1) {
            return null;
        }
        e l;
        if(lane < lanes.size()) {
            l = lanes.get(lane);
        } else {
            l = digestLanes.get(lane - lanes.size());
        }
        for (d band : l.a_2()) {
            // Uses the same ladder.a mapping as paintBand, with 20 pixels reserved at the top and
            // 40 at the bottom, offset by the gel area's top.
            int by = (int)ladder.a(band.a(), rect.y + 20, rect.y + rect.height - 40);
            // The first band in lane order within the window wins, so overlapping bands resolve to
            // the earlier one.
            if(y < (by + 5) && y > (by - 5)) {
                return band;
            }
        }
        return null;
    }

    /**
     * Panel coordinates of the last move that hit a band.
     */
    private Point mouseLocation = null;

    /**
     * Draws one band in the given column, as stacked translucent copies of a six-point shape whose
     * alpha falls off away from the centre line. Ladder bands (drawName true) also get their size
     * written to the left.
     */
    private void paintBand(Graphics2D graphics, int lane, int weight, int count, int max, Dimension viewSize, boolean drawName) {
        if (ladderWidth < 0) {
            measureLadder(graphics);
        }

        // The band's vertical position comes from ladder.a over the area between 20 pixels from
        // the top and 40 from the bottom.
        double y = ladder.a(weight, 20, viewSize.height - 40);
        // The band is 40 pixels wide; for example, column 2 with ladderWidth 45 spans x 170 to
        // 210.
        int left = 60*lane + ladderWidth + 5;
        int right = left + 40;

        //paint sequence and label
        final Color faded = new Color(colorScheme.a_2().getRed(), colorScheme.a_2().getGreen(), colorScheme.a_2().getBlue(), 0);
        if(drawName) {
            graphics.setColor(colorScheme.a_2());
            String label = StringUtilities.commaFormat(weight);

            Rectangle2D bounds = new TextLayout(label, graphics.getFont(), graphics.getFontRenderContext()).getBounds();
            graphics.drawString(label, (float)left - (float)bounds.getWidth() - (float)bounds.getX() - 5f, (float)(y + (bounds.getHeight()/2)));
        }

        // The six points form a bar 40 wide with 5-pixel ends that rise 6 pixels at the outer
        // corners.
        Polygon seqshape = new Polygon(new int[]{left+5, left, left+5, right-5, right, right-5}, new int[]{(int) y + 1, (int) y - 6, (int) y - 1, (int) y - 1, (int) y - 6, (int) y + 1}, 6);
        // The shape is drawn 2*fade+1 times, shifted one pixel each; ladder bands use 7 copies and
        // sample bands use 9.
        final int fade = (drawName ? 3 : 4);
        for(int i=-fade; i<fade+1; i ++) {
            Polygon temp = new Polygon(seqshape.xpoints, seqshape.ypoints, seqshape.npoints);
            temp.translate(0, i);
            // Alpha is (fade-|i|)*(255/fade)*min(count*intensity, 1); for example, with fade 4 and
            // a factor of 1, i = 0 gives 255, i = ±1 gives 191, and i = ±4 gives 0.
            Color seqcolor = new Color(colorScheme.a_2().getRed(), colorScheme.a_2().getGreen(), colorScheme.a_2().getBlue(), (int)((fade - Math.abs(i))*(255./fade)*Math.min((float)count*(float)intensity, 1f)));
            graphics.setColor(seqcolor);
            // The clip is saved so each half's clipRect can be undone; otherwise the clips would
            // intersect and build up across passes.
            Shape clip = graphics.getClip();
            // The upper 7-pixel strip fades from transparent down to full colour at the centre
            // line.
            graphics.setPaint(new GradientPaint(left, (int) (y-4)+i, faded, left, (int)y + i, seqcolor));
            graphics.clipRect(left-5, (int) (y-7)+i, right-left+10, 7);
            graphics.fillPolygon(temp);
            graphics.setClip(clip);
            // The lower strip fades from full colour back to transparent, which gives the band a
            // soft vertical blur.
            graphics.setPaint(new GradientPaint(left, (int) y + i, seqcolor, left, (int) (y+4)+i, faded));
            graphics.clipRect(left-5, (int) y + i, right-left+10, 7);
            graphics.fillPolygon(temp);
            graphics.setClip(clip);
        }
    }
}
