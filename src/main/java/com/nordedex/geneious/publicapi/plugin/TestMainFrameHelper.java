/*
 * Provides a MainFrameHelper with no visible frame: help, tutorial, viewer and table callbacks do
 * nothing. Service selection keeps the first chosen handle and builds its panel against a lazily
 * created MenuManager. setSelectedServices stores the handle, then selects its panel through
 * ThreadUtilities.invokeAndWait, blocking until that finishes, and finally runs the caller's
 * runnable.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.core.services.ServiceHandle;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.StandardActions;
import com.nordedex.iseek.application.MenuManager;
import com.nordedex.iseek.application.SelectionHistory;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;

public class TestMainFrameHelper extends MainFrameHelper{
    /**
     * Created on the first getSelectedServicePanel call and reused after that.
     */
    MenuManager mainFrame;
    ServiceHandle selectedService = null;

    public void setViewerExpanded(boolean isExpanded) {
    }

    public ServicePanel getSelectedServicePanel() {
        if(mainFrame == null) {
            // The menu manager's help controller and refreshMenu are empty, so no menu or help UI
            // is touched.
            mainFrame = new MenuManager(this,
                    new StandardActions.HelpController() {

                        public void showHelp() {

                        }

                        public void hideHelp() {

                        }

                        public void showTutorial() {

                        }
                    }) {
                @Override
                public void refreshMenu() {

                }
            };
            // Built from the menu manager and this helper; the instance itself is not kept.
            new SelectionHistory(mainFrame, this);
        }
        // With no service selected this returns null; otherwise the panel comes from the handle,
        // given the shared menu manager.
        return selectedService == null ? null : selectedService.getServicePanel(mainFrame, this);
    }

    public ServiceHandle getSelectedService() {
        return selectedService;
    }

    public void setSelectedServices(List<ServiceHandle> service, Runnable runAfterServiceSelected, boolean runRunnableIfCouldntSelectService) {
        // Only the first handle is kept; an empty list clears the selection.
        selectedService = service.isEmpty() ? null : service.get(0);
        try {
            ThreadUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    getSelectedServicePanel().servicePanelSelected();
                }
            });
        } catch (InterruptedException e) {
            // Checked exceptions from the wait are rethrown unchecked, so the runnable is not run
            // in that case.
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
        if(runAfterServiceSelected != null) {
            runAfterServiceSelected.run();
        }
    }

    public void helpPanelViewerSelected(String title, Icon icon, JComponent helpTextComponent, AnnotatedPluginDocument[] documents, DocumentViewer viewer) {

    }

    public void documentTableSelectionChanged() {

    }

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
    public void setTutorialVisible(boolean isVisible) {
    }

    @Override
    public void setHelpText(String contextId, String webHelpPageId) {
    }

    @Override
    public void resetHelpTextToDefault() {
    }

    public void focusDocumentFilter(char firstCharacter) {
    }
}
