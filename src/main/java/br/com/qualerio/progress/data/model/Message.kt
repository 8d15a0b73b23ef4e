/*
 * Mutable message record pairing author details with an exercise's duration and points; its
 * timestamp is a Long, unlike Log's String timestamp.
 */
package br.com.qualerio.progress.data.model

data class Message(var id: String, var text: String, var style: String, var author: String, var authorImageUrl: String, var authorName: String, var exerciseId: String, var exercise: String, var duration: Int, var points: Int, var uri: String, var timestamp: Long)
