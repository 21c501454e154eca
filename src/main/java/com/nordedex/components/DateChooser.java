package com.nordedex.components;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

/**
 * A modal dialog for picking a date, with OK, Cancel and optionally Clear buttons.
 */
public class DateChooser extends JDialog {
    private final JSpinner spinner = new JSpinner(new SpinnerDateModel());
    private Date result;
    private Date initial;

    public DateChooser(Frame owner, String title, boolean clearButton) {
        super(owner, title, true);
        init(clearButton);
    }

    public DateChooser(Dialog owner, String title, boolean clearButton) {
        super(owner, title, true);
        init(clearButton);
    }

    private void init(boolean clearButton) {
        spinner.setEditor(new JSpinner.DateEditor(spinner, "dd MMM yyyy"));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        if (clearButton) {
            JButton clear = new JButton("Clear");
            clear.addActionListener(e -> close(null));
            buttons.add(clear);
        }
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> close(initial));
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> close((Date) spinner.getValue()));
        buttons.add(cancel);
        buttons.add(ok);
        getRootPane().setDefaultButton(ok);
        JPanel content = new JPanel(new BorderLayout(5, 5));
        content.add(spinner, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent e) {
                close(initial);
            }
        });
        pack();
    }

    private void close(Date date) {
        result = date;
        setVisible(false);
    }

    /**
     * Shows the dialog and waits for the user.
     *
     * @param date the date shown first; null means today
     * @return the chosen date, the given date if cancelled, or null if cleared
     */
    public Date chooseDate(Date date) {
        initial = date;
        result = date;
        spinner.setValue(date == null ? new Date() : date);
        setLocationRelativeTo(getOwner());
        setVisible(true);
        return result;
    }

    /**
     * Shows the dialog with no starting date (today is shown) and waits for the user.
     *
     * @return the chosen date, or null if cancelled or cleared
     */
    public Date select() {
        return chooseDate(null);
    }

    /**
     * Same as {@link #chooseDate(Date)}.
     */
    public Date select(Date date) {
        return chooseDate(date);
    }
}
