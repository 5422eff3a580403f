/*
 * Exercises DispatchHolder, whose constructor arguments (usually an object plus an integer) select
 * the behaviour under test. It runs under Robolectric so Handler, Looper, Log and the application
 * context work. Each test builds a holder, calls one method and checks plain collaborators. The
 * shared out list records what fakes receive, start runs a suspend block and saves its outcome in
 * result, and logs reads the messages ShadowLog captured for a tag.
 */
package app.media

import activityresult.ActivityResult
import android.content.Intent
import android.net.Uri
import android.os.*
import android.support.v4.media.session.*
import androidx.media.AudioAttributesImplApi21
import audio.*
import channel.MethodResult
import com.bumptech.glide.load.data.*
import datastore.*
import engine.*
import exec.TaskExecutor
import flow.*
import fragmenthost.HostedFragment
import fragments.*
import futures.Failure
import httploaders.UrlLoader
import inject.InstanceHolder
import jobs.JobComponents
import loaders.*
import mediautil.FlagBuilder
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import pending.PendingResult
import pools.Pool
import provide.ValueSource
import rpc.*
import store.StoreConnection
import transport.*
import wiring.*
import java.nio.ByteBuffer
import java.security.MessageDigest
import kotlin.coroutines.*

@RunWith(RobolectricTestRunner::class)
class DispatchHolderTest {
    private val app = RuntimeEnvironment.getApplication()
    // Stays null while a started coroutine is suspended; it is set only once the coroutine returns
    // or throws.
    private var result: Result<Unit>? = null
    private val out = mutableListOf<Any?>()
    // Appends every emitted value to out and never suspends, so emissions show up in order at
    // once.
    private val collector = object : StreamCollector { override suspend fun emit(value: Any?) { out += value } }

    // No dispatcher is involved, so the block runs on the test thread up to its first suspension,
    // and later resumptions run inline inside whatever call resumes it. That is why assertions
    // placed right after updateState already see the new emissions.
    private fun start(block: suspend () -> Unit) = block.startCoroutine(Continuation(EmptyCoroutineContext) { result = it })

    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    // Kind 25 acts as an audio attributes builder; after withMusicUsage the built attributes must
    // report usage 1.
    @Test fun buildsMusicAttributes() {
        val impl = DispatchHolder(25).withMusicUsage().buildAttributes() as AudioAttributesImplApi21
        assertEquals(1, impl.audioAttributes.usage)
    }

    // Data has no no-argument constructor yet an instance is still produced. Class cannot be
    // instantiated, so the failure must arrive as a RuntimeException with the given message prefix
    // and a non-null cause.
    @Test fun createsWithoutConstructor() {
        assertTrue(DispatchHolder(Data::class.java, 0).construct() is Data)
        val e = assertThrows(RuntimeException::class.java) { DispatchHolder(Class::class.java, 0).construct() }
        assertTrue(e.message!!.startsWith("Unable to create instance of") && e.cause != null)
    }

    // The controller built from a session must carry the session's token. With the runner's
    // default SDK it is a g, and once SDK_INT is forced to 28 it is an f_2. A null session must
    // throw IllegalArgumentException.
    @Test fun buildsControllerForSdk() {
        val session = p(p.Impl("t"))
        assertEquals("t", (DispatchHolder(app, session).target as g).token)
        assertThrows(IllegalArgumentException::class.java) { DispatchHolder(app, null) }
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        assertEquals("t", (DispatchHolder(app, session).target as f_2).token)
    }

    // With no backing state, kind 13 starts at Uninitialized.VALUE. Backed by a MutableValueState
    // made from null, it reads null rather than the sentinel.
    @Test fun readsState() {
        assertSame(Uninitialized.VALUE, DispatchHolder(13).currentState())
        assertNull(DispatchHolder(MutableValueState(null), 13).currentState())
    }

    @Test fun updatesStateByRules() {
        val h = DispatchHolder(13)
        val states = listOf(ReadError(Exception(), 5), Data(1, 1), Data(2, 1), Data(3, 2), Final(Exception(), 3), Data(4, 9))
        val seen = states.map { h.updateState(it); h.currentState() }
        // Traced in order: ReadError v5 replaces the initial state. Data v1 then replaces it even
        // though 1 < 5. Data(2) v1 is ignored because its version is not higher than the current
        // Data's. Data(3) v2 is taken. Final v3 is taken, and after that even Data v9 is ignored.
        // This gives indices 0, 1, 1, 3, 4, 4.
        assertEquals(listOf(0, 1, 1, 3, 4, 4).map { states[it] }, seen)
    }

