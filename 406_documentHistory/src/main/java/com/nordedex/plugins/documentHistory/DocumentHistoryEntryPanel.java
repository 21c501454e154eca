/*
 * Builds a white Swing panel showing one document-history entry, given as a list of fields keyed
 * by field code. The constructor puts the fields in a map and takes the special fields out one at
 * a time. Date and user become a title line with a fading rule. Referenced-document URNs become
 * hyperlinks or plain names. Stored option values are parsed from XML and loaded into the Options
 * of the operation that produced them. That operation is found through a table of moved operation
 * IDs. Hidden codes are then dropped, and every field still in the map is shown as a plain label.
 */
package com.nordedex.plugins.documentHistory;

import com.nordedex.geneious.common.r;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryConstants;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntryField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.U;
import com.nordedex.utilities.ae;
import com.nordedex.utilities.ak;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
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
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * A view of an individual history entry converted to a set of {@link DocumentHistoryEntryField}s.
 */
public class DocumentHistoryEntryPanel extends JPanel {

    /**
     * Title and plain label fonts share a family and size and differ only in weight.
     */
    private static final Font TITLE_FONT = new Font("SansSerif", Font.BOLD, 12);
    private static final Font PLAIN_FONT = new Font("SansSerif", Font.PLAIN, 12);

    /**
     * Creates an individual history entry view for the specified fields.
     *
     * @param fields  The fields for the history entry to display
     * @param showOptions true if options should be build from the entry and displayed, false otherwise
     * @param hideLinks true if document links should be turned to text and options fields shown straight away
     */
    public DocumentHistoryEntryPanel(List<DocumentHistoryEntryField> fields, boolean showOptions, boolean hideLinks) {
        // A later field with the same code replaces an earlier one. Each specially rendered field
        // is removed from this map so the generic loop at the end does not show it a second time.
        final Map<String, DocumentHistoryEntryField> remainingFieldMap = new HashMap<String, DocumentHistoryEntryField>();
        for (DocumentHistoryEntryField field : fields) {
            remainingFieldMap.put(field.getFieldCode(), field);
        }
        setLayout(new BorderLayout());
        setBackground(Color.white);

        JPanel fieldPanel = new JPanel();
        fieldPanel.setLayout(new BoxLayout(fieldPanel, BoxLayout.Y_AXIS));
        fieldPanel.setBackground(Color.white);
        fieldPanel.setAlignmentX(LEFT_ALIGNMENT);
        fieldPanel.setBorder(new EmptyBorder(10, 10, 0, 0));

        DocumentHistoryEntryField dateField = remainingFieldMap.remove("com.nordedex.date");
        StringBuilder titleText = new StringBuilder();
        if (dateField != null) {
            // The raw value is handed to getFormattedDate, so a non-numeric value appears in the
            // title unchanged.
            titleText.append(dateField.getFieldName()).append(" ").append(getFormattedDate(dateField.getFieldValue()));
        }
        DocumentHistoryEntryField userField = remainingFieldMap.remove("com.nordedex.user");
        // The user is appended only when non-blank, giving a title such as "<date field name>
        // <formatted date> by <user>".
        if(userField != null && userField.getFieldValue().trim().length() > 0) {
            titleText.append(" by ").append(userField.getFieldValue());
        }
        final JLabel titleLabel = new JLabel(titleText.toString());
        titleLabel.setFont(TITLE_FONT);
        // The title label is never added to a container. It is sized by hand so titlePanel can
        // paint it directly at its own origin, and the same size becomes the panel's preferred
        // size.
        final Dimension titleLabelPreferredSize = titleLabel.getPreferredSize();
        titleLabel.setSize(titleLabelPreferredSize);

        JPanel titlePanel = new JPanel() {
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);

                titleLabel.paint(g);

                // The end colour is the start colour with alpha 0, so the line fades from opaque
                // at x=10 to transparent at the right edge.
                Color startColour = new Color(50, 84, 128);
                Color endColour = new Color(startColour.getRed(), startColour.getGreen(), startColour.getBlue(), 0);

                ((Graphics2D) g).setPaint(new GradientPaint(10, getHeight()/2, startColour, getWidth(), getHeight()/2, endColour));

                // The rule starts 10 pixels past the title text and runs along the vertical middle
                // of the panel.
                g.drawLine(titleLabelPreferredSize.width + 10, getHeight()/2, getWidth(), getHeight()/2);
            }

