/*
 * Carries input and output token counts read from snake_case JSON keys.
 */
package com.seldaro.mesh.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode as zero, so an empty JSON object is accepted.
 */
@Serializable
data class MeshUsage(
    @SerialName("input_tokens") val inputTokens: Int = 0,
    @SerialName("output_tokens") val outputTokens: Int = 0,
)
