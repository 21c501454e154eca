/*
 * Document viewer that wraps a SequenceViewerPanel. Without an extension factory the panel is
 * built at once. With a factory, the component is a placeholder JPanel, and the panel is built
 * later on the event thread, after the placeholder's first paint, unless the viewer has closed by
 * then. Until the panel exists, several getters return null, editing changes are ignored, and
 * split-layout requests are only recorded and applied later. The message handler, actions provider
 * and no-longer-viewed listener reach the manager through a supplier that reads panel each time
 * and gives null until it is built.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Findable;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.plugins.sequenceviewer.actions.SequenceViewerCommonActionsProvider;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.print.Printable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class SequenceViewer extends DocumentViewer {


    private JComponent component;
    private SequenceViewerPanel panel;
    private boolean besideAnotherViewer = false;
    private SequenceViewerCommonActionsProvider actionsProvider;
    private final SequenceViewerExtension.Factory extensionFactory;
    private final String overrideName;
    private ViewerLocation viewerLocation;
    private SequenceViewerNoLongerViewedListener noLongerViewedListener;

    public final SelectionMessageHandler incomingMessageHandler;

    // true only for the first SequenceViewer created
    private static AtomicBoolean firstInstanceFlag = new AtomicBoolean(true);
    /**
     * getAndSet runs atomically, so exactly one instance, the first created, gets true, even when
     * several are built at once.
     */
    public final boolean isFirstInstance = firstInstanceFlag.getAndSet(false);

    public String getName() {
        return overrideName;
    }

    public SequenceViewer(final AnnotatedPluginDocument docList[], final SequenceViewerType sequenceViewerType, final SequenceViewerExtension.Factory dedicatedExtensionFactory, String overrideName, SequenceViewerManager parentManager) {
        this.extensionFactory = dedicatedExtensionFactory;
        this.overrideName = overrideName;
        // Read lazily, so objects built before the panel can still reach its manager once it
        // exists.
        Supplier<SequenceViewerManager> manager = ()-> {
            return (panel != null ? panel.getManager() : null);
        };
        incomingMessageHandler = new SelectionMessageHandler(manager);
        this.actionsProvider = new SequenceViewerCommonActionsProvider(sequenceViewerType, (dedicatedExtensionFactory != null), manager);
        this.noLongerViewedListener = new SequenceViewerNoLongerViewedListener(manager);
        if (dedicatedExtensionFactory == null) {
            panel = new SequenceViewerPanel(docList, sequenceViewerType, this, null, actionsProvider, parentManager);
            component = panel;
        } else {
            this.component = new JPanel(new BorderLayout()) {
                // Ensures that panel creation is scheduled only once, on the first paint.
                boolean doneFirstPaint = false;
                @Override
                public void paint(Graphics g) {
                    super.paint(g);
                    if(doneFirstPaint) {
                        return;
                    }
                    doneFirstPaint = true;
                    // If the viewer closed before its first paint, no panel is ever built.
                    if(noLongerViewedListener.isViewerClosed()) {
                        return;
                    }
                    // Creation runs after the current paint. Closure is checked again because the
                    // viewer may close before this runnable runs.
                    SwingUtilities.invokeLater(()-> {
                        try {
                            if (!noLongerViewedListener.isViewerClosed()) {
                                // delay creation of panel until we know we are going to paint it
                                SequenceViewer.this.panel = new SequenceViewerPanel(docList, sequenceViewerType, SequenceViewer.this, dedicatedExtensionFactory, actionsProvider, parentManager);
                                add(panel, BorderLayout.CENTER);
                                // Applies a split layout that was requested before the panel
                                // existed.
                                if(panel != null && SequenceViewer.this.splitLayoutPending) {
                                    applySplitLayout();
                                }
                                // Invalidate, revalidate and doLayout make the newly added panel
                                // get laid out at once instead of on a later pass.
                                invalidate();
                                revalidate();
                                doLayout();
                                if (panel != null) {
                                    // Once the panel exists, messages the handler has held back
                                    // are delivered.
                                    incomingMessageHandler.flushPending();
                                }
                            }
                        } catch (SequenceViewerAbortInitializationException e) {
                            // initialisation was aborted
                        }
                    });
                }
            };
        }
    }

    public JComponent getComponent() {
        return component;
    }

    public Printable getPrintable() {
        return null;
    }

    @Override
    public Findable getFindable() {
        // Returns null while the panel has not been built yet.
        if (panel == null) return null;
        return panel.getManager().findable.getFindable();
    }

    public SequenceViewerManager getManager() {
        return panel.getManager(); // will not be valid if panel is null
    }

    @Override
    public ExtendedPrintable getExtendedPrintable() {
        if (panel == null) return null;
        return panel.getManager().clipboard.getExtendedPrintable();
    }

    @Override
    public ActionProvider getActionProvider() {
        // Without a factory the panel is built in the constructor, so it can be used directly;
        // with a factory, the shared actions provider is returned because it exists before the
        // panel.
        if (extensionFactory == null)
            return this.panel.getManager().actions.getActionProvider();
        else {
            return actionsProvider;
        }
    }

    public SequenceViewerCommonActionsProvider getActionsProvider() {
        return actionsProvider;
    }

    @Override
    public NoLongerViewedListener getNoLongerViewedListener() {
        return noLongerViewedListener;
    }

    @Override
    public DocumentViewerMessageHandler getIncomingMessageHandler() {
        return this.incomingMessageHandler.getMessageHandler();
    }

    public void setEditingEnabled(boolean isEditingEnabled, String reasonDisabled) {
        if(panel == null) { return; }
        panel.getManager().editing.setEnabled(isEditingEnabled, reasonDisabled);
    }

    private boolean splitLayoutPending = false;

    @Override
    public void setInSplitLayout(ViewerLocation viewerLocation) {
        // The location is stored before the null check so that applySplitLayout can use it once
        // the panel exists.
        this.viewerLocation = viewerLocation;
        this.besideAnotherViewer = viewerLocation.isBesideAnotherViewer();
        if(panel == null) { // then we are not fully initialised yet.
            splitLayoutPending = true;
            return;
        }
        applySplitLayout();
    }

    private void applySplitLayout() {
        splitLayoutPending = false;
        SequenceViewerManager manager = panel.getManager();
        // Refreshes the display first when the manager has been scrolled, then applies the layout.
        if (manager.scrolled) {
            manager.controls.refreshDisplay();
        }
        manager.controls.setSplitLayout(viewerLocation.getIdentifier(), viewerLocation.isBesideAnotherViewer());
    }

    public boolean isBesideAnotherViewer () {
        return besideAnotherViewer;
    }

    /**
     * Static, so one value is shared by every SequenceViewer. It is false until setGloballyEnabled
     * changes it.
     */
    private static boolean globallyEnabled = false;

    public static boolean isGloballyEnabled() {
        return globallyEnabled;
    }

    public static void setGloballyEnabled(boolean enabled) {
        globallyEnabled = enabled;
    }

}
