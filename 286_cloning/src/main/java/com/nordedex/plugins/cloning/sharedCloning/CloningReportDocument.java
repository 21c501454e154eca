/*
 * Collects the results of a cloning run as HTML fragments and renders them as one report page,
 * which can be saved to XML and restored from it. Callers report each product through addProduct
 * or addUnmatchedProduct, plus any ligation pairs, and call putUrn for products whose URN arrives
 * later. These calls queue product rows and primer rows, and turn wrapper warnings into hints and
 * notes. buildHtml then joins a stylesheet with a body and caches the body in html. Building the
 * body drains the product queue, so the cache must be reused rather than rebuilt.
 */
package com.nordedex.plugins.cloning.sharedCloning;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.utilities.AnnotationUtilities;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Class that stores the report produced by a Cloning Operation in HTML format
 */
public class CloningReportDocument implements PluginDocument, XMLSerializable.OldVersionCompatible {
    /**
     * Child element names used by toXML and fromXML, so both methods must keep them the same.
     */
    private static final String NAME_KEY = "name";
    private static final String CREATION_DATE_KEY = "creationDate";
    private static final String BODY_KEY = "body";

    /**
     * Row and text colours for the light and dark stylesheets, plus the grey shared by duplicate
     * primer rows and the legend.
     */
    private static final String LIGHT_EVEN_COLOR = "#EBF1FC";
    private static final String DARK_EVEN_COLOR = "#000b1f";
    private static final String GREY_TEXT_COLOR = "#97ADAF";
    private static final String DARK_GREY_COLOR = "#073135";
    private static final String LIGHT_ODD_COLOR = "#FDFDFD";
    private static final String DARK_ODD_COLOR = "#010000";
    private static final String PRIMER_FORWARD_IMG = "<img src=\"primerForward14.png\">";
    private static final String PRIMER_REVERSE_IMG = "<img src=\"primerReverse14.png\">";
    private static final String X_IMG = "<img src=\"x16.png\">";
    private static final String MINUS_IMG = "<img src=\"minusOrange16_roll.png\">";

    /**
     * Finished HTML fragments waiting to be laid out. productRows is consumed by
     * buildProductTable; greyPrimerRows holds primer rows whose binding-site cells already appear
     * in primerRows.
     */
    private final Queue<String> productRows = new ArrayDeque<>();
    private final Queue<String> primerRows = new ArrayDeque<>();
    private final Queue<String> greyPrimerRows = new ArrayDeque<>();
    /**
     * Set by buildPrimerTable when grey rows exist; buildLegend reads it afterwards to add the
     * grey-text explanation.
     */
    protected boolean primerAlreadyUsed = false;
    /**
     * Product URNs registered through putUrn, keyed by the same sequence index that
     * addUnmatchedProduct passed in.
     */
    private final HashMap<Integer, URN> urnsByIndex = new HashMap<>();
    /**
     * Parallel records for products recorded without a result document: the index, the display
     * name and the character offset in the row where the link belongs. Entry i of each belongs to
     * the same product.
     */
    private final ArrayList<Integer> pendingIndexes = new ArrayList<>();
    private final Queue<String> pendingNames = new ArrayDeque<>();
    private final ArrayList<Integer> pendingOffsets = new ArrayList<>();

    protected String documentName;
    protected Date creationDate;
    /**
     * When true, the product table's header uses the first wrapper for a Backbone column and
     * numbers the rest from the second wrapper on.
     */
    protected boolean hasBackbone = false;

    private final StringBuilder ligationWarnings = new StringBuilder();
    /**
     * Notes per wrapper, kept in insertion order with duplicate text dropped. An extension note
     * marks a wrapper as needing no primer extension; primer notes hold the binding-site text
     * shown in flank rows.
     */
    private final Map<CloningSequenceWrapper<? extends CloningOverhang>, Set<String>> extensionNotes = new LinkedHashMap<>();
    private final Map<CloningSequenceWrapper<? extends CloningOverhang>, Set<String>> primerNotes = new LinkedHashMap<>();
    private final List<String> hints = new ArrayList<>();

