/*
 * Serializable message pairing a required role with content text.
 */
package com.seldaro.mesh.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON without "content" decodes with empty text.
 */
@Serializable
data class InferenceMessage(
    @SerialName("role") val role: String,
    @SerialName("content") val content: String = "",
)
