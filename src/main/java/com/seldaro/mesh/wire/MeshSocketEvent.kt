/*
 * Holds the event names as compile-time string constants; each value is prefixed MESH_ and differs
 * from the others.
 */
package com.seldaro.mesh.wire

/**
 * Wire event names used in the relay's event contract.
 */
internal object MeshSocketEvent {
    /**
     * Values are case-sensitive, so an event string that differs only in letter case does not
     * equal any of these names.
     */
    const val REQUEST_NODE = "MESH_REQUEST_NODE"
    const val REGISTER_NODE = "MESH_REGISTER_NODE"
    const val NODE_HEARTBEAT = "MESH_NODE_HEARTBEAT"
    const val DEREGISTER_NODE = "MESH_DEREGISTER_NODE"
    const val JOB_DISPATCH = "MESH_JOB_DISPATCH"
    const val JOB_CHUNK = "MESH_JOB_CHUNK"
    const val JOB_DONE = "MESH_JOB_DONE"
    const val JOB_FAILED = "MESH_JOB_FAILED"
    const val SIGNAL = "MESH_SIGNAL"

    const val NODE_ASSIGNED = "MESH_NODE_ASSIGNED"
    const val NO_NODE = "MESH_NO_NODE"
}
