/*
 * Declares a supplier of non-null objects, plus a holder for one nullable instance.
 */
package inject

interface Supplier {
    fun get(): Any
}

class InstanceHolder(val instance: Any?)
