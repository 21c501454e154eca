package com.nordedex.plugins.serverDatabase;

class DatabaseIdFilter extends com.nordedex.utilities.aQ<String> {
    final ConnectThread owner;

    DatabaseIdFilter(ConnectThread owner) {
        this.owner = owner;
    }

    // Accepts the thread's own database id or any id accepted by the service's filter
    @Override
    public boolean a(String s) {
        // The thread's own id is always accepted, even if the service filter would reject it.
        return owner.databaseId.equals(s) || owner.parent.this$0.identifierFilter.a(s);
    }
}
