/*
 * Adapts a Printable so each page renders through ThreadUtilities.invokeNowOrWait; PrintHelper
 * wraps the dialog's Printable in it before printing or saving on worker threads.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
* Prints through the wrapped Printable via ThreadUtilities.invokeNowOrWait,
* passing back its result or rethrowing its PrinterException.
*/
class EdtPrintable implements Printable {
    final Printable delegate;
    EdtPrintable(Printable delegate) {this.delegate = delegate;}

    public int print(final Graphics graphics, final PageFormat pageFormat, final int pageIndex) throws PrinterException {
        // Atomics carry the page result and any PrinterException out of the Runnable, which can
        // neither return a value nor throw a checked exception.
        final AtomicInteger result = new AtomicInteger(0);
        final AtomicReference<PrinterException> error = new AtomicReference<PrinterException>(null);
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                try {
                    result.set(delegate.print(graphics, pageFormat, pageIndex));
                } catch (PrinterException e) {
                    error.set(e);
                }
            }
        });
        // The delegate's PrinterException is rethrown on the calling thread, so the caller sees
        // the same failure.
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }
}
