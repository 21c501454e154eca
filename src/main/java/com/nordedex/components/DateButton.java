/*
 * A button that shows its date as "dd MMM yyyy" text, or "Choose date..." when the date is null,
 * and opens a date chooser when clicked. The chooser is created on the first click, owned by the
 * frame or dialog holding the button, and reused after that. Each chosen date is stored and
 * announced as a "date" property change.
 */
package com.nordedex.components;

import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.JButton;

public class DateButton extends JButton
{
    /**
     * SimpleDateFormat is not thread-safe, so every format call on this shared static instance
     * synchronizes on it.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
    private DateChooser dateChooser = null;
    private Date date;
    private boolean dateModified = false;
    private boolean clearButton;

    private static Icon calendarIcon;
    static {
        // If the icon cannot be loaded the field stays null and the button shows text only.
        try {
            calendarIcon = GuiUtils.getIcons("calendarsmall.png").getOriginalIcon();
        }catch(Exception e) {
            calendarIcon = null;
        }
    }

   /**
    * The superclass method is not called, so clicks do not reach registered action listeners;
    * changes are reported through the "date" property change instead.
    */
   @Override
   public void fireActionPerformed(ActionEvent e)
    {
        if(dateChooser == null)
        {
            // The root pane's parent is the top-level window that becomes the chooser's owner.
            Container rootComp = getRootPane().getParent();
            if(rootComp instanceof Frame) {
                 dateChooser = new DateChooser((Frame)rootComp, "Select Date", clearButton);
            }
            else if(rootComp instanceof Dialog)
            {
                dateChooser = new DateChooser((Dialog)rootComp, "Select Date", clearButton);
            }
        }
        // The chooser starts from the current date, and its result goes straight to setDate, so a
        // null result brings back the prompt text.
        Date date = dateChooser.chooseDate(this.date);
        dateModified = true;
        setDate(date);
    }

    public DateButton(Date date, boolean clearButton)
    {
        super("Choose date...");
        if(date != null) {
            String dateText;
            synchronized(dateFormat) {
                dateText = dateFormat.format(date);
            }
            setText(dateText);
        }
        this.clearButton = clearButton;
        setIcon(calendarIcon);

        if(!Utils.IS_MAC) {
            setMargin(new Insets(0, 0, 0, 0));
        }
        this.date = date;
        setOpaque(false);
    }

    public DateButton(boolean clearButton) {
        this(new Date(), clearButton);
    }

    public Date getDate()
    {
        return date;
    }

    public void setDate(Date date)
    {
        Date oldDate = this.date;
        this.date = date;
        if(date == null) {
            setText("Choose date...");
        }
        else {
            String dateText;
            synchronized(dateFormat) {
                dateText = dateFormat.format(date);
            }
            setText(dateText);
        }
        // PropertyChangeSupport skips the event when old and new dates are equal and non-null.
        firePropertyChange("date", oldDate, date);
    }
}
