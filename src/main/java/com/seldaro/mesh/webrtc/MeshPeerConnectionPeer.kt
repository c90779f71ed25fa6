package com.seldaro.mesh.webrtc

/** The [MeshPeer] that MeshSignaling uses by default: a [MeshPeerConnection]. */
class MeshPeerConnectionPeer(connection: MeshPeerConnection) : MeshPeer by connection
