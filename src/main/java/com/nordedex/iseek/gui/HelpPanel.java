/*
 * Builds the side help panel: a tabbed pane with a tutorial tab, an HTML help tab and, on demand,
 * a third tab holding a document viewer, under a painted title bar with a close button. The
 * tutorial tab is built once in the constructor by loading an importer class by name, importing a
 * single tutorial zip and wrapping the viewer of the first factory flagged for the help panel. The
 * selected tab, visibility and width are written to user Preferences so loadPreferences and
 * savePreferences can restore them. helpPanelViewerSelected, checkViewerDocumentsExist, clear and
 * clearViewer share the urns and currentDocumentViewer fields that track the third tab.
 */
package com.nordedex.iseek.gui;

import com.nordedex.components.CloseButton;
import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.geneious.common.ApplicationInfo;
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
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.application.MenuManager;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.utilities.ComponentUtilities;
import com.nordedex.utilities.EdtUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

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
 * When the parent is a JSplitPane, showing or hiding the panel also resizes the split divider, so
 * a hidden panel takes no space.
 */
public class HelpPanel extends JPanel {
    /**
     * Horizontal padding in pixels, used on both sides of the title bar and on the left of the
     * help scroll pane.
     */
    private static final int leftBorder = 6;
    private GTextPane helpTextPane;
    private JTabbedPane tabbedPane;
    private JComponent tutorialPanel;
    private JPanel helpPanel;


    /**
     * One Preferences node shared by every instance; the keys below record the last shown tab and
     * the panel width.
     */
    private static final Preferences PREFS = Preferences.userNodeForPackage(HelpPanel.class);
    /**
     * Holds HELP_VISIBLE, TUTORIAL_VISIBLE, or an empty string written by setVisible(false), which
     * loadPreferences treats as hidden.
     */
    private static final String KEY_HELP_TYPE = "helpType";
    private static final String HELP_VISIBLE = "helpVisible";
    private static final String TUTORIAL_VISIBLE = "tutorialVisible";
    private static final String KEY_CURRENT_SIZE = "helpPanelSize";

    /**
     * Fixed at construction from the tab titles; with tutorial at 0 and help at 1, viewerIndex is
     * 2.
     */
    private final int tutorialIndex;
    private final int helpIndex;
    private final int viewerIndex;

    private static Image labelBackground = IconUtilities.getImage("expanderBar.png");

    private final MenuManager menuHelper;
    private static final int MINIMUM_WIDTH = 270;

    /**
     * Last known non-zero width, used to restore the panel width when it is shown again.
     */
    private int currentSize;
    /**
     * URNs of the documents in the viewer tab, null whenever no third tab exists; entries stay
     * null for documents outside the local repository.
     */
    private URN[] urns = null;
    //SimpleListenerManager that fires when the tab changes
    public final SimpleListenerManager tabListeners = new SimpleListenerManager();

    private DocumentViewer currentDocumentViewer;     //the viewer of the current document being viewed in the tutorial/help or null if neither is being viewed.

    /**
     * Until loadPreferences runs, isTutorialShowing reports false.
     */
    private boolean loadedPreferences = false;
    /**
     * The viewer component inside the tutorial tab; stays null if the tutorial could not be built,
     * and getCurrentComponent then returns null for that tab.
     */
    private JComponent tutorialViewer;