    protected List<URN> sourceUrns;
    protected List<? extends CloningSequenceWrapper> wrappers = new ArrayList<>();

    /**
     * Running total of the character lengths of all product rows built so far.
     */
    int outputLength = 0;
    protected String html;

    /**
     * sequenceCount counts nucleotide sequences and is shown in the table heading; documentCount
     * counts products added and also picks the sourceUrns entry for each linked product.
     */
    private int sequenceCount = 0;
    private int documentCount = 0;

    private static void addNote(
        final CloningSequenceWrapper<? extends CloningOverhang> wrapper,
        final String note,
        final Map<CloningSequenceWrapper<? extends CloningOverhang>, Set<String>> map
    ) {
        // A new set is created only when the wrapper has no entry yet, and put stores it back in
        // that case. A LinkedHashSet keeps first-seen order and ignores a repeated note.
        final Set<String> notes = map.getOrDefault(wrapper, new LinkedHashSet<>());
        notes.add(note);
        map.put(wrapper, notes);
    }

    public void setWrappers(List<? extends CloningSequenceWrapper> wrappers) {
        this.wrappers = wrappers;
    }

    @Override
    public List<DocumentField> getDisplayableFields() { return null; }

    @Override
    public Object getFieldValue(String fieldCodeName) { return null; }

    @Override
    public String getName() { return documentName; }

    @Override
    public URN getURN() { return null; }

    @Override
    public Date getCreationDate() { return creationDate; }

    @Override
    public String getDescription() { return null; }

    @Override
    public String toHTML() { return null; }

    /**
     * Only the first two documents are read. The pair is stored in the order given, so "A can
     * ligate with B" and "B can ligate with A" count as different entries.
     */
    public void addLigation(SequenceDocument[] documents) {
        String entry =
            "<br>"
                + documents[0].getName()
                + " can ligate with "
                + documents[1].getName();

        // Skips an entry whose exact text is already in the builder, so reporting the same pair
        // twice produces one line.
        if (ligationWarnings.indexOf(entry) == -1) {
            ligationWarnings.append(entry);
        }
    }

    public StringBuilder getWarnings() {
        return ligationWarnings;
    }

    /**
     * The body is built only when html is null. Afterwards, including after fromXML, the stored
     * body is reused. This matters because buildBody empties productRows.
     */
    public String buildHtml() {

        return "<html><head>" + buildStyleSheet() + (html == null ? buildBody() : html) + "</html>";
    }


    /**
     * Picks the light or dark row and duplicate colours according to the current UI theme, and
     * defines the even/odd row classes and their duplicate variants used by both tables.
     */
    protected StringBuilder buildStyleSheet() {
        StringBuilder builder = new StringBuilder();

        String lightRowColor = LIGHT_EVEN_COLOR;
        String darkRowColor = LIGHT_ODD_COLOR;
        String lightGreyColor = GREY_TEXT_COLOR;
        String darkGreyColor = DARK_GREY_COLOR;
        String darkLightRowColor = DARK_EVEN_COLOR;
        String darkDarkRowColor = DARK_ODD_COLOR;

        String lightTable =
            "table tr.even {background-color: "
                + lightRowColor
                + ";}\ntable tr.evenduplicate {background-color: "
                + lightRowColor
                + "; color: "
                + lightGreyColor
                + ";}\ntable tr.odd {background-color: "
                + darkRowColor
                + ";}\ntable tr.oddduplicate {background-color: "
                + darkRowColor
                + "; color: "
                + lightGreyColor
                + ";}\n";

        String darkDarkTable =
            "table tr.even {background-color: "
                + darkLightRowColor
                + ";}\ntable tr.evenduplicate {background-color: "
                + darkLightRowColor
                + "; color: "
                + darkGreyColor
                + ";}\ntable tr.odd {background-color: "
                + darkDarkRowColor
                + ";}\ntable tr.oddduplicate {background-color: "
                + darkDarkRowColor
                + "; color: "
                + darkGreyColor
                + ";}\n";

        String table = lightTable;
        String duplicate = lightGreyColor;

        // The dark palette replaces the light one in full, so a table class always has a matching
        // text colour.
        if (GuiUtilities.isDarkThemedUI()) {
            table = darkDarkTable;
            duplicate = darkGreyColor;
        }

        builder.append(
            "<style type=\"text/css\">"
                + GuiUtilities.getHtmlStylesheet()
                + "\n"
                + "\n.duplicate {color: "
                + duplicate
                + ";}\n"
                + table
                + ".positive {color: GREEN;}\n"
                + ".negative {color: RED;}\n"
                + "table td {text-align:center;}\n"
                + "table td.product {color:green;}\n"
                + "table td.spaceholder {color:white;}\n"
                + "table td.connector {padding:0px 5px;}\n"
                + "table a:link {text-decoration:none;}\n"
                + "\n"
                + "</style></head>");
        return builder;
    }

