/*
 * Declares an empty package-private class that has no fields, methods or behaviour.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

class AdjustableString$1 {}
