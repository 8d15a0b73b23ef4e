// Stand-in for Realm: a small in-memory store with the calls this app makes.
package io.realm

import android.os.Handler
import android.os.Looper
import io.realm.annotations.PrimaryKey

class Realm private constructor() {

    fun interface Transaction {
        fun execute(realm: Realm)

        fun interface OnSuccess {
            fun onSuccess()
        }

        fun interface OnError {
            fun onError(error: Throwable)
        }
    }

    private val rows = LinkedHashMap<Class<*>, MutableList<RealmModel>>()

    /** Writes are refused outside a transaction, as Realm refuses them. */
    private var inTransaction = false

    /**
     * Runs later on the calling thread's looper (the main one if it has none); a failing
     * transaction is rolled back.
     */
    fun executeTransactionAsync(transaction: Transaction) = executeTransactionAsync(transaction, null, null)

    fun executeTransactionAsync(
        transaction: Transaction,
        onSuccess: Transaction.OnSuccess?,
        onError: Transaction.OnError?
    ) {
        // Real Realm runs the transaction on a background thread; here it blocks the looper
        // thread.
        Handler(Looper.myLooper() ?: Looper.getMainLooper()).post {
            val error = runCatching { executeTransaction(transaction) }.exceptionOrNull()
            if (error == null) onSuccess?.onSuccess() else onError?.onError(error)
        }
    }

    /** Runs at once on the calling thread; a failing transaction is rolled back and its error thrown. */
    fun executeTransaction(transaction: Transaction) = synchronized(this) {
        val before = rows.mapValues { it.value.toMutableList() }
        inTransaction = true
        try {
            transaction.execute(this)
        } catch (error: Throwable) {
            rows.clear(); rows.putAll(before)
            throw error
        } finally {
            inTransaction = false
        }
    }

    private fun write() = check(inTransaction) { "Cannot modify managed objects outside of a write transaction." }

    fun <E : RealmModel> copyToRealmOrUpdate(model: E): E = synchronized(this) {
        write()
        val key = primaryKey(model.javaClass)
            ?: throw IllegalArgumentException("${model.javaClass.simpleName} has no primary key")
        val list = rows.getOrPut(model.javaClass) { mutableListOf() }
        list.removeAll { key.get(it) == key.get(model) }
        // Stores and returns the caller's object, not a managed copy, so changing it later alters
        // the row without a transaction.
        list.add(model)
        model
    }

    fun <E : RealmModel> where(clazz: Class<E>): RealmQuery<E> = synchronized(this) {
        @Suppress("UNCHECKED_CAST")
        RealmQuery(rows[clazz].orEmpty().toList() as List<E>)
    }

    fun delete(clazz: Class<out RealmModel>) = synchronized(this) { write(); rows.remove(clazz); Unit }

    fun deleteAll() = synchronized(this) { write(); rows.clear() }

    companion object {
        private val defaultInstance = Realm()

        @JvmStatic
        fun getDefaultInstance(): Realm = defaultInstance

        private fun primaryKey(clazz: Class<*>) =
            generateSequence(clazz) { it.superclass }.flatMap { it.declaredFields.asSequence() }
                .firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }
                ?.apply { isAccessible = true }
    }
}

class RealmQuery<E> internal constructor(private var results: List<E>) {

    fun equalTo(fieldName: String, value: String?): RealmQuery<E> = apply {
        // An empty table never tests the field name, so a wrong name passes here, while Realm
        // checks it against the schema.
        results = results.filter { row ->
            val field = generateSequence<Class<*>>(row!!.javaClass) { it.superclass }
                .mapNotNull { c -> c.declaredFields.firstOrNull { it.name == fieldName } }
                .firstOrNull() ?: throw IllegalArgumentException("No field $fieldName")
            field.isAccessible = true
            field.get(row) == value
        }
    }

    fun findFirst(): E? = results.firstOrNull()
}