    /**
     * The order matters: the primer table must be built before the legend, because building it
     * sets primerAlreadyUsed, which the legend checks. The result is stored in html so later
     * buildHtml calls reuse it.
     */
    private String buildBody() {
        StringBuilder builder = new StringBuilder();

        builder.append("<body>").append("<h1>").append(documentName).append("</h1><br>");

        if (!hints.isEmpty()) {
            builder.append(buildHints());
        }

        builder.append(buildProductTable()).append("<br><br>");

        // The whole primer table is left out if even one wrapper asks to be excluded from it.
        if (wrappers.stream().noneMatch(CloningSequenceWrapper::isExcludedFromPrimerTable)) {
            builder.append(buildPrimerTable());
        }

        if (!ligationWarnings.isEmpty()) {
            builder.append("Beware! Some misligations might occur:<br>").append(ligationWarnings).append("<br><br>");
        }

        builder.append(buildLegend()).append("</body>");

        html = builder.toString();
        return html;
    }

    public void addPrimerWarning(
        final CloningSequenceWrapper<? extends CloningOverhang> wrapper,
        final String note
    ) {
        addNote(wrapper, note, primerNotes);
    }

    public void addExtensionNote(
        final CloningSequenceWrapper<? extends CloningOverhang> wrapper,
        final String note
    ) {
        addNote(wrapper, note, extensionNotes);
    }

    /**
     * Hints are removed from duplicates by exact string, so the same warning reported by two
     * products appears once.
     */
    public void addHint(String hint) {
        if (!hints.contains(hint)) {
            hints.add(hint);
        }
    }

    private StringBuilder buildHints() {
        StringBuilder builder = new StringBuilder();
        builder.append("<h3>Hints:</h3>").append("<ul>");
        for (String hint: hints) {
            builder.append(hint);
        }

        return builder;
    }

    /**
     * Returns an empty string unless a primer table with grey rows has already been built in this
     * instance.
     */
    protected String buildLegend() {
        String legend = "";
        if (primerAlreadyUsed) {
            legend +=  "<br><font color=\"" + GREY_TEXT_COLOR +"\">Grey Text: </font>The same primer sequence is already used at another sequence.<br>";
        }

        return legend;
    }

