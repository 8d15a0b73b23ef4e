/*
 * Stores GPS context in Realm and converts it into the GpsContext model, turning Realm lists into
 * plain Kotlin lists. toGpsContext hands coordinate conversion to a private helper, which maps
 * each CoordinateDAO through toCoordinate.
 */
package br.com.qualerio.progress.data.model.dao

import br.com.qualerio.progress.data.model.Coordinate
import br.com.qualerio.progress.data.model.GpsContext

import io.realm.RealmList
import io.realm.RealmModel
import io.realm.annotations.RealmClass

@RealmClass
open class GpsContextDAO(
    var distance: Int = 0,
    var speedList: RealmList<Float>? = null,
    var coordinates: RealmList<CoordinateDAO>? = null
) : RealmModel {

    fun toGpsContext(): GpsContext {
        return GpsContext(
            distance = distance,
            speedList = speedList?.toMutableList(),
            coordinates = listDAOToCoordinatesList()
        )
    }

    private fun listDAOToCoordinatesList(): List<Coordinate> {
        val coordinateList: ArrayList<Coordinate> = arrayListOf()

        // When coordinates is null the loop is skipped and an empty list is returned; otherwise
        // the stored order is kept.
        coordinates?.let {
            for (coordinateDAO in it) {
                coordinateList.add(coordinateDAO.toCoordinate())
            }
        }
        return coordinateList
    }

}
