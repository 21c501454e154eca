/*
 * Declares an empty package-private class that holds no state or behaviour.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

class DataOutputStreamWithAuxiliaryDataStream$1 {
}
