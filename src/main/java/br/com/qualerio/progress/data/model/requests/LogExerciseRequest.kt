package br.com.qualerio.progress.data.model.requests

import br.com.qualerio.progress.data.model.Coordinate
import java.io.Serializable

/**
 * Only exerciseId, duration and publish must be given; speed and distance default to zero,
 * coordinates to empty, plan to false.
 */
data class LogExerciseRequest(
        /** Id do exercício */
        var exerciseId: String,
        /** Tempo em segundos */
        var duration: Int,
        /** Velocidade média em m/s */
        var averageSpeed: Float = 0f,
        /** Distância percorrida em metros */
        var distance: Int = 0,
        /** Coordenadas do local */
        var coordinates: List<Coordinate> = mutableListOf(),
        /** Executou do planejador */
        var plan: Boolean = false,
        /** Publica no feed */
        var publish: Boolean) : Serializable
