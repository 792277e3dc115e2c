// Stand-in for Realm's query: equality conditions on fields of one model class, matched by reflection.
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmObject> {

    private final Realm.Store store;
    private final Class<E> clazz;
    private final List<String> fieldNames = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Realm.Store store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        // Only checks that the field exists; Realm also throws for a String condition on a
        // non-String field.
        Realm.Store.field(clazz, fieldName);
        fieldNames.add(fieldName);
        values.add(value);
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(store, store.select(clazz, fieldNames, values));
    }

    public E findFirst() {
        List<E> rows = store.select(clazz, fieldNames, values);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
