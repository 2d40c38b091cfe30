/*
 * Stand-in for Realm's io.realm.RealmObject (the real library's native core loads only on
 * Android): the base of a saved model.
 */
package io.realm;

/**
 * Empty, unlike Realm's base class, which has methods such as isValid.
 */
public abstract class RealmObject {
}
