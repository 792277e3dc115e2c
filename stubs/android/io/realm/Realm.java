// Stand-in for the Realm object store: an in-process store, one per app data directory, shared by every
// instance, screen and thread of the app. Writes are serialised by a per-store lock held from beginTransaction
// to commitTransaction; there is no rollback. Objects returned by queries are the stored ones, so setters called
// on them persist; copyToRealmOrUpdate copies the given objects in, matching rows on the @PrimaryKey field.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {

    private static final Map<String, Store> stores = new HashMap<>();
    private static String initPath;
    private static RealmConfiguration defaultConfiguration;

    private final Store store;

    private Realm(Store store) {
        this.store = store;
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    public static synchronized void init(Context context) {
        initPath = context.getFilesDir().getAbsolutePath();
        defaultConfiguration = RealmConfiguration.forPath(initPath);
    }

    static synchronized String initPath() {
        if (initPath == null) {
            throw new IllegalStateException("Call Realm.init(Context) first");
        }
        return initPath;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.init(Context) first");
        }
        // Each call gives a new Realm on the shared store that any thread may use, whereas a real
        // Realm instance and its objects work only on the thread that opened them.
        return new Realm(storeFor(defaultConfiguration.path));
    }

    public static synchronized boolean deleteRealm(RealmConfiguration configuration) {
        // Clears the store even while instances are in use and always returns true, whereas Realm
        // throws IllegalStateException if an instance of that configuration is still open.
        storeFor(configuration.path).clear();
        return true;
    }

    private static Store storeFor(String path) {
        Store store = stores.get(path);
        if (store == null) {
            store = new Store();
            stores.put(path, store);
        }
        return store;
    }

    public void beginTransaction() {
        // The lock is reentrant, so a nested begin on the same thread succeeds and needs its own
        // commit, whereas Realm throws IllegalStateException for a nested transaction.
        store.writeLock.lock();
    }

    public void commitTransaction() {
        store.writeLock.unlock();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } finally {
            // This commits even when execute throws, so changes made before the throw stay,
            // whereas Realm cancels the transaction and rolls them back.
            commitTransaction();
        }
    }

    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> managed = new ArrayList<>();
        for (E object : objects) {
            managed.add(store.copyOrUpdate(object));
        }
        return managed;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    // The tables of one app data directory: per model class, its rows in insertion order, keyed by primary key.
    static final class Store {

        final ReentrantLock writeLock = new ReentrantLock();
        private final Map<Class<?>, LinkedHashMap<Object, RealmObject>> tables = new HashMap<>();

        synchronized <E extends RealmObject> E copyOrUpdate(E object) {
            checkInTransaction();
            Class<?> clazz = object.getClass();
            Field primaryKey = primaryKey(clazz);
            LinkedHashMap<Object, RealmObject> table = table(clazz);
            Object key = primaryKey == null ? null : get(primaryKey, object);
            // A class without a @PrimaryKey field gets a new row on every call here, whereas
            // Realm's copyToRealmOrUpdate throws IllegalArgumentException for such a class.
            RealmObject row = primaryKey == null ? null : table.get(key);
            if (row == null) {
                row = newInstance(clazz);
                row.realmStore = this;
                table.put(primaryKey == null ? row : key, row);
            }
            for (Class<?> c = clazz; c != RealmObject.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !f.isSynthetic()) {
                        f.setAccessible(true);
                        set(f, row, get(f, object));
                    }
                }
            }
            @SuppressWarnings("unchecked")
            E stored = (E) row;
            return stored;
        }

        synchronized <E extends RealmObject> List<E> select(Class<E> clazz, List<String> fieldNames, List<Object> values) {
            List<E> rows = new ArrayList<>();
            LinkedHashMap<Object, RealmObject> table = tables.get(clazz);
            if (table == null) {
                return rows;
            }
            for (RealmObject row : table.values()) {
                boolean match = true;
                for (int i = 0; i < fieldNames.size() && match; i++) {
                    match = Objects.equals(get(field(clazz, fieldNames.get(i)), row), values.get(i));
                }
                if (match) {
                    rows.add(clazz.cast(row));
                }
            }
            return rows;
        }

        synchronized void remove(RealmObject object) {
            checkInTransaction();
            LinkedHashMap<Object, RealmObject> table = tables.get(object.getClass());
            if (table != null) {
                for (Iterator<RealmObject> it = table.values().iterator(); it.hasNext(); ) {
                    if (it.next() == object) {
                        it.remove();
                    }
                }
            }
            object.realmStore = null;
        }

        synchronized void clear() {
            for (LinkedHashMap<Object, RealmObject> table : tables.values()) {
                for (RealmObject row : table.values()) {
                    row.realmStore = null;
                }
            }
            tables.clear();
        }

        private void checkInTransaction() {
            if (!writeLock.isHeldByCurrentThread()) {
                throw new IllegalStateException("Changing Realm data can only be done from inside a transaction");
            }
        }

        private LinkedHashMap<Object, RealmObject> table(Class<?> clazz) {
            LinkedHashMap<Object, RealmObject> table = tables.get(clazz);
            if (table == null) {
                table = new LinkedHashMap<>();
                tables.put(clazz, table);
            }
            return table;
        }

        static Field field(Class<?> clazz, String name) {
            for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f;
                } catch (NoSuchFieldException e) {
                    // Look in the superclass.
                }
            }
            throw new IllegalArgumentException("Field '" + name + "' does not exist on " + clazz.getSimpleName());
        }

        private static Field primaryKey(Class<?> clazz) {
            for (Class<?> c = clazz; c != RealmObject.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.isAnnotationPresent(PrimaryKey.class)) {
                        f.setAccessible(true);
                        return f;
                    }
                }
            }
            return null;
        }

        private static RealmObject newInstance(Class<?> clazz) {
            try {
                Constructor<?> constructor = clazz.getDeclaredConstructor();
                constructor.setAccessible(true);
                return (RealmObject) constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + clazz.getName(), e);
            }
        }

        private static Object get(Field f, Object object) {
            try {
                return f.get(object);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        private static void set(Field f, Object object, Object value) {
            try {
                f.set(object, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
