package fi.selbenix.common

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.SerializersModuleBuilder

/** The kotlinx JSON settings the app uses: unknown keys are skipped and missing nullable fields read as null. */
@OptIn(ExperimentalSerializationApi::class)
object JsonSerialization {
    val default: Json = create {}

    /** The default settings with extra (e.g. contextual) serializers. */
    fun create(module: SerializersModuleBuilder.() -> Unit): Json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        serializersModule = SerializersModule(module)
    }
}
