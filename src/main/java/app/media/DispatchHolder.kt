/*
 * Wraps one target object and an integer kind, and implements many unrelated callback, factory and
 * loader interfaces by casting the target to whatever type each method needs. The kind given at
 * construction picks the target through initialTarget or createController, and in createStrategy,
 * toString, runSuspend and get it also picks which branch runs. The holder itself never changes
 * after construction. Mutable state lives in the target, such as the MutableValueState slot, the
 * ByteBuffer or the FlagBuilder. Callers must pair each method with a target of the matching type,
 * or the cast throws ClassCastException.
 */
package app.media

import activityresult.ActivityResult
import activityresult.ResultCallback
import audio.AudioRenderer
import audio.DispatchTask
import cache.ModelCache
import channel.MethodResult
import datastore.CorruptionError
import datastore.CorruptionHandler
import datastore.Data
import datastore.Final
import datastore.MappingCollector
import datastore.ReadError
import datastore.State
import datastore.Storage
import datastore.Uninitialized
import encoding.Encoding
import engine.Job
import factories.Factory
import flow.MutableValueState
import flow.StreamCollector
import flow.ValueStream
import flowinternal.ContextCollector
import flowinternal.Symbols
import fragmenthost.HostListener
import fragmenthost.HostedFragment
import fragments.FragmentManager
import fragments.HostCallbacks
import futures.Failure
import futures.FutureBase
import httploaders.UrlLoader
import inject.InstanceHolder
import inject.Supplier
import jobs.JobComponents
import listeners.Callback
import load.KeyUpdater
import loaders.AssetFetcherFactory
import loaders.AssetLoader
import loaders.LoaderFactory
import loaders.LoaderRegistry
import loaders.ModelLoader
import loaders.UriFetcherFactory
import loaders.UriLoader
import mediautil.FlagBuilder
import mediautil.MediaLog
import pending.PendingResult
import provide.ValueSource
import rpc.Headers
import store.StoreConnection
import tracing.Tracer
import transport.ClientStream
import transport.StreamState
import wiring.Module
import wiring.ModuleClient

import android.content.ContentResolver
import android.content.Context
import android.content.res.AssetManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.media.AudioAttributesImpl
import androidx.media.AudioAttributesImplApi21

import java.nio.Buffer
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.ArrayDeque
import java.util.concurrent.CopyOnWriteArrayList

import kotlin.coroutines.coroutineContext

/**
 * Both fields are fixed at construction, and every method reads target through a cast, so one
 * instance serves only the methods whose cast fits its target.
 */
