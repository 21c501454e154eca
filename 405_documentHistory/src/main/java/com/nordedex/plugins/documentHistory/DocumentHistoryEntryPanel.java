/*
 * Builds a Swing panel showing one document-history entry. The entry's fields go into an
 * insertion-ordered map keyed by field code, and each field the panel renders specially (date,
 * user, description, referenced documents, options values, operation id) is removed as it is used.
 * The fields left over, minus hidden codes, are listed as plain text lines at the end. The title
 * label is painted by hand inside a header panel. Stored options are rebuilt by parsing their XML,
 * remapping the operation id through a compatibility table, and asking the resolved operation for
 * an Options object, either at construction (inline) or when a button is clicked.
 */
package com.nordedex.plugins.documentHistory;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.laf.g;
import com.nordedex.geneious.privateApi.Pair;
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
import com.nordedex.geneious.publicapi.documents.UrnWithRevisionNumber;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.FontUtilities;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.ba;
import com.nordedex.utilities.z;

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

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

/**
 * Panel that represents a single History entry
 *
 */
public class DocumentHistoryEntryPanel extends GPanel {

    /**
     * Both fonts are shared by every panel: the title uses the bold one, and the description,
     * references label and leftover fields use the plain one.
     */
    private static final Font TITLE_FONT = FontUtilities.a(g.l(), Font.BOLD, 12);
    private static final Font PLAIN_FONT = FontUtilities.a(g.l(), Font.PLAIN, 12);

    /**
     * displayOptions decides whether options are offered at all, and displayOptionsInline picks
     * between inline option panels with plain document names, or a button with HTML links. In
     * referencedDocs, a pair whose document is null counts as a missing reference.
     */
    public DocumentHistoryEntryPanel(final DocumentHistoryEntry entry, boolean displayOptions, boolean displayOptionsInline, List<Pair<UrnWithRevisionNumber, AnnotatedPluginDocument>> referencedDocs) {
        // The LinkedHashMap keeps the entry's field order, so leftover fields are listed in their
        // original order. If two fields share a code, the later one replaces the earlier.
        Map<String, DocumentHistoryEntryField> remainingFields = new LinkedHashMap<String, DocumentHistoryEntryField>();

        for(DocumentHistoryEntryField field : entry.getFields()) {
            remainingFields.put(field.getFieldCode(), field);
        }

        final GLabel titleLabel;

        setLayout(new BorderLayout());

        JPanel infoPanel = new GPanel();
        infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
        infoPanel.setAlignmentX(LEFT_ALIGNMENT);
        infoPanel.setBorder(new EmptyBorder(10, 10, 0, 0));

        //Date and time
        DocumentHistoryEntryField dateField = remainingFields.remove("com.nordedex.date");
        StringBuilder title = new StringBuilder();
        // The date value is passed through getFormattedDate, which expects epoch milliseconds and
        // falls back to the raw string.
        if(dateField != null) {
            title.append(dateField.getFieldName()).append(" ").append(getFormattedDate(dateField.getFieldValue()));
        }

        //user
        DocumentHistoryEntryField usernameField = remainingFields.remove("com.nordedex.user");
        // A blank or whitespace-only user name is skipped, so the title never ends with a bare "
        // by ".
        if(usernameField != null && usernameField.getFieldValue().trim().length() > 0) {
            title.append(" by ").append(usernameField.getFieldValue());
        }

        // The label is never added to a container. It is sized to its preferred size so the header
        // panel below can paint it directly at the origin.
        titleLabel = new GLabel(title.toString());
        titleLabel.setFont(TITLE_FONT);
        final Dimension prefferedSize = titleLabel.getPreferredSize();
        titleLabel.setSize(prefferedSize);


        // The header paints the title, then a horizontal line at half height from 10 pixels right
        // of the label to the panel's right edge. The line fades from the hyperlink colour to the
        // same colour with zero alpha. For example, a 120-pixel label starts the line at x=130.
        add(new GPanel(){
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                titleLabel.paint(g);

                Color c = UI.General.getTextHyperlinkColor();
                Color c2 = new Color(c.getRed(), c.getGreen(), c.getBlue(), 0);

                ((Graphics2D)g).setPaint(new GradientPaint(10, getHeight()/2, c, getWidth(), getHeight()/2, c2));
                g.drawLine(prefferedSize.width+10, getHeight()/2, getWidth(), getHeight()/2);
            }

            @Override
            public Dimension getPreferredSize() {
                // Reporting the label's size makes the header exactly as tall as the title.
                return prefferedSize;
            }
        }, BorderLayout.NORTH);

