/*
 * The two stopwatch context states; StopwatchContext stores them by name.
 */
package br.com.qualerio.progress.data.model

public enum class StopwatchContextType { IN_PROGRESS, BACKUP }
