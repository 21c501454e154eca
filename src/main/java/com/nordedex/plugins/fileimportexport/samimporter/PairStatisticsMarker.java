/*
 * Empty package-private class with no members or behaviour.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

class PairStatisticsMarker {

}
