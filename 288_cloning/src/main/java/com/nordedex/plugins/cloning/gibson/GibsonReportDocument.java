/*
 * Builds the HTML report for a Gibson assembly run and stores it as a document. The report holds a
 * products table, with each assembled sequence and its parts, and a primer table, with extension,
 * binding site, Tm, GC and hairpin Tm for each primer, plus hints, misligation warnings and a
 * footer. Input arrives in one of two ways: through addFragments with primer designer lists, or
 * through addWrappers with sequence wrappers, and hasFragments decides which set the tables read.
 * htmlBody caches its result in html, so buildHtml renders the body only once. Only the title,
 * that cached body and the creation date go to XML and come back from it.
 */
package com.nordedex.plugins.cloning.gibson;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.plugins.cloning.newgibson.GibsonSequenceListWrapper;
import com.nordedex.plugins.cloning.newgibson.GibsonSequenceWrapper;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class GibsonReportDocument implements PluginDocument, XMLSerializable.OldVersionCompatible {

    private String title;

    private Date creationDate;

    private String html;

    /**
     * Set when a backbone is present; productsTable then spends one column of the part count on a
     * "Backbone" header.
     */
    private boolean hasVector = false;

    /**
     * Maps each sequence to the document its link points at; documentLink looks sequences up here,
     * directly or through sourceDocuments.
     */
    private HashMap<SequenceDocument, AnnotatedPluginDocument> associatedDocuments = new HashMap<SequenceDocument, AnnotatedPluginDocument>();
    /**
     * Product document for each result sequence; its URN is the link target in the first column of
     * the products table.
     */
    private final HashMap<SequenceDocument, AnnotatedPluginDocument> annotatedDocuments = new HashMap<SequenceDocument, AnnotatedPluginDocument>();

    /**
     * Linked map, so products and primer rows follow the order in which addFragments was called.
     */
    private final LinkedHashMap<SequenceDocument, List<GibsonPrimerDesigner>> fragmentsByDocument = new LinkedHashMap<SequenceDocument, List<GibsonPrimerDesigner>>();
    /**
     * Accumulates one "<br>"-prefixed line per distinct pair; it is printed verbatim under the
     * primer table.
     */
    private final StringBuilder misligationWarnings = new StringBuilder();

    /**
     * Keyed by source sequence, with the resulting sequence as value; documentLink uses it as a
     * fallback when a sequence has no link of its own.
     */
    private final HashMap<SequenceDocument, SequenceDocument> sourceDocuments = new HashMap<SequenceDocument, SequenceDocument>();

    private static final String nameTag = "name";
    private static final String creationDateTag = "creationDate";
    private static final String bodyTag = "body";

    //---------------- Stuff for new gibson reports ----------------------------------------------
    private final LinkedHashMap<SequenceDocument, List<GibsonSequenceWrapper>> wrappersByDocument = new LinkedHashMap<SequenceDocument, List<GibsonSequenceWrapper>>();
    /**
     * Input sequence list of the operation; addWrappers reads it by position, so it must be set
     * and at least as long as each wrappers array before that call.
     */
    private List<GibsonSequenceListWrapper> sequenceListWrappers = null;
    /**
     * Notes per wrapper. A wrapper that has an entry here is reported by wrapperHtml as needing no
     * primer extension.
     */
    private Map<GibsonSequenceWrapper, Set<String>> primerNotes = new LinkedHashMap<GibsonSequenceWrapper, Set<String>>();
    /**
     * Notes per wrapper, shown as the status text of rows for wrappers that lack a forward/reverse
     * primer pair.
     */
    private Map<GibsonSequenceWrapper, Set<String>> extensionNotes = new LinkedHashMap<GibsonSequenceWrapper, Set<String>>();
    /**
     * Hint HTML fragments, kept once each in order of arrival and emitted as is under a "Hints"
     * heading.
     */
    private List<String> hints = new ArrayList<String>();
    // mapping from URN of the CloningSequenceWrappers in the documents to the URN of the sequences given into the operation
    private final Map<URN, URN> urnMapping = new HashMap<URN, URN>();

    /**
     * Leaves every field at its default: the title, creation date and body stay null until fromXML
     * or the other setters fill them.
     */
    public GibsonReportDocument() {

    }

    /**
     * Only the vector option is read from options. The given map is stored by reference, so
     * entries the caller adds later still resolve in documentLink.
     */
    public GibsonReportDocument(GibsonAssemblyOptions options, HashMap<SequenceDocument, AnnotatedPluginDocument> associateWithAPD) throws DocumentOperationException {
        if(options.getVector() != null) {
            hasVector = true;
        }

        this.associatedDocuments = associateWithAPD;
        this.creationDate = new Date();
        title = "Gibson Report";
    }

    /**
     * Constructor for the wrapper-based report; the list given here is what addWrappers maps URNs
     * against.
     */
    public GibsonReportDocument(List<GibsonSequenceListWrapper> wrappers, boolean hasVector) {
        this.hasVector = hasVector;
        this.sequenceListWrappers = wrappers;
        this.creationDate = new Date();
        title = "Gibson Report";
    }

    public void setHasVector(boolean hasVector) {
        this.hasVector = hasVector;
    }

    public void setSequenceListWrappers(List<GibsonSequenceListWrapper> wrappers) {
        this.sequenceListWrappers = wrappers;
    }


    public List<DocumentField> getDisplayableFields() {
        return null;
    }

    public Object getFieldValue(String fieldCodeName) {
        return null;
    }

    public String getName() {
        return title;
    }

    public URN getURN() {
        return null;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public String getDescription() {
        return null;
    }

    public String toHTML() {
        return null;
    }

    private boolean hasFragments() {
        return !fragmentsByDocument.isEmpty();
    }

    /**
     * Registers one product along with its primer designers, and switches the report to the
     * designer-based tables. A repeated document replaces the earlier entry.
     */
    public void addFragments(SequenceDocument document, AnnotatedPluginDocument annotatedDocument, List<GibsonPrimerDesigner> designers) {
        fragmentsByDocument.put(document, designers);
        annotatedDocuments.put(document, annotatedDocument);
    }

    /**
     * Every element is cast to GibsonSequenceWrapper, so other wrapper types fail here. Wrapper i
     * is mapped to input sequence i by position, which is why sequenceListWrappers must be set and
     * line up with the array.
     */
    public void addWrappers(SequenceDocument document, AnnotatedPluginDocument annotatedDocument, CloningSequenceWrapper[] wrappers) {
        wrappersByDocument.put(document, Stream.of(wrappers).map(wrapper -> ((GibsonSequenceWrapper) wrapper)).collect(Collectors.toList()));
        annotatedDocuments.put(document, annotatedDocument);
        for (int i = 0; i < wrappers.length; i++) {
            urnMapping.put(wrappers[i].getUrn(), sequenceListWrappers.get(i).getUrn());
        }
    }


    /**
     * Only the first two documents are used, so the array needs at least two entries. A pair
     * already present in the text is not added again; the same pair given in reverse order counts
     * as new.
     */
    public void addLigationWarning(SequenceDocument[] documents) {
        String warning = "<br>" + documents[0].getName() + " can ligate with " + documents[1].getName();
        if(misligationWarnings.indexOf(warning) == -1) misligationWarnings.append(warning);
    }

    public StringBuilder getMisligationWarnings() {
        return misligationWarnings;
    }

    /**
     * If the body is already cached (from an earlier call or from fromXML), it is reused as is.
     * Notes, hints or fragments added after the first call therefore do not appear.
     */
    public String buildHtml() {
        return "<html><head>"+ htmlHead() + (html == null ? htmlBody() : html) + "</html>";
    }
    
    /**
     * The extra CSS classes are added after the shared stylesheet, so they take precedence over it
     * for table rows, product cells and connectors.
     */
    private StringBuilder htmlHead() {
        StringBuilder htmlCode = new StringBuilder();
        htmlCode.append("<style type=\"text/css\">");

        htmlCode.append(GuiUtilities.getHtmlStylesheet());
        htmlCode.append("\n\n.duplicate {color: #97ADAF;}\n" +
                "table tr.even {background-color: #EBF1FC;}\n" +
                "table tr.evenduplicate {background-color: #EBF1FC; color: #97ADAF;}\n" +
                "table tr.odd {background-color: #FDFDFD;}\n" + 
                "table tr.oddduplicate {background-color: #FDFDFD; color: #97ADAF;}\n" +
                ".positive {color: GREEN;}\n" +
                ".negative {color: RED;}\n" +
                "table td {text-align:center;}\n" +
                "table td.product {color:green;}\n" +
                "table td.spaceholder {color:white;}\n" +
                "table td.connector {padding:0px 5px;}\n" +
                "table a:link {text-decoration:none;}\n" +
                "\n");
        htmlCode.append("</style>");

        htmlCode.append("</head>");
        return htmlCode;
    }

    /**
     * The order of these steps matters: primerTable runs fillPrimerRows, which sets
     * hasDuplicatePrimers, before footerHtml reads that flag. The finished body is also saved in
     * html for later builds and for toXML.
     */
    private String htmlBody() {
        StringBuilder htmlCode = new StringBuilder();


        htmlCode.append("<body>");
        htmlCode.append("<h1>").append(title).append("</h1>");
        htmlCode.append("Assemblies were produced by Geneious Gibson Assembly.<br>");

        if(hints.size() != 0) htmlCode.append(hintsHtml());

        htmlCode.append("<br><h3>Following sequences have been created:</h3><br>");
        htmlCode.append(productsTable());

        htmlCode.append("<br><br><h3>Generated Primer:</h3><br>");
        htmlCode.append(primerTable());

        htmlCode.append("<br><br>");

        if(misligationWarnings.length() != 0) {
            htmlCode.append("Beware! Some misligations might occur:<br>");
            htmlCode.append(misligationWarnings);
            htmlCode.append("<br><br>");
        }

        htmlCode.append(footerHtml());

        htmlCode.append("</body>");
        html = htmlCode.toString();

        return html;
    }

    public void addExtensionNote(GibsonSequenceWrapper wrapper, String note) {
        addNote(wrapper, note, extensionNotes);
    }


    public void addPrimerNote(GibsonSequenceWrapper wrapper, String note) {
        addNote(wrapper, note, primerNotes);
    }

    /**
     * Each wrapper gets a LinkedHashSet, so its notes keep their insertion order and a repeated
     * note is stored only once.
     */
    private static void addNote(GibsonSequenceWrapper wrapper, String note, Map<GibsonSequenceWrapper, Set<String>> notes) {
        Set<String> noteSet = notes.get(wrapper);
        if(noteSet == null) noteSet = new LinkedHashSet<String>();
        noteSet.add(note);
        notes.put(wrapper, noteSet);
    }

    public void addHint(String hint) {
        if(!hints.contains(hint)) hints.add(hint);
    }

    private StringBuilder hintsHtml() {
        StringBuilder hintsHtml = new StringBuilder();
        hintsHtml.append("<h3>Hints:</h3>").append("<ul>");
        for (String hint : hints) {
            hintsHtml.append(hint);
        }

        return hintsHtml;
    }

    /**
     * The grey-text legend appears only if some primer row was pushed to the duplicate list during
     * this build.
     */
    private String footerHtml() {
        String footer = "";

        if(hasDuplicatePrimers) footer += "<br><font color=\"#97ADAF\">Grey Text: </font>The same primer sequence is already used at another sequence." +
                                           "<br>";
        if(hasFragments()) {
            footer += "<br>Beware: This is a static document. Updates and changes in original sequences will not be shown herein.";
        }

        return footer;
    }

    /**
     * Each row has the product link, a double-arrow cell, then one cell per part. Inserts get a
     * primer icon on each side when primers exist, and otherwise one three-column cell; a backbone
     * gets a single cell. Parts are separated by connector cells.
     */
    private StringBuilder productsTable() {
        StringBuilder htmlCode = new StringBuilder();
        String rowClass = "";
        String connector = "<td class = \"connector\">&nbsp;&nbsp;</td>";

        htmlCode.append("<table class = \"products\" width = \"100%\">");

        htmlCode.append("<tr>");
          htmlCode.append("<td>Product</td>").append("<td>&harr;</td>");

          // The header's column count comes from the first product's part list. For example, 4
          // parts with a vector give "Backbone" plus "Insert 1" to "Insert 3".
          int insertCount = 0;
          if(fragmentsByDocument.size() > 0) {
              insertCount = fragmentsByDocument.values().iterator().next().size();
          } else if(wrappersByDocument.size() > 0) {
              insertCount = wrappersByDocument.values().iterator().next().size();
          }


          if(hasVector) {
            htmlCode.append("<td>Backbone</td>").append(connector);
            insertCount--;
          }
          for(int insertIndex=1; insertIndex <= insertCount; insertIndex++) {
            htmlCode.append("<td colspan=\"3\">Insert ").append(insertIndex).append("</td>").append(insertIndex <= insertCount ? connector : "");
          }
        htmlCode.append("</tr>");
        for(SequenceDocument document : hasFragments() ? fragmentsByDocument.keySet() : wrappersByDocument.keySet()) {
            // rowClass starts empty, so the first product row is "even" and the classes then
            // alternate.
            rowClass = "even".equals(rowClass) ? "odd" : "even";
            htmlCode.append("<tr class=\"").append(rowClass).append("\">");
              htmlCode.append("<td class=\"product\">").append(anchorHtml(annotatedDocuments.get(document).getURN().toString(), document.getName())).append("</td>").append("<td>&harr;</td>");

              if(!hasFragments()) {
                  List<GibsonSequenceWrapper> wrappers = wrappersByDocument.get(document);
                  for (GibsonSequenceWrapper wrapper : wrappers) {
                      if(wrapper.isBackbone()) {
                          htmlCode.append("<td>").append(wrapperLink(wrapper)).append("</td>");
                      } else {
                          if(wrapper.getForwardAnnotation() == null && wrapper.getReverseAnnotation() == null) {
                              htmlCode.append("<td colspan=\"3\">").append(wrapperLink(wrapper)).append("</td>");
                          } else {
                              htmlCode.append("<td>").append(forwardPrimerIcon).append("</td>")
                                      .append("<td>").append(wrapperLink(wrapper)).append("</td>")
                                      .append("<td>").append(reversePrimerIcon).append("</td>");
                          }

                      }
                      htmlCode.append(connector);
                  }
              } else {
                  for (GibsonPrimerDesigner designer : fragmentsByDocument.get(document)) {
                      // A designer whose target changed is drawn as a bare link in one cell, with
                      // no primer icons.
                      if(designer.isTargetChanged()) {
                          // the document link is shown without primers
                          htmlCode.append("<td>").append(documentLink(designer.getTargetDocument())).append("</td>");
                      } else {
                          if(designer.designSucceeded) {
                              htmlCode.append("<td>").append(forwardPrimerIcon).append("</td>").append("<td>").append(documentLink(designer.getTargetDocument())).append("</td>").append("<td>").append(reversePrimerIcon).append("</td>");
                          } else {
                              htmlCode.append("<td colspan=\"3\">").append(documentLink(designer.getTargetDocument())).append("</td>");
                          }
                      }
                      htmlCode.append(connector);
                  }
              }

              // Removes the connector cell that follows the last part, so the row does not end
              // with an empty spacer.
              htmlCode.delete(htmlCode.lastIndexOf(connector), htmlCode.length());

            htmlCode.append("</tr>");
        }
        
        htmlCode.append("</table>");

        return htmlCode;
    }


    /**
     * Set by fillPrimerRows whenever the duplicate list is non-empty; footerHtml then adds the
     * grey-text legend.
     */
    private boolean hasDuplicatePrimers = false;

    /**
     * The header row takes the "even" class, so data rows start at "odd". Duplicate rows come
     * after all unique rows, keep the alternation, and are greyed inline.
     */
    private StringBuilder primerTable() {
        StringBuilder htmlCode = new StringBuilder();
        String rowClass = "even";

        htmlCode.append("<table class = \"primer\" width = \"100%\">");
        htmlCode.append("<tr class = \"").append(rowClass).append("\">");
            htmlCode.append("<td style=\"text-align:left\">Flanking left</td>")
                    .append("<td>Primer fwd</td>")
                    .append("<td>Insert</td>")
                    .append("<td>Primer rev</td>")
                    .append("<td>Flanking right</td>");
        htmlCode.append("<td><font color=\"GREEN\">extension</font> BINDING SITE</td>")
                    .append("<td>Tm [&deg;C]</td>")
                    .append("<td>GC content [%]</td>")
                    .append("<td>Hairpin Tm [&deg;C]</td>");

        List<String> rowsHtml = new ArrayList<String>();
        List<String> duplicateRowsHtml = new ArrayList<String>(); // rows whose primer is already listed in another row. Those appear at the bottom

        fillPrimerRows(rowsHtml, duplicateRowsHtml);

        for (String rowHtml : rowsHtml) {
            rowClass = "odd".equals(rowClass) ? "even" : "odd";

            htmlCode.append("<tr class=\"").append(rowClass).append("\">");
                htmlCode.append(rowHtml);
            htmlCode.append("</tr>");
        }

        for (String duplicateRowHtml : duplicateRowsHtml) {
            rowClass = "odd".equals(rowClass) ? "even" : "odd";

            htmlCode.append("<tr class=\"").append(rowClass).append("\" style=\"color:#97ADAF\">");
            htmlCode.append(duplicateRowHtml);
            htmlCode.append("</tr>");
        }

        htmlCode.append("</table>");

        return htmlCode;
    }

    /**
     * Relative image names; the viewer factory swaps each exact tag for a real icon URL, so these
     * strings must match the names it replaces.
     */
    private static String forwardPrimerIcon = "<img src=\"primerForward14.png\">";
    private static String reversePrimerIcon = "<img src=\"primerReverse14.png\">";
    private static String xIcon = "<img src=\"x16.png\">";
    private static String minusIcon = "<img src=\"minusOrange16_roll.png\">";

    /**
     * Designer entries come first, then wrapper entries. A successful design or a full primer pair
     * gives two rows, forward and reverse, each routed through addRow for duplicate detection.
     * Anything else gives one status row.
     */
    private void fillPrimerRows(List<String> rowsHtml, List<String> duplicateRowsHtml) {
        for(List<GibsonPrimerDesigner> designers : fragmentsByDocument.values()) {
            for (GibsonPrimerDesigner designer : designers) {

                // Designers whose target changed get no primer row; the products table shows them
                // without primers.
                if (designer.isTargetChanged()) continue;
                if (designer.designSucceeded) {
                    String forwardPart = fragmentRowHtml(designer, forwardPrimerIcon, "");
                    String reversePart = fragmentRowHtml(designer, "", reversePrimerIcon);

                    addRow(rowsHtml, duplicateRowsHtml, forwardPart, annotationRowHtml(designer.getForwardPrimer(), designer.getStatusMessage()));
                    addRow(rowsHtml, duplicateRowsHtml, reversePart, annotationRowHtml(designer.getReversePrimer(), designer.getStatusMessage()));
                } else {
                    rowsHtml.add(fragmentHtml(designer));
                }
            }
            if(duplicateRowsHtml.size() != 0) hasDuplicatePrimers = true;

        }

        // primer extension report
        for(SequenceDocument document : wrappersByDocument.keySet()) {
            List<GibsonSequenceWrapper> wrappers = wrappersByDocument.get(document);
            for (int index = 0; index < wrappers.size(); index++) {
                if(wrappers.get(index).isBackbone()) continue;
                // Neighbours wrap around only in circular products. With 3 parts and index 0, a
                // circular product gives left = (3+0-1)%3 = 2 and right = 1; a linear one gives
                // left = null, which wrapperLink shows as " - ".
                GibsonSequenceWrapper left = index <= 0 && !document.isCircular() ? null : wrappers.get((wrappers.size() + index - 1) % wrappers.size());
                GibsonSequenceWrapper right = index >= wrappers.size()-1 && !document.isCircular() ? null : wrappers.get((index + 1) % wrappers.size());

                if(wrappers.get(index).getForwardAnnotation() != null && wrappers.get(index).getReverseAnnotation() != null) {
                    String forwardPart = sequenceRowHtml(wrappers.get(index), left, right, forwardPrimerIcon, "");
                    String reversePart = sequenceRowHtml(wrappers.get(index), left, right, "", reversePrimerIcon);

                    // The same joined primer notes are used as the extension text for both rows;
                    // annotationRowHtml shows them only when a primer's Extension qualifier is
                    // empty.
                    addRow(rowsHtml, duplicateRowsHtml, forwardPart, annotationRowHtml(wrappers.get(index).getForwardAnnotation(), joinNotes(primerNotes.get(wrappers.get(index)))));
                    addRow(rowsHtml, duplicateRowsHtml, reversePart, annotationRowHtml(wrappers.get(index).getReverseAnnotation(), joinNotes(primerNotes.get(wrappers.get(index)))));
                } else {
                    rowsHtml.add(wrapperHtml(wrappers.get(index), left, right));
                }
            }
            if(duplicateRowsHtml.size() != 0) hasDuplicatePrimers = true;
        }
    }


    /**
     * td2 and td4 carry the forward or reverse icon, so the same layout serves both rows of a
     * primer pair.
     */
    private String fragmentRowHtml(GibsonPrimerDesigner designer, String td2, String td4) {
        StringBuilder rowHtml = new StringBuilder();

        rowHtml.append("<td style=\"text-align:right\">").append(documentLink(designer.getLeftDocument())).append("</td>")
               .append("<td>").append(td2).append("</td>")
               .append("<td style=\"text-align:center\">")
               .append(documentLink(designer.getTargetDocument())).append("</td>")
               .append("<td>").append(td4).append("</td>")
               .append("<td style=\"text-align:left\">").append(documentLink(designer.getRightDocument())).append("</td>");

        return rowHtml.toString();
    }

    private String sequenceRowHtml(GibsonSequenceWrapper target, GibsonSequenceWrapper left, GibsonSequenceWrapper right, String td2, String td4) {
        StringBuilder rowHtml = new StringBuilder();

        rowHtml.append("<td style=\"text-align:right\">").append(wrapperLink(left)).append("</td>")
               .append("<td>").append(td2).append("</td>")
               .append("<td style=\"text-align:center\">")
               .append(wrapperLink(target)).append("</td>")
               .append("<td>").append(td4).append("</td>")
               .append("<td style=\"text-align:left\">").append(wrapperLink(right)).append("</td>");

        return rowHtml.toString();
    }

    /**
     * The extension is shown in lower case and green, and the binding site in upper case, to match
     * the header "extension BINDING SITE". If the Extension qualifier is empty, the given note
     * fills that place.
     */
    private String annotationRowHtml(SequenceAnnotation forward, String extensionNote) {
        String extension;

        if("".equals(forward.getQualifierValue("Extension"))) {
            extension = extensionNote;
        } else {
            extension = forward.getQualifierValue("Extension").toLowerCase();
        }

        String bindingSite = forward.getQualifierValue("Sequence").toUpperCase();

        String tm = forward.getQualifierValue("Tm");
        String gc = forward.getQualifierValue("%GC");
        String hairpinTm = forward.getQualifierValue("Hairpin Tm");

        StringBuilder rowHtml = new StringBuilder();

        rowHtml.append("<td style=\"text-align:right\">")
                .append("<font color=\"GREEN\">").append(extension).append("</font>")
                   .append(bindingSite)
                .append("</td>")
                .append("<td>").append(tm).append("</td>")
                .append("<td>").append(gc).append("</td>")
                .append("<td>").append(hairpinTm).append("</td>");

        return rowHtml.toString();
    }

    private String fragmentHtml(GibsonPrimerDesigner designer) {
        String leftDocument = documentLink(designer.getTargetDocument());
        String centerDocument = documentLink(designer.getLeftDocument());
        String rightDocument = documentLink(designer.getRightDocument());

        return rowHtml(leftDocument, centerDocument, rightDocument, designer.getFailureReason(), designer.overlapping);
    }

    private String wrapperHtml(GibsonSequenceWrapper target, GibsonSequenceWrapper left, GibsonSequenceWrapper right) {
        String leftDocument = wrapperLink(target);
        String centerDocument = wrapperLink(left);
        String rightDocument = wrapperLink(right);

        return rowHtml(leftDocument, centerDocument, rightDocument, joinNotes(extensionNotes.get(target)), primerNotes.get(target) != null);
    }

    /**
     * Puts together the seven cells of a row without a primer pair. When the flag is true, the
     * result reads "No Primer Extension needed" in green and both icons are the minus icon.
     * Otherwise the result reads "Primer creation failed" in red, and iconFor marks the failing
     * side.
     */
    private String rowHtml(String target, String left, String right, String status, boolean noPrimerNeeded) {
        String result = noPrimerNeeded ? "<font color=\"GREEN\">No Primer Extension needed</font>" : "<font color=\"RED\">Primer creation failed</font>";
        String leftIcon = iconFor(status, noPrimerNeeded, true);
        String rightIcon = iconFor(status, noPrimerNeeded, false);


        return "<td style=\"text-align:right\">" + left + "</td>" +
                "<td>" + leftIcon + "</td>" +
                "<td style=\"text-align:center\">" + target + "</td>" +
                "<td>" + rightIcon + "</td>" +
                "<td style=\"text-align:left\">" + right + "</td>" +
                "<td style=\"text-align:right\">" + result + "</td>" +
                "<td colspan=\"4\" style=\"text-align:left\">" + status;
    }

    /**
     * When the flag is false, the side gets the x icon only if the status text contains "left" or
     * "right". For example, status "right overlap too short" marks only the right side.
     */
    private String iconFor(String status, boolean targetWasChanged, boolean left) {
        if(targetWasChanged) {
            return minusIcon;
        }

        if(left) {
            return status.contains("left") ? xIcon : "";
        } else {
            return status.contains("right") ? xIcon : "";
        }

    }


    /**
     * A null set yields an empty string, so wrappers without notes give empty status or extension
     * text.
     */
    private String joinNotes(Set<String> notes) {
        if( notes == null) return "";
        StringJoiner joiner = new StringJoiner("<br>");
        for (String note : notes) {
            joiner.add(note);
        }
        return joiner.toString();
    }


    /**
     * A row counts as a duplicate when an earlier unique row already contains the same annotation
     * cells (extension, binding site, Tm, GC and hairpin Tm). Only the unique list is searched, so
     * the first occurrence always stays in the main list.
     */
    private void addRow(List<String> rowsHtml, List<String> duplicateRowsHtml, String rowHtml, String status) {
        boolean duplicate = false;
        for (String rowHtml1 : rowsHtml) {
            if (rowHtml1.contains(status)) {
                duplicate = true;
                break;
            }
        }

        if(duplicate) duplicateRowsHtml.add(rowHtml + status);
        else rowsHtml.add(rowHtml + status);
    }

    private String anchorHtml(String target, String name) {
        return "<a href=\"" + target +"\">" + name + "</a>";
    }

    /**
     * Returns " - " for a missing neighbour, and an empty string when neither the sequence nor the
     * sequence mapped to it in sourceDocuments has an associated document.
     */
    String documentLink(SequenceDocument document) {
        if(document == null) return " - ";

        AnnotatedPluginDocument apd = associatedDocuments.get(document);
        if(apd == null && sourceDocuments.get(document) != null) apd = associatedDocuments.get(sourceDocuments.get(document));
        if(apd == null) return "";

        return anchorHtml(apd.getURN().toString(), document.getName());
    }

    /**
     * The link target is the URN of the original input sequence taken from urnMapping, while the
     * link text is the wrapper's own sequence name. It returns " - " for a missing wrapper or URN,
     * and an empty string when either lookup fails.
     */
    public String wrapperLink(GibsonSequenceWrapper wrapper) {
        if(wrapper == null || wrapper.getUrn() == null) return " - ";

        URN association = urnMapping.get(wrapper.getUrn());

        if(association == null || wrapper.getSequenceDocument() == null) return "";

        return anchorHtml(association.toString(), wrapper.getSequenceDocument().getName());
    }


    public void addSourceDocument(SequenceDocument sourceDocument, SequenceDocument resultingDocument) {
        sourceDocuments.put(sourceDocument, resultingDocument);
    }

    //-------------- serializing methods ----------------------------------------------

    @Override
    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType versionSupportType) {
        // Returns the same major version for every support type.
        return Geneious.MajorVersion.Version6_0;
    }

    @Override
    public Element toXML(Geneious.MajorVersion preferredVersion, ProgressListener progress) {
        return toXML();
    }

    @Override
    public Element toXML() {
        // The creation date is stored as epoch milliseconds in text form. The body stored is the
        // cached html, which holds a value only after buildHtml or fromXML.
        Element rootElement = new Element("XMLSerialisableRootElement");
        rootElement.addContent(new Element(nameTag).setText(title));
        rootElement.addContent(new Element(bodyTag).setText(html));
        rootElement.addContent(new Element(creationDateTag).setText("" + creationDate.getTime()));

        return rootElement;
    }

    @Override
    public void fromXML(Element rootElement) throws XMLSerializationException {
        // A restored report has no fragment or wrapper data; buildHtml shows the stored body
        // because html is no longer null.
        title = rootElement.getChildText(nameTag);
        html = rootElement.getChildText(bodyTag);

        try {
            // Long.parseLong throws NumberFormatException for both missing and non-numeric text;
            // either case is reported as an XMLSerializationException.
            creationDate = new Date(Long.parseLong(rootElement.getChildText(creationDateTag)));
        } catch(NumberFormatException nfe) {
            throw new XMLSerializationException(nfe.getMessage());
        }
    }
}
