// Stands in for the runtime host's shared helpers (io.dcloud.uniappxv.vue.shared).
package io.dcloud.uniappxv.vue.shared

fun isNumber(value: Any?): Boolean = value is Number
