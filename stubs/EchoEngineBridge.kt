// Stand-in for a device's local inference engine, not part of the library: it streams the last user
// message back a word a chunk, then a done chunk, and fails on a request with no user message.
package com.seldaro.mesh.stubs

import com.seldaro.mesh.LocalEngineBridge
import com.seldaro.mesh.model.InferenceChunkEnvelope
import com.seldaro.mesh.model.InferenceRequestEnvelope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class EchoEngineBridge : LocalEngineBridge {
    override fun infer(request: InferenceRequestEnvelope): Flow<InferenceChunkEnvelope> = flow {
        val words = request.messages.lastOrNull { it.role == "user" }?.content?.split(" ")?.filter { it.isNotEmpty() }
        if (words.isNullOrEmpty()) error("no user message in ${request.jobId}")
        words.forEach { emit(InferenceChunkEnvelope(jobId = request.jobId, text = it)) }
        emit(InferenceChunkEnvelope(jobId = request.jobId, done = true, finishReason = "stop"))
    }

    companion object {
        const val MODEL = "echo"
    }
}
