package com.evrarel.config

/** Default ingest endpoint. */
object IngestEndpoint {
    /**
     * Fixed default URL; the config classes here carry no endpoint override.
     */
    val url: String = "https://ingest.example"
}