        add(infoPanel, BorderLayout.CENTER);

        //Description
        DocumentHistoryEntryField descriptionField = remainingFields.remove("description");
        if(descriptionField != null) {
            JTextField descriptionText = new GTextField(descriptionField.getFieldName() + " " + descriptionField.getFieldValue());
            descriptionText.setEditable(false);
            descriptionText.setBorder(new EmptyBorder(0, 0, 0, 0));
            descriptionText.setOpaque(false);
            descriptionText.setFont(PLAIN_FONT);
            descriptionText.setAlignmentX(LEFT_ALIGNMENT);
            infoPanel.add(descriptionText);
        }

        //Referenced documents
        final List<AnnotatedPluginDocument> references = new ArrayList<AnnotatedPluginDocument>();
        final StringBuilder text = new StringBuilder();
        int missingRefs = 0;
        // The HTML wrapper is used only in link mode. Inline mode puts plain text in the pane.
        if(!displayOptionsInline) {
            text.append("<html>").append(GuiUtilities.getHtmlHead());
        }
        DocumentHistoryEntryField referencedDocuments = remainingFields.remove("com.nordedex.referencedDocuments");
        if( referencedDocs != null && !referencedDocs.isEmpty()) {

            List<String> urnStrings = new ArrayList<String>();
            boolean first = true;
            for (Pair<UrnWithRevisionNumber, AnnotatedPluginDocument> pair : referencedDocs) {
                UrnWithRevisionNumber urn = pair.getItemA();
                AnnotatedPluginDocument doc = pair.getItemB();
                // Unresolved references are only counted here. They are summarised after the loop
                // instead of being listed.
                if(doc == null) {
                    missingRefs++;
                } else {
                    assert doc.getURN().equals(urn.getUrn());

                    references.add(doc);
                    String urnString = urn.toString();
                    urnStrings.add(urnString);
                    String name = doc.getName();
                    // A null or blank document name falls back to the URN string, so every link
                    // has visible text.
                    if(name == null || name.trim().equals("")) {
                        name = urn.getUrn().toString();
                    }
                    if(!first) {
                        text.append(", ");
                    }
                    if(displayOptionsInline) {
                        text.append(name);
                    } else {
                        // The href is the URN-with-revision string, which is handed to the
                        // hyperlink listener added below when clicked.
                        text.append("<a href=\"").append(urnString).append("\">").append(name).append("</a>");
                    }
                    first = false;
                }
            }
            // Two found documents and one missing give "A, B and 1 document that could not be
            // found". Three missing and none found give "3 documents that could not be found".
            if(missingRefs > 0) {
                if(urnStrings.size() > 0) {
                    text.append(" and ");
                }
                text.append(missingRefs + " document" + (missingRefs > 1 ? "s " : " ")).
                        append("that could not be found");
            }
            // "Select All" appears only when at least two documents resolved and links are shown.
            // Its href joins every URN string with commas, e.g. "u1,u2".
            int aligned = urnStrings.size();
            if(aligned > 1 && !displayOptionsInline) {
                String select = StringUtilities.join(",", urnStrings);
                text.append(". ").append("<a href=\"").append(select).append("\">").append("Select All").append("</a>").append(". ");
            }
        }

