/*
 * Deployment stages a config can name; production is the default elsewhere.
 */
package com.evrarel.config

enum class Environment {
    development,
    staging,
    production,
}
