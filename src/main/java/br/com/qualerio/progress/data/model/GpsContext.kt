/*
 * Holds a GPS distance with optional speed and coordinate lists, and converts them to DAO form by
 * copying each list into a RealmList.
 */
package br.com.qualerio.progress.data.model

import br.com.qualerio.progress.data.model.dao.CoordinateDAO
import br.com.qualerio.progress.data.model.dao.GpsContextDAO

import io.realm.RealmList

open class GpsContext(var distance: Int = 0,
                      var speedList: List<Float>? = null,
                      var coordinates: List<Coordinate>? = null) {

    fun toDAO(): GpsContextDAO {
        // A null speed list stays null in the DAO, but null coordinates become an empty RealmList,
        // since the map and addAll are skipped.
        return GpsContextDAO(distance, speedList?.let {
            RealmList<Float>().apply { addAll(it) }
        }, coordinatesListToDAO())
    }

    private fun coordinatesListToDAO(): RealmList<CoordinateDAO> {
        return RealmList<CoordinateDAO>()
            .apply {
                coordinates?.map { it.toDAO() }
                    ?.let { addAll(it) }
            }
    }
}
