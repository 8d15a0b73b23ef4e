/*
 * Copies a list into a new RealmList with the same elements in the same order.
 */
package br.com.qualerio.progress.util.extensions

import io.realm.RealmList

inline fun <reified E> List<E>.toRealmList(): RealmList<E> {
    return RealmList(*toTypedArray())
}
