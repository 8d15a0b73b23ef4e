/*
 * Describes a cue tied to a segment by segmentId at a start offset, inheriting its download
 * fields.
 */
package br.com.qualerio.progress.data.model

import java.io.Serializable

class AudioWorkoutTrigger(
    var triggerId: Int,
    var segmentId: Int,
    var startAt: Int,

    type: String,
    mode: String,
    url: String,
    checksum: String?

) : ItemDownloadable(type, mode, url, checksum), Serializable
