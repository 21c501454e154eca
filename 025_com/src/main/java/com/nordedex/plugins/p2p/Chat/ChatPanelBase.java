/*
 * Abstract chat view over a ChatDocument whose subclasses supply content setup, layout and
 * refresh.
 */
package com.nordedex.plugins.p2p.Chat;

abstract class ChatPanelBase extends ChatDocumentView {

    ChatPanelBase(final ChatDocument document) {
        super(document);
    }

    abstract void initializeContent();

    abstract void layoutContent();

    abstract void refreshContent();
}
