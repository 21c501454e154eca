/*
 * Builds the side panel that shows a tutorial tab, a help-text tab and, when a viewer asks for it,
 * a third tab holding that viewer's component. The tutorial is imported from a zip through an
 * importer class loaded by name. Outside a distribution the zip is first rebuilt from a docs
 * directory. The result is shown through the first viewer factory that reports it belongs in this
 * panel. Help text is rendered as HTML with the shared stylesheet. Visibility, the selected tab
 * and the width are kept in user preferences, and setVisible resizes a parent split pane to match.
 */
package com.nordedex.iseek.gui;

import com.nordedex.components.CloseButton;
import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.application.MenuHelper;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.html.HTMLEditorKit;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListenerManager;

/**
 * Displays help associated with the currently selected tab.
 */
public class HelpPanel extends JPanel {

    /**
     * Pixel inset on the left of both the label bar and the help scroll pane, so the title and the
     * help text start at the same x position.
     */
    private static final int leftBorder = 6;

    private GTextPane helpTextPane;
    private JTabbedPane tabbedPane;
    private JComponent tutorialPanel;
    private JPanel helpPanel;

    /**
     * KEY_HELP_TYPE holds TUTORIAL_VISIBLE, HELP_VISIBLE, or an empty string written when the
     * panel is hidden. KEY_CURRENT_SIZE holds the panel width in pixels.
     */
    private static final Preferences PREFS = Preferences.userNodeForPackage(HelpPanel.class);
    private static final String KEY_HELP_TYPE = "helpType";
    private static final String HELP_VISIBLE = "helpVisible";
    private static final String TUTORIAL_VISIBLE = "tutorialVisible";
    private static final String KEY_CURRENT_SIZE = "helpPanelSize";
    /**
     * Fixed in the constructor: tutorial is 0 and help is 1, so viewerIndex is 2, the slot the
     * optional viewer tab occupies.
     */
    private final int tutorialIndex;
    private final int helpIndex;
    private final int viewerIndex;

    private static Image labelBackground = IconUtilities.getImage("expanderBar.png");

    private final MenuHelper menuHelper;

    private static final int MINIMUM_WIDTH = 270;
    /**
     * Width restored when the panel is shown. It is read from preferences and updated each time
     * the panel is hidden with a non-zero width.
     */
    private int currentSize;
    /**
     * URNs of the documents behind the viewer tab, or null when there is no viewer tab. An entry
     * is null for a document that was not in the local repository.
     */
    private URN[] urns = null;
    /**
     * Fired on every change of the selected tab.
     */
    public final SimpleListenerManager tabListeners = new SimpleListenerManager();
    private DocumentViewer currentDocumentViewer;
    /**
     * Stays false until loadPreferences runs, and isTutorialShowing reports false until then.
     */
    private boolean loadedPreferences = false;
    /**
     * The tutorial viewer's own component, placed inside tutorialPanel below the toolbar. It stays
     * null when only the placeholder label is shown.
     */
    private JComponent tutorialViewer;

