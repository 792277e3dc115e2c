// Stand-in for Realm's migration error. The in-process store has no schema versions, so it is never thrown;
// the app only catches it.
package io.realm.exceptions;

public class RealmMigrationNeededException extends RuntimeException {
}
