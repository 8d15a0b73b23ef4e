// Stand-in for Realm's model annotations, read by the in-memory Realm stand-in.
package io.realm.annotations

@Target(AnnotationTarget.CLASS)
annotation class RealmClass

@Target(AnnotationTarget.FIELD)
annotation class PrimaryKey
