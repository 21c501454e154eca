/*
 * A MainFrameHelper whose help, tutorial, viewer and document-table hooks do nothing, so it tracks
 * only one selected service. setSelectedServices stores the first service it is given. It then
 * builds that service's panel on the event thread through getSelectedServicePanel, calls
 * servicePanelSelected on it and finally runs the caller's follow-up runnable. The MainMenuManager
 * context is created on the first panel request and reused for every later one.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.core.services.Service;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.MainMenuManager;
import com.nordedex.iseek.application.StandardActions;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;

public class TestMainFrameHelper extends MainFrameHelper {
    /**
     * Built lazily by getSelectedServicePanel; its help controller methods and refreshMenu are all
     * empty.
     */
    MainMenuManager servicePanelContext;
    Service selectedService = null;

    @Override
    public void setViewerExpanded(boolean isExpanded) {

    }

    @Override
    public ServicePanel getSelectedServicePanel() {
        if(servicePanelContext == null) {
            servicePanelContext = new MainMenuManager(this, new StandardActions.HelpController() {
                @Override
                public void showHelp() {

                }

                @Override
                public void hideHelp() {

                }

                @Override
                public void showTutorial() {

                }
            }) {
                @Override
                public void refreshMenu() {
                }
            };
        }
        // A new panel is created from the service on every call; nothing caches it.
        return selectedService == null ? null : selectedService.createServicePanel(servicePanelContext, this);
    }

    @Override
    public Service getSelectedService() {
        return selectedService;
    }

    @Override
    public void setSelectedServices(List<Service> services, final Runnable runAfterServiceSelected, boolean runRunnableIfCouldntSelectService) {
        // Only the first service in the list is kept, and an empty list clears the selection.
        selectedService = services.isEmpty() ? null : services.get(0);
        try {
            // invokeAndWait blocks until the panel has been notified, so the follow-up runnable
            // below always runs after servicePanelSelected. Both checked exceptions are rethrown
            // unchecked.
            ThreadUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    getSelectedServicePanel().servicePanelSelected();
                }
            });
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
        // runRunnableIfCouldntSelectService is not read; the runnable runs whenever it is
        // non-null.
        if(runAfterServiceSelected != null) {
            runAfterServiceSelected.run();
        }
    }

    @Override
    public void helpPanelViewerSelected(String displayName, Icon icon, JComponent helpPanel, AnnotatedPluginDocument[] documents, DocumentViewer documentViewer) {
    }

    @Override
    public void documentTableSelectionChanged() {
    }

    @Override
    public void documentTabelModelChanged() {
    }

    @Override
    public boolean isTutorialShowing() {
        return false;
    }

    @Override
    public void showHelp() {
    }

    @Override
    public void setTutorialVisible(boolean tutorialVisible) {
    }

    @Override
    public void setHelpText(String heading, String viewerHelp) {
    }

    @Override
    public void resetHelpTextToDefault() {
    }

    @Override
    public void focusDocumentFilter(char firstFilterCharacter) {
    }
}
