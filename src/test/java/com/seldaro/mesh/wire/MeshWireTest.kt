/*
 * Checks that parseMeshFrame returns the frame that toWire wrote, and returns null for truncated
 * JSON or for an event that is missing or blank.
 */
package com.seldaro.mesh.wire

import com.seldaro.mesh.transport.MeshFrame
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class MeshWireTest {
    @Test
    fun `parseMeshFrame reads an envelope and turns malformed text or a blank event into null`() {
        assertEquals(MeshFrame("MESH_SIGNAL", """{"job_id":"j"}"""),
            parseMeshFrame(MeshFrame("MESH_SIGNAL", """{"job_id":"j"}""").toWire()))
        assertNull(parseMeshFrame("{\"event\":"))
        // A single space counts as blank, so the frame is rejected even though the event key is
        // present.
        assertNull(parseMeshFrame("""{"event":" ","payload":{}}"""))
        assertNull(parseMeshFrame("""{"payload":{}}"""))
    }
}
