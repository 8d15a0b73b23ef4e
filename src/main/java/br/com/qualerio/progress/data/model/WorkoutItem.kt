/*
 * Pairs workout display fields with type, mode, url and checksum, which go straight to
 * ItemDownloadable's constructor.
 */
package br.com.qualerio.progress.data.model

import java.io.Serializable

class WorkoutItem(
    var description: String,
    var thumbnail: String,
    var duration: Int,
    var countPoints: Boolean?,
    type: String,
    mode: String,
    url: String,
    checksum: String?
) : ItemDownloadable(type, mode, url, checksum), Serializable
