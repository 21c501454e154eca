/*
 * Wraps another ActionProvider and forwards each call to it. Each getter returns the wrapped
 * provider's result when one was given, else the ActionProvider default, so null or an empty list.
 * The two extra paste actions are forwarded only when the wrapped provider is itself an
 * ExtendedActionProvider, so a chain of these wrappers is followed down to the first one that
 * overrides them. Listener registration is forwarded the same way, or dropped when nothing is
 * wrapped.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;

import java.util.List;

import org.virion.jam.util.SimpleListener;

/**
 * An {@link ActionProvider} with the extra paste actions. Built around another provider, it passes
 * every call on to that provider, so a subclass can replace just some of the actions.
 */
public abstract class ExtendedActionProvider extends ActionProvider {

    /**
     * Fixed at construction; when null, every method falls back to the base class defaults.
     */
    private final ActionProvider original;

    protected ExtendedActionProvider() {
        // Passing null makes each method not overridden by a subclass behave as in a plain
        // ActionProvider.
        this(null);
    }

    /**
     * @param original the provider to pass calls on to, or null for none
     */
    protected ExtendedActionProvider(ActionProvider original) {
        this.original = original;
    }

    /**
     * @return the action that pastes sequences without their annotations, or null
     */
    public GeneiousAction getPasteWithoutAnnotationsAction() {
        // The instanceof test is also false for null, so a null or plain ActionProvider original
        // yields null here.
        return original instanceof ExtendedActionProvider ? ((ExtendedActionProvider) original).getPasteWithoutAnnotationsAction() : null;
    }

    /**
     * @return the action that pastes the reverse complement of a sequence, or null
     */
    public GeneiousAction getPasteReverseAction() {
        return original instanceof ExtendedActionProvider ? ((ExtendedActionProvider) original).getPasteReverseAction() : null;
    }

    @Override
    public List<GeneiousAction> getOtherActions() {
        // Every getter below follows this pattern: for example, with no original, getOtherActions
        // returns the base class's empty list.
        return original != null ? original.getOtherActions() : super.getOtherActions();
    }

    @Override
    public List<GeneiousAction> getExternalActions() {
        return original != null ? original.getExternalActions() : super.getExternalActions();
    }

    @Override
    public List<GeneiousActionToolbar.CustomToolbarComponent> getCustomToolbarComponents() {
        return original != null ? original.getCustomToolbarComponents() : super.getCustomToolbarComponents();
    }

    @Override
    public GeneiousAction getSaveAction() {
        // The save action, and so whether it is enabled, comes entirely from the original unless a
        // subclass overrides this.
        return original != null ? original.getSaveAction() : super.getSaveAction();
    }

    @Override
    public GeneiousAction getCutAction() {
        return original != null ? original.getCutAction() : super.getCutAction();
    }

    @Override
    public GeneiousAction getCopyAction() {
        return original != null ? original.getCopyAction() : super.getCopyAction();
    }

    @Override
    public GeneiousAction getPasteAction() {
        return original != null ? original.getPasteAction() : super.getPasteAction();
    }

    @Override
    public GeneiousAction getDeleteAction() {
        return original != null ? original.getDeleteAction() : super.getDeleteAction();
    }

    @Override
    public GeneiousAction getUndoAction() {
        return original != null ? original.getUndoAction() : super.getUndoAction();
    }

    @Override
    public GeneiousAction getRedoAction() {
        return original != null ? original.getRedoAction() : super.getRedoAction();
    }

    @Override
    public GeneiousAction getSelectAllAction() {
        return original != null ? original.getSelectAllAction() : super.getSelectAllAction();
    }

    @Override
    public GeneiousAction getBackAction() {
        return original != null ? original.getBackAction() : super.getBackAction();
    }

    @Override
    public GeneiousAction getForwardAction() {
        return original != null ? original.getForwardAction() : super.getForwardAction();
    }

    @Override
    public void addActionsChangedListener(SimpleListener listener) {
        // Without an original the listener is ignored, so a subclass whose own actions change must
        // override this and the remove method.
        if (original != null) {
            original.addActionsChangedListener(listener);
        }
    }

    @Override
    public void removeActionsChangedListener(SimpleListener listener) {
        if (original != null) {
            // Removes from the same provider that add registered with, keeping the two calls
            // paired.
            original.removeActionsChangedListener(listener);
        }
    }
}
