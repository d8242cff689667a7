/*
 * The stages of an app runtime: running, stopping and destroyed.
 */
package io.dcloud.uniappxv

internal enum class AppState { RUNNING, STOPPING, DESTROYED }
