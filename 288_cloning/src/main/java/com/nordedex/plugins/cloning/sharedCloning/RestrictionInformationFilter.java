/*
 * Abstract predicate that decides whether a RestrictionInformation passes the filter.
 */
package com.nordedex.plugins.cloning.sharedCloning;

import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionInformation;

public abstract class RestrictionInformationFilter {
    public abstract boolean accepts(RestrictionInformation restrictionInformation);
}
