// Stands in for io.realm.RealmList (Realm Java): a plain list field of a stored model class. Being
// an ArrayList with a public no-arg constructor, Gson writes and reads it as a JSON array.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;

public class RealmList<E> extends ArrayList<E> {

    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... objects) {
        super(Arrays.asList(objects));
    }
}
