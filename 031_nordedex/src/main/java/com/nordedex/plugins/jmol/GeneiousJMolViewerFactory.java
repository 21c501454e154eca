/*
 * Builds 3-D structure viewers for a single molecular structure document, drawing it with a Jmol
 * viewer inside Swing panels. Root panels are pooled in a static stack: createViewer pops one when
 * available, otherwise it builds a JmolPanel and wraps it in a RootPanel, then loads the structure
 * text inline. If loading succeeds, it lays out controls (cached per root panel), the Jmol view
 * and a help label; if it throws NullPointerException, only a message label is shown. The returned
 * DocumentViewer hands out the root panel, its printable and a no-longer-viewed listener, and only
 * successful panels get the listener that pushes the panel back onto the pool.
 */
package com.nordedex.plugins.jmol;

import com.nordedex.components.GLabel;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.types.MolecularStructureDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory.ViewPrecedence;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener.NoLongerViewedReason;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.Utils.Platform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jmol.adapter.smarter.SmarterJmolAdapter;
import org.jmol.api.JmolAdapter;
import org.jmol.api.JmolViewer;

public class GeneiousJMolViewerFactory extends DocumentViewerFactory {

    /**
     * Static pool of RootPanel objects shared by every factory instance; createViewer checks and
     * pops it while holding its monitor.
     */
    private static final Stack reusablePanels = new Stack();
    /**
     * Maps each RootPanel to the GeneiousJmolControls built for it, so a reused panel gets its
     * existing controls back instead of a new set.
     */
    private static final Map controlsByPanel = new HashMap();

    public String getName() {
        return "3-D structure";
    }

    public String getDescription() {
        return "3-D structure viewer using Jmol";
    }

    public String getHelp() {
        return null;
    }

    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.HIGH;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts exactly one MolecularStructureDocument (minimum 1, maximum 1), which is why
        // createViewer reads only element 0.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(MolecularStructureDocument.class, 1, 1)};
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {

        final MolecularStructureDocument molecularStructureDocument = (MolecularStructureDocument) annotatedDocuments[0].getDocument();

        final String structure = molecularStructureDocument.getStructure();

        final RootPanel rootPanel;
        final JmolPanel jmolPanel;
        final boolean reuse;

        // The size check and the pop happen under one lock, so two threads cannot both take the
        // same pooled panel.
        synchronized (reusablePanels) {
            reuse = reusablePanels.size() > 0;
            if (reuse) {
                rootPanel = (RootPanel) reusablePanels.pop();
                jmolPanel = rootPanel.getJmolPanel();
            } else {
                jmolPanel = new JmolPanel();
                rootPanel = new RootPanel(jmolPanel);
            }
        }
        if (reuse) {
            // A reused panel still holds the components from its last use, so they are removed
            // before the new layout is added.
            rootPanel.removeAll();
        }

        // do other reusable setup
        JmolViewer viewer = jmolPanel.getViewer();
        // A mutable holder is needed because the anonymous DocumentViewer below captures this
        // local and reads the outcome after loading.
        final AtomicBoolean failed = new AtomicBoolean(false);
        try{
            // A NullPointerException from parsing is taken to mean the structure cannot be shown,
            // and switches to the message-only layout.
            viewer.openStringInline(structure);
       }
       catch(NullPointerException e) {
            rootPanel.setLayout(new FlowLayout());
            rootPanel.add(new GLabel("Geneious cannot display this molecule in the structure viewer due to a limitation of the third party software involved", false), BorderLayout.CENTER);
            failed.set(true);
            reusablePanels.remove(rootPanel);
       }

        if(!failed.get()) {
            GeneiousJmolControls controls;
            // The first use of a panel builds controls bound to its viewer and caches them; later
            // uses fetch the cached controls and call a() on them.
            if(controlsByPanel.containsKey(rootPanel)) {
                controls = (GeneiousJmolControls)controlsByPanel.get(rootPanel);
                controls.a();
            } else {
                controls = new GeneiousJmolControls(viewer);
                controlsByPanel.put(rootPanel, controls);
            }

            rootPanel.setLayout(new BorderLayout());
            rootPanel.add(controls, BorderLayout.EAST);
            rootPanel.add(jmolPanel, BorderLayout.CENTER);

            String instructions = "<html>To <b>rotate</b>, hold down the mouse button and drag. " +
                    "To <b>zoom</b>, hold down the shift key and mouse button and drag.";
            // The extra hint about shifting the view is appended on every platform except
            // Platform.a.
            if (!Utils.getPlatform().equals(Platform.a)) {
                instructions += " To <b>shift</b>, hold ctrl + right mouse button and drag.";
            }
            instructions += "</html>";
            JLabel instructionsLabel = new GLabel(instructions, true);
            instructionsLabel.setHorizontalAlignment(SwingConstants.LEFT);
            Dimension minimumSize = instructionsLabel.getMinimumSize();
            // Dropping the minimum width to 0 lets the south region narrow below the text width
            // while keeping its full height.
            instructionsLabel.setMinimumSize(new Dimension(0, minimumSize.height));
            rootPanel.add(instructionsLabel, BorderLayout.SOUTH);
        }

        return new DocumentViewer() {
            public JComponent getComponent() {
                return rootPanel;
            }

            public Printable getPrintable() {
                return rootPanel.getPrintable();
            }

            public NoLongerViewedListener getNoLongerViewedListener() {
                // Failed panels get the listener that only returns true, so they are never pushed
                // back onto the pool.
                return rootPanel.getNoLongerViewedListener(!failed.get());
            }
        };
    }

