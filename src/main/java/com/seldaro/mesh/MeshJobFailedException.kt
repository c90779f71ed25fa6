package com.seldaro.mesh

/** The job failed; [code] and [message] mirror MeshJobError's. */
class MeshJobFailedException(val code: String, message: String) : Exception(message)
