/*
 * Declares an empty marker class whose instances carry no data.
 */
package br.com.qualerio.progress.data.model.events

class AccessLevelUpdateEvent
