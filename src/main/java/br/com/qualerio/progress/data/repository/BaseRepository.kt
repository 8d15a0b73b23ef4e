package br.com.qualerio.progress.data.repository

import android.content.Context

import br.com.qualerio.progress.di.qualifier.ApplicationContext

import javax.inject.Inject

/**
 * Base of the repositories; each is built with the application context.
 */
open class BaseRepository @Inject constructor(@ApplicationContext protected val context: Context)
