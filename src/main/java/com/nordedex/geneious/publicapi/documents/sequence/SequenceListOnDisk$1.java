package com.nordedex.geneious.publicapi.documents.sequence;

// synthetic
class SequenceListOnDisk$1 {

}
