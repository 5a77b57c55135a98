// Stands in for io.realm.RealmResults (Realm Java): the stored objects a query found, in store
// order.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;

public class RealmResults<E> extends ArrayList<E> {

    RealmResults(Collection<E> objects) {
        super(objects);
    }

    /** A copy of these results sorted ascending by the named field, nulls first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> sort(String fieldName) {
        RealmResults<E> sorted = new RealmResults<>(this);
        sorted.sort((a, b) -> {
            Comparable x = (Comparable) Realm.fieldValue(a, fieldName);
            Comparable y = (Comparable) Realm.fieldValue(b, fieldName);
            return x == null ? (y == null ? 0 : -1) : y == null ? 1 : x.compareTo(y);
        });
        return sorted;
    }
}
