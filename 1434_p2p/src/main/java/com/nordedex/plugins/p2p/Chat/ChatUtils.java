/*
 * Finds an account's roster entry whose JID equals a given JID once both are cut at the first
 * slash.
 */
package com.nordedex.plugins.p2p.Chat;

import com.nordedex.plugins.p2p.jabberAccount.JabberAccountService;
import com.nordedex.plugins.p2p.rosterEntry.RosterEntryService;

/** Useful methods for Chat implementations
 *
 */
public class ChatUtils
{
  private ChatUtils() {}
  static RosterEntryService findRosterEntry( final JabberAccountService account, final String jid )
  {
    for( final RosterEntryService rosterEntry : account.getRosterEntries() ) {
      final String rosterJid = rosterEntry.getJid();
      // Entries with a null JID are skipped and the first match wins, so an entry "a@x/work"
      // matches "a@x/home".
      if ( rosterJid != null && stripResource(rosterJid).equals( stripResource( jid ) ) ) {
        return rosterEntry;
      }
    }
    return null;
  }
  static String stripResource( final String jid )
  {
    final int index = jid.indexOf( "/" );
    if ( index == -1 ) {
      return jid;
    }
    return jid.substring( 0, index );
  }
}
