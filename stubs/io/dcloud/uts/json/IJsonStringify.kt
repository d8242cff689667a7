// Replacement for the script runtime's JSON.stringify hook (io.dcloud.uts.json.IJsonStringify).
package io.dcloud.uts.json

interface IJsonStringify {
    fun toJSON(): Any?
}
