/*
 * Describes one filter whose type string decides how it is handled: typeToInt turns it into a
 * numeric code, and doWhenFilterTypeIs runs the callback that matches it. The filter and its
 * options are Serializable, so they can be passed around as serialized data. getMock builds three
 * sample filters, one for each known type.
 */
package br.com.qualerio.progress.data.model

import java.io.Serializable

data class Filter(
    var id: String,
    var label: String,
    var type: String,
    var textPreFill: String?,
    var options: List<FilterOption>?,
    val description: String?
) : Serializable {

    companion object {
        /**
         * These strings are compared exactly, case included, so "Radio" matches none of them.
         */
        const val TYPE_SINGLE_CHOICE = "radio"
        const val TYPE_MULTI_CHOICE = "multi"
        const val TYPE_DATE = "date"

        /**
         * These are the codes that typeToInt returns, each paired with the string constant of the
         * same name.
         */
        const val TYPE_SINGLE_CHOICE_INT = 0
        const val TYPE_MULTI_CHOICE_INT = 1
        const val TYPE_DATE_INT = 2

        /**
         * The order matches the integer codes, so types[typeToInt()] gives back any known type
         * string, for example index 2 gives "date".
         */
        val types = listOf(
            TYPE_SINGLE_CHOICE,
            TYPE_MULTI_CHOICE,
            TYPE_DATE
        )

        /**
         * Every sample has an empty id. The multi-choice sample starts with its third and fourth
         * options selected.
         */
        fun getMock(): List<Filter> {
            return listOf(
                Filter(
                    "",
                    "Data",
                    TYPE_DATE,
                    "15/01/1992",
                    ArrayList(),
                    "Somente datas futuras são permitidas"
                ),
                Filter(
                    "",
                    "Multipla Escolha",
                    TYPE_MULTI_CHOICE,
                    null,
                    mutableListOf(
                        FilterOption("", "Primeira", false),
                        FilterOption("", "Segunda", false),
                        FilterOption("", "Terceira", true),
                        FilterOption("", "Quarta", true)
                    ),
                    null
                ),
                Filter(
                    "",
                    "Única Escolha",
                    TYPE_SINGLE_CHOICE,
                    null,
                    mutableListOf(
                        FilterOption("", "Primeira", false),
                        FilterOption("", "Segunda", false),
                        FilterOption("", "Terceira", false),
                        FilterOption("", "Quarta", false),
                        FilterOption("", "Quinta", false)
                    ),
                    "Só pode escolher uma opção"
                )
            )
        }
    }

    fun typeToInt(): Int {
        return when (type) {
            TYPE_SINGLE_CHOICE -> TYPE_SINGLE_CHOICE_INT
            TYPE_MULTI_CHOICE -> TYPE_MULTI_CHOICE_INT
            TYPE_DATE -> TYPE_DATE_INT
            else -> TYPE_MULTI_CHOICE_INT
        }
    }

    /**
     * Exactly one callback runs on each call. Unlike typeToInt, an unknown type reaches none
     * instead of multiChoice.
     */
    fun doWhenFilterTypeIs(
        singleChoice: () -> Unit,
        multiChoice: () -> Unit,
        date: () -> Unit,
        none: () -> Unit
    ) {
        when(type) {
            TYPE_SINGLE_CHOICE -> singleChoice.invoke()
            TYPE_MULTI_CHOICE -> multiChoice.invoke()
            TYPE_DATE -> date.invoke()
            else -> none.invoke()
        }
    }
}
