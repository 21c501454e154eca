/*
 * Supplies a display-only entry for the motif search dialog. It is a panel showing the citation
 * for the named tool, next to a button that opens a non-modal help dialog on PROSITE motif syntax.
 * The entry holds no real value: parsing always yields an empty string and setting a value does
 * nothing, so only its component matters to the options that contain it.
 */
package com.nordedex.plugins.emboss.fuzz;

import com.nordedex.geneious.privateApi.emboss.EmbossUtils;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The value type is String and the component is a JPanel. The value is a placeholder that no
 * method here reads back.
 */
class CitationOption extends Options.Option<String, JPanel> {
    private final String applicationName;

    /**
     * The option key is a fixed constant with an empty label and empty default, so the tool name
     * only changes which citation is shown.
     */
    protected CitationOption(String applicationName){
        super("whatIsAPrositeMotif", "", "");
        this.applicationName = applicationName;
    }
    /**
     * Any stored or typed string maps to the empty default, so restoring saved options never
     * changes this entry.
     */
    public String parseValue(String valueString) {
        return ""; //model is not used
    }

    /**
     * Left empty because the panel has no widget that holds a value to update.
     */
    protected void setValueOnPanel(JPanel component, String value) {

    }

    protected JPanel buildPanel() {
        JPanel panel = new JPanel(new FlowLayout());
        // The citation component is built each time a panel is built, from the tool name given at
        // construction.
        panel.add(EmbossUtils.getCitationForTool(applicationName, false));
        panel.add(createHelpButton());
        return panel;
    }

    private JButton createHelpButton() {
        return new JButton(new AbstractAction("What is a PROSITE motif?") {
            @Override
            public void actionPerformed(ActionEvent e) {
                Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "What is a PROSITE motif?");
                // The dialog is non-modal, so the help text can stay open while the user edits
                // motifs in the dialog beneath it.
                dialogOptions.setModal(false);
                Dialogs.showDialog(dialogOptions, getHelpText());
            }
        });
    }

    /**
     * Returns the HTML help body. Its examples trace the rules listed above it, for example SXAR
     * matching the SRAR stretch of MRVISRARSACTWT.
     */
    private String getHelpText() {
        return "<html" +
                "<b>Pattern Specification</b><br>" +
                "<p>" +
                    "PROSITE motifs use the standard IUPAC letter codes.  Normally each character is seperated with a hyphen (-) " +
                    "and the motif ends with a dot (.), however you can leave these out for this motif search operation." +
                    "  ie STP[MV]X{SY} is perfectly valid.</p>" +
                "<ul>" +
                    "<li>[MRV] will match either M, R or V</li>" +
                    "<li>{MRV} will match any character besides M, R or V</li>" +
                    "<li>M(3) means three Ms so will match MMM</li>" +
                    "<li>M(2,4) means two to four Ms so will match MM, MMM or MMMM</li>" +
                    "<li>&lt indicates the motif must occur at the start of the sequence</li>" +
                    "<li>&gt indicates the motif must occur at the end of the sequence</li>" +
                "</ul>" +
                "<br><b>Examples</b>" +
                "<p>RAR would match MRVIS<b>RAR</b>SACTWT</p>" +
                "<p>R{A}R would NOT match MRVISRARSACTWT</p>" +
                "<p>SXAR would match MRVI<b>SRAR</b>SACTWT</p>" +
                "<p>[MA]R[VS] would match <b?MRV</b>ISR<b>ARS</b>ACTWT</p>" +
                "<p>&lt;MRV would match <b>MRV</b>ISRARSACTWT</p>" +
                "<p>RVI would match M<b>RVI</b>SRARSACTWT</p>" +
                "<p>&lt;RVI would NOT match MRVISRARSACTWT</p>" +
                "</html>";
    }

    /**
     * The framework hooks below delegate to buildPanel, setValueOnPanel and parseValue, so the
     * behaviour lives in those helpers.
     */
    @Override
    protected JPanel createComponent() {
        return buildPanel();
    }

    @Override
    protected void setValueOnComponent(JPanel component, String value) {
        setValueOnPanel(component, value);
    }

    @Override
    public String getValueFromString(String arg) {
        return parseValue(arg);
    }
}
