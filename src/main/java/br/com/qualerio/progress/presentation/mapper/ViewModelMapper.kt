/*
 * Subclasses map one Response; the collection overload maps every element, in order, into a new
 * mutable list.
 */
package br.com.qualerio.progress.presentation.mapper

abstract class ViewModelMapper<ViewModel, Response> {

    abstract fun map(model: Response): ViewModel

    fun map(modelList: Collection<Response>): MutableList<ViewModel> {
        return modelList.map { map(it) }.toMutableList()
    }
}