    /**
     * The header row has one labelled column per wrapper. Data rows come either straight from the
     * queue or, when products were recorded without a result, with their links spliced in at the
     * stored offsets.
     */
    private StringBuilder buildProductTable() {
        StringBuilder builder = new StringBuilder();

        builder.append("<br><h3>The following ")
            .append(sequenceCount)
            .append(" sequences have been created:</h3><br>");

        String connector = "<td class = \"connector\">&nbsp;&nbsp;</td>";
        builder.append("<table class = \"products\" width = \"100%\">");
        builder.append("<tr class=\"even\">");
        builder.append("<td>Product</td>").append("<td>&harr;</td>");

        int insertEnd = 0;

        // With no products recorded, no fragment columns are added to the header even if wrappers
        // were set.
        if (documentCount > 0) {
            insertEnd = wrappers.size();
        }

        long backboneCount = wrappers.stream().filter(CloningTag::isBackbone).count();

        int start = 0;
        if (hasBackbone) {
            // With exactly one backbone wrapper, the first column reads "Backbone Fragment 1".
            // With zero or several, it reads just "Backbone". The loop below then numbers the
            // backbone fragments from 1 on its own.
            if (backboneCount == 1) {
                builder.append("<td colspan=\"2\">Backbone Fragment ")
                    .append(backboneCount)
                    .append("</td>")
                    .append(connector);
            } else {
                builder.append("<td colspan=\"2\">Backbone</td>")
                    .append(connector);
            }
            start = 1;
        }

        int backboneFragmentNumber = 1;
        int insertNumber = 1;
        // Inserts and backbone fragments are numbered separately. For wrappers [insert, backbone,
        // insert] with no backbone flag, the columns read Insert 1, Backbone Fragment 1, Insert 2.
        for (int i = start; i < insertEnd; i++) {
            if (wrappers.get(i).isBackbone()) {
                builder.append("<td colspan=\"2\">Backbone Fragment ")
                    .append(backboneFragmentNumber)
                    .append("</td>")
                    .append(connector);
                backboneFragmentNumber++;
            } else {
                builder.append("<td colspan=\"2\">Insert ")
                    .append(insertNumber)
                    .append("</td>")
                    .append(connector);
                insertNumber++;
            }
        }

        builder.append("</tr>");

        if (!pendingIndexes.isEmpty()) {
            // Each pending entry takes the next name and the next queued row in first-in,
            // first-out order. The two queues therefore stay paired only if rows and names were
            // queued in the same order as the indexes.
            for (int i = 0; i < pendingIndexes.size(); i++) {
                int index = pendingIndexes.get(i);
                String annotationCells;
                // The source URN list wins when it covers the index. Otherwise the URN must have
                // been registered through putUrn for that index before this runs.
                if (sourceUrns != null && !sourceUrns.isEmpty() && index < sourceUrns.size()) {
                    annotationCells = link(sourceUrns.get(index).toString(), pendingNames.poll());
                } else {
                    annotationCells = link(urnsByIndex.get(index).toString(), pendingNames.poll());
                }
                String row = productRows.poll();
                if (row != null) {
                    // The link goes at the stored offset, which lies just inside the opening
                    // product cell. The rest of the row follows unchanged.
                    builder.append(row.substring(0, pendingOffsets.get(i)) + annotationCells + row.substring(pendingOffsets.get(i)));
                }
            }
        } else {
            builder.append(String.join("\n", productRows));
        }
        builder.append("</table>");

        return builder;
    }

    /**
     * Alternates row classes starting after the "even" header, so the first data row is odd. Grey
     * duplicate rows continue the same alternation after all normal rows, with the grey colour
     * added inline.
     */
    protected StringBuilder buildPrimerTable() {
        StringBuilder builder = new StringBuilder();
        String rowClass = "even";
        builder.append("<br><br><h3>Generated Primer:</h3><br>");
        builder.append("<table class = \"primer\" width = \"100%\">");
        builder.append("<tr class = \"")
            .append(rowClass)
            .append("\">");
        builder.append(
            "<td style=\"text-align:left\">Flanking left</td><td>Primer fwd</td><td>Insert</td><td>Primer rev</td><td>Flanking right</td>"
        );
        builder.append(
            "<td><font color=\"GREEN\">extension</font> BINDING SITE</td><td>Tm [&deg;C]</td><td>GC content [%]</td><td>Hairpin Tm [&deg;C]</td>"
        );

        for (String row : primerRows) {
            rowClass = "odd".equals(rowClass) ? "even" : "odd";
            builder.append("<tr class=\"")
                .append(rowClass)
                .append("\">");
            builder.append(row);
            builder.append("</tr>");
        }

        for (String row : greyPrimerRows) {
            rowClass = "odd".equals(rowClass) ? "even" : "odd";
            builder.append("<tr class=\"")
                .append(rowClass)
                .append("\" style=\"color:")
                .append(GREY_TEXT_COLOR)
                .append("\">");
            builder.append(row);
            builder.append("</tr>");
        }

        builder.append("</table>");

        // Set only here, which is why the legend must be built after this method.
        if (!greyPrimerRows.isEmpty()) {
            primerAlreadyUsed = true;
        }

        return builder;
    }