    // The collector sees "a" at once. Data("b", 1) repeats version 1 and is dropped, while
    // Data("c", 2) is emitted. A ReadError then ends the collection, and that exact error becomes
    // the coroutine's failure.
    @Test fun streamsDataUntilError() {
        val h = DispatchHolder(13)
        h.updateState(Data("a", 1))
        start { h.runSuspend(collector) }
        h.updateState(Data("b", 1))
        h.updateState(Data("c", 2))
        assertEquals(listOf("a", "c"), out)
        val error = Exception()
        h.updateState(ReadError(error, 3))
        assertSame(error, result!!.exceptionOrNull())
    }

    // Both coroutines run in EmptyCoroutineContext, so a plain context comparison would pass. The
    // failure on 3 therefore shows that the collector stops accepting values once the block has
    // returned, while 1 and 2 from inside the block arrive.
    @Test fun streamsBlockInContext() {
        var inner: StreamCollector? = null
        val block: suspend StreamCollector.() -> Unit = { inner = this; emit(1); emit(2) }
        start { DispatchHolder(block).runSuspend(collector) }
        start { inner!!.emit(3) }
        assertEquals(listOf(1, 2), out)
        assertTrue(result!!.exceptionOrNull() is IllegalStateException)
    }

    // A function-typed holder answers invokeBlock by applying the function to the error; here that
    // returns its message.
    @Test fun handlesCorruption() {
        val block: (CorruptionError) -> Any? = { it.message }
        assertEquals("bad", DispatchHolder(block).invokeBlock(CorruptionError("bad")))
    }

    // Kind 10 wraps the AssetManager in an AssetLoader of kind 0, whose fetcher records the
    // manager, path and kind 0. Kind 11 gives a UriLoader whose fetcher records the resolver, the
    // Uri and kind 1. Kind 12 hands its own target to a UrlLoader as its ModelCache.
    @Test fun createsLoadersAndFetchers() {
        val assets = DispatchHolder(app.assets, 10).createStrategy(LoaderRegistry()) as AssetLoader
        val asset = assets.factory.openAsset(assets.assetManager, "a.png") as j_2
        assertEquals(listOf(0, app.assets, "a.png", 0), listOf(assets.kind, asset.assetManager, asset.path, asset.kind))
        val uri = Uri.parse("content://m/1")
        val uris = DispatchHolder(app.contentResolver, 11).createStrategy(LoaderRegistry()) as UriLoader
        val fetcher = uris.factory.openFetcher(uri) as a_2
        assertEquals(listOf(app.contentResolver, uri, 1), listOf(fetcher.contentResolver, fetcher.uri, fetcher.kind))
        val urls = DispatchHolder(12)
        assertSame(urls.target, (urls.createStrategy(LoaderRegistry()) as UrlLoader).modelCache)
    }

    // The expected input is the event bytes followed by the long's eight big-endian bytes,
    // ByteBuffer's default order, hence a buffer of 1 + 8 = 9 bytes. The value -2 covers a
    // negative number.
    @Test fun updatesDigest() {
        val h = DispatchHolder(14)
        for (value in listOf(0x0102030405060708L, -2L)) {
            // Destructuring a two-element list yields two independent digests, one fed by the
            // holder and one by hand.
            val (digest, expected) = List(2) { MessageDigest.getInstance("SHA-256") }
            h.updateDigest(byteArrayOf(9), value, digest)
            expected.update(ByteBuffer.allocate(9).put(9).putLong(value).array())
            assertArrayEquals(expected.digest(), digest.digest())
        }
    }

    // Components with kind 0 must build a Job that holds the same seven parts in constructor
    // order; x + l + pool builds that expected list.
    @Test fun buildsJob() {
        val x = List(4) { object : TaskExecutor { override fun execute(command: Runnable) {} } }
        val l = List(2) { object : JobListener {} }
        val pool = object : Pool {}
        val job = DispatchHolder(JobComponents(x[0], x[1], x[2], x[3], l[0], l[1], pool), 0).buildState() as Job
        assertEquals(x + l + pool, job.run { listOf(diskExecutor, sourceExecutor, unboundedExecutor, animationExecutor, jobListener, resourceListener, this.pool) })
    }

    // Without a payload the request is not GET, the path is "/" plus the method's full name, and
    // the headers are stored. With a payload the request switches to GET and the encoded bytes
    // follow a question mark in the path.
    @Test fun sendsRequest() {
        val stream = ClientStream(MethodDescriptor("pkg.Service/Method"), StreamState())
        val headers = Headers()
        DispatchHolder(stream, 0).sendRequest(headers, null)
        assertEquals(listOf(false, "/pkg.Service/Method", headers), stream.run { listOf(useGet, state.path, state.headers) })
        DispatchHolder(stream, 0).sendRequest(headers, byteArrayOf(1, 2, 3))
        assertEquals(listOf(true, "/pkg.Service/Method?AQID"), stream.run { listOf(useGet, state.path) })
    }

