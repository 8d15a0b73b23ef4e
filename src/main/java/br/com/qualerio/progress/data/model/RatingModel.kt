/*
 * Read-only Serializable rating and answer; as a plain class, equality is by reference.
 */
package br.com.qualerio.progress.data.model

import java.io.Serializable

class RatingModel(val rating: Int, val answer:String = "") : Serializable
