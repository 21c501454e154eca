/*
 * Represents one XMPP multi-user chat room as a ChatDocument, either joined from an invitation or
 * created with a set of invited contacts. The room address is formed from the document's URN and
 * ChatService.CHAT_SERVICE_DOMAIN. Smack packet listeners turn room messages into ChatMessages and
 * occupant presence into ChatMetaMessages, both passed to b, while a callback on the account
 * reports participants' mode changes and connection events. Registered Q listeners are notified of
 * messages, of occupant changes through a_8 and b_2, and of leaving. The closed flag is set once,
 * either by closeChat or by the account callback's d().
 */
package com.nordedex.plugins.p2p.Chat;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccountService;
import com.nordedex.plugins.p2p.jabberAccount.r;
import com.nordedex.plugins.p2p.rosterEntry.RosterEntryService;
import com.nordedex.utilities.ae;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.InvitationRejectionListener;
import org.jivesoftware.smackx.muc.MultiUserChat;

import unnamed.dg;

public class MultiUserChatDocument extends ChatDocument {

  private MultiUserChat chat;
  /**
   * Only the first getAndSet(true) does its work, and presence mode changes are ignored once this
   * is true.
   */
  private final AtomicBoolean closed = new AtomicBoolean(false);

  /**
   * Join an existing MultiUserChat
   *
   * @param acc The account to join the chat on
   * @param chatInitiator The contact who started the chat
   * @param discussion A String representing the existing discussion
   * @throws XMPPException From IM API
   */
  MultiUserChatDocument(JabberAccountService acc, RosterEntryService chatInitiator, String discussion) throws XMPPException {
    super(acc, new ArrayList<RosterEntryService>() {
      {
        add(chatInitiator);
      }
    }, j.a(chatInitiator.c_3()), roomNameFrom(discussion));
    addMessageListener(messageListener);
    chat = new MultiUserChat(acc.a_7().a_7(), roomAddress());
    listenTo(acc.a_7());
    refreshOccupants();
    // Added before join, so presence stanzas that arrive during the join reach presenceListener.
    chat.addParticipantListener(presenceListener);
    try {
      chat.join(acc.a_7().a_2());
    } catch (XMPPException e) {
      // A join that fails with exactly "No response from server." is tolerated and the document is
      // still built; any other XMPP error aborts construction.
      if (!e.getMessage().equals("No response from server.")) {
        throw e;
      }
    }
  }

  /**
   * Create a new MultiUserChat
   *
   * @param acc The account to join the chat on
   * @param participants The users to invite to the chat
   * @param subject The message sent with the invitations
   * @throws XMPPException from IM API
   */
  MultiUserChatDocument(JabberAccountService acc, Collection<RosterEntryService> participants, String subject) throws XMPPException {
    // Every invited contact is listed as a participant up front, and initialize runs with
    // createRoom true to create, unlock and invite.
    super(acc, new ArrayList<RosterEntryService>(){{
      addAll(participants);
    }}, acc.a_7().a_2(), null);
    addMessageListener(messageListener);
    initialize(acc, participants, subject, true);
    listenTo(acc.a_7());
  }

  /**
   * A message whose sender has no "/" is skipped, because getNickname then returns it unchanged. A
   * nickname containing "@" is shown as the roster entry's name when j.a finds one. Otherwise it
   * becomes the account name if it equals a_7().a_7().a_2(), or the part before "@" if the domain
   * equals r.a_5. For example, "carol@x" with no roster entry and x equal to r.a_5 is shown as
   * "carol".
   */
  protected PacketListener messageListener = new PacketListener() {
    public void processPacket(Packet packet) {
      Message message = (Message) packet;
      if (message.getBody() != null) {
        String from = getNickname(message.getFrom());
        if (!from.equals(message.getFrom())) {
          if (from.contains("@")) {
            RosterEntryService rosterEntryService = j.a(a_7(), from);
            if (rosterEntryService == null) {
              if (from.equals(a_7().a_7().a_2())) {
                from = a_7().getName();
              } else if (from.substring(from.indexOf("@") + 1).equals(r.a_5)) {
                from = from.substring(0, from.indexOf("@"));
              }
            } else {
              from = rosterEntryService.getName();
            }
          }
          b(new ChatMessage(from, ChatDocument.b(
              message.getBody()), new Date()));
        }
      }
    }
  };