        // The references row is added only when there is something to say, either found or missing
        // documents.
        if(!references.isEmpty() || missingRefs > 0) {
            JTextPane refField = new GTextPane();
            refField.setEditable(false);
            if(!displayOptionsInline) {
                text.append("</html>");
                refField.setContentType("text/html");
                refField.addHyperlinkListener(new z("DocumentHistoryEntryPanel"));

            }
            // The text is complete before this runnable is created, so whether it runs now or
            // later on the event thread it sets the final string.
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    refField.setText(text.toString());
                }
            });

            JPanel referencesPanel = new GPanel(new BorderLayout());

            JLabel label = new GLabel(referencedDocuments.getFieldName() + ": ");
            label.setFont(PLAIN_FONT);
            referencesPanel.add(label, BorderLayout.WEST);
            referencesPanel.add(refField, BorderLayout.CENTER);
            referencesPanel.setAlignmentX(LEFT_ALIGNMENT);

            infoPanel.add(referencesPanel);
        }

        //Options
        final DocumentHistoryEntryField optionsField = remainingFields.remove("com.nordedex.optionsValues");
        final DocumentHistoryEntryField operationField = remainingFields.remove("com.nordedex.operationUniqueId");
        // Options need displayOptions, a present options field and non-empty XML.
        if(displayOptions && optionsField != null && !optionsField.getFieldValue().equals("")) {

            if(displayOptionsInline) {
                // Inline mode parses and rebuilds the options while the panel is constructed. If
                // getOptions shows a dialog and returns null, nothing is added.
                Element optionsValues = buildOptionsValuesElement(optionsField.getFieldValue());
                Options options = getOptions(optionsValues, operationField.getFieldValue(), references);
                if(options != null) {

                    if(ba.b(options, optionsValues)) { //need to warn that displayed options may be different than used
                        infoPanel.add(new GLabel("<html><b>Warning:</b> These options may be different to the ones that were saved</html>"));
                    }

                    Utils.j();
                    JPanel p = options.getPanel();
                    // Either panel may be null, and only non-null panels are added.
                    if(p != null) {
                        p.setAlignmentX(LEFT_ALIGNMENT);
                        infoPanel.add(p);
                    }
                    p = options.getAdvancedPanel();
                    if(p != null) {
                        p.setAlignmentX(LEFT_ALIGNMENT);
                        infoPanel.add(p);
                    }
                }
            } else {
                // Button mode defers parsing and operation lookup until the click. Malformed XML
                // then surfaces as a RuntimeException from buildOptionsValuesElement inside the
                // listener.
                GButton operationFieldsButton = new GButton("Show Options");
                operationFieldsButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        Element optionsValues = buildOptionsValuesElement(optionsField.getFieldValue());
                        Options options = getOptions(optionsValues, operationField.getFieldValue(), references);
                        if(options == null) {
                            return;
                        }

                        ba.a(options, optionsValues);
                    }
                });

                operationFieldsButton.setAlignmentX(LEFT_ALIGNMENT);
                infoPanel.add(operationFieldsButton);
            }
        }

        //Put the remaining fields in as-is
        for (String hiddenField : DocumentHistoryConstants.HIDDEN_FIELD_CODES) {
            // Hidden codes are dropped so they never reach the generic list below.
            remainingFields.remove(hiddenField);
        }

        final List<String> lines = new ArrayList<String>(remainingFields.size());
        for (DocumentHistoryEntryField field : remainingFields.values()) {
            String fieldValue = field.getFieldValue();
            // A non-empty field name is prefixed as "Name: value". A null or empty name shows the
            // value alone.
            if (field.getFieldName() != null && field.getFieldName().length() > 0) {
                fieldValue = field.getFieldName() + ": " + fieldValue;
            }
            lines.add(fieldValue);
        }
        final JEditorPane others = new GEditorPane();
        others.setFont(PLAIN_FONT);
        others.setEditable(false);
        // Each leftover field gets one line, joined with newlines. The pane is empty when no
        // fields remain.
        others.setText(String.join("\n", lines));
        others.setAlignmentX(LEFT_ALIGNMENT);
        others.setBackground(UI.General.getPanelLightColor());

        infoPanel.add(others);
    }

    /**
     * Parses the stored options XML string and returns its root element. JDOM or IO failures are
     * rethrown unchecked, so callers get either an element or an exception, never null.
     */
    private Element buildOptionsValuesElement(String fieldValue) {
        SAXBuilder builder = new SAXBuilder();
        // Never resolve external entities
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

        // Reading from a StringReader keeps parsing entirely in memory.
        StringReader reader = new StringReader(fieldValue);
        try {
            Document optionValueDocument = builder.build(reader);
            Element root = optionValueDocument.getRootElement();
            return root;
        } catch (JDOMException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps an old operation id to a second map, from the text of the first "option" child in the
     * stored values to the replacement operation id.
     */
    private static Map<String,Map<String, String>> movedOperations = new HashMap<String, Map<String, String>>();
    static
    {
        HashMap<String, String> specificMap = new HashMap<String, String>();
        specificMap.put("mauve.plugin.MauveOperation", "Category_Operation_GenomeVsGenomeAlignment");
        specificMap.put("com.nordedex.plugins.lastz", "Category_Operation_GenomeVsGenomeAlignment");
        specificMap.put("com.nordedex.plugins.structureAlign.StructureAlignOperation", "Category_Operation_StructureAlignment");
        // Only "Category_Operation_Alignment" has remappings, and only three option values are
        // redirected.
        movedOperations.put("Category_Operation_Alignment", specificMap);
    }

    /**
     * For example, id "Category_Operation_Alignment" whose first option child reads
     * "com.nordedex.plugins.lastz" becomes "Category_Operation_GenomeVsGenomeAlignment". Any other
     * id, option text or missing child (getChildText gives null, and the lookup then misses)
     * returns the id unchanged.
     */
    private static String getDocumentOperationUniqueIdBackwardsCompatible(String originalOperationUniqueId, Element optionsValues) {
        String currentOperationId = originalOperationUniqueId;
        if(movedOperations.containsKey(originalOperationUniqueId)) {
            Map<String, String> movedOperationListProposal = movedOperations.get(originalOperationUniqueId);
            String optionClass = optionsValues.getChildText("option");
            String operationToTry = movedOperationListProposal.get(optionClass);
            if(operationToTry != null) {
                currentOperationId = operationToTry;
            }
        }
        return currentOperationId;
    }

    /**
     * Resolves the possibly remapped operation, requires one of its selection signatures to match
     * the referenced documents, then builds the Options. A missing operation, a signature mismatch
     * or a DocumentOperationException each yields null. The first two show an information dialog,
     * and the dialog reports the stored id rather than the remapped one.
     */
    private Options getOptions(Element optionValues, String operationUniqueId, List<AnnotatedPluginDocument> documents) {
        DocumentOperation operation = PluginUtilities.getDocumentOperation(getDocumentOperationUniqueIdBackwardsCompatible(operationUniqueId, optionValues));
        if(operation == null) {
            Dialogs.showMessageDialog("<html><b>Could not find operation.</b><br><br>The plugin that produced this document " +
                    "may not be installed.<br><br>Operation Unique ID = " + operationUniqueId + "</html>", "Could not load options", this, Dialogs.DialogIcon.INFORMATION);
            return null;
        }

        //See if the document operation is compatible with the input documents
        boolean signatureFound = false;
        // The loop does not stop early. A single matching signature is enough.
        for(DocumentSelectionSignature sig : operation.getSelectionSignatures()) {
            if(sig.matches(documents)) {
                signatureFound = true;
            }
        }

        if(!signatureFound) {
            Dialogs.showMessageDialog("<html><b>The available input documents are not supported by the " +
                    "operation.</b><br><br>Some of the input documents used to run the operation may be missing.</html>",
                    "Could not load options", this, Dialogs.DialogIcon.INFORMATION);
            return null;
        }

        try {
            // Operations that read XML directly get the values at creation. Otherwise default
            // options are created and then overwritten from the XML.
            if(operation.supportsGetOptionsFromXml()) {
                return operation.getOptions(optionValues, documents, null);
            } else {
                Options options = operation.getOptions(documents);
                options.valuesFromXML(optionValues);
                return options;
            }
        } catch (DocumentOperationException e) {
            ErrorUtilities.a("Error while getting options", e);
            return null;
        }

    }

    /**
     * Non-numeric input prints a stack trace and returns the input unchanged. Numeric input is
     * treated as epoch milliseconds and formatted as day, short month name, four-digit year and
     * 12-hour time with AM/PM, using the default locale and time zone.
     */
    private static String getFormattedDate(String dateAsString){
        Date date;
        try{
            date = new Date(Long.parseLong(dateAsString));
        }catch(NumberFormatException e){
            e.printStackTrace();
            return dateAsString;
        }
        return new SimpleDateFormat("dd MMM yyyy h:mm:ss a").format(date);
    }
}
