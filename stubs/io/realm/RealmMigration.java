// Stand-in for Realm Java's RealmMigration: runs when the stored schema version is older than the
// configuration's.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
