/*
 * Builds the white Swing panel for one document-history entry: a bold title with the entry's date
 * and user and a fading rule, then the description, the referenced documents, the recorded
 * operation options, and any other fields as plain text. The constructor removes each known field
 * from a map keyed by field code as it renders it, so the final text block shows only fields that
 * no earlier section used. When printing, links become plain names and options panels are built
 * and embedded at once; on screen, options are rebuilt only when the Show Options button is
 * pressed. Options are rebuilt by parsing the stored XML, resolving the operation through a table
 * of moved IDs, and loading the saved values into that operation's fresh options.
 */
package com.nordedex.plugins.documentHistory;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GEditorPane;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryConstants;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntry;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntryField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.UrnWithRevisionNumber;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.be;
import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class DocumentHistoryEntryPanel extends GPanel{
        /**
         * Both fonts are computed once, when the class is loaded, and shared by every panel.
         */
        private final static Font TITLE_FONT = new Font("SansSerif", Font.BOLD, GuiUtilities.getScaledValue(12));
        private final static Font PLAIN_FONT = new Font("SansSerif", Font.PLAIN, GuiUtilities.getScaledValue(12));

        /**
         * showOptions controls whether the recorded operation options appear at all; printing
         * switches to plain-text names instead of HTML links and builds the options panels
         * immediately instead of behind a button.
         */
        public DocumentHistoryEntryPanel(DocumentHistoryEntry historyEntry, boolean showOptions, boolean printing){
            // A LinkedHashMap keeps the entry's field order for the leftover-fields text; if two
            // fields share a code, the later one replaces the earlier value but keeps the earlier
            // position.
            Map<String, DocumentHistoryEntryField> fields = new LinkedHashMap<String, DocumentHistoryEntryField>();
            for (DocumentHistoryEntryField field : historyEntry.getFields()) {
                fields.put(field.getFieldCode(), field);
            }

            setLayout(new BorderLayout());
            setBackground(Color.white);

            GPanel subPanel = new GPanel();

            subPanel.setLayout(new BoxLayout(subPanel, BoxLayout.Y_AXIS));
            subPanel.setBackground(Color.white);
            subPanel.setAlignmentX(LEFT_ALIGNMENT);
            // Indents the body 10 pixels from the top and left so it sits under the title.
            subPanel.setBorder(new EmptyBorder(10, 10, 0, 0));

            //date and user fields
            DocumentHistoryEntryField dateField = fields.remove("com.nordedex.date");
            // The title is the date field's name, a space and the formatted timestamp, followed by
            // " by " and the user only when the user value is not blank; with a user but no date
            // field the text begins with " by ".
            StringBuilder dateAndUser = new StringBuilder();
            if (dateField != null) {
                dateAndUser.append(dateField.getFieldName()).append(" ").append(
                        getFormattedDate(dateField.getFieldValue()));
            }
            // Like the date field, the user field is removed from the map so it is not listed
            // again among the remaining fields at the end.
            DocumentHistoryEntryField userField = fields.remove("com.nordedex.user");
            if (userField != null && userField.getFieldValue().trim().length() > 0) {
                dateAndUser.append(" by ").append(userField.getFieldValue());
            }

            JLabel titleLabel = new GLabel(dateAndUser.toString());
            titleLabel.setFont(TITLE_FONT);
            final Dimension titleLabelPreferredSize = titleLabel.getPreferredSize();
            // The label is never added to a container, so it is given its preferred size by hand;
            // without this it would stay zero-sized and paint nothing inside titlePanel.
            titleLabel.setSize(titleLabelPreferredSize);

            // Paints the label directly, then a line at mid-height from 10 pixels past the label's
            // width to the right edge, shaded by a gradient that starts opaque at x = 10 and
            // reaches alpha 0 at the right edge.
            GPanel titlePanel = new GPanel() {
                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    titleLabel.paint(g);
                    Color lightGrey = new Color(50, 84, 128);
                    Color transparentColour = new Color(lightGrey.getRed(), lightGrey.getGreen(), lightGrey.getBlue(), 0);
                    GradientPaint gradientPaint = new GradientPaint(10, getHeight() / 2, lightGrey, getWidth(), getHeight()/2, transparentColour);
                    Graphics2D g2 = (Graphics2D) g;
                    g2.setPaint(gradientPaint);
                    g.drawLine(titleLabelPreferredSize.width + 10, getHeight()/ 2, getWidth(), getHeight() / 2);
                }

                // Reports the label's size so the title row is exactly as tall as the label; the
                // line's length comes from whatever width BorderLayout gives the panel.
                public Dimension getPreferredSize() {
                    return titleLabelPreferredSize;
                }
            };
            titlePanel.setBackground(Color.white);

            add(titlePanel, BorderLayout.NORTH);
            add(subPanel, BorderLayout.CENTER);

            //description field
            DocumentHistoryEntryField descriptionField = fields.remove("description");
            // A read-only, borderless, transparent text field lets the description be selected
            // while looking like a label.
            if (descriptionField != null){
                JTextField temp = new GTextField(descriptionField.getFieldName()+" "+descriptionField.getFieldValue());
                temp.setEditable(false);
                temp.setBorder(new EmptyBorder(0,0,0,0));
                temp.setOpaque(false);
                temp.setFont(PLAIN_FONT);
                temp.setAlignmentX(LEFT_ALIGNMENT);
                subPanel.add(temp);
            }

            //referenced documents field
            List<AnnotatedPluginDocument> referencedDocs = new ArrayList<AnnotatedPluginDocument>();
            StringBuilder referencedDocsString = new StringBuilder();
            int invalidDocs = 0;

            // On screen the list is HTML so each name can be a hyperlink; when printing it stays
            // plain text, and the closing tag is added only if the pane is created.
            if (!printing){
                referencedDocsString.append("<html>").append(GuiUtilities.getHtmlHead());
            }

            List<UrnWithRevisionNumber> urnAndRevisionNumbers = historyEntry.getReferencedAnnotatedDocumentsUrnAndRevisionNumbers();
            DocumentHistoryEntryField referencedDocumentsField = fields.remove("com.nordedex.referencedDocuments");
            if (!urnAndRevisionNumbers.isEmpty()) {
                List<String> referencedDocsList = new ArrayList<String>();
                boolean first = true;
                // Example: three URNs where two resolve to documents A and B and one does not give
                // "A, B and 1 document that could not be found", followed on screen by a Select
                // All link whose target is both references joined by commas.
                for(UrnWithRevisionNumber urnAndRevisionNumber: urnAndRevisionNumbers){
                    URN urn = urnAndRevisionNumber.getUrn();
                    AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(urn);
                    // Unresolvable URNs are only counted; they get no link and are not passed on
                    // to the options.
                    if (doc == null){
                        invalidDocs++;
                        continue;
                    }
                    referencedDocs.add(doc);
                    // The link target is the URN-with-revision string, which is also what the
                    // Select All link joins.
                    String docRefString = urnAndRevisionNumber.toString();
                    referencedDocsList.add(docRefString);
                    String name = doc.getName();
                    // Documents with a null or blank name fall back to showing their URN.
                    if (name == null || name.trim().equals("")){
                        name = urn.toString();					
                    }
                    // first flips only after a document is actually written, so skipped URNs never
                    // cause a leading comma.
                    if(!first){
                        referencedDocsString.append(", ");
                    }
                    if (printing) {
                        referencedDocsString.append(name);
                    }
                    else referencedDocsString.append("<a href=\"").append(docRefString).append("\">").append(name).append("</a>");

                    first = false;
                }

                // "document" gets an "s" only when more than one is missing; " and " is inserted
                // only if at least one name was already written.
                if (invalidDocs > 0){
                    if (referencedDocsList.size() > 0){
                        referencedDocsString.append(" and ");
                    }
                    referencedDocsString.append((invalidDocs + " document" + (invalidDocs > 1 ? "s " : " ")))
                            .append("that could not be found");
                }
                // Select All is offered only for two or more found documents, and never when
                // printing.
                if (referencedDocsList.size() > 1){
                    if(!printing) referencedDocsString.append(". ").append("<a href=\"").append(StringUtilities.join(",", referencedDocsList)).append("\">").append("Select All").append("</a>").append(". ");
                }
            }

            // The pane is created only if there is something to show, whether found or missing
            // documents.
            if (!referencedDocs.isEmpty() || invalidDocs > 0){
                final JTextPane temp = new GTextPane();
                temp.setEditable(false);
                if (!printing) {
                    referencedDocsString.append("</html>");
                    temp.setContentType("text/html");
                    temp.addHyperlinkListener(new DefaultHyperlinkListener());
                }
                // The finished string is set through ThreadUtilities.invokeNowOrLater because this
                // constructor is also called from DocumentHistoryLoadThread, off the event thread.
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        temp.setText(referencedDocsString.toString());
                    }
                });
                GPanel panel = new GPanel(new BorderLayout());
                panel.setBackground(Color.white);

                // The label text is the referenced-documents field's name followed by a colon.
                JLabel label = new GLabel(referencedDocumentsField.getFieldName()+": ");
                label.setFont(PLAIN_FONT);
                panel.add(label, BorderLayout.WEST);
                panel.add(temp, BorderLayout.CENTER);
                panel.setAlignmentX(LEFT_ALIGNMENT);
                subPanel.add(panel);
            }

            //options values field
            final DocumentHistoryEntryField optionsValuesField = fields.remove("com.nordedex.optionsValues");
            // Both fields are removed whether or not options are shown, so they never reach the
            // leftover-fields text.
            final DocumentHistoryEntryField operationIdField = fields.remove("com.nordedex.operationUniqueId");
            // Options are offered only when the caller asked for them and a non-empty options XML
            // was recorded.
            if (showOptions && optionsValuesField != null && !optionsValuesField.getFieldValue().equals("")){
                // When printing there is no button to press, so the options are parsed and their
                // panels built straight away under the entry; if getOptions returns null after
                // showing its dialog, nothing is added.
                if(printing){
                    Element optionsValues = buildOptionsValuesElement(optionsValuesField.getFieldValue());
                    Options options = getOptions(optionsValues, operationIdField.getFieldValue(), referencedDocs);
                    if(options != null){
                        boolean shouldDisplayWarning = be
                                .b(options, optionsValues);
                        if(shouldDisplayWarning){
                            subPanel.add(new GLabel("<html><b>Warning:</b> These options may be different to the ones that were saved</html>"));
                        }

                        Utils.i();
                        // The main and advanced panels are each added only when the options supply
                        // one, whitened and left-aligned to match the rest of the entry.
                        JPanel panel = options.getPanel();
                        if(panel != null){
                            panel.setBackground(Color.white);
                            panel.setAlignmentX(LEFT_ALIGNMENT);
                            subPanel.add(panel);
                        }
                        JPanel advancedPanel = options.getAdvancedPanel();
                        if(advancedPanel != null){
                            advancedPanel.setBackground(Color.white);
                            advancedPanel.setAlignmentX(LEFT_ALIGNMENT);
                            subPanel.add(advancedPanel);
                        }
                    }
                }
                else{
                    // On screen, parsing and building the options wait until the button is pressed
                    // and are repeated on each press; a null result means a dialog was already
                    // shown.
                    GButton button = new GButton("Show Options");
                    button.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent event) {
                            Element optionsValues = buildOptionsValuesElement(optionsValuesField.getFieldValue());
                            Options options = getOptions(optionsValues, operationIdField.getFieldValue(), referencedDocs);
                            if(options == null){
                                return;
                            }
                            be.a(options, optionsValues);
                        }
                    });
                    button.setAlignmentX(LEFT_ALIGNMENT);
                    subPanel.add(button);
                }
            }

            // Hidden field codes are dropped, so each field still in the map is shown on its own
            // line, as "Tool: x" for a field named Tool with value x, or just "x" when the name is
            // null or empty.
            for (String hiddenFieldCode : DocumentHistoryConstants.HIDDEN_FIELD_CODES) {
                fields.remove(hiddenFieldCode);
            }
            List<String> fieldStrings = new ArrayList<String>(fields.size());
            for (DocumentHistoryEntryField remainingField : fields.values()) {
                String valueToShow = remainingField.getFieldValue();
                if(remainingField.getFieldName() != null && remainingField.getFieldName().length() > 0){
                    valueToShow = remainingField.getFieldName()+": "+valueToShow;
                }
                fieldStrings.add(valueToShow);
            }

            // The editor pane is added even when no fields remain, in which case its text is
            // empty.
            JEditorPane description = new GEditorPane();
            description.setFont(PLAIN_FONT);
            description.setEditable(false);

            description.setText(String.join("\n", fieldStrings));
            description.setAlignmentX(LEFT_ALIGNMENT);
            subPanel.add(description);


        }

    /**
     * Parses the stored options XML and returns its root element; a parse or read failure is
     * rethrown unchecked, so a malformed value fails the button press or the print instead of
     * returning null.
     */
    private Element buildOptionsValuesElement(String optionsValuesFieldValue) {
        SAXBuilder builder = new SAXBuilder();
            // the options XML is read from the document, so external entities are not resolved
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            StringReader reader = new StringReader(optionsValuesFieldValue);
            try {
                return builder.build(reader).getRootElement();
            } catch (JDOMException e) {
                throw new RuntimeException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
    }

    /**
     * Maps an old operation unique ID to a map from the value of the options' "option" child element
     * to the operation unique ID to use instead.
     */
        private static Map<String, Map<String, String>> movedOperations = new HashMap<String, Map<String, String>>();

        static {
            // Example: a stored ID of Category_Operation_Alignment whose option child reads
            // com.nordedex.plugins.lastz resolves to Category_Operation_GenomeVsGenomeAlignment.
            Map<String,String> previousIdToOption = new HashMap<String, String>();

            previousIdToOption.put("mauve.plugin.MauveOperation", "Category_Operation_GenomeVsGenomeAlignment");
            previousIdToOption.put("com.nordedex.plugins.lastz", "Category_Operation_GenomeVsGenomeAlignment");
            previousIdToOption.put("com.nordedex.plugins.structureAlign.StructureAlignOperation", "Category_Operation_StructureAlignment");

            //key is the operation unique ID stored in the history entry
            movedOperations.put("Category_Operation_Alignment", previousIdToOption);
        }
        /**
         * Returns the replacement ID only when the stored ID is in movedOperations and the option
         * child's text has an entry; otherwise, including when the child is missing and
         * getChildText gives null, the stored ID is returned unchanged.
         */
        private static String getDocumentOperationUniqueIdBackwardsCompatible(String currentOperationUniqueId, Element optionsValues) {
            if(movedOperations.containsKey(currentOperationUniqueId)){
                Map<String, String> optionToOperation = movedOperations.get(currentOperationUniqueId);
                String operation = optionToOperation.get(optionsValues.getChildText("option"));
                if(operation != null){
                    return operation;
                }
            }
            return currentOperationUniqueId;
        }

        /**
         * Resolves the operation, checks the found documents against its selection signatures,
         * asks it for fresh options for those documents, then overwrites their values from the
         * saved XML; each failure shows a dialog or reports the error and returns null, so callers
         * need only a null check.
         */
        private Options getOptions(Element optionsValues, String uniqueId, List<AnnotatedPluginDocument> referencedDocs) {
            DocumentOperation operation =
                    PluginUtilities.getDocumentOperation(getDocumentOperationUniqueIdBackwardsCompatible(uniqueId, optionsValues));

            if(operation == null){
                // The dialog shows the stored ID, not the remapped one.
                Dialogs.showMessageDialog("<html><b>Could not find operation.</b><br><br>" +
                        "The plugin that produced this document may not be installed.<br><br>" +
                        "Operation Unique ID = " + uniqueId + "</html>",
                        "Could not load options", this, Dialogs.DialogIcon.INFORMATION);

                return null;
            }
            boolean unsupported = false;
            // The flag ends up true if any signature matches the found documents; the dialog below
            // appears only when none match.
            for (DocumentSelectionSignature signature : operation.getSelectionSignatures()) {
                if(signature.matches(referencedDocs)){
                    unsupported = true;
                }
            }

            if(!unsupported){
                Dialogs.showMessageDialog("<html><b>The available input documents are not supported by the operation.</b><br><br>" +
                        "Some of the input documents used to run the operation may be missing.</html>",
                        "Could not load options", this, Dialogs.DialogIcon.INFORMATION);

                return null;
            }

            Options options;
            try {
                options = operation.getOptions(referencedDocs);
            } catch (DocumentOperationException e) {
                ErrorUtilities.a("Error while getting options", e);
                return null;
            }
            // Fresh options start from what the operation gives for these inputs; loading the
            // saved XML afterwards restores the recorded values.
            options.valuesFromXML(optionsValues);
            return options;
        }

        /**
         * Reads the value as milliseconds since the epoch and formats it as day, short month, year
         * and 12-hour time in the default locale and time zone; a value that is not a whole number
         * has its stack trace printed and is returned unchanged.
         */
        private static String getFormattedDate(final String value) {
            Date date;

            try {
                long time = Long.parseLong(value);
                date = new Date(time);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return value;
            }

            return new SimpleDateFormat("dd MMM yyyy h:mm:ss a").format(date);
        }
    }
