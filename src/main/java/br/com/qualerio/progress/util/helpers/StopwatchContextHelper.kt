/*
 * Persists a single stopwatch state in Realm under the id "STOPWATCH_CONTEXT", converting between
 * StopwatchContext and its DAO. Writes run in async transactions, so a getSavedContext call made
 * right after saveContext or updateContextType may not yet see the change.
 */
package br.com.qualerio.progress.util.helpers

import br.com.qualerio.progress.data.model.StopwatchContext
import br.com.qualerio.progress.data.model.StopwatchContextType
import br.com.qualerio.progress.data.model.dao.StopwatchContextDAO

import io.realm.Realm

object StopwatchContextHelper {

    fun saveContext(context: StopwatchContext) {
        Realm.getDefaultInstance().executeTransactionAsync { realm ->
            realm.copyToRealmOrUpdate(context.toDAO())
        }
    }

    fun getSavedContext(): StopwatchContext? {
        val realm = Realm.getDefaultInstance()
        // Reads synchronously on the caller's thread. Returns null when nothing has been saved or
        // after clear.
        val savedContext = realm.where(StopwatchContextDAO::class.java)
            .equalTo("id", "STOPWATCH_CONTEXT")
            .findFirst()

        return savedContext?.toStopwatchContext()
    }

    fun updateContextType(type: StopwatchContextType) {
        Realm.getDefaultInstance().executeTransactionAsync { realm ->
            realm.where(StopwatchContextDAO::class.java)
                .equalTo("id", "STOPWATCH_CONTEXT")
                .findFirst().also {
                    // When no record exists, the null short-circuits both steps, so nothing is
                    // written.
                    it?.type = type.toString()
                }?.also { realm.copyToRealmOrUpdate(it) }
        }
    }

    fun clear(
        onClearSuccess: () -> Unit = { },
        onClearError: (Throwable) -> Unit = { }
    ) {
        // Deletes every StopwatchContextDAO row, not just the fixed id; the callbacks report the
        // async outcome.
        Realm.getDefaultInstance().executeTransactionAsync(
            Realm.Transaction { realm -> realm.delete(StopwatchContextDAO::class.java) },
            Realm.Transaction.OnSuccess { onClearSuccess() },
            Realm.Transaction.OnError { onClearError(it) }
        )
    }
}
