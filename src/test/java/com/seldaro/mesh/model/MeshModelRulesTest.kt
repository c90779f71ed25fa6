/*
 * Checks the policy MeshRoutingPolicy.resolve picks for each tier. It also checks when a MeshNode
 * has a free slot, which models it serves, and the defaults meshJson fills in on decode.
 */
package com.seldaro.mesh.model

import com.seldaro.mesh.internal.meshJson
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MeshModelRulesTest {
    private fun policy(tier: MeshTier, scope: MeshConsumeScope, contribute: Boolean, privateMode: Boolean, cloud: Boolean) =
        MeshRoutingPolicy(tier, scope, contribute, privateMode, cloud)

    @Test
    fun `resolve gives each tier its scope, contribution and fallback`() {
        // Enterprise and pro ignore private mode apart from carrying the flag into the policy.
        for (privateMode in listOf(false, true)) {
            assertEquals(policy(MeshTier.ENTERPRISE, MeshConsumeScope.ORG_ONLY, true, privateMode, false),
                MeshRoutingPolicy.resolve(MeshTier.ENTERPRISE, privateMode))
            assertEquals(policy(MeshTier.PRO, MeshConsumeScope.FLEET, false, privateMode, true),
                MeshRoutingPolicy.resolve(MeshTier.PRO, privateMode))
        }
        assertEquals(policy(MeshTier.GENERAL, MeshConsumeScope.OPEN_POOL, true, false, true),
            MeshRoutingPolicy.resolve(MeshTier.GENERAL, privateMode = false))
        // Private mode narrows general from OPEN_POOL to FLEET; contribution and cloud fallback
        // stay on.
        assertEquals(policy(MeshTier.GENERAL, MeshConsumeScope.FLEET, true, true, true),
            MeshRoutingPolicy.resolve(MeshTier.GENERAL, privateMode = true))
        // An empty object decodes to the defaults: general, fleet, no contribution, no private
        // mode, cloud fallback.
        assertEquals(policy(MeshTier.GENERAL, MeshConsumeScope.FLEET, false, false, true),
            meshJson.decodeFromString(MeshRoutingPolicy.serializer(), "{}"))
    }

    @Test
    fun `a node has a free slot only while online and under its cap, and serves exact model names`() {
        val node = MeshNode("n", "u", "a", deviceId = "d", models = listOf("echo"))
        assertTrue(node.hasFreeSlot)
        // Load 0 is free and load 1 is not, so the default cap is one.
        assertFalse(node.copy(currentLoad = 1).hasFreeSlot)
        assertFalse(node.copy(maxConcurrent = 0).hasFreeSlot)
        assertFalse(node.copy(status = MeshNodeStatus.BUSY).hasFreeSlot)
        assertTrue(node.serves("echo"))
        // Model names match case-sensitively.
        assertFalse(node.serves("Echo"))
    }

    @Test
    fun `a minimal node decodes with its defaults`() {
        val node = meshJson.decodeFromString(MeshNode.serializer(),
            """{"node_id":"n","user_id":"u","app_id":"a","device_id":"d","extra":1}""")
        // Capabilities come from the decoded node because MeshCapabilities has no equals, so a
        // fresh instance would not compare equal.
        assertEquals(MeshNode("n", "u", "a", deviceId = "d", capabilities = node.capabilities), node)
        assertEquals(MeshPlatform.UNKNOWN, node.platform)
        assertEquals(MeshNodeStatus.ONLINE, node.status)
    }
}
