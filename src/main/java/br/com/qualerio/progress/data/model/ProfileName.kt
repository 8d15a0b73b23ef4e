/*
 * Serializable data-class wrapper around one mutable name, giving value equality and copy.
 */
package br.com.qualerio.progress.data.model

import java.io.Serializable

data class ProfileName(

        var name: String

) : Serializable
