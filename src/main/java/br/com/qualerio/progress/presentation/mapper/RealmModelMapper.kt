/*
 * Subclasses map one Response; the collection overload wraps each mapped item in its own
 * single-element RealmList.
 */
package br.com.qualerio.progress.presentation.mapper

import io.realm.RealmList

abstract class RealmModelMapper<ViewModel, Response> {

    abstract fun map(model: Response): ViewModel

    fun map(modelList: Collection<Response>): List<RealmList<ViewModel>> {
        return modelList.map { map(it) }.map { RealmList(it) }
    }
}