            @Override
            public Dimension getPreferredSize() {
                // Only the height matters in BorderLayout.NORTH, where the width is stretched, so
                // the panel is exactly one title line tall.
                return titleLabelPreferredSize;
            }
        };

        titlePanel.setBackground(Color.white);
        add(titlePanel, BorderLayout.NORTH);
        add(fieldPanel, BorderLayout.CENTER);

        DocumentHistoryEntryField descriptionField = remainingFieldMap.remove("description");
        if (descriptionField != null) {
            JLabel fieldLabel = new JLabel(descriptionField.getFieldName() + " " + descriptionField.getFieldValue());
            fieldLabel.setFont(PLAIN_FONT);
            fieldLabel.setHorizontalAlignment(SwingConstants.CENTER);
            fieldLabel.setAlignmentX(LEFT_ALIGNMENT);
            fieldPanel.add(fieldLabel);
        }

        final List<AnnotatedPluginDocument> referencedDocuments = new ArrayList<AnnotatedPluginDocument>();
        StringBuilder labels = new StringBuilder();
        int notFound = 0;
        if (!hideLinks) {
            // With links hidden the text pane stays plain text, so no HTML wrapper is written.
            labels.append("<html>").append(GuiUtilities.getHtmlHead()); //don't use a real html page if we aren't using links
        }
        DocumentHistoryEntryField documentRefsField = remainingFieldMap.remove("com.nordedex.referencedDocuments");
        if (documentRefsField != null && !documentRefsField.getFieldValue().trim().equals("")) {
            List<String> foundURNs = new ArrayList<String>();
            // Each comma-separated item is a URN followed by "@" and a suffix. Cutting at the last
            // "@" keeps only the URN, so "urnText@12345" is looked up as "urnText".
            String[] urnStrings = documentRefsField.getFieldValue().split(",");
            boolean firstAdded = true;
            for (String urnString : urnStrings) {
                urnString = urnString.trim();
                int atIdx = urnString.lastIndexOf("@");
                String withoutTime = urnString.substring(0, atIdx);
                URN urn;
                try {
                    urn = new URN(withoutTime);
                } catch (MalformedURNException e) {
                    //a malformed URN here means the history entry was written incorrectly
                    throw new RuntimeException("Invalid document history deserialised URN in '" + urnString + "'", e);
                }
                AnnotatedPluginDocument referenced = DocumentUtilities.getDocumentByURN(urn);
                // Unresolvable URNs are only counted, and are later summarised as a single phrase.
                if (referenced == null) {
                    notFound++;
                } else {
                    referencedDocuments.add(referenced);
                    foundURNs.add(urnString);

                    String name = referenced.getName();
                    // A document with a blank name is listed by its URN text instead.
                    if (name == null || name.trim().equals("")) {
                        name = urn.toString();
                    }

                    if (!firstAdded) {
                        labels.append(", ");
                    }

                    if (hideLinks) {
                        labels.append(name);
                    } else {
                        // The href carries the full item including its "@" suffix, not the trimmed
                        // URN.
                        labels.append("<a href=\"").append(urnString).append("\">").append(name).append("</a>");
                    }
                    firstAdded = false;

                }
            }
            // With two found and one missing, the text reads "A, B and 1 document that could not
            // be found". With three missing and none found, it reads "3 documents that could not
            // be found".
            if (notFound > 0) {
                if (foundURNs.size() > 0) {
                    labels.append(" and ");
                }
                labels.append(notFound + " document" + (notFound > 1 ? "s " : " ")).append("that could not be found");
            }
            // "Select All" appears only with at least two found documents and links enabled. Its
            // href joins every found item with commas.
            if (foundURNs.size() > 1) {
                if (!hideLinks) {
                    labels.append(". ").append("<a href=\"").append(StringUtilities.join(",", foundURNs)).append("\">").append("Select All").append("</a>").append(". ");
                }
            }
        }
        // Both conditions can only be true if the references field was present, which is why its
        // name can be read below without a null check.
        if (!referencedDocuments.isEmpty() || notFound > 0) {
            JTextPane documentLabel = new GTextPane();
            documentLabel.setEditable(false);
            if (!hideLinks) {
                labels.append("</html>");
                documentLabel.setContentType("text/html");
                documentLabel.addHyperlinkListener(new U("DocumentHistoryEntryPanel"));
            }
            documentLabel.setText(labels.toString());
            JPanel documentsPanel = new JPanel(new BorderLayout());
            documentsPanel.setBackground(Color.white);
            // The field's display name becomes the prefix to the left of the document list.
            JLabel documentRefPrefix = new JLabel(documentRefsField.getFieldName() + ": ");
            documentRefPrefix.setFont(PLAIN_FONT);
            documentsPanel.add(documentRefPrefix, BorderLayout.WEST);
            documentsPanel.add(documentLabel, BorderLayout.CENTER);
            documentsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
            fieldPanel.add(documentsPanel);
        }

        // Both fields are removed even when options are not shown, so they never fall through to
        // the generic labels.
        final DocumentHistoryEntryField optionsField = remainingFieldMap.remove("com.nordedex.optionsValues");
        final DocumentHistoryEntryField operationIdField = remainingFieldMap.remove("com.nordedex.operationUniqueId");

        if (showOptions && optionsField != null && !optionsField.getFieldValue().equals("")) {
            // With links hidden, the options are built and shown immediately. Otherwise parsing
            // waits until the button is clicked.
            if (hideLinks) {
                Element rootElement = buildOptionsValuesElement(optionsField.getFieldValue());
                Options options = getOptions(rootElement, operationIdField.getFieldValue(), referencedDocuments);
                if(options != null) {
                    // The warning label is added whenever ak.a returns true for the rebuilt
                    // options and the stored element.
                    if(ak.a(options, rootElement)) {
                        fieldPanel.add(new JLabel("<html><b>Warning:</b> These options may be different to the ones that were saved</html>"));
                    }
                    ae.a();

                    //noinspection ConstantConditions
                    JPanel optionPanel = options.getPanel();
                    if(optionPanel != null) {
                        optionPanel.setBackground(Color.white);
                        optionPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
                        fieldPanel.add(optionPanel);
                    }
                    //noinspection ConstantConditions
                    JPanel advancedOptionsPanel = options.getAdvancedPanel();
                    if(advancedOptionsPanel != null) {
                        advancedOptionsPanel.setBackground(Color.white);
                        advancedOptionsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
                        fieldPanel.add(advancedOptionsPanel);
                    }
                }
            } else {
                GButton showOptionsButton = new GButton("Show Options");
                showOptionsButton.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent e) {
                        // Each click parses the XML again and builds a fresh Options object. When
                        // getOptions has already shown a dialog and returned null, the click ends
                        // silently.
                        Element rootElement = buildOptionsValuesElement(optionsField.getFieldValue());
                        Options options = getOptions(rootElement, operationIdField.getFieldValue(), referencedDocuments);
                        if(options == null) {
                            return;
                        }
                        ak.a(options, rootElement);
                    }
                });
                showOptionsButton.setAlignmentX(LEFT_ALIGNMENT);
                fieldPanel.add(showOptionsButton);
            }
        }

        //remove fields that shouldn't be shown in history viewer.  These fields can contain internal info
        //not very useful to the user
        for (final String code : (List<String>) DocumentHistoryConstants.HIDDEN_FIELD_CODES) {
            remainingFieldMap.remove(code);
        }

        // The remaining labels appear in HashMap iteration order, which is unspecified.
        for (DocumentHistoryEntryField field : remainingFieldMap.values()) {
            String fieldLabelText = field.getFieldValue();
            // A field with no name is shown as its bare value.
            if(field.getFieldName() != null && field.getFieldName().length() > 0) {
                fieldLabelText = field.getFieldName() + ": " + fieldLabelText;
            }
            JLabel fieldLabel = new JLabel(fieldLabelText);
            fieldLabel.setFont(PLAIN_FONT);
            fieldLabel.setHorizontalAlignment(SwingConstants.CENTER);
            fieldLabel.setAlignmentX(LEFT_ALIGNMENT);
            fieldPanel.add(fieldLabel);
        }
    }

    /**
     * Parse and I/O errors are wrapped in RuntimeException, so they propagate out of the
     * constructor or the button handler.
     */
    private Element buildOptionsValuesElement(String xmlString) {
        SAXBuilder builder = new SAXBuilder();
        //external entities are never needed for stored option values
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        StringReader stringReader = new StringReader(xmlString);
        try {
            Document document = builder.build(stringReader);
            return document.getRootElement();
        } catch (JDOMException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Two-level lookup: an old unique ID maps to a table keyed by the text of the root element's
     * "option" child, and each entry in that table gives the new unique ID. It is filled once by
     * the static initialiser below.
     */
    private static Map<String, Map<String, String>> movedOperations = new HashMap<String, Map<String, String>>();   //map of old uniques Ids to:Map of option values to: new unique Id

    static {
        //this is a special case for moved option plugins.  If you must change an option plugins UNIQUE_ID then it
        //is best to put an entry here to keep old documents working
        Map<String, String> moved = new HashMap<String, String>();
        // For example, an entry stored under Category_Operation_Alignment whose option text is the
        // StructureAlignOperation key resolves to Category_Operation_StructureAlignment.
        moved.put("mauve.plugin.MauveOperation", "Category_Operation_GenomeVsGenomeAlignment");
        moved.put("com.nordedex.plugins.lastz", "Category_Operation_GenomeVsGenomeAlignment");
        moved.put("com.nordedex.plugins.structureAlign.StructureAlignOperation", "Category_Operation_StructureAlignment");
        movedOperations.put("Category_Operation_Alignment", moved);
    }

    /**
     * Returns the stored ID unchanged when it is not in the table or its option text has no
     * mapping. That includes a missing "option" child, whose text is null and so finds no mapping.
     */
    private static String getDocumentOperationUniqueIdBackwardsCompatible(String operationUniqueId, Element rootElement) {
        if(movedOperations.containsKey(operationUniqueId)) {
            String optionValue = rootElement.getChildText("option");
            String newUniqueId = movedOperations.get(operationUniqueId).get(optionValue);
            if(newUniqueId != null) {
                return newUniqueId;
            }
        }
        return operationUniqueId;
    }

    /**
     * Resolves the operation, checks that its signatures accept the referenced documents, asks it
     * for Options and loads the stored values. Each failure returns null after a dialog or a
     * logged error. The dialog reports the stored ID, not the remapped one.
     */
    private Options getOptions(Element rootElement, String operationId, List<AnnotatedPluginDocument> referencedDocuments) {
        String lookupId = getDocumentOperationUniqueIdBackwardsCompatible(operationId, rootElement);
        DocumentOperation operation = PluginUtilities.getDocumentOperation(lookupId);
        if (operation == null) {
            Dialogs.showMessageDialog("Could not find Operation. Have you uninstalled the plugin that produced this document?\n\n" +
                    "Operation Unique ID = " + operationId, "Could not load options", this, Dialogs.DialogIcon.INFORMATION);
            return null;
        }

        boolean signatureMatches = false;
        // Any single matching signature is enough, and the loop keeps checking the rest without
        // stopping.
        for (DocumentSelectionSignature documentSelectionSignature : operation.getSelectionSignatures()) {
            if (documentSelectionSignature.matches(referencedDocuments)) {
                signatureMatches = true;
            }
        }
        if (!signatureMatches) {
            Dialogs.showMessageDialog("Operation Signature does not support these documents. Are some of the input documents missing?",
                    "Could not load options", this, Dialogs.DialogIcon.INFORMATION);
            return null;
        }


        Options options;
        try {
            options = operation.getOptions(referencedDocuments);
        } catch (DocumentOperationException e1) {
            r.a("Error while getting options", e1);
            return null;
        }
        // Values from the stored XML overwrite whatever the operation returned as defaults.
        options.valuesFromXML(rootElement);
        return options;
    }

    /**
     * Treats the value as decimal milliseconds since the epoch. It formats with a 12-hour clock
     * and AM/PM in the default time zone and locale. A non-numeric value prints a stack trace and
     * is returned as is.
     */
    private static String getFormattedDate(String code) {
        Date date;
        try {
            date = new Date(Long.parseLong(code));
        } catch(NumberFormatException ex) {
            ex.printStackTrace();
            return code;
        }

        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy h:mm:ss a");
        return formatter.format(date);
    }
}
