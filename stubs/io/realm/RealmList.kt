// Stand-in for Realm's RealmList: a plain in-memory list.
package io.realm

class RealmList<E>(vararg elements: E) : ArrayList<E>(elements.asList())
