package com.nordedex.plugins.parentdescendantviewer.viewers;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.OperationRecordDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.plugins.parentdescendantviewer.viewers.settings.ViewerSettings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

/**
 * Lists the documents a document was made from (its parents) or the documents made from it (its
 * descendants), following the operation records that link them. When interactive, double-clicking
 * a document runs the "go to" action.
 */
public class ParentOrDescendantSubViewer {
    private final AnnotatedPluginDocument document;
    private final boolean descendants;
    private final ViewerSettings settings;
    private final GeneiousAction gotoAction;
    private final GeneiousAction showOptionsAction;
    private boolean interactive = true;

    /**
     * @param descendants       true to list descendants, false to list parents
     * @param gotoAction        run when a document is double-clicked, or null
     * @param showOptionsAction enabled only while an operation record is selected, or null
     */
    public ParentOrDescendantSubViewer(AnnotatedPluginDocument document, boolean descendants, ViewerSettings settings, GeneiousAction gotoAction, GeneiousAction showOptionsAction) {
        this.document = document;
        this.descendants = descendants;
        this.settings = settings;
        this.gotoAction = gotoAction;
        this.showOptionsAction = showOptionsAction;
    }

    /**
     * @param interactive false to show the list read-only, without selection or actions
     */
    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    /**
     * Finds the linked documents (which may mean loading them) and builds the list showing them.
     *
     * @throws DocumentOperationException.Canceled if the progress listener is cancelled
     */
    public Component createComponent(ProgressListener progressListener) throws DocumentOperationException {
        final List<AnnotatedPluginDocument> found = new ArrayList<AnnotatedPluginDocument>();
        collect(document, found, new LinkedHashSet<URN>(), progressListener);
        DefaultListModel<AnnotatedPluginDocument> model = new DefaultListModel<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument d : found) {
            model.addElement(d);
        }
        final JList<AnnotatedPluginDocument> list = new JList<AnnotatedPluginDocument>(model);
        list.setCellRenderer(new javax.swing.DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                return super.getListCellRendererComponent(l, ((AnnotatedPluginDocument) value).getName(), index, isSelected, cellHasFocus);
            }
        });
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setEnabled(interactive);
        if (interactive && gotoAction != null) {
            list.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2 && list.getSelectedValue() != null) {
                        gotoAction.actionPerformed(null);
                    }
                }
            });
        }
        if (interactive && showOptionsAction != null) {
            showOptionsAction.setEnabled(false);
            list.addListSelectionListener(e -> {
                AnnotatedPluginDocument selected = list.getSelectedValue();
                showOptionsAction.setEnabled(selected != null && OperationRecordDocument.class.isAssignableFrom(selected.getDocumentClass()));
            });
        }
        return list;
    }

    private void collect(AnnotatedPluginDocument from, List<AnnotatedPluginDocument> found, Set<URN> visited, ProgressListener progress) throws DocumentOperationException {
        if (progress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        if (!(from instanceof AnnotatedDocumentImplementation)) {
            return;
        }
        AnnotatedDocumentImplementation impl = (AnnotatedDocumentImplementation) from;
        List<URN> records = new ArrayList<URN>();
        if (descendants) {
            records.addAll(impl.getDescendantOperationRecords());
        } else if (impl.getParentOperationRecord() != null) {
            records.add(impl.getParentOperationRecord());
        }
        for (URN recordUrn : records) {
            AnnotatedPluginDocument record = DocumentUtilities.getDocumentByURN(recordUrn);
            if (record == null || !visited.add(recordUrn)) {
                continue;
            }
            if (settings.isShowOperationRecords()) {
                found.add(record);
            }
            OperationRecordDocument recordDocument = (OperationRecordDocument) record.getDocument();
            List<URN> linked = descendants ? recordDocument.getOutputDocuments() : recordDocument.getParentDocuments();
            for (URN urn : linked) {
                AnnotatedPluginDocument linkedDocument = DocumentUtilities.getDocumentByURN(urn);
                if (linkedDocument == null || !visited.add(urn)) {
                    continue;
                }
                found.add(linkedDocument);
                if (settings.isRecursive()) {
                    collect(linkedDocument, found, visited, progress);
                }
            }
        }
    }

    private JPanel panel;
    private JList<?> shownList;
    private Runnable peerLinkHandle;

    /**
     * @return a panel with a heading and the list of linked documents, built on the first call
     */
    public JPanel getPanel() {
        if (panel == null) {
            panel = new JPanel(new BorderLayout());
            refresh();
        }
        return panel;
    }

    /**
     * Builds the list again, for example after the settings changed. Does nothing before
     * {@link #getPanel()} was called. Called on the Swing thread, the documents are found on
     * another thread (finding them may load them from a database) and the list is shown when done.
     */
    public void refresh() {
        if (panel == null) {
            return;
        }
        final int load = ++loadCount;
        if (!SwingUtilities.isEventDispatchThread()) {
            show(load, loadList());
            return;
        }
        shownList = null;
        show(load, new JLabel("Loading..."));
        Thread loader = new Thread(() -> {
            final Component loaded = loadList();
            SwingUtilities.invokeLater(() -> show(load, loaded));
        }, "Loading " + (descendants ? "descendants" : "parents"));
        loader.setDaemon(true);
        loader.start();
    }

    private int loadCount;

    /**
     * @return the list of linked documents, or a label saying why they could not be found
     */
    private Component loadList() {
        try {
            final JList<?> list = (JList<?>) createComponent(ProgressListener.EMPTY);
            list.addListSelectionListener(e -> {
                if (!list.isSelectionEmpty() && peerLinkHandle != null) {
                    peerLinkHandle.run();
                }
            });
            return list;
        } catch (DocumentOperationException e) {
            return new JLabel("Could not load " + (descendants ? "descendants" : "parents") + (e.getMessage() == null ? "" : ": " + e.getMessage()));
        }
    }

    /**
     * Shows the result of a load, unless a later load has started since.
     */
    private void show(int load, Component content) {
        if (load != loadCount) {
            return;
        }
        panel.removeAll();
        JLabel heading = new JLabel(descendants ? "Descendants" : "Parents");
        heading.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        panel.add(heading, BorderLayout.NORTH);
        if (content instanceof JList) {
            shownList = (JList<?>) content;
            panel.add(new JScrollPane(content), BorderLayout.CENTER);
        } else {
            shownList = null;
            panel.add(content, BorderLayout.CENTER);
        }
        panel.revalidate();
        panel.repaint();
    }

    /**
     * @return a handle that clears this viewer's selection; given to the viewer on the other side
     *         so that only one side has a selection at a time
     */
    public Runnable getLinkHandle() {
        return () -> {
            if (shownList != null) {
                shownList.clearSelection();
            }
        };
    }

    /**
     * @param peerLinkHandle run whenever a document is selected in this viewer
     */
    public void setPeerLinkHandle(Runnable peerLinkHandle) {
        this.peerLinkHandle = peerLinkHandle;
    }

    /**
     * @return whether the list of linked documents has been loaded
     */
    public boolean isIncluded() {
        return shownList != null;
    }

    /**
     * @return the URNs of the documents listed, in list order; empty when nothing is loaded
     */
    public List<URN> getUrns() {
        List<URN> urns = new ArrayList<URN>();
        if (shownList != null) {
            for (int i = 0; i < shownList.getModel().getSize(); i++) {
                urns.add(((AnnotatedPluginDocument) shownList.getModel().getElementAt(i)).getURN());
            }
        }
        return urns;
    }

    /**
     * @return the document selected in the list, or null
     */
    public AnnotatedPluginDocument getSelectedDocument() {
        return shownList == null ? null : (AnnotatedPluginDocument) shownList.getSelectedValue();
    }

    /**
     * @param fontAttributes attributes of the html font tag around the text, e.g. " size=-2"
     * @return the hint shown below the lists
     */
    public static JLabel createFooterComponent(String fontAttributes) {
        return new JLabel("<html><font" + fontAttributes + ">Double-click a document to go to it</font></html>");
    }
}
