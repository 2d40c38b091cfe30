/*
 * Stand-in for Realm's io.realm.RealmQuery: the records of one model class, in the order their
 * keys were first saved.
 */
package io.realm;

import java.util.List;

public class RealmQuery<E extends RealmObject> {
    private final List<E> results;

    RealmQuery(List<E> results) {
        this.results = results;
    }

    /**
     * A fixed snapshot, unlike Realm's live RealmResults.
     */
    public List<E> findAll() {
        return results;
    }
}
