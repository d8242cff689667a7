package io.dcloud.uniappxv

/** Set when the host provides the selection; the engine's own selection is then off. */
class SelectionConfig