class DispatchHolder(@JvmField val target: Any?, @JvmField val kind: Int) :
    Supplier, ValueStream, Factory, LoaderFactory, AssetFetcherFactory, UriFetcherFactory, KeyUpdater, CorruptionHandler, ResultCallback, HostListener, Callback, com.dexterous.flutterlocalnotifications.g, com.google.gson.internal.ObjectConstructor<Any> {

    /**
     * Stores a corruption handler lambda under kind 15; invokeBlock later calls it with the error.
     */
    constructor(block: (CorruptionError) -> Any?) : this(block, 15)

    /**
     * The target is built from the kind; for example, kind 13 gives a MutableValueState starting
     * at Uninitialized.VALUE, which currentState and updateState then read and swap.
     */
    constructor(kind: Int) : this(initialTarget(kind), kind)

    /**
     * Kind 3 selects the lambda branch of runSuspend.
     */
    constructor(block: suspend StreamCollector.() -> Unit) : this(block, 3)

    /**
     * Kind 26 holds the controller built by createController, which rejects a null session.
     */
    constructor(context: Context, session: android.support.v4.media.session.p?) : this(createController(context, session), 26)

    /**
     * The holder passes itself to the loaders as their factory; any kind other than 10 or 11,
     * including 12 whose initial target is a ModelCache, falls to UrlLoader and needs a ModelCache
     * target.
     */
    override fun createStrategy(registry: LoaderRegistry): ModelLoader = when (kind) {
        10 -> AssetLoader(0, target as AssetManager, this)
        11 -> UriLoader(this)
        else -> UrlLoader(target as ModelCache)
    }

    override fun construct(): Any {
        val targetType = target as Class<*>
        try {
            // Allocates the class without running any of its constructors; any failure is
            // rewrapped with advice on registering a creator.
            return com.google.gson.internal.UnsafeAllocator.INSTANCE.newInstance(targetType)
        } catch (e: Exception) {
            throw RuntimeException(
                "Unable to create instance of $targetType. " +
                        "Registering an InstanceCreator or a TypeAdapter for this type, or adding a " +
                        "no-args constructor may fix this problem.", e
            )
        }
    }

    override fun invokeBlock(error: CorruptionError): Any? =
        (target as (CorruptionError) -> Any?).invoke(error)

    override fun buildState(): Any {
        val components = target as JobComponents
        // Copies the seven fields of the components into a new Job in constructor order.
        return Job(
            components.diskExecutor,
            components.sourceExecutor,
            components.unboundedExecutor,
            components.animationExecutor,
            components.jobListener,
            components.resourceListener,
            components.pool
        )
    }

    override fun toString(): String = when (kind) {
        // Only kind 20 appends the fragment; other kinds use the default identity string.
        20 -> super.toString() + "{fragment=" + (target as HostedFragment) + "}"
        else -> super.toString()
    }

    fun sendRequest(data: Headers, hash: ByteArray?) {
        Tracer.startTask()
        // The endpoint is a slash plus the method's full name; with a hash the stream switches to
        // GET and the Base64 of the hash is appended as the query.
        var endpoint = "/" + (target as ClientStream).method.fullName
        if (hash != null) {
            target.useGet = true
            endpoint += "?" + Encoding.BASE64.encode(hash)
        }
        // Starting runs under the stream state's lock, so it does not interleave with other code
        // synchronized on that lock.
        synchronized(target.state.lock) {
            StreamState.start(target.state, data, endpoint)
        }
    }

    fun currentState(): State? {
        val holder = target as MutableValueState
        val nullMarker: Any = Symbols.NULL
        // The slot stores Symbols.NULL in place of null; it is mapped back to null here.
        val raw = MutableValueState.STATE.get(holder)
        return (if (raw === nullMarker) null else raw) as State?
    }

    fun updateState(newState: State) {
        // Compare-and-set loop: if another writer changed the slot after the read, updateRaw fails
        // and the state is resolved again. A Final state is never replaced, and a Data of version 3
        // keeps out a new state of version 3; only 4 or higher wins.
        do {
            val holder = target as MutableValueState
            val nullMarker: Any = Symbols.NULL
            val raw = MutableValueState.STATE.get(holder)
            val current = (if (raw === nullMarker) null else raw) as State?
            // Read errors and uninitialized states are replaced; data is only replaced by a newer version.
            val resolved: State = when (current) {
                is Final -> current
                Uninitialized.VALUE -> newState
                is Data -> if (newState.version > current.version) newState else current
                is ReadError -> newState
                else -> throw NoWhenBranchMatchedException()
            }
        } while (!holder.updateRaw(raw ?: nullMarker, resolved))
    }

    fun setException(newException: Exception) {
        val future = target as PendingResult
        val failure = Failure(newException)
        // Only the first completion wins: the slot must still be null, so a future that already
        // holds a result keeps it and complete is not called again.
        if (FutureBase.ATOMIC.compareAndSetValue(future, null, failure)) {
            FutureBase.complete(future)
        }
    }

    fun buildAttributes(): AudioAttributesImpl =
        AudioAttributesImplApi21((target as AudioAttributes.Builder).build())

    /**
     * Delegates to setUsageMusic; both return this holder for chaining.
     */
    fun withMusicUsage(): DispatchHolder = setUsageMusic()

    fun setUsageMusic(): DispatchHolder = apply {
        (target as AudioAttributes.Builder).setUsage(AudioAttributes.USAGE_MEDIA)
    }

    override suspend fun runSuspend(collector: StreamCollector) {
        when (kind) {
            3 -> {
                // Wraps the collector with the caller's coroutine context; the finally block runs
                // releaseIntercepted even if the block throws.
                val emittedWithContext = ContextCollector(collector, coroutineContext)
                try {
                    (target as suspend StreamCollector.() -> Unit).invoke(emittedWithContext)
                } finally {
                    emittedWithContext.releaseIntercepted()
                }
            }
            else -> {
                // Other kinds forward to the target stream through a MappingCollector built with
                // 1.
                val emittedWithContext = MappingCollector(collector, 1)
                (target as ValueStream).runSuspend(emittedWithContext)
            }
        }
    }

    override fun s(z: Boolean) {
        (target as MethodResult).success(z)
    }

    override fun deliverIntentSenderResult(result: Any?) {
        val activityResult = result as ActivityResult?
        val manager = target as FragmentManager
        // Results are matched to senders in the order they started, so the oldest pending sender
        // is taken; if the queue is empty, a warning is logged and nothing is delivered.
        val sender = manager.pendingIntentSenders.pollFirst()
        if (sender == null) {
            Log.w("FragmentManager", "No IntentSenders were started for $this")
            return
        }
        val who = sender.who
        // The fragment is looked up by its who string; if it is gone, the result is dropped with a
        // warning.
        val fragment = manager.store.findByWho(who)
        if (fragment == null) {
            Log.w("FragmentManager", "Intent Sender result delivered for unknown Fragment $who")
            return
        }
        // activityResult is asserted non-null here, so a null result throws after the sender has
        // already been removed from the queue.
        fragment.onActivityResult(sender.requestCode, activityResult!!.resultCode, activityResult.data)
    }

    override fun openAsset(am: AssetManager, asset: String): com.bumptech.glide.load.data.e =
        com.bumptech.glide.load.data.j_2(am, asset, 0)

    override fun openFetcher(uri: Uri): com.bumptech.glide.load.data.e =
        com.bumptech.glide.load.data.a_2(target as ContentResolver, uri, 1)

    override fun get(): Any = when (kind) {
        // Kind 2 wraps the holder's module instance; any other kind reads a Storage from the value
        // source on each call and returns a new connection each time.
        2 -> ModuleClient((target as InstanceHolder).instance as Module)
        else -> StoreConnection((target as ValueSource).get() as Storage)
    }

    override fun z() {
        (target as MethodResult).error("permissionRequestInProgress", "Another permission request is already in progress", null)
    }

    fun onSinkError(e: Exception) {
        // The error is always logged; the event is posted only if the dispatcher has a handler.
        MediaLog.error("MediaCodecAudioRenderer", "Audio sink error", e)
        val dispatcher = (target as AudioRenderer).eventDispatcher
        val handler = dispatcher.handler
        if (handler != null) {
            handler.post(DispatchTask(dispatcher, e, 6))
        }
    }

    override fun updateDigest(event: ByteArray, value: Any, digest: MessageDigest) {
        val longValue = value as Long
        digest.update(event)
        // The 8-byte buffer from kind 14 is shared, so it is locked while being rewound, filled
        // and read. In the default big-endian order, value 1L adds seven zero bytes and then 01
        // after the event bytes.
        synchronized(target as ByteBuffer) {
            target.run {
                (target as Buffer).position(0)
                digest.update(target.putLong(longValue).array())
            }
        }
    }

    fun stopPlayback() {
        (target as HostCallbacks).controller.refresh()
    }

    fun handleFlag(flag: Int, enabled: Boolean) {
        val builder = target as FlagBuilder
        // Nothing is added when enabled is false.
        if (enabled) builder.add(flag)
    }

    companion object {
        /**
         * Any kind not listed gets an empty CopyOnWriteArrayList.
         */
        private fun initialTarget(kind: Int): Any = when (kind) {
            1 -> FlagBuilder(0)
            8 -> ArrayDeque<Any>()
            12 -> ModelCache(12)
            13 -> MutableValueState(Uninitialized.VALUE)
            14 -> ByteBuffer.allocate(8)
            25 -> AudioAttributes.Builder()
            else -> CopyOnWriteArrayList<Any>()
        }

        private fun createController(context: Context, session: android.support.v4.media.session.p?): Any {
            // A null session is rejected before its token is read.
            if (session == null) {
                throw IllegalArgumentException("session must not be null")
            }
            val token = session.a.b
            // API 29 and above use one controller class and older releases another; both take the
            // same context and token.
            return if (Build.VERSION.SDK_INT >= 29) {
                android.support.v4.media.session.g(context, token)
            } else {
                android.support.v4.media.session.f_2(context, token)
            }
        }
    }
}
