package com.nordedex.geneious.publicapi.documents.sequence;