    /**
     * noExtension picks the green "no extension needed" text with minus icons. Otherwise the red
     * failure text is used, and an X icon appears on each side whose binding-site text mentions
     * that side.
     */
    private String buildExtensionCells(
        final String insert,
        final String flankLeft,
        final String flankRight,
        final String bindingSite,
        final boolean noExtension
    ) {
        String extensionText =
            noExtension
                ? "<font color=\"GREEN\">No Primer Extension needed</font>"
                : "<font color=\"RED\">Primer creation failed</font>";

        return
            "<td style=\"text-align:right\">"
                + flankLeft
                + "</td><td>"
                + buildPrimerIcon(bindingSite, noExtension, true)
                + "</td><td style=\"text-align:center\">"
                + insert
                + "</td><td>"
                + buildPrimerIcon(bindingSite, noExtension, false)
                + "</td><td style=\"text-align:left\">"
                + flankRight
                + "</td><td style=\"text-align:right\">"
                + extensionText
                + "</td><td colspan=\"4\" style=\"text-align:left\">"
                + bindingSite;
    }

    private String buildPrimerIcon(
        final String bindingSite,
        final boolean noExtension,
        final boolean leftSide
    ) {
        if (noExtension) {
            return MINUS_IMG;
        }

        // The check is a plain substring match, so any note containing "left" or "right" marks
        // that side. Text containing both marks both sides.
        if (leftSide) {
            return bindingSite.contains("left") ? X_IMG : "";
        }

        return bindingSite.contains("right") ? X_IMG : "";
    }

    /**
     * A null set, meaning the wrapper has no notes, gives an empty string. Otherwise the notes are
     * joined with HTML line breaks in insertion order.
     */
    private String joinNotes(Set<String> notes) {
        if (notes == null) {
            return "";
        }
        StringJoiner joiner = new StringJoiner("<br>");
         for (String note: notes) {
            joiner.add(note);
         }
        return joiner.toString();
    }

    /**
     * A row counts as already used when an earlier normal row contains the same binding-site
     * cells. It then goes to the grey queue. Only the normal queue is searched, so a third copy
     * still matches the first row.
     */
    private void addPrimerRow(final Queue<String> queue, final Queue<String> greyQueue, final String prefix, final String row) {
        boolean found = false;
        for (String row_ : queue) {
            if (row_.contains(row)) {
                found = true;
                break;
            }
        }
        if (found) {
            greyQueue.add(prefix + row);
        } else {
            queue.add(prefix + row);
        }
    }

    /**
     * The sequence count grows by the number of nucleotide sequences when the product is a list
     * document, and by one otherwise. For example, a list of 4 adds 4.
     */
    public void addProduct(
        final SequenceDocument document,
        final AnnotatedPluginDocument annotatedPluginDocument,
        final List<CloningSequenceWrapper<?>> sequenceWrapper
    ) {
        sequenceCount += document instanceof SequenceListDocument
            ? ((SequenceListDocument) document).getNucleotideSequences().size()
            : 1;

        // Must be incremented before recordProduct, because buildProductRow uses documentCount - 1
        // to pick this product's source URN.
        documentCount++;

        // Rows are recorded before this product's warnings become notes. The primer and flank rows
        // built here therefore see only notes added by earlier calls.
        recordProduct(document, sequenceWrapper, annotatedPluginDocument, -1);

        addWarnings(sequenceWrapper);
    }

    public void addUnmatchedProduct(
        final SequenceDocument document,
        int sequenceIndex,
        final List<CloningSequenceWrapper<?>> wrappers
    ) {
        sequenceCount += document instanceof SequenceListDocument
            ? ((SequenceListDocument) document).getNucleotideSequences().size()
            : 1;

        documentCount++;

        // The mapping only copies the wrappers into a new list of the type recordProduct expects.
        // A null result marks the row as pending until its URN is known.
        recordProduct(document, wrappers.stream().map(w -> w).collect(Collectors.toList()), null, sequenceIndex);

        addWarnings(wrappers);
    }

