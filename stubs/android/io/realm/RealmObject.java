// Stand-in for Realm's model base class: a stored object knows its store, so it can delete itself.
package io.realm;

public abstract class RealmObject {

    // Transient, so Gson neither writes nor reads it.
    transient Realm.Store realmStore;

    public final void deleteFromRealm() {
        if (realmStore == null) {
            throw new IllegalStateException("Object is not managed by a Realm");
        }
        realmStore.remove(this);
    }
}
