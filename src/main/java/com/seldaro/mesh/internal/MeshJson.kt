package com.seldaro.mesh.internal

import kotlinx.serialization.json.Json

/** The wire's one Json instance: unknown keys are ignored and defaults are written out. */
@PublishedApi
internal val meshJson: Json = Json {
    // Lets either side decode envelopes that carry fields its own classes lack.
    ignoreUnknownKeys = true
    // Every field is written, so the receiver never depends on its own defaults.
    encodeDefaults = true
}
