// Stand-in for Realm's model marker interface (see Realm.kt).
package io.realm

interface RealmModel
