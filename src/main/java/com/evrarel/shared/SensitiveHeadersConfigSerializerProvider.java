/*
 * Each call returns the one static SensitiveHeadersConfig serializer stored in
 * SensitiveHeadersConfigSerializerObject.
 */
package com.evrarel.shared;

import kotlinx.serialization.KSerializer;

public final class SensitiveHeadersConfigSerializerProvider {
    public final KSerializer<SensitiveHeadersConfig> serializer() {
        return SensitiveHeadersConfigSerializerObject.serializer;
    }
}
