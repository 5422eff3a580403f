/*
 * Models a data store's read state as a sealed hierarchy in which every state carries a version.
 * Uninitialized is a single shared instance whose version is fixed at -1. MappingCollector unwraps
 * these states for a downstream collector, so the first state that is not Data ends the collection
 * by throwing. CorruptionError is an IOException, so it travels with other I/O failures, and
 * CorruptionHandler turns one into an untyped result.
 */
package datastore

import flow.StreamCollector
import java.io.IOException

sealed class State(val version: Int)

class Data(val value: Any?, version: Int) : State(version)

class ReadError(val error: Throwable, version: Int) : State(version)

class Final(val error: Throwable, version: Int) : State(version)

/**
 * The private constructor leaves VALUE as the only instance, so code can compare against it by
 * identity.
 */
class Uninitialized private constructor() : State(-1) {
    companion object {
        @JvmField val VALUE = Uninitialized()
    }
}

class CorruptionError(message: String) : IOException(message)

interface CorruptionHandler {
    fun invokeBlock(error: CorruptionError): Any?
}

interface Storage

/** Kind 1 passes on the value of each Data and throws for every other state. */
class MappingCollector(private val collector: StreamCollector, val kind: Int) : StreamCollector {
    override suspend fun emit(value: Any?) = collector.emit(
        when (val state = value as State) {
            is Data -> state.value
            is ReadError -> throw state.error
            is Final -> throw state.error
            is Uninitialized -> throw IllegalStateException("State is not initialized")
        }
    )
}
