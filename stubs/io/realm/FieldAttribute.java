// Stand-in for Realm Java's FieldAttribute (schema API).
package io.realm;

public enum FieldAttribute {
    INDEXED, PRIMARY_KEY
}
