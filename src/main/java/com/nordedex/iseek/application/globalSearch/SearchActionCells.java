/*
 * Builds GenericActionCell entries for the global search: an advanced search in the local database
 * or another service, opening a shared document link, and finding text in the selected documents.
 * A search cell selects its target service, waits for the service tree to change if that service
 * is not already selected, then shows the search panel and runs a basic search. The helpers reach
 * the main frame, then the menu manager, then the standard actions through Optional chains. These
 * are empty when the main frame is not an ISeekFrame.
 */
package com.nordedex.iseek.application.globalSearch;

import com.nordedex.core.services.ServicePanel;
import com.nordedex.geneious.common.privateapi.PrivateServices;
import com.nordedex.geneious.publicapi.components.BigIconComboBox;
import com.nordedex.geneious.publicapi.components.OverlayIcons;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.application.StandardActions;
import com.nordedex.iseek.application.MenuManager;
import com.nordedex.iseek.application.launcherwrapper.LauncherLinks;
import com.nordedex.iseek.databasepanel.BasicSearchPanel;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.databasepanel.QueryInputComponent;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionListener;

import org.jdom.Element;
import org.virion.jam.framework.AbstractFrame;

/**
 * Helper class that creates some commonly used search related action cells.
 */
public final class SearchActionCells {

  private SearchActionCells() {
    // Prevent instantiation.
  }

  /**
   * Creates an action cell which searches the local database for the string.
   *
   * @param query the query to create a search cell for
   */
  public static GenericActionCell createSearchCell(String query) {
    // Returns null when there is no local database, because buildSearchCell rejects a null
    // service.
    final WritableDatabaseService localDatabase = PrivateServices.getLocalDatabase();
    return buildSearchCell(query, ("Local Database"), localDatabase);
  }

  /**
   * Creates an action cell that opens a shared document link in the string.
   *
   * @param searchQuery the query that should represent a link
   */
  public static GenericActionCell createLinkCell(String searchQuery) {
    //noinspection ConstantConditions
    return new GenericActionCell("openGeneiousSharedDocumentLink",
            "Go to linked document" + (LauncherLinks.linksToMultipleDocuments(searchQuery) ? "s" : ""),
            "", StandardIcons.alias.getIcons()) {
      @Override
      protected void _onExecute() {
        LauncherLinks.openLink(searchQuery);
        GlobalSearchManager.closeWithReason("toSharedDocumentLink");
      }

      @Override
      public String getCellTypeForUsageTracking() {
        return "geneiousSharedDocLink";
      }
    };
  }

  /**
   * Creates an action cell which searches a database service for the string.
   *
   * @param searchQuery the query to create a search cell for
   * @param service     the service to search
   */
  public static GenericActionCell createSearchInServiceCell(final String searchQuery, WritableDatabaseService service) {
    // The folder name is used both in the cell text and in its id.
    return buildSearchCell(searchQuery, service.getFolderName(), service);
  }

  /**
   * Returns null for a null service. The guessed query type picks the title and icon: nucleotide,
   * protein, or plain. The id removes spaces from the folder name, so "Local Database" gives
   * "extendedSearchInLocalDatabase".
   */
  private static GenericActionCell buildSearchCell(final String queryString, final String databaseFolderName, final WritableDatabaseService serviceToSearch) {
    if(serviceToSearch == null) {
      return null;
    }

    String description = "";
    BigIconComboBox.BigIconComboItem item = BasicSearchPanel.BasicQueryInput.guessSearchTextType(queryString);
    final String text;
    final Icons icon;
    if(item.equals(QueryInputComponent.NUCLEOTIDE_ITEM)) {
      text = "Advanced Search in \"" + databaseFolderName + "\" by Nucleotide Similarity...";
      icon = overlaySearchIcons(StandardIcons.nucleotide.getIcons(), StandardIcons.search.getIcons());
    } else if(item.equals(QueryInputComponent.PROTEIN_ITEM)){
      text = "Advanced Search in \"" + databaseFolderName + "\" by Protein Similarity...";
      icon = overlaySearchIcons(StandardIcons.protein.getIcons(), StandardIcons.search.getIcons());
    } else {
      text = "Advanced Search in \"" + databaseFolderName + "\"...";
      icon = IconUtilities.getIconsFromPrefix("searchFolder");
    }

    return new GenericActionCell("extendedSearchIn" + databaseFolderName.replace(" ", ""),
            text, description, icon) {
      @Override
      public void _onExecute() {
        // The search may run only after the tree selection changes, so the close below can happen
        // first. A null or empty query only shows the search panel, and a panel that is not a
        // DatabaseServicePanel gets nothing.
        runWhenServiceSelected(serviceToSearch, panel -> {
          if(panel instanceof DatabaseServicePanel) {
            DatabaseServicePanel databaseServicePanel = (DatabaseServicePanel)panel;
            ensureSearchPanelVisible(databaseServicePanel);
            if (queryString != null && !queryString.isEmpty()) {
              runBasicSearch(databaseServicePanel, queryString);
            }
          }
        });
        GlobalSearchManager.closeWithReason("toAdvancedSearch");
      }

      @Override
      protected void _appendCellSelectionUsageParameters(Element usageLogElement) {
        //no extra parameters
      }

      @Override
      public String getCellTypeForUsageTracking() {
        return "useExtendedSearch";
      }
    };
  }