    /**
     * Creates the help panel with its tutorial and help tabs and a title bar with a close button.
     *
     * @param menuHelper
     */
    public HelpPanel(MenuHelper menuHelper) {
        this.menuHelper = menuHelper;
        // Both panels must exist before they are added as tabs below.
        intialiseHelp();
        initialiseTutorial();
        tabbedPane = new JTabbedPane();
        String help = "Help";
        String tutorial = "Tutorial";
        tabbedPane.addTab(tutorial, tutorialPanel);
        tabbedPane.addTab(help, helpPanel);
        tutorialIndex = tabbedPane.indexOfTab(tutorial);
        helpIndex = tabbedPane.indexOfTab(help);
        viewerIndex = Math.max(tutorialIndex, helpIndex) + 1;

        // Each selection change records help or tutorial in preferences. The viewer tab counts as
        // help. Leaving the viewer tab tells the current viewer it is no longer viewed with true;
        // replacing the viewer or shutting down passes false instead.
        tabbedPane.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (tabbedPane.getSelectedIndex() == tutorialIndex) {
                    PREFS.put(KEY_HELP_TYPE, TUTORIAL_VISIBLE);
                } else {
                    PREFS.put(KEY_HELP_TYPE, HELP_VISIBLE);
                }
                if (tabbedPane.getSelectedIndex() != viewerIndex) {
                    NoLongerViewedListener l = currentDocumentViewer != null ? currentDocumentViewer.getNoLongerViewedListener() : null;
                    if (l != null) {
                        l.noLongerViewed(true);
                    }
                }
                tabListeners.fire();
            }
        });

        setLayout(new BorderLayout(0, 2));
        setBorder(new MatteBorder(0, 1, 0, 0, Color.gray));
        add(tabbedPane, BorderLayout.CENTER);

        // Paints the expander image stretched over the whole bar, after the normal background.
        JPanel labelBar = new JPanel(new BorderLayout()) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                g.drawImage(labelBackground, 0, 0, getWidth(), getHeight(), this);
            }
        };
        // One pixel taller than a table header, so the bar lines up with headers in neighbouring
        // views.
        labelBar.setPreferredSize(new Dimension(100, GuiUtils.getTableHeaderHeight() + 1));
        labelBar.setBorder(new EmptyBorder(0, leftBorder, 0, 6));
        labelBar.setOpaque(true);
        // Hiding from the close button also unticks the menu toggle, so the menu and the panel
        // stay in step.
        CloseButton closeButton = new CloseButton(new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                menuHelper.getStandardActions().showHelpAction.setSelected(false);
            }
        });
        closeButton.setIcon(StandardIcons.platformClose.getIcons().getIcon16());
        closeButton.setRolloverIcon(StandardIcons.platformCloseRollover.getIcons().getIcon16());
        // On Mac the close button sits on the left with a one-pixel top inset; elsewhere it sits
        // on the right.
        if (SystemUtilities.isMac()) {
            closeButton.setBorder(new EmptyBorder(1, 0, 0, 0));
            labelBar.add(closeButton, BorderLayout.WEST);
        } else {
            labelBar.add(closeButton, BorderLayout.EAST);
        }
        GLabel jLabel = new GLabel("Help", SwingConstants.CENTER);
        jLabel.setFont(jLabel.getFont().deriveFont(12f));
        labelBar.add(jLabel, BorderLayout.CENTER);
        add(labelBar, BorderLayout.NORTH);

        setOpaque(false);
        // Empty arguments render the welcome text. They also record empty strings as the previous
        // values, so a later identical empty call does nothing.
        setHelpText("", "");
        // Width is pinned to MINIMUM_WIDTH while the computed minimum height is kept; the
        // preferred size is made the same.
        Dimension minSize = new Dimension(MINIMUM_WIDTH, (int)getMinimumSize().getHeight());
        setMinimumSize(minSize);
        setPreferredSize(minSize);
        // Defaults to 270 when nothing is stored.
        currentSize = PREFS.getInt(KEY_CURRENT_SIZE, MINIMUM_WIDTH);
    }

    /**
     * When visible, saves the live width. When hidden, saves the width remembered at the last
     * hide, because a hidden panel's own size is not used.
     */
    public void savePreferences() {
        if(isVisible()) {
            PREFS.putInt(KEY_CURRENT_SIZE, (int) getSize().getWidth());    
        }
        else {
            PREFS.putInt(KEY_CURRENT_SIZE, currentSize);
        }
    }

    /**
     * With no stored type the tutorial opens. The empty value written by setVisible(false), or any
     * other unknown value, keeps the panel hidden.
     */
    public void loadPreferences() {
        loadedPreferences = true;
        String type = PREFS.get(KEY_HELP_TYPE, TUTORIAL_VISIBLE);
        if(type.equals(HELP_VISIBLE)) {
            showHelp();
        }
        else if(type.equals(TUTORIAL_VISIBLE)) {
            showTutorial();
        }
        else {
            setVisible(false);
        }
    }

    private void intialiseHelp() {
        // Read-only HTML pane with the default hyperlink listener, so links in help text can be
        // followed.
        helpTextPane = new GTextPane();
        helpTextPane.setEditable(false);
        helpTextPane.setEditorKit(new HTMLEditorKit());
        helpTextPane.addHyperlinkListener(new DefaultHyperlinkListener());

        // Set up helpTextPanel
        helpPanel = new JPanel(new BorderLayout());
        helpPanel.setBorder(new CompoundBorder(new EmptyBorder(3, 5, 5, 5), new LineBorder(new Color(150, 150, 200))));
        helpPanel.setBackground(Color.white);
        // Horizontal scrolling is turned off so the text wraps to the panel width, and the
        // vertical bar is always shown.
        JScrollPane scrollPane = new JScrollPane(helpTextPane, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBackground(Color.white);
        scrollPane.setBorder(new EmptyBorder(0, leftBorder, 0, 0));
        helpPanel.add(scrollPane, BorderLayout.CENTER);

    }


    /**
     * Tutorial loading runs in two stages: import a single tutorial document from the zip, then
     * choose a viewer for it. If either stage yields nothing, a placeholder label is shown
     * instead.
     */
    private void initialiseTutorial() {
        DocumentFileImporter importer = null;
        File tutorialFile;
        AnnotatedPluginDocument tutorial = null;
        try {
            // Loading the importer by name lets the panel work when that class is absent.
            // ClassNotFoundException is the only failure that is swallowed; it leaves tutorial
            // null so the placeholder appears.
            importer = (DocumentFileImporter)PluginManager.loadClass("com.nordedex.plugins.teaching.TutorialDocumentImporter").newInstance();
            // Returns at once in a distribution, so the zip already in resources is read as
            // shipped.
            TutorialZipper.writeTutorialZip();
            tutorialFile = new File("resources/tutorial.tutorial.zip");
            final List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
            // The callback collects every imported document, wrapping plain documents into
            // annotated ones first.
            importer.importDocuments(tutorialFile, new DocumentFileImporter.ImportCallback() {
                @Override
                public AnnotatedPluginDocument addDocument(PluginDocument document) {
                    AnnotatedPluginDocument annotatedDocument = DocumentUtilities.createAnnotatedPluginDocument(document);
                    documents.add(annotatedDocument);
                    return annotatedDocument;
                }

                @Override
                public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                    documents.add(document);
                    return document;
                }
            }, ProgressListener.EMPTY);
            // A second document is rejected. With no documents, get(0) throws
            // IndexOutOfBoundsException, which none of these catch clauses handles.
            if(documents.size() > 1) {
                throw new RuntimeException("More than one document inside the Geneious tutorial");
            }
            tutorial = documents.get(0);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (DocumentImportException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            // importer class not available: no tutorial is loaded
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

        // The first factory that reports isDisplayedInHelpPanel is used. Other factories for the
        // same document are ignored.
        DocumentViewerFactory factory = null;
        if (tutorial != null) {
            Collection<DocumentViewerFactory> documentViewerFactories = PluginUtilities.getDocumentViewerFactories(new AnnotatedPluginDocument[]{tutorial});
            for (DocumentViewerFactory documentViewerFactory : documentViewerFactories) {
                if (documentViewerFactory.isDisplayedInHelpPanel()) {
                    factory = documentViewerFactory;
                    break;
                }
            }
        }
        if(factory == null) {
            tutorialPanel = new GPanel();
            tutorialPanel.add(new JLabel("<html>" +
                    "Geneious Eduction plugin not installed," +
                    "<br>Tutorial cannot be loaded." +
                    "<br><br>Turn on Geneious Education in" +
                    "<br>Tools / Preferences / Plugins" +
                    "<br>then restart " + Program.name() + ".</html>"));
            return;
        }
        final DocumentViewer viewer = factory.createViewer(new AnnotatedPluginDocument[] { tutorial });

        // Back and forward are taken from the viewer with their pro-only flag cleared. They are
        // wrapped in an ActionProvider that overrides only those two, so the toolbar is built from
        // just these actions.
        final GeneiousAction back = viewer.getActionProvider().getBackAction().setProOnly(false);
        final GeneiousAction forward = viewer.getActionProvider().getForwardAction().setProOnly(false);
        tutorialViewer = viewer.getComponent();
        DocumentViewerToolbar viewerToolbar = new DocumentViewerToolbar(tutorialViewer, new ActionProvider() {
            @Override
            public GeneiousAction getBackAction() {
                return back;
            }

            @Override
            public GeneiousAction getForwardAction() {
                return forward;
            }
        }, factory);
        tutorialPanel = new GPanel(new BorderLayout());
        tutorialPanel.add(viewerToolbar.getToolbar(), BorderLayout.NORTH);
        tutorialPanel.add(tutorialViewer, BorderLayout.CENTER);

    }


    /**
     * @return the JTextPane component which displays the help text in the
     *         help panel.
     */
    public JTextPane getTextPane() {
        return helpTextPane;
    }

    /**
     * Last heading and text given to setHelpText, after nulls become empty strings. They let an
     * identical call skip re-rendering.
     */
    private String previousHelpHeading = null;
    private String previousHelpText = null;

    /**
     * Set the heading and the help text to display. If the help text is empty, generic help text will be shown.
     * null parameters will be treated as empty strings.
     *
     * @param helpHeading
     * @param helpTextWithStyling
     */
    public void setHelpText(String helpHeading, String helpTextWithStyling) {
        // Must run on the event dispatch thread, since it updates a Swing component.
        Utils.assertIsDispatchThread();
        if(helpTextWithStyling == null) {
            helpTextWithStyling = "";
        }
        if(helpHeading == null) {
            helpHeading = "";
        }
        // The check uses the caller's values before the welcome substitution, so two empty calls
        // in a row render only once.
        if (helpHeading.equals(previousHelpHeading) && helpTextWithStyling.equals(previousHelpText)) {
            return;
        }
        previousHelpHeading = helpHeading;
        previousHelpText = helpTextWithStyling;

        // Empty text replaces both heading and text with the welcome message; any heading passed
        // alongside is dropped.
        if(helpTextWithStyling.length() == 0) {
            helpHeading = "Welcome to " + Program.name();
            helpTextWithStyling = "Click on one of the services listed on the left-hand side of this window for help on that particular service.";
        }

        StringBuilder builder = new StringBuilder();
        builder.append("<head>");
        builder.append("<style type=\"text/css\">");
        builder.append(GuiUtilities.getHtmlStylesheet());
        builder.append("</style>");
        builder.append("</head>");
        // Heading and text go into the page as raw HTML, so the text may carry its own markup.
        builder.append("<body> <h2 class=\"orange\">").append(helpHeading).append("</h2>").append(helpTextWithStyling).append("</body>");
        helpTextPane.setText(builder.toString());
        // Caret and scroll are reset so new content starts at the top instead of keeping the old
        // scroll offset.
        helpTextPane.setCaretPosition(0);
        helpTextPane.scrollRectToVisible(new Rectangle(0, 0));
    }


    public void showHelp() {
        // Selecting the tab fires the change listener, which also writes the help type. The panel
        // is then shown and the menu toggle ticked.
        tabbedPane.setSelectedIndex(helpIndex);
        setVisible(true);
        menuHelper.getStandardActions().showHelpAction.setSelected(true);
        PREFS.put(KEY_HELP_TYPE, HELP_VISIBLE);
    }

    public void showTutorial() {
        tabbedPane.setSelectedIndex(tutorialIndex);
        setVisible(true);
        menuHelper.getStandardActions().showHelpAction.setSelected(true);
        PREFS.put(KEY_HELP_TYPE, TUTORIAL_VISIBLE);
    }

    @Override
    public void setVisible(boolean isVisible) {
        // Only a real visible-to-hidden change records the width. A width of 0, from a panel never
        // laid out, is ignored so the last good size survives.
        if (!isVisible && isVisible()) { // if we are hiding
            int width = (int)getSize().getWidth();
            if(width != 0) {
                currentSize = width;
            }
            // reset to blank so the panel stays hidden when preferences are next loaded
            PREFS.put(KEY_HELP_TYPE, "");
        }
        // Visibility changes first, so the split pane below sees the new state.
        super.setVisible(isVisible);
        if (getParent() instanceof JSplitPane) {
            JSplitPane split = (JSplitPane) getParent();
            // A hidden panel gets a zero-width divider. When shown, the divider size is set before
            // the location is computed. For example, a split 1000 wide with currentSize 270 and
            // divider 5 gives location 725, leaving this panel 270 wide.
            split.setDividerSize(isVisible ? GuiUtils.getDefaultDividerSize() : 0);
            if (isVisible) {
                split.setDividerLocation((int) split.getSize().getWidth() - currentSize - split.getDividerSize());
            }
        }
    }

    /**
     * Returns false, cancelling shutdown, when promptToSave returns false for the viewer's save
     * action. Otherwise the viewer is told it is no longer viewed with false, and the method
     * returns true.
     */
    public boolean shutdown() {
        if(currentDocumentViewer != null) {
            ActionProvider actionProvider = currentDocumentViewer.getActionProvider();
            if(actionProvider != null) {
                if(!DefaultDocumentPanel.promptToSave(actionProvider.getSaveAction(),
                        "There are currently unsaved changes to the tutorial. Do you want to save those changes before shutting down?",
                        "Changes could not be saved. Do you want to shut down anyway (unsaved changes will be lost)?")) {
                    return false;
                }
            }

        }
        NoLongerViewedListener l = currentDocumentViewer != null ? currentDocumentViewer.getNoLongerViewedListener() : null;
        if (l != null) {
            l.noLongerViewed(false);
        }
        return true;
    }

    /**
     * Null-aware element comparison. If either array is null the result is false, so the first
     * call after startup or after the viewer tab is removed always counts as a change.
     */
    private boolean arraysEqual(Object[] o1, Object[] o2) {
        if (o1 == null || o2 == null) {
            return false;
        }
        if (o1.length != o2.length) {
            return false;
        }
        for (int i = 0; i < o1.length; i++) {
            if (o1[i] == null) {
                if (o2[i] != null) {
                    return false;
                }
            } else if (!o1[i].equals(o2[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * License state when the viewer tab was last built. A change forces a rebuild even for the
     * same documents.
     */
    public boolean wasPro = false;

    /**
     * Sets the document viewer help panel to the given component.  Replaces any previous viewer help panel if there was one.
     * @param c
     */
    public void helpPanelViewerSelected(String titleToShow, Icon iconToShow, JComponent c, AnnotatedDocument[] selectedDocuments, DocumentViewer viewer) {
        // Documents outside the local repository leave a null slot, which compares equal only to
        // another null.
        URN[] newUrns = new URN[selectedDocuments.length];
        for (int i = 0; i < newUrns.length; i++) {
            if (selectedDocuments[i].isInLocalRepository()) {
                newUrns[i] = selectedDocuments[i].getURN();
            }
        }
        // Same license state and same documents: the existing viewer tab is only reselected and
        // the panel shown. The passed component, title and viewer are not used.
        if (wasPro == License.isProVersion() && arraysEqual(newUrns, urns)) {
            tabbedPane.setSelectedIndex(viewerIndex);
            if (!isVisible()) {
                setVisible(true);
            }

            return;
        }
        wasPro = License.isProVersion();

        // urns already holds the new selection here, even when the save prompt below leads to an
        // early return.
        urns = newUrns;
        if(currentDocumentViewer != null) {
            ActionProvider actionProvider = currentDocumentViewer.getActionProvider();
            if(actionProvider != null) {
                if(!DefaultDocumentPanel.promptToSave(actionProvider.getSaveAction(),
                        "There are currently unsaved changes to the tutorial. Do you want to save those changes?",
                        "Changes could not be saved. Do you want to continue anyway (unsaved changes will be lost)?")) {
                    return;
                }
            }
        }
        // The outgoing viewer is notified with false before its tab content is replaced.
        NoLongerViewedListener l = currentDocumentViewer != null ? currentDocumentViewer.getNoLongerViewedListener() : null;
        if (l != null) {
            l.noLongerViewed(false);
        }
        // With two tabs the viewer tab is appended; with three it is replaced in place, without
        // changing the icon. Any other count throws.
        if(tabbedPane.getTabCount() == 2) {
            tabbedPane.addTab(titleToShow, iconToShow, c);
        }
        else if(tabbedPane.getTabCount() == 3) {
            tabbedPane.setComponentAt(viewerIndex, c);
            tabbedPane.setTitleAt(viewerIndex, titleToShow);
        }
        else {
            throw new RuntimeException("Unkown help panel tab state: " + tabbedPane.getTabCount() + " tabs");
        }
        // The menu toggle is ticked only when this call makes the panel visible.
        if(!isVisible()) {
            setVisible(true);
            menuHelper.getStandardActions().showHelpAction.setSelected(true);
        }
        // Assigned before the tab is selected, so change events and shutdown refer to the new
        // viewer.
        this.currentDocumentViewer = viewer;
        tabbedPane.setSelectedIndex(viewerIndex);
    }

    /**
     * Removes the viewer tab and clears urns as soon as one non-null URN no longer resolves to a
     * document in the local repository. Null entries are skipped, and currentDocumentViewer is
     * left as it was.
     */
    public void checkViewerDocumentsExist() {
        if (urns == null) {
            return;
        }
        for (URN u : urns) {
            if (u != null) {
                boolean allExist = true;
                AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(u);
                if (doc == null || !doc.isInLocalRepository()) {
                    allExist = false;
                }
                if (!allExist) {
                    tabbedPane.remove(viewerIndex);
                    urns = null;
                    break;
                }
            }
        }
    }

    /**
     * For the tutorial tab this returns the inner viewer component rather than its wrapper, which
     * is null when the placeholder is shown.
     */
    public JComponent getCurrentComponent() {
        JComponent c = (JComponent)tabbedPane.getSelectedComponent();
        if (c == tutorialPanel) {
            return tutorialViewer;
        }
        return c;
    }

    public boolean isTutorialShowing() {
        // Reports false during startup, before the stored state has been applied.
        if(!loadedPreferences) {
            return false;
        }
        return isVisible() && tabbedPane.getSelectedIndex() == tutorialIndex;
    }
    
    /**
     * class used by other methods in this class to create a zip of the tutorial documents from the docs directory
     */
    private static class TutorialZipper {
        /**
         * Zips ../docs/tutorial, relative to the working directory, into
         * resources/tutorial.tutorial.zip, the path initialiseTutorial imports. I/O failures are
         * rethrown unchecked, and the stream is closed in every case.
         */
        private static void writeTutorialZip() {
            if(Program.isRunningFromADistribution()) {
                return;
            }
            File dir = new File(StringUtilities.join(File.separator, Arrays.asList("..", "docs", "tutorial")));
            ZipOutputStream out = null;
            try {
                out = new ZipOutputStream(new FileOutputStream("resources" + File.separator + "tutorial.tutorial.zip"));
                addDirectoryToZip(dir, dir, out);
            } catch(IOException ex) {
                throw new RuntimeException("couldn't write tutorial", ex);
            } finally {
                GeneralUtilities.attemptClose(out);
            }
        }

        private static void addDirectoryToZip(File base, File dir, ZipOutputStream out) throws IOException {
            byte[] buffer = new byte[1024];
            FileInputStream in = null;
            // Entry prefix is dir's path relative to base plus a separator, or empty for base
            // itself. For example, base ../docs/tutorial and dir ../docs/tutorial/images give
            // "images" plus the separator.
            String parentDir = base.equals(dir) ? "" : dir.getPath().substring(base.getPath().length() + 1) + File.separator;
            try {
                for (File file : dir.listFiles()) {
                    // Version-control folders are left out of the zip.
                    if(file.getName().equals(".svn")) {
                        continue;
                    }
                    // Backslashes become '/', so entry names use zip-style separators on Windows
                    // too.
                    String zipPath = parentDir.replace('\\', '/') + file.getName();
                    // A directory gets an empty entry ending in '/' and is then recursed into with
                    // the same base, so nested paths keep their full relative prefix.
                    if(file.isDirectory()) {
                        zipPath += "/";
                        out.putNextEntry(new ZipEntry(zipPath));
                        out.closeEntry();
                        addDirectoryToZip(base, file, out);
                    }
                    else {
                        in = new FileInputStream(file);
                        // File contents are copied in 1024-byte chunks. Each stream is closed
                        // after its file, and the finally block covers the one left open if
                        // copying fails.
                        out.putNextEntry(new ZipEntry(zipPath));
                        int len;
                        while((len = in.read(buffer)) > 0) {
                            out.write(buffer, 0, len);
                        }
                        out.closeEntry();
                        in.close();
                    }
                }
            }
            finally {
                GeneralUtilities.attemptClose(in);
            }
        }
    }
}
