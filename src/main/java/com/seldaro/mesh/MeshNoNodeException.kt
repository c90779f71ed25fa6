package com.seldaro.mesh

/** No node can take the job; [reason] mirrors MeshNoNode's reason. */
class MeshNoNodeException(val reason: String) : Exception(reason)
