// Stand-in for Realm Java's RealmObjectProxy, the interface of generated proxy classes. This object
// store keeps the model classes themselves, so no object implements it.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
