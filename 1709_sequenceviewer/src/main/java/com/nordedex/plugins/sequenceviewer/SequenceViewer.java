/*
 * Wraps a sequence viewing panel as a document viewer for the host application and exposes its
 * find, print, action, message and close hooks. Without an extension factory the panel is built at
 * once. With one, an empty wrapper is returned and the panel is built on the Swing event queue
 * after the wrapper's first paint. The collaborators created in the constructor reach the manager
 * through a supplier that returns null until the panel exists. Editing state and split-layout
 * requests made before then are cached in fields and replayed once the panel is ready.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Findable;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.actions.SequenceViewerCommonActionsProvider;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.print.Printable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * An object shown in the main viewer.
 */
public class SequenceViewer extends DocumentViewer {

    /**
     * The component handed to the host: either the panel itself, or the wrapper that later holds
     * it when an extension factory is given.
     */
    private JComponent component;
    /**
     * Stays null until the panel is built; the accessors that reach the manager either check this
     * or rely on the panel having been built in the constructor.
     */
    private SequenceViewerPanel panel;
    private boolean besideAnotherViewer = false;

    private SequenceViewerCommonActionsProvider actionsProvider;
    private final SequenceViewerExtension.Factory extensionFactory;
    private final String viewerName;

    private DocumentViewer.ViewerLocation location;//only used when creating or becoming this viewer in a split layout

    private SequenceViewerNoLongerViewedListener noLongerViewedListener;

    public final SequenceViewerIncomingMessageHandler incomingMessageHandler;

    /**
     * True only for the first viewer created.
     */
    private static AtomicBoolean firstViewerFlag = new AtomicBoolean(true);
    /**
     * Set once in the constructor from the shared static flag.
     */
    public final boolean isFirstViewer;

    public String getName() {
        return viewerName;
    }

    /**
     * @param docList                 the documents to view.
     * @param sequenceViewerType
     * @param dedicatedExtensionFactory is the extension SequenceViewer (null if this is a general purpose viewer).
     * @param overrideName            override viewer name
     * @param parentManager           passed on to the panel, may be null.
     */
    public SequenceViewer(final AnnotatedPluginDocument[] docList, final SequenceViewerType sequenceViewerType, final SequenceViewerExtension.Factory dedicatedExtensionFactory, String overrideName, final SequenceViewerManager parentManager) {
        this.extensionFactory = dedicatedExtensionFactory;
        this.viewerName = overrideName;

        // the panel may not exist yet, so the manager is looked up lazily.
        final Supplier<SequenceViewerManager> managerSupplier = () -> {
            return panel != null ? panel.getManager() : null;
        };

        // getAndSet does the check and the clear as one atomic step, so even if viewers are
        // constructed concurrently, at most one viewer ever sees true.
        isFirstViewer = this.firstViewerFlag.getAndSet(false);

        this.incomingMessageHandler = new SequenceViewerIncomingMessageHandler(managerSupplier);
        this.actionsProvider = new SequenceViewerCommonActionsProvider(sequenceViewerType, dedicatedExtensionFactory != null, managerSupplier);

        // The description, including a filtered stack trace, is built here so that it records the
        // caller that created this viewer.
        this.noLongerViewedListener = new SequenceViewerNoLongerViewedListener(managerSupplier, describeCreation(docList, sequenceViewerType, dedicatedExtensionFactory, parentManager));

        if (dedicatedExtensionFactory == null) {
            this.panel = new SequenceViewerPanel(docList, sequenceViewerType, this, null, actionsProvider, parentManager);
            this.component = panel;
        } else {
            // with an extension, the panel is created later, after the wrapper has first been painted
            component = new JPanel(new BorderLayout()) {
                // Ensures the panel is scheduled only once, however often the wrapper repaints.
                boolean doneFirstPaint = false;

                @Override
                public void paint(Graphics graphics) {
                    super.paint(graphics);
                    if (doneFirstPaint) {
                        return;
                    }
                    doneFirstPaint = true;
                    // A viewer that was closed before its first paint never builds its panel.
                    if (noLongerViewedListener.getPermanentlyClosed()) {
                        return;
                    }

                    // Deferring to a later event lets the current paint finish before the panel is
                    // built.
                    SwingUtilities.invokeLater(() -> {
                        try {
                            if (noLongerViewedListener.getPermanentlyClosed()) {
                                // may have been closed in the meantime
                                return;
                            }

                            // The panel is assigned to the field first, so managerSupplier and the
                            // checks below see it from here on; if construction throws
                            // SequenceViewerAbortInitializationException, panel stays null and
                            // nothing below runs.
                            panel = new SequenceViewerPanel(docList, sequenceViewerType, SequenceViewer.this, dedicatedExtensionFactory, actionsProvider, parentManager);
                            add(panel, BorderLayout.CENTER);

                            // A split-layout location given before the panel existed is applied
                            // now.
                            if (panel != null && pendingSplitLayout) {
                                applySplitLayout();
                            }

                            // Makes the wrapper lay out the newly added panel.
                            invalidate();
                            revalidate();
                            doLayout();
                            if (panel != null) {
                                // The message handler and any cached editing state are brought up
                                // to date only after the panel is in place; the editing call now
                                // goes straight to the manager because panel is set.
                                incomingMessageHandler.onPanelReady();
                                if (pendingEditingEnabled != null) {
                                    SequenceViewer.this.setEditingEnabled(pendingEditingEnabled, pendingEditingReason);
                                }
                            }
                        } catch (SequenceViewerAbortInitializationException e) {
                            // initialization was aborted
                        }
                    });
                }
            };
        }
    }

