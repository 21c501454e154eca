package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.utilities.Logs;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Dispatches clicks on hyperlinks of the form "prefix:value" to the handler registered for the
 * prefix, passing it the value. A link without a colon is dispatched with the whole link as its
 * prefix and an empty value.
 */
public class PrefixHyperlinkListener implements HyperlinkListener {

    /**
     * Told the value of each clicked link with its prefix.
     */
    public interface LinkHandler {
        void hyperlinkClicked(String value);
    }

    private final String name;
    private final Map<String, LinkHandler> handlers = new LinkedHashMap<String, LinkHandler>();

    /**
     * @param name names the listener in the log message about a link no handler takes
     */
    public PrefixHyperlinkListener(String name) {
        this.name = name;
    }

    public void addHandler(String prefix, LinkHandler handler) {
        handlers.put(prefix, handler);
    }

    public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
            return;
        }
        String link = e.getDescription();
        if (link == null) {
            return;
        }
        int colon = link.indexOf(':');
        String prefix = colon < 0 ? link : link.substring(0, colon);
        String value = colon < 0 ? "" : link.substring(colon + 1);
        LinkHandler handler = handlers.get(prefix);
        if (handler != null) {
            handler.hyperlinkClicked(value);
        } else {
            Logs.warning(name + ": no handler for link " + link);
        }
    }
}
