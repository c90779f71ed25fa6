/*
 * Lists the platforms a mesh participant can report, each serialized under a lowercase snake-case
 * name.
 */
package com.seldaro.mesh.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MeshPlatform {
    @SerialName("desktop_jvm") DESKTOP_JVM,
    @SerialName("android") ANDROID,
    @SerialName("ios") IOS,
    @SerialName("web") WEB,
    @SerialName("unknown") UNKNOWN,
}