    /**
     * Registers a URN under the same index given to addUnmatchedProduct, for use when sourceUrns
     * does not cover that index.
     */
    public void putUrn(final AnnotatedPluginDocument result, final int index) {
        urnsByIndex.put(index, result.getURN());
    }

    private void recordProduct(
        final SequenceDocument document,
        final List<CloningSequenceWrapper<?>> sequenceWrapper,
        final AnnotatedPluginDocument annotatedPluginDocument,
        int sequenceIndex
    ) {
        StringBuilder productRow = buildProductRow(document, sequenceWrapper, annotatedPluginDocument, sequenceIndex);

        outputLength += productRow.length();

        addPrimerRows(document, sequenceWrapper);
    }

    /**
     * Shared by all product rows, so the classes alternate across products. It starts false, so
     * the first product row is odd.
     */
    boolean evenRow = false;

    private StringBuilder buildProductRow(
        final SequenceDocument document,
        final List<CloningSequenceWrapper<?>> list,
        final AnnotatedPluginDocument result,
        int sequenceIndex
    ) {
        String connector = "<td class=\"connector\">&nbsp;&nbsp;</td>";
        String rowClass = evenRow ? "even" : "odd";
        evenRow = !evenRow;
        StringBuilder builder = new StringBuilder(
            "<tr class=\"" + rowClass + "\"><td class=\"product\">"
        );

        //add link to product
        if (result != null) {
            // When sourceUrns holds at least as many entries as products added, the nth product
            // links to entry n-1. For example, the third product uses index 2. Otherwise it links
            // to the result document's URN.
            if (sourceUrns != null && sourceUrns.size() >= documentCount) {
                builder.append(link(sourceUrns.get(documentCount - 1).toString(), document.getName()));
            } else {
                builder.append(link(result.getURN().toString(), document.getName()));
            }
        } else {
            // the link is inserted at this offset once the product's URN is known
            pendingIndexes.add(sequenceIndex);
            pendingOffsets.add(builder.length());
            pendingNames.add(document.getName());
        }

        builder.append("</td>").append("<td>&harr;</td>");

        //add links to solution wrappers and primers if present
        int index = 0;
        for (CloningSequenceWrapper wrapper : list) {
            String cell = link(list.get(index).getUrn().toString(), wrapper.getDocument().getName());
            // An unmodified wrapper takes one cell. A modified one without primers spans three
            // cells. A wrapper with primers is flanked by forward and reverse primer icons in
            // their own cells.
            if (wrapper.isUnmodified()) {
                builder.append("<td>").append(cell).append("</td>");
            } else if (wrapper.getForwardPrimer() == null && wrapper.getReversePrimer() == null) {
                builder.append("<td colspan=\"3\">").append(cell).append("</td>");
            } else {
                builder.append("<td>")
                    .append(PRIMER_FORWARD_IMG)
                    .append("</td><td>")
                    .append(cell)
                    .append("</td><td>")
                    .append(PRIMER_REVERSE_IMG)
                    .append("</td>");
            }
            builder.append(connector);
            index++;
        }
        // Every wrapper adds a connector cell after itself. Deleting from the last connector
        // onward removes the trailing one before closing the row.
        builder.delete(
            builder.lastIndexOf("<td class=\"connector\">&nbsp;&nbsp;</td>"),
            builder.length()
        ).append("</tr>");

        // The queued row is taken here, before the method returns, so the row and any pending
        // offset stored above both refer to the same text.
        productRows.add(builder.toString());

        return builder;
    }

