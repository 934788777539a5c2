// Stand-in for Realm Java's RealmConfiguration: which file (in Realm.init's files folder), its
// schema version, migration, model classes (from @RealmModule modules), asset copy and read-only.
package io.realm;

import io.realm.annotations.RealmModule;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class RealmConfiguration {

    final File file;
    final String assetFile;
    final long schemaVersion;
    final RealmMigration migration;
    final Set<Class<? extends RealmModel>> modelClasses;
    final CompactOnLaunchCallback compactOnLaunch;
    final boolean readOnly;

    private RealmConfiguration(Builder b) {
        file = new File(b.directory, b.name);
        assetFile = b.assetFile;
        schemaVersion = b.schemaVersion;
        migration = b.migration;
        modelClasses = Collections.unmodifiableSet(b.modelClasses);
        compactOnLaunch = b.compactOnLaunch;
        readOnly = b.readOnly;
    }

    public static class Builder {
        private final File directory;
        private String name = "default.realm";
        private String assetFile;
        private long schemaVersion;
        private RealmMigration migration;
        private final Set<Class<? extends RealmModel>> modelClasses = new LinkedHashSet<>();
        private CompactOnLaunchCallback compactOnLaunch;
        private boolean readOnly;

        public Builder() {
            if (Realm.applicationContext == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            }
            directory = Realm.applicationContext.getFilesDir();
        }

        public Builder name(String filename) {
            if (filename == null || filename.isEmpty()) throw new IllegalArgumentException("A non-empty filename must be provided");
            name = filename;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
            this.schemaVersion = schemaVersion;
            return this;
        }

        /**
         * A null migration is accepted here, while Realm throws IllegalArgumentException for it.
         */
        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public Builder modules(Object baseModule, Object... additionalModules) {
            modelClasses.clear();
            addModule(baseModule);
            for (Object module : additionalModules) addModule(module);
            return this;
        }

        private void addModule(Object module) {
            RealmModule annotation = module.getClass().getAnnotation(RealmModule.class);
            if (annotation == null) {
                throw new IllegalArgumentException(module.getClass().getCanonicalName() + " is not a RealmModule. Add @RealmModule to the class definition.");
            }
            for (Class<?> c : annotation.classes()) modelClasses.add(c.asSubclass(RealmModel.class));
        }

        public Builder compactOnLaunch(CompactOnLaunchCallback compactOnLaunch) {
            this.compactOnLaunch = compactOnLaunch;
            return this;
        }

        public Builder assetFile(String assetFile) {
            if (assetFile == null || assetFile.isEmpty()) throw new IllegalArgumentException("A non-empty asset file path must be provided");
            this.assetFile = assetFile;
            return this;
        }

        public Builder readOnly() {
            readOnly = true;
            return this;
        }

        /**
         * build() keeps an empty model class set when modules() was never called, and the store
         * then skips all schema work for it, whereas Realm falls back to its default module of
         * every model class.
         */
        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
