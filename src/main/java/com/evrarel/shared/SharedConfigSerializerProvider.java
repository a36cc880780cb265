/*
 * Each call returns the static SharedConfig serializer kept in SharedConfigSerializerObject.
 */
package com.evrarel.shared;

import kotlinx.serialization.KSerializer;

public final class SharedConfigSerializerProvider {
    public final KSerializer<SharedConfig> serializer() {
        return SharedConfigSerializerObject.serializer;
    }
}
