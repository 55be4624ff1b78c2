package fi.selbenix.common.appconfig

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import androidx.annotation.ColorInt
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.annotations.JsonAdapter
import java.lang.reflect.Type
import java.util.Locale
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * A configured color with a value for the light and the dark theme. In JSON it is an object of
 * color strings, e.g. {"light": "#1A1A1A", "dark": "#FFFFFF"}; without "dark" the light color
 * serves both themes.
 */
@Serializable(with = ColorGroup.Serializer::class)
@JsonAdapter(ColorGroup.GsonAdapter::class)
data class ColorGroup(
    @ColorInt val light: Int,
    @ColorInt val dark: Int,
) {
    /** The dark color when the context's configuration is in night mode, else the light one. */
    @ColorInt
    fun colorForCurrentTheme(context: Context): Int {
        val nightMode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return if (nightMode == Configuration.UI_MODE_NIGHT_YES) dark else light
    }

    @Serializable
    private class Surrogate(val light: String, val dark: String? = null)

    object Serializer : KSerializer<ColorGroup> {
        override val descriptor: SerialDescriptor = Surrogate.serializer().descriptor

        override fun serialize(encoder: Encoder, value: ColorGroup) {
            encoder.encodeSerializableValue(Surrogate.serializer(), Surrogate(format(value.light), format(value.dark)))
        }

        override fun deserialize(decoder: Decoder): ColorGroup {
            val surrogate = decoder.decodeSerializableValue(Surrogate.serializer())
            return try {
                parse(surrogate.light, surrogate.dark)
            } catch (e: IllegalArgumentException) {
                throw SerializationException("Invalid color group: ${e.message}")
            }
        }
    }

    class GsonAdapter : JsonSerializer<ColorGroup>, JsonDeserializer<ColorGroup> {
        override fun serialize(src: ColorGroup, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
            JsonObject().apply {
                addProperty("light", format(src.light))
                addProperty("dark", format(src.dark))
            }

        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ColorGroup {
            val jsonObject = json as? JsonObject ?: throw JsonParseException("Expected a color group object, got $json")
            val light = jsonObject.get("light")?.takeIf { it.isJsonPrimitive }?.asString
                ?: throw JsonParseException("Color group without a light color: $json")
            val dark = jsonObject.get("dark")?.takeIf { it.isJsonPrimitive }?.asString
            return try {
                parse(light, dark)
            } catch (e: IllegalArgumentException) {
                throw JsonParseException("Invalid color group: $json", e)
            }
        }
    }

    companion object {
        /** Backgrounds: white in the light theme, black in the dark theme. */
        val defaultBackground: ColorGroup = ColorGroup(Color.WHITE, Color.BLACK)

        /** Text and icons: black in the light theme, white in the dark theme. */
        val defaultForeground: ColorGroup = ColorGroup(Color.BLACK, Color.WHITE)

        /** Colors as "#RRGGBB" or "#AARRGGBB"; throws IllegalArgumentException for other text. */
        private fun parse(light: String, dark: String?): ColorGroup {
            val lightColor = Color.parseColor(light.trim())
            val darkColor = dark?.let { Color.parseColor(it.trim()) } ?: lightColor
            return ColorGroup(lightColor, darkColor)
        }

        private fun format(@ColorInt color: Int): String = String.format(Locale.US, "#%08X", color)
    }
}
