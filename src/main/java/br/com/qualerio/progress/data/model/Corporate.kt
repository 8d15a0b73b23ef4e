/*
 * Serializable class with no fields, methods or constructor arguments.
 */
package br.com.qualerio.progress.data.model

import java.io.Serializable

class Corporate : Serializable
