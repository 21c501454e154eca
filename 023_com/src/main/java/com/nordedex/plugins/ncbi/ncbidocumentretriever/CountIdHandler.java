/*
 * Collects the Id values from a search response and, only once, feeds its Count value into the
 * shared FetchProgress as the expected total.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;

import unnamed.SaxElementHandler;

public class CountIdHandler extends SaxElementHandler {
    private final FetchProgress progress;

    public CountIdHandler(FetchProgress progress) {
        super(Arrays.asList("Count", "Id"), progress);
        this.progress = progress;
    }

    private final List<String> ids = new ArrayList<String>();

    @Override
    public void processElement(Element e) {
        String name = e.getName();
        if (name.equalsIgnoreCase("count")) {
            try {
                // Count is taken only while the total is still unset (0 or less), so later pages
                // don't overwrite it. A non-numeric count trips the assertion, or is ignored when
                // assertions are off.
                if (progress != null && progress.getTotal() <= 0) setCount(Integer.parseInt(e.getTextTrim()));
            } catch (NumberFormatException e1) {
                assert false : e1;
            }
        } else if (name.equalsIgnoreCase("Id")) {
            String id = e.getText();
            ids.add(id);
        }
    }

    protected void setCount(int count) {
        if (progress != null) {
            progress.setTotal(count);
            progress.reportBytes();
        }
    }

    /**
     * Returns the live list rather than a copy, so a caller that removes ids changes this
     * handler's state.
     */
    List<String> getIds() {
        return ids;
    }
}
