// Replacement for the script runtime's typed-object base (io.dcloud.uts.UTSObject) and its JSON marker.
package io.dcloud.uts

open class UTSObject

@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class JsonNotNull
