/*
 * Declares five callbacks; two take an address with a Presence, or a user JID.
 */
package unnamed;

import org.jivesoftware.smack.packet.Presence;

public interface dn {

    void a();

    void a(String address, Presence presence);

    void b(String userJid);

    void c();

    void d();
}
