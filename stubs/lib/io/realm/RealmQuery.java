// Stands in for io.realm.RealmQuery (Realm Java): filters the stored objects of one class by field
// values.
package io.realm;

import java.util.List;
import java.util.Objects;

public class RealmQuery<E> {

    private final List<E> matches;

    RealmQuery(List<E> objects) {
        matches = objects;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return filter(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return filter(fieldName, value);
    }

    /**
     * Realm rejects a value whose type doesn't match the field; here it just never matches.
     */
    private RealmQuery<E> filter(String fieldName, Object value) {
        matches.removeIf(object -> !Objects.equals(Realm.fieldValue(object, fieldName), value));
        return this;
    }

    public E findFirst() {
        return matches.isEmpty() ? null : matches.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(matches);
    }
}
