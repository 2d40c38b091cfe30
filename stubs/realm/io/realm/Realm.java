/*
 * Stand-in for Realm's io.realm.Realm, whose native core loads only on Android: an in-memory
 * database with only the members that the app and its tests call. It keeps one record per
 * primary key (the field marked @PrimaryKey) for each model class, for the life of the process.
 */
package io.realm;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import io.realm.annotations.PrimaryKey;

public class Realm implements java.io.Closeable {
    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Map<Class<?>, Map<Object, RealmObject>> records = new LinkedHashMap<>();
    private static boolean initialized;

    public static synchronized void init(Context context) {
        initialized = true;
    }

    public static synchronized Realm getDefaultInstance() {
        if (!initialized) {
            throw new IllegalStateException("Call Realm.init(Context) first");
        }
        return new Realm();
    }

    /**
     * Unlike Realm, this begins no write transaction and rolls nothing back, so writes made before
     * an exception stay saved.
     */
    public void executeTransaction(Transaction transaction) {
        synchronized (records) {
            transaction.execute(this);
        }
    }

    /**
     * Unlike Realm, this returns the very object passed rather than a managed copy, and it needs
     * no open transaction.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        synchronized (records) {
            records.computeIfAbsent(object.getClass(), c -> new LinkedHashMap<>()).put(primaryKey(object), object);
            return object;
        }
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        synchronized (records) {
            return new RealmQuery<>(new ArrayList<>((Collection<E>) records.getOrDefault(clazz, new LinkedHashMap<>()).values()));
        }
    }

    @Override
    public void close() {
    }

    private static Object primaryKey(RealmObject object) {
        for (Field field : object.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                try {
                    field.setAccessible(true);
                    return field.get(object);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(object.getClass() + " has no @PrimaryKey");
    }
}
