package com.seldaro.mesh.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** What a node can do beyond its models; it travels as an empty object. */
@Serializable
class MeshCapabilities
