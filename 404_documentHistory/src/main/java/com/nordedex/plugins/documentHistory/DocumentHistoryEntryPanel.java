/*
 * Builds a Swing panel showing one document history entry. The entry's fields are put in a map
 * keyed by field code. Each section (date and user as a title row, description, referenced
 * documents, stored options) removes the fields it renders. Whatever remains after hidden codes
 * are dropped becomes plain labels. Referenced documents are looked up by URN: found ones are
 * listed by name, as HTML links unless options are inline, and missing ones are counted. Stored
 * option values are parsed from XML, matched to a document operation through the static
 * movedOperations remapping, checked against the referenced documents and loaded into that
 * operation's Options, either embedded or behind a button.
 */
package com.nordedex.plugins.documentHistory;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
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
import com.nordedex.utilities.B;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.bg;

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
import java.util.Collection;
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
import org.xml.sax.InputSource;

/**
 * A JPanel that visually displays a DocumentHistoryEntry
 */
public class DocumentHistoryEntryPanel extends JPanel {

    /**
     * Both fonts are created once for the class at the same scaled size and differ only in weight.
     */
    private static final Font TITLE_FONT = new Font("SansSerif", Font.BOLD, GuiUtilities.getScaledValue(12));
    private static final Font PLAIN_FONT = new Font("SansSerif", Font.PLAIN, GuiUtilities.getScaledValue(12));

    /**
     * showOptionsButton gates any display of stored options; showOptionsInline picks between
     * embedding the options and a "Show Options" button, and also switches referenced documents
     * from HTML links to plain names.
     */
    @SuppressWarnings("unchecked")
    public DocumentHistoryEntryPanel(DocumentHistoryEntry historyEntry, boolean showOptionsButton, boolean showOptionsInline) {
        // If two fields share a field code, the later one replaces the earlier, so only one of
        // them can be displayed.
        Map<String, DocumentHistoryEntryField> fieldMap = new HashMap<String, DocumentHistoryEntryField>();
        List<DocumentHistoryEntryField> fields = historyEntry.getFields();
        for (DocumentHistoryEntryField field : fields) {
            fieldMap.put(field.getFieldCode(), field);
        }

        setLayout(new BorderLayout());
        setBackground(Color.white);

        final JPanel main = new JPanel();
        main.setLayout(new BoxLayout(main, BoxLayout.Y_AXIS));
        main.setBackground(Color.white);
        main.setAlignmentX(LEFT_ALIGNMENT);
        main.setBorder(new EmptyBorder(10, 10, 0, 0));

        //title
        DocumentHistoryEntryField dateField = fieldMap.remove("com.nordedex.date");
        // The title reads "<date field name> <formatted date> by <user>". Either part is left out
        // when its field is absent, and the user part is also left out when its value is blank
        // after trimming, so the title can be empty.
        StringBuilder title = new StringBuilder();
        if(dateField != null) {
            title.append(dateField.getFieldName()).append(" ").append(getFormattedDate(dateField.getFieldValue()));
        }
        DocumentHistoryEntryField userField = fieldMap.remove("com.nordedex.user");
        if(userField != null && userField.getFieldValue().trim().length() > 0) {
            title.append(" by ").append(userField.getFieldValue());
        }
        final JLabel titleLabel = new JLabel(title.toString());
        titleLabel.setFont(TITLE_FONT);
        // The preferred size is captured once; the title panel reports it as its own preferred
        // size and uses its width to place the rule.
        final Dimension titleLabelPreferredSize = titleLabel.getPreferredSize();
        // The label is never added to a container, so no layout manager sizes it; giving it a size
        // here lets the manual paint call below draw it.
        titleLabel.setSize(titleLabelPreferredSize);

        final JPanel titlePanel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);

                // Paints the detached label straight onto this panel's graphics at its origin.
                titleLabel.paint(g);

