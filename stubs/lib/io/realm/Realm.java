// Stands in for io.realm.Realm (Realm Java), whose native engine can't run on the JVM: a small
// in-memory replacement. Each configuration name keeps its own store for the life of the process,
// one list of objects per class. Objects go in as deep copies (nested objects and lists are copied
// with them) and are matched by their @PrimaryKey field; queries return the stored objects, and
// copyFromRealm gives detached deep copies.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static final class Store {
        long schemaVersion;
        final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
    }

    /** Guards the stores; a transaction holds it throughout, as Realm allows one writer at a time. */
    private static final Map<String, Store> STORES = new HashMap<>();
    private static RealmConfiguration defaultConfiguration;

    private final Store store;
    private boolean inTransaction;
    private boolean closed;

    private Realm(Store store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration config;
        synchronized (Realm.class) {
            config = defaultConfiguration;
        }
        if (config == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        synchronized (STORES) {
            Store store = STORES.get(config.name);
            if (store == null) {
                store = new Store();
                store.schemaVersion = config.schemaVersion;
                STORES.put(config.name, store);
            } else if (store.schemaVersion != config.schemaVersion) {
                if (!config.deleteRealmIfMigrationNeeded) {
                    // Realm throws RealmMigrationNeededException here; this throws a plain
                    // IllegalStateException.
                    throw new IllegalStateException("Migration is required: schema version " + store.schemaVersion + " -> " + config.schemaVersion);
                }
                store.tables.clear();
                store.schemaVersion = config.schemaVersion;
            }
            return new Realm(store);
        }
    }

    /** Nothing to do: every instance reads the one in-memory store. */
    public void refresh() {
        checkOpen();
    }

    @Override
    public void close() {
        closed = true;
    }

    public void executeTransaction(Transaction transaction) {
        synchronized (STORES) {
            checkOpen();
            if (inTransaction) {
                throw new IllegalStateException("The Realm is already in a write transaction.");
            }
            inTransaction = true;
            try {
                // Unlike Realm, which cancels the transaction when execute throws, changes made
                // before the throw stay in the store.
                transaction.execute(this);
            } finally {
                inTransaction = false;
            }
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        synchronized (STORES) {
            checkOpen();
            @SuppressWarnings("unchecked")
            List<E> objects = new ArrayList<>((List<E>) table(clazz));
            return new RealmQuery<>(objects);
        }
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        synchronized (STORES) {
            checkWrite();
            // Realm's createObject(Class) throws for a class with a @PrimaryKey field; here the
            // key is left at its default and never checked.
            E object = newInstance(clazz);
            table(clazz).add(object);
            return object;
        }
    }

    public void insert(RealmObject object) {
        synchronized (STORES) {
            checkWrite();
            put(object, false);
        }
    }

    public void insert(Collection<? extends RealmObject> objects) {
        synchronized (STORES) {
            checkWrite();
            for (RealmObject object : objects) {
                put(object, false);
            }
        }
    }

    public void insertOrUpdate(RealmObject object) {
        synchronized (STORES) {
            checkWrite();
            put(object, true);
        }
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        synchronized (STORES) {
            checkWrite();
            return put(object, true);
        }
    }

    public void delete(Class<? extends RealmObject> clazz) {
        synchronized (STORES) {
            checkWrite();
            table(clazz).clear();
        }
    }

    public <E extends RealmObject> E copyFromRealm(E object) {
        synchronized (STORES) {
            checkOpen();
            // Realm refuses objects it doesn't manage; here any object, stored or not, is copied.
            return copy(object);
        }
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        synchronized (STORES) {
            checkOpen();
            List<E> copies = new ArrayList<>();
            for (E object : objects) {
                copies.add(copy(object));
            }
            return copies;
        }
    }

    /**
     * Only the closed flag is checked; Realm also throws when an instance is used from a thread
     * other than the one that opened it.
     */
    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed.");
        }
    }

    private void checkWrite() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Cannot modify the Realm outside of a write transaction.");
        }
    }

    private List<RealmObject> table(Class<?> clazz) {
        List<RealmObject> table = store.tables.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            store.tables.put(clazz, table);
        }
        return table;
    }

    /**
     * Stores a copy of the object; an object already stored is left as it is. An object whose
     * primary key is stored already updates the stored one in place when update is set and is
     * refused otherwise.
     */
    @SuppressWarnings("unchecked")
    private <E extends RealmObject> E put(E object, boolean update) {
        List<RealmObject> table = table(object.getClass());
        for (RealmObject stored : table) {
            if (stored == object) {
                return object;
            }
        }
        for (Field field : fields(object.getClass())) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                Object key = get(field, object);
                for (RealmObject stored : table) {
                    if (Objects.equals(get(field, stored), key)) {
                        if (!update) {
                            throw new IllegalArgumentException("Primary key value already exists: " + key);
                        }
                        copyFields(object, stored);
                        return (E) stored;
                    }
                }
            }
        }
        E copy = copy(object);
        table.add(copy);
        return copy;
    }

    static Object fieldValue(Object object, String fieldName) {
        for (Field field : fields(object.getClass())) {
            if (field.getName().equals(fieldName)) {
                return get(field, object);
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + fieldName + "' in " + object.getClass().getSimpleName());
    }

    /** The stored fields: instance fields that are neither static nor transient, superclasses too. */
    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz.getName() + " needs a no-argument constructor", e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E> E copy(E object) {
        E copy = newInstance((Class<E>) object.getClass());
        copyFields(object, copy);
        return copy;
    }

    private static void copyFields(Object from, Object to) {
        try {
            for (Field field : fields(from.getClass())) {
                field.set(to, copyValue(field.get(from)));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object copyValue(Object value) {
        if (value instanceof RealmObject) {
            return copy(value);
        }
        if (value instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object element : (RealmList<?>) value) {
                list.add(copyValue(element));
            }
            return list;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }
}
