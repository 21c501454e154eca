package com.nordedex.iseek.application.globalSearch;

/**
 * Just a marker class for use with the ActionEvent source.
 */
public final class SearchEventSource {

  /**
   * Package-private. Find handlers can use the class of the event source to tell that an event
   * came from global search.
   */
  SearchEventSource() {
    // Won't be called except to mark an ActionEvent.
  }
}
