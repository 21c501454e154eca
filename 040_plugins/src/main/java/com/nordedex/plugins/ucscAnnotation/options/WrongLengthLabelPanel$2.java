/*
 * Checks off the event thread whether a value has an acceptable length, then updates the panel on
 * the event thread. When the length is fine, the error label is removed if it is shown. Otherwise
 * the label is added if it is absent, and it is given an error built from the panel's wrong-length
 * message.
 */
package com.nordedex.plugins.ucscAnnotation.options;

import javax.swing.SwingUtilities;

class WrongLengthLabelPanel$2 extends Thread
{
    final Object value;
    final WrongLengthLabelPanel panel;

    WrongLengthLabelPanel$2(WrongLengthLabelPanel panel, Object value)
    {
        super();
        this.panel = panel; this.value = value; } 
    /**
     * The length check runs on this background thread, and its result is captured as a final local
     * so the event-thread Runnable can read it.
     */
    public void run() { final boolean lengthIsOk = this.panel.lengthIsOk(this.value);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (lengthIsOk) {
                    // The child count guards against removing a label that is absent or adding it
                    // twice.
                    if (WrongLengthLabelPanel$2.this.panel.getComponents().length != 0) {
                        WrongLengthLabelPanel$2.this.panel.remove(WrongLengthLabelPanel.access$100(WrongLengthLabelPanel$2.this.panel));
                        WrongLengthLabelPanel$2.this.panel.revalidate();
                    }
                } else {
                    if (WrongLengthLabelPanel$2.this.panel.getComponents().length == 0) {
                        WrongLengthLabelPanel$2.this.panel.add(WrongLengthLabelPanel.access$100(WrongLengthLabelPanel$2.this.panel));
                        WrongLengthLabelPanel$2.this.panel.revalidate();
                    }
                    // The error text is replaced on every failing check, even when the label was
                    // already shown.
                    WrongLengthLabelPanel.access$100(WrongLengthLabelPanel$2.this.panel).setError(new Exception(WrongLengthLabelPanel$2.this.panel.getWrongLengthMessage(WrongLengthLabelPanel.access$200(WrongLengthLabelPanel$2.this.panel), WrongLengthLabelPanel$2.this.value)));
                }
            }
        });
    }
}
