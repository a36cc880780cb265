/*
 * Each call returns the same static RedactionConfig serializer held by
 * RedactionConfigSerializerObject.
 */
package com.evrarel.shared;

import kotlinx.serialization.KSerializer;

public final class RedactionConfigSerializerProvider {
    public final KSerializer<RedactionConfig> serializer() {
        return RedactionConfigSerializerObject.serializer;
    }
}