    public HelpPanel(MenuManager menuHelper) {
        this.menuHelper = menuHelper;

        // Both content panels must exist before they are added as tabs below.
        intialiseHelp();
        initialiseTutorial();

        tabbedPane = new JTabbedPane();
        String HELP_TEXT = "Help";
        String TUTORIAL_TEXT = "Tutorial";
        tabbedPane.addTab(TUTORIAL_TEXT, tutorialPanel);
        tabbedPane.addTab(HELP_TEXT, helpPanel);
        tutorialIndex = tabbedPane.indexOfTab(TUTORIAL_TEXT);
        helpIndex = tabbedPane.indexOfTab(HELP_TEXT);
        // The viewer tab is always appended after the two fixed tabs, so its index is one past the
        // larger of them.
        viewerIndex = Math.max(tutorialIndex,helpIndex)+1;  //this is the index the document viewer tab is shown at

        // Every tab change records the choice in preferences; any tab other than the tutorial,
        // including the viewer tab, is stored as help. Leaving the viewer tab tells the current
        // viewer it is no longer viewed, passing true.
        tabbedPane.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (tabbedPane.getSelectedIndex() == tutorialIndex) {
                   PREFS.put(KEY_HELP_TYPE, TUTORIAL_VISIBLE);
                } else {
                    PREFS.put(KEY_HELP_TYPE, HELP_VISIBLE);
                }
                if (tabbedPane.getSelectedIndex() != viewerIndex) {
                    NoLongerViewedListener nlv = currentDocumentViewer != null ? currentDocumentViewer.getNoLongerViewedListener() : null;
                    if(nlv != null) {
                        nlv.noLongerViewed(true);
                    }
                }

                tabListeners.fire();
            }
        });

        setLayout(new BorderLayout(0, 2));
        setBorder(new MatteBorder(0, 1, 0, 0, Color.gray));

        add(tabbedPane, BorderLayout.CENTER);

        // Paints the background image stretched over the whole bar after the normal background.
        JPanel labelBar = new JPanel(new BorderLayout()) {
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                g.drawImage(labelBackground, 0, 0,
                        getWidth(),
                        getHeight(),
                        this);
            }
        };
        // One pixel taller than the standard header height.
        labelBar.setPreferredSize(new Dimension(100, ComponentUtilities.getHeaderHeight() + 1));
        labelBar.setBorder(new EmptyBorder(0, leftBorder, 0, leftBorder));
        labelBar.setOpaque(true);
        // Closing hides the panel and unticks the help menu action so the menu state matches the
        // panel.
        CloseButton closeButton = new CloseButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                HelpPanel.this.menuHelper.getStandardActions().helpAction.setSelected(false);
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

        GLabel helpLabel = new GLabel("Help", SwingConstants.CENTER);
        helpLabel.setFont(helpLabel.getFont().deriveFont(12.0f));
        labelBar.add(helpLabel, BorderLayout.CENTER);

        add(labelBar, BorderLayout.NORTH);

        setOpaque(false);


        // Empty strings produce the welcome message; the cached previous values start null, so
        // this first call is never skipped.
        setHelpText("", "");

        // Width is pinned to MINIMUM_WIDTH while keeping the computed minimum height; preferred
        // size is set to the same.
        Dimension minimumSize = new Dimension(MINIMUM_WIDTH, (int) getMinimumSize().getHeight());
        setMinimumSize(minimumSize);
        setPreferredSize(minimumSize);
        // Falls back to MINIMUM_WIDTH when no width was saved.
        currentSize = PREFS.getInt(KEY_CURRENT_SIZE, MINIMUM_WIDTH);
    }


    /**
     * A visible panel stores its actual width; a hidden one stores currentSize, since its
     * on-screen width may be zero.
     */
    public void savePreferences() {
        if (isVisible()) {
            PREFS.putInt(KEY_CURRENT_SIZE, (int) getSize().getWidth());
        } else {
            PREFS.putInt(KEY_CURRENT_SIZE, currentSize);
        }
    }

    /**
     * With nothing stored the tutorial is shown; any value other than the two known ones, such as
     * the empty string, keeps the panel hidden.
     */
    public void loadPreferences() {
        loadedPreferences = true;
        String showHelp = PREFS.get(KEY_HELP_TYPE, TUTORIAL_VISIBLE);
        if (showHelp.equals(HELP_VISIBLE)) {
            showHelp();
        } else if (showHelp.equals(TUTORIAL_VISIBLE)) {
            showTutorial();
        } else {
            setVisible(false);
        }
    }

    /**
     * Read-only HTML pane with a hyperlink listener, in a scroll pane with no horizontal scrollbar
     * so text wraps to the panel width.
     */
    private void intialiseHelp() {
        helpTextPane = new GTextPane();
        helpTextPane.setEditable(false);
        helpTextPane.setEditorKit(new HTMLEditorKit());
        helpTextPane.addHyperlinkListener(new DefaultHyperlinkListener());
        helpPanel = new JPanel(new BorderLayout());
        helpPanel.setBorder(new CompoundBorder(new EmptyBorder(3, 5, 5, 5),
                new LineBorder(new Color(150, 150, 200))));
        helpPanel.setBackground(Color.WHITE);

        final JScrollPane scrollPane = new JScrollPane(helpTextPane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBackground(Color.WHITE);
        scrollPane.setBorder(new EmptyBorder(0, leftBorder, 0, 0));
        helpPanel.add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * Ends with tutorialPanel in one of three forms: a not-installed message, a load-failure
     * message, or a navigation bar above the tutorial viewer.
     */
    private void initialiseTutorial() {
        AnnotatedPluginDocument tutorialDocument = null;
        try {
            // The importer is loaded by name; a ClassNotFoundException falls through to the
            // not-installed message, while other reflection or import failures are rethrown
            // unchecked and abort construction.
            final Class<DocumentFileImporter> clazz = (Class<DocumentFileImporter>)
                    PluginManager.loadClass("com.nordedex.plugins.teaching.TutorialDocumentImporter");
            final DocumentFileImporter importer = clazz.newInstance();
            // In non-packaged builds the zip is first built from the docs folder; the import then
            // reads the same relative path.
            TutorialArchiver.zipTutorial();
            final File tutorialFile = new File("resources/tutorial.tutorial.zip");
            final List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();
            // Collects every imported document, wrapping plain PluginDocuments into annotated
            // ones.
            importer.importDocuments(tutorialFile, new DocumentFileImporter.ImportCallback() {
                public AnnotatedPluginDocument addDocument(PluginDocument doc) {
                    final AnnotatedPluginDocument annotatedPluginDocument = DocumentUtilities.createAnnotatedPluginDocument(doc);
                    results.add(annotatedPluginDocument);
                    return annotatedPluginDocument;
                }

                public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument doc) {
                    results.add(doc);
                    return doc;
                }
            }, ProgressListener.EMPTY);
            // A tutorial archive holding more than one document is rejected.
            if (results.size() > 1) {
                throw new RuntimeException("More than one document inside the Geneious tutorial");
            }
            tutorialDocument = results.get(0);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (DocumentImportException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            // geneious education not installed, we'll just show the "not installed" message below
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

        // Picks the first viewer factory for the tutorial document whose isDisplayedInHelpPanel
        // returns true.
        DocumentViewerFactory factory = null;
        if(tutorialDocument != null) {
            for (DocumentViewerFactory dvf : PluginUtilities.getDocumentViewerFactories(new AnnotatedPluginDocument[] {tutorialDocument})) {
                if(dvf.isDisplayedInHelpPanel()) {
                    factory = dvf;
                    break;
                }
            }
        }

        if (factory == null) {
            tutorialPanel = new GPanel();
            tutorialPanel.add(new JLabel("<html>Geneious Eduction plugin not installed,<br>Tutorial cannot be loaded.<br><br>Turn on Geneious Education in<br>Tools / Preferences / Plugins<br>then restart " + ApplicationInfo.getApplicationName()+".</html>"));
            return;
        }

        // open the tutorial
        try {
            // Loading the document here lets a DocumentOperationException be shown as a message in
            // the tab instead of a viewer.
            tutorialDocument.getDocument();
        } catch (DocumentOperationException e) {
            tutorialPanel = new GPanel();
            tutorialPanel.add(new JLabel("<html>Failed to load built-in tutorial:<br>" + e.getMessage() + "<br><br>Try restarting or re-installing " + Geneious.getName()));
            return;
        }
        final DocumentViewer viewer = factory.createViewer(new AnnotatedPluginDocument[]{tutorialDocument});
        //Forward and Back actions should be allowed in help tutorial, even if it's 'Geneious Pro Only' in the main thing
        //so they are marked as not pro only.
        final GeneiousAction action = viewer.getActionProvider().getBackAction().setProOnly(false);
        final GeneiousAction forwardAction = viewer.getActionProvider().getForwardAction().setProOnly(false);
        tutorialViewer = viewer.getComponent();
        // The navigation bar receives the two adjusted actions through a small ActionProvider.
        TutorialNavigation tutorialnav = new TutorialNavigation(tutorialViewer, new ActionProvider() {
            public GeneiousAction getBackAction() {
                return action;
            }

            public GeneiousAction getForwardAction() {
                return forwardAction;
            }
        }, factory);
        tutorialPanel = new GPanel(new BorderLayout());
        tutorialPanel.add(tutorialnav.getComponent(), BorderLayout.NORTH);
        tutorialPanel.add(tutorialViewer, BorderLayout.CENTER);
    }

    public JTextPane getTextPane() {
        return helpTextPane;
    }

    /**
     * Last heading and text as passed in after null handling, before the welcome substitution;
     * used to skip redundant refreshes.
     */
    private String previousHelpHeading = null;
    private String previousHelpText = null;

    /**
     * Must run on the event dispatch thread. Null arguments count as empty strings; a call with
     * the same pair as last time returns without touching the pane.
     */
    public void setHelpText(String heading, String text) {
        EdtUtilities.checkEventDispatchThread();
        if (text == null) {
            text = "";
        }
        if (heading == null) {
            heading = "";
        }

        //this means that if we click our mouse over laid out gui components the time between the
        //help text box being refreshed drops because if someone clicks on two components in a row
        //one after the other the same help text needs to be set.
        if (heading.equals(previousHelpHeading) && text.equals(previousHelpText)) {
            return;
        }
        previousHelpHeading = heading;
        previousHelpText = text;

        // Empty text replaces both heading and text, even when a heading was given.
        if (text.length() == 0) {
            heading = "Welcome to " + ApplicationInfo.getApplicationName();
            text = "Click on one of the services listed on the left-hand side of this window for help" +
                    " on that particular service.";
        }

        // Builds an HTML document with the application stylesheet in the head and the heading as
        // an orange h2 followed by the text, which is inserted as markup as given.
        StringBuilder sb = new StringBuilder();
        sb.append("<head>");
        sb.append("<style type=\"text/css\">");
        sb.append(GuiUtilities.getHtmlStylesheet());
        sb.append("</style>");
        sb.append("</head>");

        sb.append("<body> <h2 class=\"orange\">").append(heading).append("</h2>").append(text).append("</body>");
        helpTextPane.setText(sb.toString());
        // Caret and scroll reset to the top so new text is always shown from its start.
        helpTextPane.setCaretPosition(0);
        helpTextPane.scrollRectToVisible(new Rectangle(0, 0));
    }

    /**
     * shows the help documentation.
     */
    public void showHelp() {
        // Selecting the tab before showing also fires the tab listener; the help menu action is
        // ticked and the choice stored explicitly.
        tabbedPane.setSelectedIndex(helpIndex);
        setVisible(true);
        menuHelper.getStandardActions().helpAction.setSelected(true);
        PREFS.put(KEY_HELP_TYPE, HELP_VISIBLE);
    }

    /**
     * shows the tutorial document.
     */
    public void showTutorial() {
        // Same sequence as showHelp, for the tutorial tab.
        tabbedPane.setSelectedIndex(tutorialIndex);
        setVisible(true);
        menuHelper.getStandardActions().helpAction.setSelected(true);
        PREFS.put(KEY_HELP_TYPE, TUTORIAL_VISIBLE);
    }


    /**
     * Hiding a visible panel keeps its width in currentSize if non-zero and clears the stored tab
     * so the next load stays hidden. In a split pane the divider vanishes when hidden; when shown,
     * e.g. split width 1000, currentSize 300 and divider 5 place the divider at 695.
     */
    @Override
    public void setVisible(boolean visible) {
        if (!visible && isVisible()) {
            //keep the last non-zero width so the panel reopens at that size
            int width = (int) getSize().getWidth();
            if (width != 0) {
                currentSize = width;
            }
            PREFS.put(KEY_HELP_TYPE, "");
        }
        super.setVisible(visible);

        // show or hide the parent split pane's divider and restore the panel width
        if (this.getParent() instanceof JSplitPane) {
            JSplitPane split = (JSplitPane) getParent();
            split.setDividerSize(visible ? ComponentUtilities.getDividerSize() : 0);
            if (visible) {
                split.setDividerLocation((int) split.getSize().getWidth() - currentSize - split.getDividerSize());
            }
        }
    }

    /**
     * Asks nicely for the tutorial panel to shutdown. If any open documents have unsaved changes the user is asked
     * if they want to save them.  The user is allowed to cancel the shutdown if they wish to fix any problems that
     * prevent their documents being saved.
     *
     * @return true unless the user cancels the shutdown process.
     */
    public boolean clear() {
        // Only a viewer with an action provider triggers the save prompt; a cancel returns false
        // and leaves the viewer tab in place.
        if (currentDocumentViewer != null) {
            ActionProvider actionProvider = currentDocumentViewer.getActionProvider();
            if (actionProvider != null) {
                if (!ConfirmationDialogs.askToSaveChanges(actionProvider.getSaveAction(),
                        "There are currently unsaved changes to the tutorial. Do you want to save those changes before shutting down?",
                        "Changes could not be saved. Do you want to shut down anyway (unsaved changes will be lost)?", null))
                    return false;
            }
        }
        clearViewer();
        return true;
    }

    /**
     * Element-wise equals, with null matching null; a null array on either side counts as
     * different, so the first viewer always builds a new tab.
     */
    private boolean arraysEqual(Object[] array1, Object[] array2) {
        if (array1 == null || array2 == null) {
            return false;
        }
        if (array1.length != array2.length) {
            return false;
        }
        for (int i = 0; i < array1.length; i++) {
            if (array1[i] == null) {
                if (array2[i] != null) {
                    return false;
                }
            } else if (!array1[i].equals(array2[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Displays the given component belonging to the given viewer.  If the last view was for the same documents,
     * the existing viewer tab is just selected again.
     *
     * @param name                  name of the tab
     * @param icon                  icon of the tab
     * @param documentViewer        the Component that displays the document in the help panel
     * @param annotatedDocuments    the documents this Viewer is viewing
     * @param currentDocumentViewer the documentViewer that is actually contructing this component
     */
    public void helpPanelViewerSelected(String name, Icon icon, JComponent documentViewer, AnnotatedPluginDocument[] annotatedDocuments, DocumentViewer currentDocumentViewer) {

        // Only documents in the local repository get a URN; others stay null and are ignored by
        // checkViewerDocumentsExist.
        URN[] newUrns = new URN[annotatedDocuments.length];
        for (int i = 0; i < newUrns.length; i++) {
            if (annotatedDocuments[i].isInLocalRepository()) {
                newUrns[i] = annotatedDocuments[i].getURN();
            }
        }

        // The tab is rebuilt when the pro status changed or the document set differs; otherwise
        // the existing tab is just reselected.
        if (wasPro != License.isProVersion() || !arraysEqual(newUrns, urns)) {
            wasPro = License.isProVersion();
            urns = newUrns;

            if (this.currentDocumentViewer != null) {
                ActionProvider actionProvider = this.currentDocumentViewer.getActionProvider();
                if (actionProvider != null) {
                    // Declining the save prompt returns before the tab content is replaced.
                    if (!ConfirmationDialogs.askToSaveChanges(actionProvider.getSaveAction(),
                            "There are currently unsaved changes to the tutorial. Do you want to save those changes?",
                            "Changes could not be saved. Do you want to continue anyway (unsaved changes will be lost)?", null))
                        return;
                }
            }

            // The outgoing viewer is told it is no longer viewed, passing false.
            NoLongerViewedListener nlv = this.currentDocumentViewer != null ? this.currentDocumentViewer.getNoLongerViewedListener() : null;
            if (nlv != null) {
                nlv.noLongerViewed(false);
            }

            // With two tabs a third is added; with three the viewer tab's content and title are
            // replaced in place; any other count throws.
            if (tabbedPane.getTabCount() == 2) {
                tabbedPane.addTab(name, icon, documentViewer);
            } else if (tabbedPane.getTabCount() == 3) {
                tabbedPane.setComponentAt(viewerIndex, documentViewer);
                tabbedPane.setTitleAt(viewerIndex, name);
            } else {
                throw new RuntimeException("Unkown help panel tab state: " + tabbedPane.getTabCount() + " tabs");
            }
        } else {
            // Same documents: the existing tab is selected and the panel shown if hidden.
            tabbedPane.setSelectedIndex(viewerIndex);
            if (!isVisible()) {
                setVisible(true);
            }
            return;
        }

        // Showing the panel here also ticks the help menu action.
        if (!isVisible()) {
            setVisible(true);
            menuHelper.getStandardActions().helpAction.setSelected(true);
        }

        // Assigned before selecting the tab; selecting the viewer tab does not reach the
        // listener's no-longer-viewed call, which runs only for other tabs.
        this.currentDocumentViewer = currentDocumentViewer;
        tabbedPane.setSelectedIndex(viewerIndex);
    }

    /**
     * Skips null URNs; the first URN whose document is missing or no longer local removes the
     * viewer tab.
     */
    public void checkViewerDocumentsExist() {
        if (urns == null) {
            return;
        }
        for (URN urn : urns) {
            if (urn != null) {
                boolean valid = true;
                AnnotatedPluginDocument apd = DocumentUtilities.getDocumentByURN(urn);
                if (apd == null || !apd.isInLocalRepository()) {
                    valid = false;
                }
                if (!valid) {
                    clearViewer();
                    return;
                }
            }
        }
    }

    /**
     * The viewer's listener is notified whenever a viewer is set, but the tab is removed and the
     * state reset only when urns is non-null.
     */
    private void clearViewer() {
        NoLongerViewedListener nlv = currentDocumentViewer != null ? currentDocumentViewer.getNoLongerViewedListener() : null;
        if (nlv != null) {
            nlv.noLongerViewed(false);
        }
        if (urns != null) {
            tabbedPane.remove(viewerIndex);
            urns = null;
            currentDocumentViewer = null;
        }
    }


    /**
     * For the tutorial tab this returns the inner viewer rather than the wrapper holding the
     * navigation bar.
     */
    public JComponent getCurrentComponent() {
        JComponent result = (JComponent) tabbedPane.getSelectedComponent();
        if (result == tutorialPanel) {
            result = tutorialViewer;
        }
        return result;
    }

    public boolean isTutorialShowing() {
        if(!loadedPreferences)
            return false;
        return isVisible() && tabbedPane.getSelectedIndex() == tutorialIndex;
    }

    /**
     * Pro status at the time the viewer tab was last built, compared in helpPanelViewerSelected.
     */
    public boolean wasPro = false;
    /**
     * Encapsulates the 'knowledge' of how to prepare a zip file of the built-in tutorial docs.
     */
    private static class TutorialArchiver {
        /**
         * If this isn't a packaged build then zip tutorial folder and add it to the resources directory
         */
        private static void zipTutorial() {
            if (!ApplicationInfo.isPackagedBuild()) {
                // Source folder is docs/tutorial one level above the working directory; the zip
                // goes to the same resources path initialiseTutorial reads, and a write failure
                // becomes a RuntimeException.
                File tutorialFolder = new File(StringUtilities.join(File.separator, Arrays.asList("..", "docs", "tutorial")));
                try {
                    FileUtilities.zip(tutorialFolder, new File("resources" + File.separator + "tutorial.tutorial.zip"), false, ProgressListener.EMPTY);
                } catch (IOException e) {
                    throw new RuntimeException("couldn't write tutorial", e);
                }
            }
        }
    }

}