    private void addPrimerRows(
        final SequenceDocument document,
        final List<CloningSequenceWrapper<?>> list
    ) {
        for (int i = 0; i < list.size(); i++) {
            CloningSequenceWrapper wrapper = list.get(i);
            if (wrapper.isUnmodified()) {
                continue;
            }

            // Neighbours wrap around only for circular products. For three wrappers at i = 0, a
            // circular product uses wrapper 2 as the left neighbour, while a linear one gets null,
            // which wrapperLink shows as " - ".
            CloningSequenceWrapper previous =
                i <= 0 && !document.isCircular()
                    ? null
                    : list.get((list.size() + i - 1) % list.size());

            CloningSequenceWrapper next =
                i >= list.size() - 1 && !document.isCircular()
                    ? null
                    : list.get((i + 1) % list.size());

            // Primer rows are built only when both primers exist. The forward and reverse rows
            // differ only in which icon cell is filled and which annotation supplies the binding
            // site.
            if (wrapper.getForwardPrimer() != null && wrapper.getReversePrimer() != null) {
                String forwardRow = buildPrimerCells(wrapper, previous, next, PRIMER_FORWARD_IMG, "");
                String forwardSite = buildAnnotationCells(
                    wrapper.getForwardPrimer(),
                    joinNotes(extensionNotes.get(wrapper))
                );
                addPrimerRow(primerRows, greyPrimerRows, forwardRow, forwardSite);
                String reverseRow = buildPrimerCells(wrapper, previous, next, "", PRIMER_REVERSE_IMG);
                String reverseSite= buildAnnotationCells(
                    wrapper.getReversePrimer(),
                    joinNotes(extensionNotes.get(wrapper))
                );
                addPrimerRow(primerRows, greyPrimerRows, reverseRow, reverseSite);
            } else {
                // Any other modified wrapper gets one flank row. A null from an overriding
                // buildFlankCells leaves the row out.
                String flankRow = buildFlankCells(wrapper, previous, next);
                if (null != flankRow) {
                    primerRows.add(flankRow);
                }
            }
        }
    }

    private String buildPrimerCells(
        final CloningSequenceWrapper<? extends CloningOverhang> center,
        final CloningSequenceWrapper<? extends CloningOverhang> left,
        final CloningSequenceWrapper<? extends CloningOverhang> right,
        final String primerLeft,
        final String primerRight
    ) {
        return
            "<td style=\"text-align:right\">"
                + wrapperLink(left)
                + "</td><td>"
                + primerLeft
                + "</td><td style=\"text-align:center\">"
                + wrapperLink(center)
                + "</td><td>"
                + primerRight
                + "</td><td style=\"text-align:left\">"
                + wrapperLink(right)
                + "</td>";
    }

    /**
     * The extension is shown lowercase in green, followed by the binding sequence in uppercase. If
     * the Extension qualifier is empty, the given note text is shown in its place.
     */
    private String buildAnnotationCells(SequenceAnnotation annotation, String name) {
        return
            "<td style=\"text-align:right\"><font color=\"GREEN\">"
                + ("".equals(annotation.getQualifierValue("Extension")) ? name : annotation.getQualifierValue("Extension").toLowerCase())
                + "</font>"
                + annotation.getQualifierValue("Sequence").toUpperCase()
                + "</td><td>"+ Objects.requireNonNullElse(
                    annotation.getQualifierValue(AnnotationUtilities.TM_QUALIFIER),
                    Objects.requireNonNullElse(
                        annotation.getQualifierValue(AnnotationUtilities.TM_FALLBACK_QUALIFIER),
                        annotation.getQualifierValue(AnnotationUtilities.TM_SECOND_FALLBACK_QUALIFIER)))
                + "</td><td>" + Objects.requireNonNullElse(annotation.getQualifierValue(AnnotationUtilities.GC_QUALIFIER), Objects.requireNonNullElse(annotation.getQualifierValue(AnnotationUtilities.GC_FALLBACK_QUALIFIER), annotation.getQualifierValue(AnnotationUtilities.GC_SECOND_FALLBACK_QUALIFIER)))
                + "</td><td>" + Objects.requireNonNullElse(annotation.getQualifierValue(AnnotationUtilities.HAIRPIN_TM_QUALIFIER), annotation.getQualifierValue(AnnotationUtilities.HAIRPIN_TM_FALLBACK_QUALIFIER))
                + "<td>";
    }

