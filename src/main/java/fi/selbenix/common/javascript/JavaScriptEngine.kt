package fi.selbenix.common.javascript

import java.io.Closeable
import org.mozilla.javascript.Context
import org.mozilla.javascript.ContextFactory
import org.mozilla.javascript.NativeJavaObject
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined
import org.mozilla.javascript.Wrapper

/**
 * An embedded JavaScript interpreter (Mozilla Rhino, interpreted mode, so it also runs where no
 * bytecode can be generated) with one global scope: scripts given to [evaluate] see the standard
 * objects (JSON, Math, ...), the globals earlier scripts defined and the Java objects bound with
 * [set]. Each call enters a Rhino context on the calling thread and leaves it again, so an engine
 * may be used from any thread, one call at a time. After [close] it can no longer be used.
 */
class JavaScriptEngine : Closeable {
    private var scope: ScriptableObject? = withContext { it.initSafeStandardObjects() }

    /**
     * Binds [value] to the global [name]. Scripts see it as a Java object of type [type]: they can
     * call the methods [type] declares (e.g. `name.getString()`).
     */
    fun <T> set(name: String, type: Class<T>, value: T) {
        val scope = requireScope()
        withContext {
            ScriptableObject.putProperty(scope, name, NativeJavaObject(scope, value, type))
        }
    }

    /**
     * Runs [script] and returns the value of its last statement: a String, Double, Boolean or the
     * bound Java object; null for undefined or null. Script errors are thrown (Rhino's
     * RhinoException subclasses).
     */
    fun evaluate(script: String): Any? {
        val scope = requireScope()
        return withContext { context ->
            toJava(context.evaluateString(scope, script, "script", 1, null))
        }
    }

    override fun close() {
        scope = null
    }

    private fun requireScope(): ScriptableObject = scope ?: throw IllegalStateException("JavaScriptEngine is closed")

    private fun toJava(value: Any?): Any? = when (value) {
        null, is Undefined -> null
        Scriptable.NOT_FOUND -> null
        is Wrapper -> value.unwrap()
        // Rhino builds concatenated strings as ConsString.
        is CharSequence -> value.toString()
        else -> value
    }

    private fun <R> withContext(block: (Context) -> R): R {
        val context = ContextFactory.getGlobal().enterContext()
        try {
            context.optimizationLevel = -1
            context.languageVersion = Context.VERSION_ES6
            // Java strings handed back by bound objects arrive in scripts as JavaScript strings.
            context.wrapFactory.isJavaPrimitiveWrap = false
            return block(context)
        } finally {
            Context.exit()
        }
    }
}
