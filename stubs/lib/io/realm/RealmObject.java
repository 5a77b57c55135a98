// Stands in for io.realm.RealmObject (Realm Java): base class of the stored model classes. It has
// no fields, so Gson writes and reads the model classes unchanged.
package io.realm;

public abstract class RealmObject {
}
