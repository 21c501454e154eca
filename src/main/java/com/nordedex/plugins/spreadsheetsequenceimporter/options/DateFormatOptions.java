/*
 * Lets the user choose or type a date pattern, warns when the text is not a valid SimpleDateFormat
 * pattern, and returns the pattern string as the evaluated value. The no-argument constructor
 * builds one row holding the combo box, a hidden warning label and a help button. A change
 * listener re-runs the validity check on each edit. verifyOptionsAreValid uses the same check, so
 * the base class's getEvaluatedValue refuses an invalid pattern.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter.options;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

public class DateFormatOptions extends EvaluableOptions{



    /**
     * Read by the validity check, the XML constructor and getFormatText, so all of them see the
     * same current text.
     */
    private EditableComboBoxOption formatComboBox;
    private LabelOption invalidLabel;

    /**
     * Name the pattern is stored under; the XML constructor finds the combo box by this key, so
     * renaming it stops saved options from restoring.
     */
    public static final String formatKey = "formatOption";
    public static final String defaultFormat = "EEE MMM dd HH:mm:ss z yyyy";
    /**
     * The default must stay first, because the constructor uses get(0) as the initial selection.
     */
    private static final List<String> commonFormats = Arrays.asList(
            defaultFormat,
            "dd.MM.yyyy",
            "dd/MM/yyyy",
            "dd-MM-yyyy",
            "d.M.yyyy",
            "d. MMMM yyyy",
            "yyyy.MM.dd",
            "yyyy/MM/dd");

    DateFormatOptions(Element e) throws XMLSerializationException {
        super(e);
        formatComboBox = (EditableComboBoxOption)getOption(formatKey);
    }

    public DateFormatOptions() {
        // Combo box, warning label and help button share one row until endAlignHorizontally.
        beginAlignHorizontally("", false);
        formatComboBox = addEditableComboBoxOption(formatKey, "Date format: ", commonFormats.get(0), commonFormats.toArray(new String[commonFormats.size()]));
        invalidLabel = addLabelWithIcon("<html><font color=\"red\">Invalid</font></html>", StandardIcons.warning.getIcons());
        invalidLabel.setDescription("The specified string isn't a valid date format. See help for more details");
        // Starts hidden; only the change listener shows it.
        invalidLabel.setVisible(false);

        // The button is built inside the supplier and passed as the dialog's parent, so the help
        // dialog opens beside it.
        addCustomComponent(() -> {
            final GButton button = GuiUtilities.createHelpButton();
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Dialogs.showMessageDialog(getHelpText(), "Date Format Help", button, Dialogs.DialogIcon.INFORMATION);
                }
            });
            return button;
        });
        endAlignHorizontally();

        SimpleListener listener;
        // The listener is kept in a variable so it can be run once by hand below.
        formatComboBox.addChangeListener(listener = new SimpleListener() {
            @Override
            public void objectChanged() {
                invalidLabel.setVisible(!isValidFormat());
            }
        });

        // Syncs the label with the initial value before any edit happens; the default pattern
        // parses, so the label stays hidden.
        listener.objectChanged();
    }

    /**
     * Checks pattern syntax only, by trying to construct a formatter; for example "yyyy-qq" throws
     * IllegalArgumentException because q is not a pattern letter, while "dd/MM/yyyy" passes.
     */
    private boolean isValidFormat() {
        try {
            new SimpleDateFormat((String)formatComboBox.getValue());
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public String verifyOptionsAreValid() {
        // Null tells the base class the options are valid; otherwise the message carries the
        // rejected pattern.
        return isValidFormat() ? null : "Invalid date format: " + (String)formatComboBox.getValue();
    }

    @Override
    public String getTitle() {
        return "Date Options";
    }

    protected String getFormatText() {
        return (String)formatComboBox.getValue();
    }

    @Override
    public Element toXML() {
        return super.toXML();
    }

    private static String getHelpText() {
        return "<html>Geneious uses the <a href=\"http://docs.oracle.com/javase/6/docs/api/java/text/SimpleDateFormat.html\">" +
                "Java SimpleDateFormat</a>" +
                " format (see 'Date and Time Patterns') to interpret Strings as dates and times. Fields such as a document's " +
                "Created or Modified fields require an absolute date, ie. a day, month and year in addition to an optional time " +
                "of the day. If no time is specified, midnight of that day will be assumed.<br/><br/>" +
                "Most tools in Geneious that output dates (such as the CSV exporter) do so in the standard format, which looks " +
                "like 'Tue Mar 12 00:00:00 NZDT 2002' and which can be matched by the pattern 'EEE MMM dd HH:mm:ss z yyyy' " +
                "(the default format). For documents originating elsewhere, use this combo box and the above link to tell " +
                "Geneious what the format is.</html>";
    }

    /**
     * Returns the raw pattern string, not a formatter, so callers build their own SimpleDateFormat
     * from it.
     */
    @Override
    protected Object computeValue() {
        return getFormatText();
    }
}