  /**
   * d() marks the document closed once and calls e() on each listener, and c() calls d() on each.
   */
  private void listenTo(final r acc) {
    acc.a(new dg() {
      @Override
      public void d() {
        if (!closed.getAndSet(true)) {
          for (Q q : listeners) {
            q.e();
          }
        }
      }

      @Override
      public void c() {
        for (Q q : listeners) {
          q.d();
        }
      }

      /**
       * Reports mode changes of chat participants.
       * @param jid The jid that initiated the presence change
       * @param presence The nature of the presence change
       */
      @Override
      public void a(String jid, Presence presence) {
        final RosterEntryService rosterEntryService = j.a(a_7(), jid);
        synchronized (closed) {
          if (closed.get()) {
            return;
          }
          // Only jids whose roster entry is in a_3() are reported. A null or unavailable presence
          // gives a ModeChange with no mode, an available one gives a ModeChange with its mode,
          // and any other type gives nothing.
          if (a_3().contains(rosterEntryService)) {
            if (presence == null || presence.getType().equals(Presence.Type.UNAVAILABLE)) {
              b(new ChatMetaMessage(ChatMetaMessage.Type.ModeChange, rosterEntryService.getName(), null, new Date()));
            } else if (presence.getType().equals(Presence.Type.AVAILABLE)) {
              b(new ChatMetaMessage(ChatMetaMessage.Type.ModeChange, rosterEntryService.getName(), presence.getMode().toString(), new Date()));
            }
          }
        }
      }

    });
  }

  /**
   * Plain HashSet iterated by every notification method below.
   */
  protected Set<Q> listeners = new HashSet<Q>();

  void addListener(Q listener) {
    listeners.add(listener);
  }

  @Override
  protected void a(ChatMessage message) {
    for (Q listener : listeners) {
      listener.a(message);
    }
  }

  /**
   * Runs the base behaviour first, then calls b() on every listener; it follows each change to the
   * occupant set.
   */
  @Override
  protected void a_8() {
    super.a_8();
    for (Q listener : listeners) {
      listener.b();
    }
  }

  @Override
  protected void b_2() {
    super.b_2();
    for (Q listener : listeners) {
      listener.c();
    }
  }

  @Override
  public String getName() {
    synchronized (MultiUserChatDocument.this) {
      return "Chat"+ " with " + StringUtilities.humanJoin(a_3());
    }
  }

  public String toHTML() {
    return null;
  }

