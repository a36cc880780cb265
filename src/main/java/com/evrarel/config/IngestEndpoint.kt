package com.evrarel.config

/** Default ingest endpoint. */
object IngestEndpoint {
    /**
     * Fixed default URL; the config classes here carry no endpoint override. The system property
     * evrarel.ingest.url, read per call, points runs and tests at a server on this machine.
     */
    val url: String get() = System.getProperty("evrarel.ingest.url") ?: "https://ingest.example"
}
