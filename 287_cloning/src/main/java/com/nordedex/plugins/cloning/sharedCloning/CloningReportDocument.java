/*
 * Collects the results of a cloning run as HTML table rows and notes, then assembles them once
 * into a stored report page. Callers feed each product through addDocument or addInsertedDocument.
 * Each call queues a product row, queues primer rows for every non-backbone part, and sorts that
 * part's warnings into hints, binding notes and extension notes; addLigationNote adds misligation
 * text. For inserted products the link is left out and filled in later from a URN recorded with
 * putUrn, so putUrn must run for each flag before the page is built. buildHtml builds the body on
 * first use and keeps it, and only the name, body and creation date go to and come back from XML.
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
import com.nordedex.utilities.bo;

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

public class CloningReportDocument implements PluginDocument, XMLSerializable.OldVersionCompatible {
    private static final String NAME_KEY = "name";
    private static final String CREATION_DATE_KEY = "creationDate";
    private static final String BODY_KEY = "body";
    private static final String LIGHT_BACKGROUND = "#EBF1FC";
    private static final String DARK_BACKGROUND = "#000b1f";
    private static final String LIGHT_GREY = "#97ADAF";
    private static final String DARK_GREY = "#073135";
    /**
     * Finished product table rows, in the order products were added; buildProductTable joins them,
     * or drains them with poll when any row is waiting for a link.
     */
    private final Queue<String> productRows = new ArrayDeque<>();
    /**
     * Rows printed first in the primer table: summary rows for designs without both primers, and
     * primer rows whose annotation cells no earlier row in this queue contains.
     */
    private final Queue<String> primerRows = new ArrayDeque<>();
    /**
     * Primer rows whose annotation cells already appear in a primerRows row; they are printed
     * after the normal rows in grey and switch on the legend note.
     */
    private final Queue<String> greyPrimerRows = new ArrayDeque<>();
    protected String name;
    protected Date creationDate;
    /**
     * When true the product table header spends one column on the backbone and counts one fewer
     * insert.
     */
    protected boolean hasBackbone = false;
    /**
     * Set by buildPrimerTable when grey rows exist and read by buildLegend afterwards, so the
     * primer table has to be built before the legend.
     */
    protected boolean sharedPrimerUsed = false;

    /**
     * URNs of inserted products, keyed by the flag passed to addInsertedDocument and putUrn.
     */
    private final HashMap<Integer, URN> urnsByIndex = new HashMap<>();
    /**
     * insertIndexes, pendingNames and insertOffsets grow together, one entry per product row built
     * without a document: its flag, its product name and the character offset where its link is
     * spliced in.
     */
    private final ArrayList<Integer> insertIndexes = new ArrayList<>();
    private final Queue<String> pendingNames = new ArrayDeque<>();

    private final ArrayList<Integer> insertOffsets = new ArrayList<>();
    protected List<? extends CloningSequenceWrapper> sequences = new ArrayList<>();

    int rowCharCount = 0;
    /**
     * Null until buildBody runs or fromXML loads it; once set, buildHtml returns it unchanged, so
     * rows or notes added later never reach the page.
     */
    protected String body;

    private static final String WHITE_BACKGROUND = "#FDFDFD";
    private static final String BLACK_TEXT = "#010000";
    private static final String FORWARD_PRIMER_IMAGE = "<img src=\"primerForward14.png\">";
    private static final String REVERSE_PRIMER_IMAGE = "<img src=\"primerReverse14.png\">";
    private static final String CROSS_IMAGE = "<img src=\"x16.png\">";
    private static final String MINUS_IMAGE = "<img src=\"minusOrange16_roll.png\">";
    /**
     * A sequence list adds its nucleotide sequence count and any other sequence adds 1, giving the
     * total shown in the product table title.
     */
    private int sequenceCount = 0;
    /**
     * While this is zero the product table header shows no insert columns.
     */
    private int documentCount = 0;
    private final StringBuilder warnings = new StringBuilder();
    /**
     * Per design notes from NO_EXTENSION_NEEDED warnings; their presence marks a primerless
     * design's row as needing no extension, and they fill the extension cell of primer rows whose
     * Extension qualifier is empty.
     */
    private final Map<CloningSequenceWrapper<?extends CloningOverhang>, Set<String>> bindingNotes = new LinkedHashMap<>();
    /**
     * Per design notes from NO_PRIMER_CREATED warnings, shown in the notes cell of a failed row
     * and searched for "left" and "right" to place cross markers.
     */
    private final Map<CloningSequenceWrapper<?extends CloningOverhang>, Set<String>> extensionNotes = new LinkedHashMap<>();
    private final List<String> hints = new ArrayList<>();

    /**
     * Creates an insertion-ordered set on first use; an equal note already in the set is not added
     * twice, and map keys follow the wrapper's own equals and hashCode.
     */
    private static void addNote(CloningSequenceWrapper<? extends CloningOverhang> sequence, String note, Map<CloningSequenceWrapper<? extends CloningOverhang>, Set<String>> notesByDesign) {
        Set<String> noteSet = notesByDesign.get(sequence);
        if (noteSet == null) {
            noteSet = new LinkedHashSet<>();
        }
        noteSet.add(note);
        notesByDesign.put(sequence, noteSet);
    }

    public void setSequences(List<? extends CloningSequenceWrapper> sequences) {
        this.sequences = sequences;
    }

    public List<DocumentField> getDisplayableFields() {
        return null;
    }

    public Object getFieldValue(String code) {
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public URN getURN() {
        return null;
    }

    @Override
    public Date getCreationDate() {
        return creationDate;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String toHTML() {
        return null;
    }

    /**
     * Reads only the first two entries, so the array needs at least two; the whole warning text is
     * searched first, so the same sentence is appended only once.
     */
    public void addLigationNote(SequenceDocument[] insertsToLigate) {
        String warning = "<br>" + insertsToLigate[0].getName() + " can ligate with " + insertsToLigate[1].getName();
        if (warnings.indexOf(warning) == -1) {
            warnings.append(warning);
        }
    }

    public StringBuilder getWarnings() {
        return warnings;
    }

    /**
     * Builds a HTML report by composing the style header and the body.
     * Reuses the previously generated body if built multiple times.
     *
     * @return HTML report
     */
    public String buildHtml() {
        return "<html><head>" +
                buildStyleHeader() +
                (body == null ? buildBody() : body) +
                "</html>";
    }


    /**
     * @return HTML header
     */
    protected StringBuilder buildStyleHeader() {
        StringBuilder table = new StringBuilder();
        // These locals shadow the class constants so the duplicate and row colours follow the
        // current light or dark theme.
        String LIGHT_GREY = GuiUtilities.isDarkThemedUI() ? DARK_GREY : CloningReportDocument.LIGHT_GREY;
        String LIGHT_BACKGROUND = GuiUtilities.isDarkThemedUI() ? DARK_BACKGROUND : CloningReportDocument.LIGHT_BACKGROUND;
        String WHITE_BACKGROUND = GuiUtilities.isDarkThemedUI() ? BLACK_TEXT : CloningReportDocument.WHITE_BACKGROUND;
        table.append("<style type=\"text/css\">")
                .append(GuiUtilities.getHtmlStylesheet())
                .append("\n\n")
                .append(".duplicate {color: %s").append(LIGHT_GREY).append(";}\n")
                .append("table tr.even {background-color: ").append(LIGHT_BACKGROUND).append(";}\n")
                .append("table tr.evenduplicate {background-color: ").append(LIGHT_BACKGROUND).append("; color: ").append(LIGHT_GREY).append(";}\n")
                .append("table tr.odd {background-color: ").append(WHITE_BACKGROUND).append(";}\n")
                .append("table tr.oddduplicate {background-color: ").append(WHITE_BACKGROUND).append("; color: ").append(LIGHT_GREY).append(";}\n")
                .append(".positive {color: GREEN;}\n")
                .append(".negative {color: RED;}\n")
                .append("table td {text-align:center;}\n")
                .append("table td.product {color:green;}\n")
                .append("table td.spaceholder {color:white;}\n")
                .append("table td.connector {padding:0px 5px;}\n")
                .append("table a:link {text-decoration:none;}\n\n")
                .append("</style></head>");
        return table;
    }

    /**
     * Lays out title, hints, product table, primer table, misligation warnings and legend in that
     * order; the primer table is dropped when any wrapper in sequences suppresses it.
     */
    private String buildBody() {
        StringBuilder bodyBuilder = new StringBuilder();
        bodyBuilder.append("<body>")
                .append("<h1>").append(name).append("</h1><br>");
        if (!hints.isEmpty()) {
            bodyBuilder.append(buildHints());
        }
        bodyBuilder.append(buildProductTable()).append("<br><br>");
        if (sequences.stream().noneMatch(CloningSequenceWrapper::suppressesPrimerTable)) {
            bodyBuilder.append(buildPrimerTable());
        }
        if (warnings.length() != 0) {
            bodyBuilder.append("Beware! Some misligations might occur:<br>")
                    .append(warnings)
                    .append("<br><br>");
        }
        // The legend must come after the primer table because buildPrimerTable sets
        // sharedPrimerUsed, which buildLegend reads.
        bodyBuilder.append(buildLegend())
                .append("</body>");
        body = bodyBuilder.toString();
        return body;
    }

    public void addExtensionNote(CloningSequenceWrapper<? extends CloningOverhang> design, String note) {
        addNote(design, note, extensionNotes);
    }

    public void addBindingNote(CloningSequenceWrapper<? extends CloningOverhang> design, String note) {
        addNote(design, note, bindingNotes);
    }

    /**
     * Hints keep their arrival order and an equal string is ignored, so a repeated warning yields
     * one line.
     */
    public void addHint(String CloningWarning) {
        if (!hints.contains(CloningWarning)) {
            hints.add(CloningWarning);
        }
    }

    /**
     * Each hint already carries its own link and trailing break, so hints are appended as they
     * are.
     */
    private StringBuilder buildHints() {
        StringBuilder hintsString = new StringBuilder();
        hintsString.append("<h3>Hints:</h3>")
                .append("<ul>");
        for (String hint : hints) {
            hintsString.append(hint);
        }
        return hintsString;
    }

    /**
     * @return HTML legend for the report
     */
    protected String buildLegend() {
        String legend = "";

        if (sharedPrimerUsed) {
            legend += "<br><font color=\"" + LIGHT_GREY + "\">Grey Text: </font>The same primer sequence is already used at another sequence.<br>";
        }

        return legend;
    }

    /**
     * @return HTML segment for the product table
     */
    private StringBuilder buildProductTable() {
        StringBuilder table = new StringBuilder();
        table.append("<br><h3>The following ")
                .append(sequenceCount)
                .append(" sequences have been created:</h3><br>");
        String connector = "<td class = \"connector\">&nbsp;&nbsp;</td>";

        table.append("<table class = \"products\" width = \"100%\">");

        table.append("<tr class=\"even\">");
        table.append("<td>Product</td>")
                .append("<td>&harr;</td>");
        // Insert columns equal the number of wrappers in sequences, minus one for a backbone; for
        // example three wrappers with a backbone give a Backbone column plus Insert 1 and Insert
        // 2, each spanning three cells.
        int inserts = 0;
        if (documentCount > 0) {
            inserts = sequences.size();
        }
        if (hasBackbone) {
            table.append("<td>Backbone</td>")
                    .append(connector);
            inserts--;
        }
        for (int i = 1; i <= inserts; i++) {
            table.append("<td colspan=\"3\">Insert ")
                    .append(i)
                    .append("</td>")
                    .append(connector);
        }
        table.append("</tr>");

        if (insertIndexes.size() > 0) {
            // the product link of each row is spliced in at the offset recorded when the row was built
            for (int i = 0; i < insertIndexes.size(); i++) {
                // The i-th flag, offset and name pair with the next queued row; the URN for that
                // flag must already be stored by putUrn, since its toString is called directly.
                int hereIndex = insertIndexes.get(i);
                String replacement = makeLink(urnsByIndex.get(hereIndex).toString(), pendingNames.poll());
                String partRow = productRows.poll();
                if (partRow != null) {
                    table.append(partRow
                            .substring(0, insertOffsets.get(i)) +
                            replacement +
                            partRow.substring(insertOffsets.get(i)));
                }
            }
        } else {
            // With no pending links every row is already complete and is joined unchanged.
            table.append(String.join("\n", productRows));
        }
        table.append("</table>");

        return table;
    }

    /**
     * The header row uses the even class; data rows then alternate starting with odd, and the
     * alternation carries on from the normal rows into the grey rows.
     */
    protected StringBuilder buildPrimerTable() {
        StringBuilder table = new StringBuilder();
        String rowClass = "even";

        table.append("<br><br><h3>Generated Primer:</h3><br>");
        table.append("<table class = \"primer\" width = \"100%\">");

        table.append("<tr class = \"").append(rowClass).append("\">");
        table.append("<td style=\"text-align:left\">Flanking left</td><td>Primer fwd</td><td>Insert</td><td>Primer rev</td><td>Flanking right</td>");
        table.append("<td><font color=\"GREEN\">extension</font> BINDING SITE</td><td>Tm [&deg;C]</td><td>GC content [%]</td><td>Hairpin Tm [&deg;C]</td>");

        for (String primerRawData : primerRows) {
            rowClass = "odd".equals(rowClass) ? "even" : "odd";
            table.append("<tr class=\"").append(rowClass).append("\">");
            table.append(primerRawData);
            table.append("</tr>");
        }

        for (String primerRawData : greyPrimerRows) {
            rowClass = "odd".equals(rowClass) ? "even" : "odd";
            table.append("<tr class=\"").append(rowClass).append("\" style=\"color:").append(LIGHT_GREY).append("\">");
            table.append(primerRawData);
            table.append("</tr>");

        }

        table.append("</table>");

        if (greyPrimerRows.size() != 0) {
            sharedPrimerUsed = true;
        }

        return table;
    }

    /**
     * Builds the row for a design without both primers. When hasPrimer is true it shows green text
     * and minus markers on both sides; otherwise it shows red failure text and crosses only on the
     * sides named in the notes.
     */
    private String buildPrimerRow(String insert, String leftFlank, String rightFlank, String extensions, boolean hasPrimer) {
        String extensionText = hasPrimer ? "<font color=\"GREEN\">No Primer Extension needed</font>" : "<font color=\"RED\">Primer creation failed</font>";

        return "<td style=\"text-align:right\">"
                + leftFlank
                + "</td><td>"
                + buildMarker(extensions, hasPrimer, true)
                + "</td><td style=\"text-align:center\">"
                + insert
                + "</td><td>"
                + buildMarker(extensions, hasPrimer, false)
                + "</td><td style=\"text-align:left\">"
                + rightFlank
                + "</td><td style=\"text-align:right\">"
                + extensionText
                + "</td><td colspan=\"4\" style=\"text-align:left\">"
                + extensions;
    }

    /**
     * For example, failed notes that mention only "left" put a cross before the insert and leave
     * the cell after it empty.
     */
    private String buildMarker(String extensions, boolean hasPrimer, boolean before) {
        if (!hasPrimer) {
            if (before) {
                return extensions.contains("left") ? CROSS_IMAGE : "";
            } else {
                return extensions.contains("right") ? CROSS_IMAGE : "";
            }
        }
        return MINUS_IMAGE;
    }

    /**
     * A missing set gives an empty string; otherwise the notes are joined in insertion order with
     * line breaks.
     */
    private String joinNotes(Set<String> bindingNote) {
        if (bindingNote == null) return "";
        StringJoiner joiner = new StringJoiner("<br>");
        for (String note : bindingNote) {
            joiner.add(note);
        }
        return joiner.toString();
    }

    /**
     * A row counts as a duplicate when any row already in primerRows contains the same annotation
     * cells, meaning the same extension, binding site and values; rows in the grey queue are not
     * searched.
     */
    private void addRow(Queue<String> primerRows, Queue<String> greyPriiners, String primerBefore, String primerAfter) {
        boolean duplicate = false;

        for (String row : primerRows) {
            if (row.contains(primerAfter)) {
                duplicate = true;
                break;
            }
        }

        if (duplicate) {
            greyPriiners.add(primerBefore + primerAfter);
        } else {
            primerRows.add(primerBefore + primerAfter);
        }
    }

    /**
     * Records a product that already has a document, so its link is written straight into the row;
     * counts and rows are updated before the designs' warnings are sorted.
     */
    public void addDocument(SequenceDocument lastSequence,
                            AnnotatedPluginDocument doc,
                            List<CloningSequenceWrapper> newSequenceWrappers) {
        sequenceCount += lastSequence instanceof SequenceListDocument ? ((SequenceListDocument) lastSequence).getNucleotideSequences().size() : 1;
        documentCount += 1;
        addProductRow(lastSequence, newSequenceWrappers, doc, -1);
        addWarnings(newSequenceWrappers);
    }

    /**
     * Records a product whose document comes later: its row leaves a gap for the link, remembered
     * under openenedFlag, and putUrn must later store the URN for that same flag.
     */
    public void addInsertedDocument(SequenceDocument lastSequence,
                                    int openenedFlag,
                                    List<CloningSequenceWrapper> sequences) {
        sequenceCount += lastSequence instanceof SequenceListDocument ? ((SequenceListDocument) lastSequence).getNucleotideSequences().size() : 1;
        documentCount += 1;
        addProductRow(lastSequence, sequences.stream().map(
                sequence -> (CloningSequenceWrapper) sequence
        ).collect(Collectors.toList()), null, openenedFlag);
        addWarnings(sequences);
    }

    public void putUrn(AnnotatedPluginDocument doc, int openenedFlag) {
        urnsByIndex.put(openenedFlag, doc.getURN());
    }

    private void addProductRow(SequenceDocument lastSequence, List<CloningSequenceWrapper> designs, AnnotatedPluginDocument doc, int openedFlag) {
        StringBuilder before = buildProductRow(lastSequence, designs, doc, openedFlag);
        rowCharCount += before.length();
        addPrimerRows(lastSequence, designs);
    }

    /**
     * Flips for each product row; starting false makes the first data row odd, directly below the
     * even header.
     */
    boolean evenRow = false;
    private StringBuilder buildProductRow(SequenceDocument lastSequence, List<CloningSequenceWrapper> designs, AnnotatedPluginDocument doc, int openenedFlag) {
        String connector = "<td class=\"connector\">&nbsp;&nbsp;</td>";
        String rowClass = evenRow ? "even" : "odd";
        evenRow = !evenRow;
        StringBuilder productString = new StringBuilder("<tr class=\"" + rowClass + "\">" +
                "<td class=\"product\">");
        if (doc != null) {
            productString.append(makeLink(doc.getURN().toString(), lastSequence.getName()));
        } else {
            // The offset is taken right after the opening product cell; for example a row with
            // class odd has 36 characters there, so the link later lands just inside that cell.
            insertIndexes.add(openenedFlag);
            insertOffsets.add(productString.length());
            pendingNames.add(lastSequence.getName());
        }

        productString.append("</td>")
                .append("<td>&harr;</td>");

        int index = 0;
        // A backbone takes one cell, a part with neither primer one cell spanning three columns,
        // and any other part three cells holding the forward image, the link and the reverse
        // image, matching the header's span of three.
        for (CloningSequenceWrapper design : designs) {
            String insertLink = makeLink(designs.get(index).getUrn().toString(), design.getAnnotatedDocument().getName());
            if (design.isBackbone()) {
                productString.append("<td>")
                        .append(insertLink)
                        .append("</td>");
            } else if (design.getForwardPrimer() == null && design.getReversePrimer() == null) {
                productString.append("<td colspan=\"3\">")
                        .append(insertLink)
                        .append("</td>");
            } else {
                productString.append("<td>")
                        .append(FORWARD_PRIMER_IMAGE)
                        .append("</td><td>")
                        .append(insertLink)
                        .append("</td><td>")
                        .append(REVERSE_PRIMER_IMAGE)
                        .append("</td>");
            }
            productString.append("<td class=\"connector\">&nbsp;&nbsp;</td>");
            index++;
        }
        // Each part is followed by a connector cell, and the last one is cut off so the row ends
        // on a part. The designs list must be non-empty, because with no connector lastIndexOf
        // returns -1 and delete throws.
        productString.delete(productString.lastIndexOf("<td class=\"connector\">&nbsp;&nbsp;</td>"), productString.length());
        productString.append("</tr>");
        productRows.add(productString.toString());
        return productString;
    }

    private void addPrimerRows(SequenceDocument lastSequence, List<CloningSequenceWrapper> designs) {
        for (int i = 0; i < designs.size(); i++) {
            CloningSequenceWrapper design = designs.get(i);
            if (!design.isBackbone()) {
                // Neighbours wrap around only for circular products: with three designs in a
                // circle, i = 0 takes design 2 as before and i = 2 takes design 0 as after, while
                // in a linear product the ends get null, shown as " - ".
                CloningSequenceWrapper before = i > 0 || lastSequence.isCircular() ? designs.get((designs.size() + i - 1) % designs.size()) : null;
                CloningSequenceWrapper after = i < designs.size() - 1 || lastSequence.isCircular() ? designs.get((i + 1) % designs.size()) : null;
                // Parts with both primers get a forward row and a reverse row, each checked for
                // duplicates; other parts get one summary row from buildSequenceRow.
                if (design.getForwardPrimer() != null && design.getReversePrimer() != null) {
                    String primerBefore = buildPrimerLine(design, before, after, FORWARD_PRIMER_IMAGE, "");
                    String primerAfter = buildAnnotationCells(
                            design.getForwardPrimer(),
                            joinNotes(bindingNotes.get(design))
                    );
                    addRow(primerRows, greyPrimerRows, primerBefore, primerAfter);

                    primerBefore = buildPrimerLine(design, before, after, "", REVERSE_PRIMER_IMAGE);
                    primerAfter = buildAnnotationCells(
                            design.getReversePrimer(),
                            joinNotes(bindingNotes.get(design))
                    );
                    addRow(primerRows, greyPrimerRows, primerBefore, primerAfter);
                } else {
                    String primerHtml = buildSequenceRow(design, before, after);
                    // buildSequenceRow is protected, so an override may return null to leave the
                    // row out.
                    if (primerHtml != null){
                        primerRows.add(primerHtml);
                    }
                }
            }
        }
    }

    private String buildPrimerLine(CloningSequenceWrapper<? extends CloningOverhang> design, CloningSequenceWrapper<? extends CloningOverhang> before, CloningSequenceWrapper<? extends CloningOverhang> after, String forwardPrimer, String reversePrimer) {
        return "<td style=\"text-align:right\">"
                + describeSequence(before)
                + "</td><td>"
                + forwardPrimer
                + "</td><td style=\"text-align:center\">"
                + describeSequence(design)
                + "</td><td>"
                + reversePrimer
                + "</td><td style=\"text-align:left\">"
                + describeSequence(after)
                + "</td>";
    }

    /**
     * The first cell shows the extension in lower case followed by the binding site in upper case;
     * when the Extension qualifier is the empty string, the binding notes take the extension's
     * place. Each later cell takes the first non-null value of its qualifier chain, and
     * Objects.requireNonNullElse throws if a whole chain is null.
     */
    private String buildAnnotationCells(SequenceAnnotation primerSequence, String joinedNotes) {
        return "<td style=\"text-align:right\"><font color=\"GREEN\">"
                + ("".equals(primerSequence.getQualifierValue("Extension")) ? joinedNotes : primerSequence.getQualifierValue("Extension").toLowerCase())
                + "</font>"
                + primerSequence.getQualifierValue("Sequence").toUpperCase()
                + "</td><td>"
                + Objects.requireNonNullElse(
                primerSequence.getQualifierValue(bo.f),
                Objects.requireNonNullElse(
                        primerSequence.getQualifierValue(bo.d),
                        primerSequence.getQualifierValue(bo.e)
                ))
                + "</td><td>"
                + Objects.requireNonNullElse(
                primerSequence.getQualifierValue(bo.c),
                Objects.requireNonNullElse(
                        primerSequence.getQualifierValue(bo.a),
                        primerSequence.getQualifierValue(bo.b)
                ))
                + "</td><td>"
                + Objects.requireNonNullElse(
                primerSequence.getQualifierValue(bo.q),
                primerSequence.getQualifierValue(bo.p))
                + "<td>";
    }

    /**
     * hasPrimer is true exactly when binding notes exist for the design.
     */
    protected String buildSequenceRow(CloningSequenceWrapper<? extends CloningOverhang> design, CloningSequenceWrapper<? extends CloningOverhang> before, CloningSequenceWrapper<? extends CloningOverhang> after) {
        return buildPrimerRow(
                describeSequence(design),
                describeSequence(before),
                describeSequence(after),
                joinNotes(extensionNotes.get(design)),
                bindingNotes.get(design) != null);
    }

    /**
     * PRIMER warnings become linked hints, while GENERAL warnings become extension notes, binding
     * notes or hints by group label. When a general message begins with the design's display name,
     * that prefix is swapped for the link, so for a design shown as insA the message "insA lacks a
     * site" becomes the link followed by " lacks a site".
     */
    private void addWarnings(List<CloningSequenceWrapper> designs) {
        int index = 0;
        for (CloningSequenceWrapper design : designs) {
            List<CloningWarning> constructed_warning = design.getWarnings();
            String insertList = makeLink(designs.get(index).getUrn().toString(), design.getAnnotatedDocument().getName());
            for (CloningWarning warning : constructed_warning) {
                switch (warning.type) {
                    case PRIMER -> addHint(insertList + " " + warning + "<br>");
                    case GENERAL -> {
                        if (warning.groupLabel.equals(GroupLabels.NO_PRIMER_CREATED)) {
                            addExtensionNote(design, warning.message);
                        } else if (warning.groupLabel.equals(GroupLabels.NO_EXTENSION_NEEDED)) {
                            addBindingNote(design, warning.message);
                        } else {
                            if (warning.message.startsWith(design.getDisplayName())) {
                                addHint(insertList + warning.message.substring(design.getDisplayName().length()) + "<br>");
                            } else {
                                addHint(warning.message + "<br>");
                            }
                        }
                    }
                }
            }
            index++;
        }
    }

    public String makeLink(String href, String text) {
        return "<a href=\""+href+"\">"+text+"</a>";
    }

    public String describeSequence(CloningSequenceWrapper<?extends CloningOverhang> sequence) {
        // A missing wrapper or sequence document gives " - ", while a missing URN or annotated
        // document gives an empty string.
        if (sequence == null || sequence.getSequenceDocument() == null) return " - ";
        URN urn = sequence.getUrn();
        return urn != null && sequence.getAnnotatedDocument() != null ? makeLink(urn.toString(), sequence.getAnnotatedDocument().getName()) : "";
    }

    /**
     * Returns Version6_0 whatever the serialization type.
     */
    @Override
    public Geneious.MajorVersion getVersionSupport(VersionSupportType forSerializationType) {
        return Geneious.MajorVersion.Version6_0;
    }

    @Override
    public Element toXML(Geneious.MajorVersion serializationVersion, ProgressListener progressListener) {
        return toXML();
    }

    /**
     * creationDate must be set, since its getTime is called; body is null here unless the report
     * was already built.
     */
    public Element toXML() {
        Element root = new Element("XMLSerialisableRootElement");
        root.addContent(new Element(NAME_KEY).setText(name));
        root.addContent(new Element(BODY_KEY).setText(body));
        root.addContent(new Element(CREATION_DATE_KEY).setText(creationDate.getTime()+""));
        return root;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        name = element.getChildText(NAME_KEY);
        body = element.getChildText(BODY_KEY);
        try {
            // A missing or non-numeric date makes Long.parseLong throw NumberFormatException,
            // which is rethrown as XMLSerializationException.
            creationDate = new Date(Long.parseLong(element.getChildText(CREATION_DATE_KEY)));
        } catch (NumberFormatException e) {
            throw new XMLSerializationException(e.getMessage());
        }
    }
}
