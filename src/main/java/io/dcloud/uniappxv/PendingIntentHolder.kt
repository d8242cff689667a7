package io.dcloud.uniappxv

/** An intent that arrived for the app, waiting to reach onNewIntent on the next show: its data URI. */
internal class PendingIntentHolder(val intentData: String?)