                Color startCol = new Color(50,84,128);
                Color endCol = new Color(startCol.getRed(), startCol.getGreen(), startCol.getBlue(), 0);
                ((Graphics2D) g).setPaint(new GradientPaint(10, getHeight()/2, startCol, getWidth(), getHeight()/2, endCol));
                // The rule starts 10 pixels after the title text and runs at half height to the
                // right edge; a title 200 px wide in a 500 px panel gets a line from x=210 to
                // x=500.
                g.drawLine(titleLabelPreferredSize.width + 10, getHeight()/2, getWidth(), getHeight()/2);
            }

            @Override
            public Dimension getPreferredSize() {
                return titleLabelPreferredSize;
            }
        };
        titlePanel.setBackground(Color.white);
        add(titlePanel, BorderLayout.NORTH);

        add(main, BorderLayout.CENTER);

        //description
        DocumentHistoryEntryField descriptionField = fieldMap.remove("description");
        if(descriptionField != null) {
            // Name and value are joined by a space only, with no colon as used for the generic
            // fields below.
            JLabel descriptionLabel = new JLabel(descriptionField.getFieldName() + " " + descriptionField.getFieldValue());
            descriptionLabel.setFont(PLAIN_FONT);
            descriptionLabel.setHorizontalAlignment(SwingConstants.CENTER);
            descriptionLabel.setAlignmentX(LEFT_ALIGNMENT);
            main.add(descriptionLabel);
        }


        //referenced documents
        //note: they may have been deleted so we might not be able to find the urn in the database.  Ignore anything that can't be found.
        final List<AnnotatedPluginDocument> referencedDocuments = new ArrayList<AnnotatedPluginDocument>();
        StringBuilder referencedString = new StringBuilder();
        int numberNotFound = 0;
        // Only link mode builds HTML; inline mode builds plain text, so the pane shows bare names.
        if (!showOptionsInline) {
            referencedString.append("<html>").append(GuiUtilities.getHtmlHead());
        }

        // The URNs come from the entry itself; the referenced-documents field is taken out only
        // for its display name and to keep it out of the generic list.
        List<UrnWithRevisionNumber> referencedDocumentsUrns = historyEntry.getReferencedAnnotatedDocumentsUrnAndRevisionNumbers();
        DocumentHistoryEntryField referencedDocumentsField = fieldMap.remove("com.nordedex.referencedDocuments");
        if(!referencedDocumentsUrns.isEmpty()) {
            List<String> foundUrns = new ArrayList<String>();
            boolean isFirst = true;
            for(UrnWithRevisionNumber urn : referencedDocumentsUrns) {
                URN justUrn = urn.getUrn();
                // Lookup uses the URN without its revision; a null result is counted as not found
                // and skipped.
                AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(justUrn);

                if(doc == null) {
                    numberNotFound++;
                    continue;
                }
                referencedDocuments.add(doc);

                // Link targets use the URN-with-revision string, while the lookup above used only
                // the bare URN.
                String urnString = urn.toString();
                foundUrns.add(urnString);
                String name = doc.getName();
                // Falls back to the bare URN text when the name is null or blank.
                if(name == null || name.trim().equals("")) {
                    name = justUrn.toString();
                }

                if(!isFirst) {
                    referencedString.append(", ");
                }
                isFirst = false;
                if (showOptionsInline) {
                    referencedString.append(name);
                } else {
                    referencedString.append("<a href=\"").append(urnString).append("\">").append(name).append("</a>");
                }
            }
            // For example, two found and one missing gives "A, B and 1 document that could not be
            // found"; three missing and none found gives "3 documents that could not be found".
            if(numberNotFound > 0) {
                if(foundUrns.size() > 0) {
                    referencedString.append(" and ");
                }
                referencedString.append(numberNotFound + " document" + (numberNotFound > 1 ? "s " : " ")).append("that could not be found");
            }

            // "Select All" appears only in link mode with more than one found document; its href
            // is all found URN strings joined by commas.
            if(foundUrns.size() > 1 && !showOptionsInline) {
                referencedString.append(". ").append("<a href=\"").append(StringUtilities.join(",", foundUrns)).append("\">").append("Select All").append("</a>").append(". ");
            }
        }
        // True exactly when the entry referenced at least one URN, so the row also appears when
        // none of them were found.
        if(!referencedDocuments.isEmpty() || numberNotFound > 0) {
            JTextPane referencedPanelTextPane = new GTextPane();
            referencedPanelTextPane.setEditable(false);
            // The closing tag, HTML content type and hyperlink listener are set only in link mode,
            // matching the opening tag added earlier.
            if (!showOptionsInline) {
                referencedString.append("</html>");
                referencedPanelTextPane.setContentType("text/html");
                referencedPanelTextPane.addHyperlinkListener(new B("DocumentHistoryEntryPanel"));
            }
            referencedPanelTextPane.setText(referencedString.toString());

            JPanel referencedPanel = new JPanel(new BorderLayout());
            referencedPanel.setBackground(Color.white);
            JLabel referencesFieldName = new JLabel(referencedDocumentsField.getFieldName() + ": ");
            referencesFieldName.setFont(PLAIN_FONT);
            referencedPanel.add(referencesFieldName, BorderLayout.WEST);
            referencedPanel.add(referencedPanelTextPane, BorderLayout.CENTER);
            referencedPanel.setAlignmentX(LEFT_ALIGNMENT);
            main.add(referencedPanel);
        }


        //options
        DocumentHistoryEntryField optionsValuesField = fieldMap.remove("com.nordedex.optionsValues");
        // Both option fields are removed even when options are not shown, which keeps them out of
        // the generic list.
        DocumentHistoryEntryField operationNameField = fieldMap.remove("com.nordedex.operationUniqueId");
        // Nothing is shown for options when the button flag is off or the stored value is absent
        // or empty.
        if(showOptionsButton && optionsValuesField != null && !optionsValuesField.getFieldValue().equals("")) {
            if (showOptionsInline) {
                // Inline mode parses and builds the options while the panel is constructed, so a
                // parse failure surfaces as a RuntimeException from this constructor.
                Element optionsValuesElement = buildOptionsValuesElement(optionsValuesField.getFieldValue());
                // getOptions returns null after showing a dialog, or after an error when options
                // cannot be obtained; nothing is added then.
                @SuppressWarnings("ConstantConditions") Options options = getOptions(optionsValuesElement, operationNameField.getFieldValue(), referencedDocuments);
                if (options != null) {
                    if(bg.b(options, optionsValuesElement)) {
                        main.add(new JLabel("<html><b>Warning:</b> These options may be different to the ones that were saved</html>"));
                    }

                    Utils.i();
                    // The normal and advanced panels are each added only when non-null, with a
                    // white background and left alignment to match the other rows.
                    JPanel panel = options.getPanel();
                    if(panel != null) {
                        panel.setBackground(Color.white);
                        panel.setAlignmentX(LEFT_ALIGNMENT);
                        main.add(panel);
                    }
                    JPanel advancedPanel = options.getAdvancedPanel();
                    if(advancedPanel != null) {
                        advancedPanel.setBackground(Color.white);
                        advancedPanel.setAlignmentX(LEFT_ALIGNMENT);
                        main.add(advancedPanel);
                    }
                }
            } else {
                GButton showOptions = new GButton("Show Options");
                // In button mode, parsing and option loading are deferred to each click and
                // repeated on every click, using the captured fields.
                showOptions.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        Element optionsValuesElement = buildOptionsValuesElement(optionsValuesField.getFieldValue());
                        Options options = getOptions(optionsValuesElement, operationNameField.getFieldValue(), referencedDocuments);
                        if (options == null) return;

                        bg.a(options, optionsValuesElement);
                    }
                });
                showOptions.setAlignmentX(LEFT_ALIGNMENT);
                main.add(showOptions);
            }
        }

        //everything else
        for(String hiddenField : DocumentHistoryConstants.HIDDEN_FIELD_CODES) {
            fieldMap.remove(hiddenField);
        }
        for(DocumentHistoryEntryField field : fieldMap.values()) {

            String displayValue = field.getFieldValue();
            // Without a field name the bare value is shown; name "Length" and value "120" give
            // "Length: 120".
            if(field.getFieldName() != null && field.getFieldName().length() > 0) {
                displayValue =  field.getFieldName() + ": " + displayValue;
            }
            JLabel fieldLabel = new JLabel(displayValue);
            fieldLabel.setFont(PLAIN_FONT);
            fieldLabel.setHorizontalAlignment(SwingConstants.CENTER);
            fieldLabel.setAlignmentX(LEFT_ALIGNMENT);
            main.add(fieldLabel);
        }
    }

    /**
     * Returns the root element of the stored XML; any parse or read failure is rethrown as an
     * unchecked exception.
     */
    private Element buildOptionsValuesElement(String xml) {
        SAXBuilder builder = new SAXBuilder();
        // external entities and DTDs resolve to nothing
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        StringReader reader = new StringReader(xml);
        Document xmlDoc;
        try {
            xmlDoc = builder.build(reader);
            return xmlDoc.getRootElement();
        } catch (JDOMException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Moved operations with a Map
     * <ul>
     *     <li>Key of the map is the old operation name</li>
     *     <li>Value of the map is another Map
     *     <ul>
     *         <li>The key of this is the name of the operation Element used in the optionValues</li>
     *         <li>the value is the new name to use</li>
     *     </ul></li>
     * </ul>
     */
    private static Map<String, Map<String, String>> movedOperations = new HashMap<String, Map<String, String>>();

    static {
        // Only this one stored operation id is remapped; each option value under it maps to its
        // own replacement id.
        Map<String, String> alignmentMovedOperations = new HashMap<String, String>();
        // Example: stored id "Category_Operation_Alignment" with option
        // "com.nordedex.plugins.lastz" loads "Category_Operation_GenomeVsGenomeAlignment".
        alignmentMovedOperations.put("mauve.plugin.MauveOperation", "Category_Operation_GenomeVsGenomeAlignment");
        alignmentMovedOperations.put("com.nordedex.plugins.lastz", "Category_Operation_GenomeVsGenomeAlignment");
        alignmentMovedOperations.put("com.nordedex.plugins.structureAlign.StructureAlignOperation", "Category_Operation_StructureAlignment");
        movedOperations.put("Category_Operation_Alignment", alignmentMovedOperations);
    }

    /**
     * Checks to see if the value returned form the document history entry has changed since it was stored.
     * @param documentOperationUniqueId The value of the DocumentHistoryConstants#FIELDCODE_OPERATION_CODE field
     * @param optionsValuesElement The options
     * @return The operation unique id to use. If no changes were made then this will be the same as the input.
     */
    @SuppressWarnings({"UnnecessaryLocalVariable", "SameParameterValue"})
    private static String getDocumentOperationUniqueIdBackwardsCompatible(String documentOperationUniqueId, Element optionsValuesElement) {
        // The option is the text of the element's "option" child. The id comes back unchanged when
        // it is not in the table or when that text has no mapping, including when the child is
        // missing and the lookup key is null.
        String newId = documentOperationUniqueId;
        if (movedOperations.containsKey(newId)) {
            Map<String, String> operationNameMapping = movedOperations.get(documentOperationUniqueId);
            String movedId = operationNameMapping.get(optionsValuesElement.getChildText("option"));
            if (movedId != null) {
                newId = movedId;
            }
        }
        return newId;
    }

    /**
     * Gets and configures Options from a document history field.
     * @param optionsValuesElement The values to configure the options with
     * @param documentOperationUniqueId The identifier of the document operation that produced the options.  May have changed since the options were stored
     * @param referencedDocuments The references documents that the operation is supposed to operate on
     * @return The Options configured with the provided values.
     */
    private Options getOptions(Element optionsValuesElement, String documentOperationUniqueId, List<AnnotatedPluginDocument> referencedDocuments) {
        // The operation is looked up by the remapped id, but the failure dialog below reports the
        // id as it was stored.
        @SuppressWarnings("ConstantConditions") DocumentOperation operationInstance = PluginUtilities.getDocumentOperation(getDocumentOperationUniqueIdBackwardsCompatible(documentOperationUniqueId, optionsValuesElement));

        if(operationInstance == null) {
            Dialogs.showMessageDialog("<html><b>Could not find operation.</b><br><br>The plugin that produced this document may not be installed.<br><br>Operation Unique ID = " +
                    documentOperationUniqueId+"</html>", "Could not load options", this, Dialogs.DialogIcon.INFORMATION);
            return null;
        }
        boolean selectionSignatureMatches = false;
        // One matching signature is enough; the loop keeps going but cannot change a true result
        // back to false.
        for(DocumentSelectionSignature signature : operationInstance.getSelectionSignatures()) {
            if (signature.matches(referencedDocuments)) {
                selectionSignatureMatches = true;
            }
        }
        if (!selectionSignatureMatches) {
            Dialogs.showMessageDialog("<html><b>The available input documents are not supported by the operation.</b><br><br>Some of the input documents used to run the operation may be missing.</html>", "Could not load options", this, Dialogs.DialogIcon.INFORMATION);
            return null;
        }
        Options options;
        try {
            // Options are requested for the referenced documents; a DocumentOperationException
            // yields null.
            options = operationInstance.getOptions(referencedDocuments);
        } catch (DocumentOperationException e) {
            ErrorUtilities.a("Error while getting options", e);
            return null;
        }
        // The stored values overwrite the operation's defaults, so the returned Options show what
        // was saved.
        options.valuesFromXML(optionsValuesElement);
        return options;
    }

    
    /**
     * Expects epoch milliseconds as text. A non-numeric value, or null, fails parsing, is printed
     * as a stack trace and is returned unchanged, so the title then shows the raw value.
     */
    private static String getFormattedDate(String date) {
        long millis;
        try {
            millis = Long.parseLong(date);
        } catch(NumberFormatException e) {
            e.printStackTrace();
            return date;
        }
        
        // The pattern gives day, abbreviated month, four-digit year and 12-hour time with seconds
        // and an AM/PM marker, in the default locale and time zone.
        return new SimpleDateFormat("dd MMM yyyy h:mm:ss a").format(new Date(millis)); 
    }
}
