/*
 * Stores a latitude and longitude pair as a Realm object and maps it to the Coordinate model.
 */
package br.com.qualerio.progress.data.model.dao

import br.com.qualerio.progress.data.model.Coordinate

import io.realm.RealmModel
import io.realm.annotations.RealmClass

@RealmClass
open class CoordinateDAO(
    var latitude: Double = 0.0,
    var longitude: Double = 0.0
) : RealmModel {

    /**
     * Builds a new Coordinate from the stored fields; unset fields pass through as their 0.0
     * defaults.
     */
    fun toCoordinate(): Coordinate {
        return Coordinate(
            latitude = this.latitude,
            longitude = this.longitude
        )
    }

}
