package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;

/**
 * A message sent to the running program through the launcher pipe, carried as XML.
 */
public abstract class Message implements XMLSerializable {
}
