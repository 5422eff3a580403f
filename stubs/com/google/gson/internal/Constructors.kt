// Stand-in for gson's constructor and allocator, under the app's shrunk names; gson's
// UnsafeAllocator makes the instance.
package com.google.gson.internal

interface o_2 {
    fun y(): Any
}

class t_2 private constructor() {
    fun a(type: Class<*>): Any = try {
        UnsafeAllocator.INSTANCE.newInstance(type)
    } catch (e: AssertionError) {
        throw UnsupportedOperationException(e.message, e)
    }

    companion object {
        val a = t_2()
    }
}