  /**
   * Occupant nicknames with no roster entry. They are rebuilt on every presence packet so that a
   * repeat presence can be told from a new arrival, and they are shown in the title built by a().
   */
  private Set<String> unrosteredOccupants = new HashSet<String>();
  private PacketListener presenceListener = new PacketListener() {

    // Holds the document's monitor, which it shares with getName and refreshOccupants. The
    // occupant list is rebuilt from chat.getOccupants(), leaving out the nickname equal to
    // a_7().a_7().a_2(). Roster contacts go to a_4 and other nicknames go to unrosteredOccupants.
    // An unavailable presence then gives a Left message and b_2(). Any other presence is reported
    // only for a jid that was in neither previous set, followed by a_8().
    public void processPacket(Packet packet) {
      synchronized (MultiUserChatDocument.this) {
        final Presence presence = (Presence) packet;
        final String jid = j.a(getNickname(presence.getFrom()));
        RosterEntryService rosterEntryService = j.a(a_7(), jid);
        final String displayName;
        // A presence from the jid equal to a_7().a_7().a_2() with no roster entry is dropped
        // before the occupant list is rebuilt.
        if (rosterEntryService == null) {
          if (jid.equals(a_7().a_7().a_2())) {
            return;
          } else {
            displayName = jid;
          }
        } else {
          displayName = rosterEntryService.getName();
        }

        // These snapshots, taken before the rebuild, are what tell a new arrival from one already
        // seen.
        Set<RosterEntryService> prev = new HashSet<RosterEntryService>(a_3());
        Collection<RosterEntryService> occupants = new HashSet<RosterEntryService>();
        Set<String> newUnroster = new HashSet<String>();
        Set<String> prevUnroster = new HashSet<String>(unrosteredOccupants);
        Iterator<String> participants = chat.getOccupants();
        while (participants.hasNext()) {
          final String nickname = getNickname(participants.next());
          if (!nickname.equals(a_7().a_7().a_2())) {
            RosterEntryService contact = j.a(a_7(), nickname);
            if (contact != null) {
              occupants.add(contact);
            } else {
              newUnroster.add(j.a(nickname));
            }
          }
        }
        a_4(occupants);
        unrosteredOccupants = newUnroster;

        if (presence.getType() == Presence.Type.UNAVAILABLE) {
          b(new ChatMetaMessage(ChatMetaMessage.Type.Left, displayName, null, new Date()));
          b_2();
        } else {
          RosterEntryService newContact = j.a(a_7(), jid);
          if (jid.equals(a_7().a_7().a_2()) ||
              prev.contains(newContact) ||
              prevUnroster.contains(jid)) {
            return; // Not a new one
          }
          final ChatMetaMessage.Type type;
          // If c() equals a_7().a_7().a_2(), the arrival is reported as Accepted. Otherwise it is
          // reported as Joined, unless j.a(jid) equals c(), in which case nothing is reported.
          if (c().equals(a_7().a_7().a_2())) {
            type = ChatMetaMessage.Type.Accepted;
          } else {
            if (c().equals(j.a(jid))) {
              return;
            }
            type = ChatMetaMessage.Type.Joined;
          }
          b(new ChatMetaMessage(type, newContact == null ? jid : newContact.getName(), null, new Date()));
          a_8();
        }
      }
    }
  };

  protected void addMessageListener(PacketListener listener) {
    chat.addMessageListener(listener);
  }

  /**
   * When c() differs from a_7().a_7().a_2(), the text names the roster entry j.a finds for c().
   * Otherwise it lists the participants; with exactly one, such as "Dana", it ends "waiting for
   * Dana to accept...", and with more it says "contacts".
   */
  @Override
  protected String a(Collection<RosterEntryService> participants) {
    if (!c().equals(a_7().a_7().a_2())) {
      RosterEntryService newContact = j.a(a_7(), c());
      return "Accepted " + newContact.getName() + "'s invitation to chat";
    } else {
      return "Started chat" +
          " with " + StringUtilities.humanJoin(participants) + ", waiting for " +
          (participants.size() == 1 ? participants.iterator().next().getName() : "contacts") + " to accept...";
    }
  }

  /**
   * Returns the text after the last "/", so "room@conf/alice" gives "alice"; a string with no "/"
   * comes back whole, which messageListener relies on.
   */
  public String getNickname(String from) {
    return from.substring(from.lastIndexOf('/') + 1);
  }

  @Override
  protected void a(r acc, Collection<RosterEntryService> participants) {
    chat = new MultiUserChat(acc.a_7(), roomAddress());
  }

  /**
   * Send failures are only printed, and the caller gets no error.
   */
  @Override
  void a_2(String text) {
    try {
      chat.sendMessage(c(text));
    } catch (XMPPException e) {
      e.printStackTrace();
    }
  }

  /**
   * The title is just "Chat" whenever a_3() is empty, even if unrosteredOccupants has entries.
   * Otherwise it appends " - " and a joined list of roster names followed by the unrostered
   * nicknames.
   */
  @Override
  String a() {
    StringBuilder titleBuilder = new StringBuilder("Chat");
    synchronized (a_3()) {
      List<String> participantDisplay = new ArrayList<String>();
      for (RosterEntryService participant : a_3()) {
        participantDisplay.add(participant.getName());
      }
      participantDisplay.addAll(unrosteredOccupants);
      if (a_3() != null && a_3().size() > 0) {
        titleBuilder.append(" - ").append(StringUtilities.humanJoin(participantDisplay));
      }
    }
    return titleBuilder.toString();
  }

  private String roomAddress() {
    return ae.b(getURN().toString()) +
        "@" + ChatService.CHAT_SERVICE_DOMAIN;
  }

