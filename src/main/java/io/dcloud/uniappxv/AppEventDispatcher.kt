package io.dcloud.uniappxv

/** The runtime's app event listeners (onShow, onExit, ...). */
internal class AppEventDispatcher(runtime: AppRuntime) : EventDispatcher(runtime)
