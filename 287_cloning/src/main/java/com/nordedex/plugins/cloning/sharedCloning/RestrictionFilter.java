/*
 * Abstract predicate createCloningOverhang uses to decide which found restriction sites are kept.
 */
package com.nordedex.plugins.cloning.sharedCloning;

import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionInformation;

public abstract class RestrictionFilter {
    public abstract boolean accepts(RestrictionInformation restrictionInformation);
}
