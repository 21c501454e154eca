package com.nordedex.components;

import java.awt.BorderLayout;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.event.ChangeListener;

/**
 * A spinner for choosing a date, optionally with the time of day.
 */
public class DateSpinnerPanel extends JPanel {

    /**
     * Told about each new date chosen in the spinner.
     */
    public interface DateChangeListener {
        void dateChanged(Date date);
    }

    private final JSpinner spinner;

    /**
     * @param initialValue the first date shown; null means now
     * @param minimum      the earliest date allowed, or null for no limit
     * @param listener     told about each change, or null
     * @param showTime     whether the time of day is shown and editable
     */
    public DateSpinnerPanel(Date initialValue, Date minimum, final DateChangeListener listener, boolean showTime) {
        super(new BorderLayout());
        setOpaque(false);
        Date start = initialValue == null ? new Date() : initialValue;
        SpinnerDateModel model = new SpinnerDateModel(start, minimum, null, java.util.Calendar.DAY_OF_MONTH);
        spinner = new JSpinner(model);
        spinner.setEditor(new JSpinner.DateEditor(spinner, showTime ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd"));
        if (listener != null) {
            spinner.addChangeListener(e -> listener.dateChanged(getDate()));
        }
        add(spinner, BorderLayout.CENTER);
    }

    public Date getDate() {
        return (Date) spinner.getValue();
    }

    public void setDate(Date date) {
        spinner.setValue(date);
    }

    public void addChangeListener(ChangeListener listener) {
        spinner.addChangeListener(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        spinner.removeChangeListener(listener);
    }
}
