/*
 * Checks the KarooSystemService helpers consumerFlow, streamFlow, httpGet and http against
 * KarooStandIn. The flows deliver what the device feeds and stop delivering and unregister once
 * their collector is cancelled. HTTP returns the body of a 2xx reply and throws HttpException on
 * any other reply or on a refused connection.
 */
package pl.veldatro.przystanek.data

import android.app.Application
import com.sun.net.httpserver.HttpServer
import io.hammerhead.karooext.KarooSystemService
import io.hammerhead.karooext.models.DataPoint
import io.hammerhead.karooext.models.RideState
import io.hammerhead.karooext.models.StreamState
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.karoo.KarooStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KarooFlowsTest {
    private lateinit var device: KarooStandIn
    private lateinit var karoo: KarooSystemService

    @Before
    fun setUp() {
        device = KarooStandIn.install()
        karoo = KarooSystemService(RuntimeEnvironment.getApplication())
        karoo.connect()
    }

    @After
    fun tearDown() = KarooStandIn.uninstall()

    /** Collects [flow] while [feed] runs, then checks that cancelling unregisters the consumer. */
    private fun <T> collectWhile(flow: Flow<T>, feed: suspend (Channel<T>) -> Unit) = runBlocking {
        // UNLIMITED, so send never suspends the collector, whatever the test is waiting on.
        val got = Channel<T>(Channel.UNLIMITED)
        // Collected on Dispatchers.Default, so it keeps running while feed is suspended in receive
        // on the runBlocking thread.
        val job = launch(Dispatchers.Default) { flow.collect { got.send(it) } }
        // Fails the test if an expected value does not arrive within 5 s.
        withTimeout(5_000) { feed(got) }
        job.cancelAndJoin()
        // Waits until KarooStandIn has delivered every queued event, so consumerCount reflects the
        // cancellation.
        device.awaitDelivered()
        assertEquals(0, device.consumerCount)
        // Returned so the caller can check that nothing arrived after cancelling.
        got
    }

    @Test
    fun consumerFlowDeliversFedEventsUntilCancelled() {
        val got = collectWhile(karoo.consumerFlow<RideState>()) { got ->
            device.feed(RideState.Recording)
            assertEquals(RideState.Recording, got.receive())
            device.feed(RideState.Paused)
            assertEquals(RideState.Paused, got.receive())
        }
        // Fed after the collector was cancelled, so it must not reach the channel.
        device.feed(RideState.Idle)
        device.awaitDelivered()
        assertTrue(got.isEmpty)
    }

    @Test
    fun streamFlowDeliversOnlyItsDataType() {
        val speed = StreamState.Streaming(DataPoint("TYPE_SPEED_ID", mapOf("FIELD_SPEED_ID" to 7.5)))
        val got = collectWhile(karoo.streamFlow("TYPE_SPEED_ID")) { got ->
            device.feedStream("TYPE_CADENCE_ID", StreamState.Searching)
            device.feedStream("TYPE_SPEED_ID", speed)
            assertEquals(speed, got.receive())
        }
        device.feedStream("TYPE_SPEED_ID", StreamState.Idle)
        device.awaitDelivered()
        assertTrue(got.isEmpty)
    }

    @Test
    fun httpReturnsBodyOf2xxAndThrowsOtherwise() = runBlocking {
        // Port 0 lets the system pick a free port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val ok = ex.requestURI.toString() == "/v2/index.json?x=1"
            val body = (if (ok) "hello" else "no").encodeToByteArray()
            ex.sendResponseHeaders(if (ok) 200 else 404, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            device.hostBase = "http://127.0.0.1:${server.address.port}"
            assertEquals("hello", karoo.httpGet("https://server.example/v2/index.json?x=1").decodeToString())
            val notFound = runCatching { karoo.httpGet("https://server.example/v2/other.json") }
            // A 404 reply surfaces as HttpException rather than as a body.
            assertTrue(notFound.exceptionOrNull() is HttpException)
        } finally {
            server.stop(0)
        }
        // This is the port of a socket opened and closed at once, so nothing listens there and the
        // POST is refused, which also becomes HttpException.
        device.hostBase = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"
        val refused = runCatching { karoo.http("POST", "https://places.example/add", byteArrayOf(1), emptyMap()) }
        assertTrue(refused.exceptionOrNull() is HttpException)
    }
}
