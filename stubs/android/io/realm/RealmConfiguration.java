// Stand-in for Realm's configuration: names the store of the app data directory given to Realm.init.
package io.realm;

public class RealmConfiguration {

    final String path;

    private RealmConfiguration(String path) {
        this.path = path;
    }

    static RealmConfiguration forPath(String path) {
        return new RealmConfiguration(path);
    }

    public static class Builder {

        private final String path;

        public Builder() {
            path = Realm.initPath();
        }

        // The in-process store has no schema versions, so there is never a migration to skip.
        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(path);
        }
    }
}