    /**
     * Exposes the shared pool; RootPanel's reusable listener pushes panels onto it.
     */
    public static Stack getReusablePanels() {
        return reusablePanels;
    }

    /**
     * Swing panel that owns one Jmol viewer and adapter, and paints and prints only through that
     * viewer.
     */
    static class JmolPanel extends JPanel implements Printable {

        public JmolViewer viewer;
        public JmolAdapter adapter;
        public JmolPanel() {
            adapter = new SmarterJmolAdapter(null);
            viewer = JmolViewer.allocateViewer(this, adapter);
        }

        public JmolViewer getViewer() {
            return viewer;
        }

        /**
         * Reused on every paint call so that size and clip do not allocate new objects each
         * repaint.
         */
        public final Dimension currentSize = new Dimension();
        public final Rectangle rectClip = new Rectangle();

        public void paint(Graphics g) {
            getSize(currentSize);
            g.getClipBounds(rectClip);
            // Rendering errors are printed and swallowed so that a failed frame does not propagate
            // out of Swing painting.
            try {viewer.renderScreenImage(g, currentSize, rectClip);} catch (Exception e) {e.printStackTrace();}
        }

        @Override
        public void finalize() throws Throwable {
            super.finalize();
            Logs.c("Finalizing JMolPanel");
        }

        public int print(Graphics g, PageFormat pf, int page) throws PrinterException {
            // Prints a single page: only page index 0 is rendered, and every later index reports
            // NO_SUCH_PAGE.
            if(page > 0) return NO_SUCH_PAGE;

            // Only the bond colour is saved and restored; the background is set back to black
            // afterwards.
            final Color temp = viewer.getColorBond();
            viewer.setColorBackground(Color.white);
            viewer.setColorBond(Color.black);
            // The render size is the paper's imageable width and height, truncated to whole units.
            Dimension d = new Dimension((int)pf.getPaper().getImageableWidth(), (int)pf.getPaper().getImageableHeight());
            Logs.a(d.toString());
            viewer.renderScreenImage(g, d, new Rectangle(d));
            viewer.setColorBackground(Color.black);
            viewer.setColorBond(temp);
            return PAGE_EXISTS;
        }

    }

    /**
     * Container that holds the Jmol panel and keeps one printable plus two listeners, created once
     * per panel and reused across viewers.
     */
    static class RootPanel extends JPanel {

        private JmolPanel jMolPanel;
        private Printable printable;
        private NoLongerViewedListener noLongerViewedListener;
        private NoLongerViewedListener nonReusableNoLongerViewedListener;

        public RootPanel(JmolPanel jMolPanel) {
            this.printable = new Printable() {
                public int print(Graphics g, PageFormat pf, int page) throws PrinterException {
                    // Delegates printing to the wrapped JmolPanel through jmolPanelOf.
                    return jmolPanelOf(RootPanel.this).print(g, pf, page);
                }
            };

            this.noLongerViewedListener = new NoLongerViewedListener() {
                public boolean noLongerViewed(NoLongerViewedReason reason, boolean canReuse) {
                    // The panel is pushed back onto the shared pool only when the host passes
                    // canReuse as false.
                    if(!canReuse) {
                        getReusablePanels().push(RootPanel.this);
                    }
                    return true;
                }
            };

            this.nonReusableNoLongerViewedListener = new NoLongerViewedListener() {
                public boolean noLongerViewed(NoLongerViewedReason reason, boolean canReuse) {
                    return true;
                }
            };

            this.jMolPanel = jMolPanel;
        }

        public JmolPanel getJmolPanel() {
            return jMolPanel;
        }

        public Printable getPrintable() {
            return printable;
        }

        public NoLongerViewedListener getNoLongerViewedListener(boolean reusable) {
            // true picks the pooling listener, false the listener that only returns true.
            return reusable ? noLongerViewedListener : nonReusableNoLongerViewedListener;
        }

        public static JmolPanel jmolPanelOf(RootPanel panel) {
            return panel.jMolPanel;
        }

    }

}
