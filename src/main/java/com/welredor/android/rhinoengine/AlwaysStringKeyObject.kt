/*
 * Builds a Rhino script object whose parent and prototype come from the given scope, and stores
 * integer-indexed properties under their decimal string keys. The entries, keys, size and values
 * overrides hand straight through to NativeObject.
 */
package com.welredor.android.rhinoengine

import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.ScriptRuntime
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.TopLevel

internal class AlwaysStringKeyObject(scope: Scriptable) : NativeObject() {
    init {
        ScriptRuntime.setObjectProtoAndParent(this, scope);
        // Set after setObjectProtoAndParent, so the builtin Object prototype is the one this
        // object keeps.
        prototype = TopLevel.getBuiltinPrototype(scope, TopLevel.Builtins.Object)
    }

    override val entries: MutableSet<MutableMap.MutableEntry<Any, Any>> get() {
        return super.entries
    }

    // Integer indices are stored and looked up as string keys
    override fun get(index: Int, start: Scriptable?): Any {
        return super.get(index.toString(), start)
    }
    override val keys: MutableSet<Any?> get() {
        return super.keys
    }
    override val size: Int get() {
        return super.size
    }
    override val values: MutableCollection<Any?> get() {
        return super.values
    }

    /**
     * This mirrors get: a value put at index 2 is stored under the key "2" and read back through
     * that same key.
     */
    override fun put(index: Int, start: Scriptable?, value: Any?) {
        return super.put(index.toString(), start, value)
    }
}
