package com.seldaro.mesh

/** The ICE server URLs a peer connection gathers candidates with. */
class MeshIceProvider(private val urls: List<String>) {
    fun iceServers(): List<String> = urls

    /**
     * Without a TURN relay, two peers that cannot reach each other directly never connect.
     */
    companion object {
        /** Public STUN servers only, no TURN relay. */
        fun stunOnly(): MeshIceProvider = MeshIceProvider(listOf("stun:stun.l.google.com:19302"))
    }
}