    /**
     * The binding-site text comes from the centre wrapper's primer notes. Having any extension
     * note switches the row to the "no extension needed" form.
     */
    protected String buildFlankCells(final CloningSequenceWrapper<? extends CloningOverhang> center,
                                     final CloningSequenceWrapper<? extends CloningOverhang> left,
                                     final CloningSequenceWrapper<? extends CloningOverhang> right ) {
        return buildExtensionCells(
                wrapperLink(center),
                wrapperLink(left),
                wrapperLink(right),
                joinNotes(primerNotes.get(center)),
                extensionNotes.get(center) != null
        );
    }

    /**
     * The index and the enhanced-for advance together, so wrappers.get(index) is the wrapper being
     * processed. cell is its link, which is used in place of its name in hints.
     */
    private void addWarnings(List<CloningSequenceWrapper<?>> wrappers) {
        int index = 0;
        for (CloningSequenceWrapper wrapper : wrappers) {
            List<CloningWarning> warnings = wrapper.getWarnings();
            String cell = link(wrappers.get(index).getUrn().toString(), wrapper.getDocument().getName());

            for (CloningWarning warning: warnings) {
                switch (warning.type) {
                    case GENERAL:
                        // Two labels send general warnings into the note maps read by the primer
                        // table. Every other general warning becomes a hint.
                        if (warning.label.equals(GroupLabels.NO_PRIMER_CREATED)) {
                            addPrimerWarning(wrapper, warning.message);
                        } else if (warning.label.equals(GroupLabels.NO_EXTENSION_NEEDED)) {
                            addExtensionNote(wrapper, warning.message);
                        } else if (warning.message.startsWith(wrapper.getDisplayName())) {
                            addHint(
                                cell
                                    + warning.message.substring(wrapper.getDisplayName().length())
                                    + "<br>"
                            );
                        } else {
                            addHint(warning.message + "<br>");
                        }
                        break;
                    case PRIMER:
                        // Primer warnings are rendered through the warning object's string form,
                        // with the wrapper's link in front.
                        addHint(cell + " " + warning + "<br>");
                        break;
                    default:
                        //do nothing
                }
            }
            index++;
        }
    }

    /**
     * The URN and label are placed into the anchor exactly as given.
     */
    public String link(String urn, String label) {
        return "<a href=\"" + urn + "\">" + label + "</a>";
    }

    /**
     * A missing wrapper or sequence shows " - ", for example a linear end with no neighbour. A
     * missing URN or document shows nothing.
     */
    public String wrapperLink(final CloningSequenceWrapper<? extends CloningOverhang> wrapper) {
        if (wrapper == null || wrapper.getSequence() == null) {
            return " - ";
        }

        final URN urn = wrapper.getUrn();

        if (urn == null || wrapper.getDocument() == null) {
            return "";
        } else {
            return link(urn.toString(), wrapper.getDocument().getName());
        }
    }

    @Override
    public Geneious.MajorVersion getVersionSupport(VersionSupportType versionType) {
        // The same version is returned for every support type.
        return Geneious.MajorVersion.Version6_0;
    }

    @Override
    public Element toXML(Geneious.MajorVersion version, ProgressListener progressListener) {return toXML(); }

    /**
     * Stores only the name, the rendered body and the creation time in epoch milliseconds. The
     * queues and notes are not written, so a restored report can only show the saved body.
     */
    @Override
    public Element toXML() {
        Element root = new Element("XMLSerialisableRootElement");
        root.addContent(new Element(NAME_KEY).setText(documentName));
        root.addContent(new Element(BODY_KEY).setText(html));
        root.addContent(new Element(CREATION_DATE_KEY).setText("" + creationDate.getTime()));
        return root;
    }

    /**
     * Restoring html makes buildHtml reuse the saved body, since the row queues are empty after
     * loading.
     */
    @Override
    public void fromXML(final Element element) throws XMLSerializationException {
        documentName = element.getChildText(NAME_KEY);
        html = element.getChildText(BODY_KEY);
        try {
            // A missing or non-numeric date element makes Long.parseLong throw
            // NumberFormatException, which is rethrown as a serialization error.
            creationDate = new Date(Long.parseLong(element.getChildText(CREATION_DATE_KEY)));
        } catch (NumberFormatException e) {
            throw new XMLSerializationException(e.getMessage());
        }
    }
}
