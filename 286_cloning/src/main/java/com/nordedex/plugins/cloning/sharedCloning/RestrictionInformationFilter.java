/*
 * Predicate that findCloningOverhang uses to decide which restriction sites it may pick.
 */
package com.nordedex.plugins.cloning.sharedCloning;

import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionInformation;

public abstract class RestrictionInformationFilter {
    public abstract boolean accepts(RestrictionInformation restrictionInformation);
}
