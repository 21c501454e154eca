/*
 * Passes hook registry events on to ISeekMenuManager on the event thread. Plain actions are added
 * or removed directly. A viewer factory gets a standard viewer action plus one wrapped target for
 * each external action it declares, stored in viewerActions so that removal can undo them. Adding
 * a generator first registers a reader on the shared viewer lock, which holds off viewer-action
 * refreshes until its queued task runs.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.EdtUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Keeps the menus in step with the actions, viewer factories and annotation generators reported by the hook registry.
 */
class MenuHookListener implements HookRegistry.HookListener
{
    final ISeekMenuManager menuManager;

    MenuHookListener(ISeekMenuManager menuManager)
    {
        this.menuManager = menuManager;
    }

    public void onActionAdded(final GeneiousAction action)
    {
        ThreadUtilities.invokeNowOrLater(new Runnable()
        {
            public void run()
            {
                menuManager.addAction(action);
            }
        });
    }

    public void onActionRemoved(final GeneiousAction action)
    {
        ThreadUtilities.invokeNowOrLater(new Runnable()
        {
            public void run()
            {
                menuManager.removeAction(action);
            }
        });
    }

    public void onViewerFactoryAdded(final DocumentViewerFactory factory)
    {
        EdtUtilities.runOnEventThread(new Runnable()
        {
            public void run()
            {
                // Targets are indexed before the new wrappers exist, so this factory's own
                // identifiers are absent from actionsById unless another factory already declared
                // them.
                menuManager.getStandardActions().addViewerAction(factory);
                Map<String, List<InternalActionTarget>> actionsById = menuManager.collectActionsById();
                List<InternalActionTarget> viewerActionWrappers = new ArrayList<InternalActionTarget>();
                for(GeneiousAction externalActionForFactory : factory.getPossibleExternalActions()) {
                    InternalActionTarget wrapper = InternalActionTarget.ActionWrappers.wrap(externalActionForFactory);
                    viewerActionWrappers.add(wrapper);
                    // Only the first factory to declare an identifier puts its target in the table
                    // popup list.
                    menuManager.addActionWithOptions((GeneiousAction)wrapper, true, !actionsById.containsKey(externalActionForFactory.getIdentifier()), null);
                }
                menuManager.viewerActions.put(factory, viewerActionWrappers);
            }
        });
    }

    public void onViewerFactoryRemoved(final DocumentViewerFactory factory)
    {
        EdtUtilities.runOnEventThread(new Runnable()
        {
            public void run()
            {
                menuManager.getStandardActions().removeViewerAction(factory);
                // Removes each wrapper this factory registered when it was added, then drops the
                // factory's entry.
                for(InternalActionTarget actionWrapper : menuManager.viewerActions.get(factory)) {
                    menuManager.removeAction((GeneiousAction) actionWrapper);
                }
                menuManager.viewerActions.remove(factory);
            }
        });
    }

    public void onGeneratorAdded(final SequenceAnnotationGenerator generator)
    {
        // Registered as a reader so that viewer actions are not refreshed until the generator's action is in place
        final Object lock = new Object();
        ISeekMenuManager.viewerLock.addReader(lock);
        // The reader key is passed to the queued task along with the generator.
        SwingUtilities.invokeLater(new AddGeneratorActionTask(this, generator, lock));
    }

    public void onGeneratorRemoved(final SequenceAnnotationGenerator generator)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // Removes the generator's registered target from the menus, then forgets the
                // generator.
                InternalActionTarget action = menuManager.annotationActions.get(generator);
                menuManager.removeAction((GeneiousAction) action);
                menuManager.annotationActions.remove(generator);
            }
        });
    }
}
