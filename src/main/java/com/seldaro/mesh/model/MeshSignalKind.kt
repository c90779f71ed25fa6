/*
 * Kind of a MeshSignal; the provider applies ICE candidates and closes its peer on CLOSE.
 */
package com.seldaro.mesh.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MeshSignalKind {
    @SerialName("offer") OFFER,
    @SerialName("answer") ANSWER,
    @SerialName("ice") ICE,
    @SerialName("close") CLOSE,
}