    // Only the first exception is kept as a Failure; the second call leaves the already-set value
    // untouched.
    @Test fun failsOnce() {
        val future = PendingResult()
        val first = Exception()
        DispatchHolder(future, 0).run { setException(first); setException(Exception()) }
        assertSame(first, (future.value as Failure).exception)
    }

    // Two pending senders both name fragment w, with request codes 1 and 2. Each result takes the
    // oldest sender, so code 1 pairs with result 5 and code 2 with result 6, in that order.
    @Test fun deliversSenderResults() {
        val manager = FragmentManager()
        manager.store["w"] = object : HostedFragment("w") {
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) { out.addAll(listOf(requestCode, resultCode, data)) }
        }
        manager.pendingIntentSenders += listOf(FragmentManager.LaunchedSender("w", 1), FragmentManager.LaunchedSender("w", 2))
        val intent = Intent()
        DispatchHolder(manager, 0).run { deliverIntentSenderResult(ActivityResult(5, intent)); deliverIntentSenderResult(ActivityResult(6, null)) }
        assertEquals(listOf(1, 5, intent, 2, 6, null), out)
    }

    // A null result is accepted in both cases. With no pending sender it logs that none were
    // started, naming the holder. With a sender for a fragment that is not stored, it logs the
    // unknown who.
    @Test fun logsUndeliveredResults() {
        val manager = FragmentManager()
        val h = DispatchHolder(manager, 0)
        h.deliverIntentSenderResult(null)
        manager.pendingIntentSenders += FragmentManager.LaunchedSender("gone", 1)
        h.deliverIntentSenderResult(null)
        assertEquals(listOf("No IntentSenders were started for $h", "Intent Sender result delivered for unknown Fragment gone"), logs("FragmentManager"))
    }

    // Kind 20's string form must end with the wrapped fragment inside braces.
    @Test fun namesFragment() {
        val fragment = HostedFragment("w")
        assertTrue(DispatchHolder(fragment, 20).toString().endsWith("{fragment=$fragment}"))
    }

    // Stopping playback must call the controller's refresh exactly once.
    @Test fun stopsPlayback() {
        DispatchHolder(HostCallbacks(object : HostController { override fun refresh() { out += 1 } }), 0).stopPlayback()
        assertEquals(listOf(1), out)
    }

    // The call with a null handler never reaches the listener, and the call with the main-looper
    // handler posts delivery, so out stays empty until the looper is idled and then holds the
    // error once. Each call logs "Audio sink error" under its tag, giving two entries.
    @Test fun reportsSinkError() {
        val listener = object : AudioListener { override fun onAudioSinkError(e: Exception) { out += e } }
        val e = Exception()
        DispatchHolder(AudioRenderer(EventDispatcher(null, listener)), 0).onSinkError(e)
        DispatchHolder(AudioRenderer(EventDispatcher(Handler(Looper.getMainLooper()), listener)), 0).onSinkError(e)
        assertEquals(listOf<Any>(), out)
        Shadows.shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(e), out)
        assertEquals(List(2) { "Audio sink error" }, logs("MediaCodecAudioRenderer"))
    }

    // Kind 1 wraps a FlagBuilder starting at 0. handleFlag(3, true) sets bit 3, giving 8, and
    // handleFlag with false leaves the flags unchanged.
    @Test fun addsFlag() {
        val h = DispatchHolder(1)
        h.handleFlag(3, true)
        h.handleFlag(1, false)
        assertEquals(8, (h.target as FlagBuilder).flags)
    }

    // s forwards its boolean as a success, and z reports the permission-in-progress error with
    // null details.
    @Test fun answersPermission() {
        DispatchHolder(object : MethodResult {
            override fun success(result: Any?) { out += result }
            override fun error(code: String?, message: String?, details: Any?) { out.addAll(listOf(code, message, details)) }
        }, 0).run { s(true); s(false); z() }
        assertEquals(listOf(true, false, "permissionRequestInProgress", "Another permission request is already in progress", null), out)
    }

    // Kind 2 wraps an InstanceHolder's instance in a ModuleClient; kind 0 with a ValueSource wraps
    // that source's value in a StoreConnection.
    @Test fun suppliesByKind() {
        val module = object : Module {}
        assertSame(module, (DispatchHolder(InstanceHolder(module), 2).get() as ModuleClient).module)
        val storage = object : Storage {}
        assertSame(storage, (DispatchHolder(object : ValueSource { override fun get() = storage }, 0).get() as StoreConnection).storage)
    }
}