  /**
   * The text reads "Find in Selected Document..." for no documents, "Find in "A"..." for one
   * document named A, and "Find in Selected Documents..." for several.
   */
  public static GenericActionCell createFindInDocumentCell(final String query, final List<AnnotatedPluginDocument> documents) {
    String descriptor = documents.isEmpty() ? "Selected Document"
            : (documents.size() > 1 ? "Selected Documents" : ("\"" + documents.get(0).getName() + "\""));
    return new GenericActionCell("findInSelectedDocument", "Find in " + descriptor + "...", "",
            IconUtilities.getIcons(new String[]{
                    "find16.png", "find24.png", "find32.png", "find48.png", "find64.png"
            })) {

      @Override
      public void _onExecute() {
        // The query is handed to the find action as the event's command.
        ActionEvent event = new ActionEvent(new SearchEventSource(),
                0, query);
        getFindAction().ifPresent(action -> action.actionPerformed(event));
      }

      @Override
      public String getCellTypeForUsageTracking() {
        return "findInSelectedDocument";
      }

      @Override
      public boolean isExecutable() {
        // Each getFindAction call walks the frame, menu manager and standard actions again.
        return getFindAction().isPresent() && getFindAction().get().isEnabled();
      }
    };
  }

  public static Optional<StandardActions> getStandardActions() {
    return getMenuHelper().isPresent() ? Optional.ofNullable(getMenuHelper().get().getStandardActions()) : Optional.empty();
  }

  private static Optional<GeneiousAction> getFindAction() {
    return getStandardActions().isPresent() ? Optional.ofNullable(getStandardActions().get().getFindAction()) :
            Optional.empty();
  }

  /**
   * Throws NullPointerException for a null service. If the service is already selected, the
   * consumer runs at once with the current panel. Otherwise a one-shot listener is added before
   * selectService, so it catches the resulting event. It runs on the first selection event,
   * whatever service that event selects, then removes itself. With no ISeekFrame, nothing runs.
   */
  private static void runWhenServiceSelected(WritableDatabaseService serviceToSearch, Consumer<ServicePanel> runnable) {
    getMainFrame().ifPresent(mainFrame -> {
      GeneiousService selectedService = ServiceUtilities.getSelectedService();
      boolean needToWait = !Objects.requireNonNull(serviceToSearch).getUniqueID().equals(selectedService != null ? selectedService.getUniqueID() : null);
      if(!needToWait) {
        runnable.accept(mainFrame.getSelectedServicePanel());
      } else {
        JTree tree = mainFrame.getServiceTree().getTree();
        // The holder lets the listener call its own removal, which can only be built after the
        // listener exists.
        AtomicReference<Runnable> removeListener = new AtomicReference<>(null);
        TreeSelectionListener treeSelectionListener = treeSelectionEvent -> {
          runnable.accept(mainFrame.getSelectedServicePanel());
          if(removeListener.get() != null) {
            removeListener.get().run();
          }
        };
        removeListener.set(() -> tree.removeTreeSelectionListener(treeSelectionListener));
        tree.addTreeSelectionListener(treeSelectionListener);
        PrivateServices.selectService(serviceToSearch.getUniqueID());
      }
    });
  }

  private static Icons overlaySearchIcons(Icons original, Icons overlay) {
    return new OverlayIcons(original, 1, 1, 1, 0.5, 0.5, 0.7, 0.7, 0.7, overlay);
  }

  private static void runBasicSearch(DatabaseServicePanel servicePanelToSearch, String searchQuery) {
    servicePanelToSearch.doBasicSearch(searchQuery);
  }

  private static Optional<ISeekFrame> getMainFrame() {
    AbstractFrame abstractFrame = GuiUtilities.getMainFrame();
    if (abstractFrame instanceof ISeekFrame) {
      return Optional.of((ISeekFrame) abstractFrame);
    }
    return Optional.empty();
  }

  /**
   * The search action is cast to ToggleAction and switched on with a placeholder event. This
   * happens only when the panel is hidden and a menu manager exists.
   */
  private static void ensureSearchPanelVisible(DatabaseServicePanel panelToUse) {
    getMenuHelper().ifPresent(menuHelper -> {
      if (!panelToUse.getSearchPanel().isVisible()) {
        // Show the search panel by toggling its menu action on.
        ((GeneiousAction.ToggleAction) menuHelper.getStandardActions().getSearchAction())
                .actionToggled(new ActionEvent(new Object(), ActionEvent.ACTION_PERFORMED,
                        ""), true);
      }
    });
  }

  private static Optional<MenuManager> getMenuHelper() {
    // The holder carries the value out of the lambda. The result is empty when there is no
    // ISeekFrame or its menu helper is null.
    AtomicReference<MenuManager> menuHelper = new AtomicReference<>(null);
    getMainFrame().ifPresent(iSeekFrame -> menuHelper.set(iSeekFrame.getMenuHelper()));
    return Optional.ofNullable(menuHelper.get());
  }
}
