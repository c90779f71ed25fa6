package com.seldaro.mesh

import com.seldaro.mesh.model.InferenceChunkEnvelope
import com.seldaro.mesh.model.InferenceRequestEnvelope
import kotlinx.coroutines.flow.Flow

/**
 * The device's local inference engine, handed in by the embedding app. [infer] streams a job's
 * chunks; the last one has done = true, and a failure ends the flow with an exception.
 */
interface LocalEngineBridge {
    /**
     * On the provider, each emitted chunk is sent over the data channel as soon as it arrives.
     */
    fun infer(request: InferenceRequestEnvelope): Flow<InferenceChunkEnvelope>
}