    /**
     * Builds a one-line summary followed by the trace. For example, type X over three documents
     * with a factory and a parent manager gives "X on 3 documents for <factory> with parentManager
     * name=<first name trimmed to 100> location=<database id or null>".
     */
    private static String describeCreation(AnnotatedPluginDocument[] docList, SequenceViewerType sequenceViewerType, SequenceViewerExtension.Factory dedicatedExtensionFactory, SequenceViewerManager parentManager) {
        String description = sequenceViewerType + " on " + docList.length + " documents";
        if (dedicatedExtensionFactory != null) {
            description += " for " + dedicatedExtensionFactory;
        }
        if (parentManager != null) {
            description += " with parentManager";
        }

        // An empty document array skips the name and location parts.
        if (docList.length > 0) {
            AnnotatedPluginDocument firstDoc = docList[0];
            description += " name=" + StringUtilities.trimToLength(firstDoc.getName(), 100, true);
            DatabaseService service = firstDoc.getDatabase();
            description += " location=" + (service != null ? service.getUniqueID() : "null");
        }

        description += " Creation StackTrace: " + creationStackTrace();

        return description;
    }

    private static String creationStackTrace() {
        // A new Throwable captures the current call stack without being thrown.
        final StackTraceElement[] stackTrace = new Throwable("").getStackTrace();
        StringBuilder stackTraceRestricted = new StringBuilder();

        for (StackTraceElement stackTraceElement : stackTrace) {
            // skip frames from this plugin's own package
            if (stackTraceElement.getClassName().startsWith(SequenceViewerNoLongerViewedListener.class.getPackage().getName())) {
                continue;
            }


            // Each kept frame becomes one line of the form " at Class.method(File:line)".
            stackTraceRestricted.append(" at ").append(stackTraceElement.getClassName()).append(".").append(stackTraceElement.getMethodName()).append("(").append(stackTraceElement.getFileName()).append(":").append(stackTraceElement.getLineNumber()).append(")\n");

        }

        return stackTraceRestricted.toString();
    }

    @Override
    public JComponent getComponent() {
        return component;
    }

    public JComponent getPanel() {
        return this.panel;
    }

    @SuppressWarnings({"ReturnOfNull"})
    @Override
    public Printable getPrintable() {
        return null;
    }

    @Override
    public Findable getFindable() {
        // Returns null until the delayed panel exists.
        if (panel == null) {
            return null;
        }
        return panel.getManager().findSupport.getFindable();
    }

    public SequenceViewerManager getManager() {
        // Unlike the getters around it, this has no null check, so it must only be called once the
        // panel exists.
        return panel.getManager();
    }

    @Override
    public ExtendedPrintable getExtendedPrintable() {
        if (panel == null) {
            return null;
        }
        return panel.getManager().printSupport.getExtendedPrintable();
    }

    public ActionProvider getActionProvider() {
        // Without an extension the panel was built in the constructor, so its manager's provider
        // is used; with one, the common provider created up front is returned, and it exists
        // before the panel does.
        if (this.extensionFactory == null) {
            return panel.getManager().actionSupport.getActionProvider();
        }
        return this.actionsProvider;
    }

    public SequenceViewerCommonActionsProvider getActionsProvider() {
        return actionsProvider;
    }

    @Override
    public NoLongerViewedListener getNoLongerViewedListener() {
        return this.noLongerViewedListener;
    }


    @Override
    public DocumentViewerMessageHandler getIncomingMessageHandler() {
        return incomingMessageHandler.getMessageHandler();
    }

    // Cache in case state is set before the viewer is created.
    private Boolean pendingEditingEnabled = null;
    private String pendingEditingReason = null;

    /**
     * Only the latest values are cached; if this is called twice before the panel exists, only the
     * second call is kept.
     */
    public void setEditingEnabled(boolean enabled, String disableReason) {
        if (panel == null) {
            pendingEditingEnabled = enabled;
            pendingEditingReason = disableReason;
        } else {
            panel.getManager().editingSupport.setEditingEnabled(enabled, disableReason);
        }
    }

    private boolean pendingSplitLayout = false;

    public void setInSplitLayout(DocumentViewer.ViewerLocation location) {
        this.location = location;
        // besideAnotherViewer is updated at once, even when applying the layout has to wait for
        // the panel.
        this.besideAnotherViewer = this.location.isBesideAnotherViewer();

        if (panel == null) {
            pendingSplitLayout = true;
            return;
        }

        this.applySplitLayout();
    }

    private void applySplitLayout() {
        // Clears the pending flag so the delayed panel build does not apply the layout a second
        // time.
        pendingSplitLayout = false;

        SequenceViewerManager manager = panel.getManager();

        // The reset, when the manager asks for one, runs before the location is applied, so the
        // location is set on the reset layout.
        if (manager.layoutResetNeeded) {
            manager.layoutSupport.resetLayout();
        }

        manager.layoutSupport.applyViewerLocation(location.getIdentifier(), location.isBesideAnotherViewer());
    }

    public boolean isBesideAnotherViewer() {
        return besideAnotherViewer;
    }

    /**
     * Static, so a single setting is shared by every viewer in the process.
     */
    private static boolean forcedStandalone = false;

    /**
     * Static getter/setter so it applies to all subsequently created SequenceViewers.
     *
     * @return whether standalone mode is forced.
     */
    public static boolean getForcedStandalone() {
        return forcedStandalone;
    }

    /**
     * @param standalone if true, force to standalone mode.
     */
    public static void setForcedStandalone(boolean standalone) {
        forcedStandalone = standalone;
    }

}
