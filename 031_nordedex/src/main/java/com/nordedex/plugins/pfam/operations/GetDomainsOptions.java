/*
 * Option panel used by the domain operations: a BitSetOption for ticking items from a supplied
 * list, plus a seed-only checkbox that defaults to on. The getters turn the stored values back
 * into the chosen items and a boolean.
 */
package com.nordedex.plugins.pfam.operations;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class GetDomainsOptions extends Options {
    private final List domains;

    public GetDomainsOptions(Class optionsClass, List domains) {
        super(optionsClass);
        this.domains = domains;
        addLabel("Select the domains you want to get:");
        addCustomOption(new BitSetOption("domainsToGet", domains));
        addBooleanOption("seed", "Get seed alignments only", true);
    }

    public List getDomains() {
        BitSet selectedDomains = (BitSet) getValue("domainsToGet");
        List ret = new ArrayList();
        // Bit i refers to domains.get(i); with domains [A, B, C] and bits 0 and 2 set, the result
        // is [A, C].
        for(int i=0; i<domains.size(); i++) {
            if(selectedDomains.get(i)) {
                ret.add(domains.get(i));
            }
        }
        return ret;
    }

    public boolean isSeed() {
        return (Boolean)getValue("seed");
    }
}
