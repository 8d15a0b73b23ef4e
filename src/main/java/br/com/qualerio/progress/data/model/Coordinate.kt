package br.com.qualerio.progress.data.model

import br.com.qualerio.progress.data.model.dao.CoordinateDAO

import java.io.Serializable

/**
 * One GPS point of an outdoor workout; Serializable so the route travels in a Bundle.
 */
data class Coordinate(
    val latitude: Double,
    val longitude: Double
) : Serializable {

    fun toDAO(): CoordinateDAO = CoordinateDAO(latitude, longitude)
}