  /**
   * Takes the text before the first "@", passes it through ae.c, and keeps what follows the last
   * ":". A discussion without "@" throws StringIndexOutOfBoundsException.
   */
  private static String roomNameFrom(String discussion) {
    discussion = ae.c(discussion.substring(0, discussion.indexOf('@')));
    return discussion.substring(discussion.lastIndexOf(":")+1);
  }

  private void initialize(JabberAccountService acc, Collection<RosterEntryService> participants, String subject, boolean createRoom) throws XMPPException {
    // Occupants are refreshed and the presence listener attached before create; a timeout is
    // tolerated here as it is in the joining constructor.
    if (createRoom) {
      refreshOccupants();
      chat.addParticipantListener(presenceListener);

      try {
        chat.create(acc.a_7().a_2());
      } catch (XMPPException e) {
        if (!e.getMessage().equals("No response from server.")) {
          throw e;
        }
      }

      // A newly created room stays locked until a configuration form is submitted
      try {
        chat.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
      } catch (XMPPException e) {
        if (!e.getMessage().equals("No response from server.")) {
          throw e;
        }
      }
      // Each decline is reported under the invitee's roster name, with the reason, if any, passed
      // through ChatDocument.b.
      chat.addInvitationRejectionListener(new InvitationRejectionListener() {
        public void invitationDeclined(String invitee, String reason) {
          b(
              new ChatMetaMessage(ChatMetaMessage.Type.Declined,
                  j.a(a_7(), invitee).getName(),
                  reason == null ? null : ChatDocument.b(reason), new Date()));
        }

      });
      // One thread per contact, so invitations do not block the caller; the subject, if given, is
      // passed through ChatDocument.c.
      for (final RosterEntryService contact : participants) {
        new Thread("Invite contact to multi-user chat") {
          public void run() {
            chat.invite(contact.c_3(),
                subject == null ? null : ChatDocument.c(subject));
          }
        }.start();
      }

    } else {

      // Requests room history since the Date from the last a_6() entry, and waits up to 5000 ms
      // for the join. a_6() must be non-empty and its last entry must be a ChatMessage.
      DiscussionHistory messageHistory = new DiscussionHistory();
      ChatMessage lastMsg = (ChatMessage) a_6().get(a_6().size() - 1);
      messageHistory.setSince(lastMsg.a_2());
      refreshOccupants();
      chat.addParticipantListener(presenceListener);
      chat.join(acc.getDescription(), null, messageHistory, 5000);

    }
  }

  /**
   * Seeds the participant set from the room's current occupants. Each contact not seen before and
   * not equal to c() is reported as AlreadyHere with no date, and a_8() follows.
   */
  private synchronized void refreshOccupants() {
    synchronized (MultiUserChatDocument.this) {
      Set<RosterEntryService> prev = new HashSet<RosterEntryService>(a_3());
      Collection<RosterEntryService> occupants = new HashSet<RosterEntryService>();
      Iterator<String> participants = chat.getOccupants();
      while (participants.hasNext()) {
        RosterEntryService contact =
            j.a(a_7(), participants.next());
        if (contact != null) {
          occupants.add(contact);
          if (!prev.contains(contact) && !contact.equals(c())) {
            b(new ChatMetaMessage(
                ChatMetaMessage.Type.AlreadyHere, contact.getName(), null, null));
          }
        }
      }
      a_4(occupants);
      a_8();
    }
  }

  /**
   * Posts a Left message for the account and then leaves the room, ignoring an
   * IllegalStateException. After that it calls a() on each listener, which for listeners from
   * ChatService.createListener removes the document.
   */
  protected void leaveChat() {
    b(new ChatMetaMessage(ChatMetaMessage.Type.Left,
        a_7().a_7().a_2(), null, new Date()));

    try {
      chat.leave();
    } catch (IllegalStateException e) {
      // Ignored
    }

    for (Q listener : listeners) {
      listener.a();
    }
  }

  /**
   * Leaves only if closed was still false; if the account callback's d() set it first, no leave
   * happens here. It always returns true, so ChatService's windowClosing always disposes the
   * frame.
   */
  boolean closeChat() {
    if (!closed.getAndSet(true)) {
      leaveChat();
    }
    return true;
  }

}
