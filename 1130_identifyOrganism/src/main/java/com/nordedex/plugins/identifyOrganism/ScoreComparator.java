/*
 * Sorts NameGroup objects by their identity score, highest first, through the raw Comparator
 * interface by casting both arguments.
 */
package com.nordedex.plugins.identifyOrganism;

import java.util.Comparator;

class ScoreComparator implements Comparator {
  final IdentifyOrganismOperation$3 owner;
  
  ScoreComparator(IdentifyOrganismOperation$3 owner) {
    this.owner = owner;
  }
  
  public int compareScores(IdentifyOrganismOperation.NameGroup a, IdentifyOrganismOperation.NameGroup b) {
    //descending score order
    double diff = b.identity.score() - a.identity.score();
    // Math.signum keeps only the sign, so a difference of 0.3 gives 1 instead of being cut to 0 by
    // the int cast.
    return (int) Math.signum(diff);
  }
  
  @Override
  public int compare(Object first, Object second) {
    return compareScores((IdentifyOrganismOperation.NameGroup) first, (IdentifyOrganismOperation.NameGroup) second);
  }
}
