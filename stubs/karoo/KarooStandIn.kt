// Stand-in for the Karoo system (the bike computer itself), which these machines lack: a plain
// in-process IKarooSystem that a host (a test or an example) installs before the app starts. It
// delivers the events the host feeds, performs HTTP requests on this machine, records dispatched
// effects and plays the device's part for an extension (see ExtensionHost).
package stubs.karoo

import android.os.Bundle
import io.hammerhead.karooext.KarooSystemService
import io.hammerhead.karooext.aidl.IHandler
import io.hammerhead.karooext.aidl.IKarooSystem
import io.hammerhead.karooext.extension.KarooExtension
import io.hammerhead.karooext.internal.defaultJson
import io.hammerhead.karooext.models.ActiveRideProfile
import io.hammerhead.karooext.models.HttpResponseState
import io.hammerhead.karooext.models.KarooEffect
import io.hammerhead.karooext.models.KarooEvent
import io.hammerhead.karooext.models.KarooEventParams
import io.hammerhead.karooext.models.OnHttpResponse
import io.hammerhead.karooext.models.OnLocationChanged
import io.hammerhead.karooext.models.OnNavigationState
import io.hammerhead.karooext.models.OnStreamState
import io.hammerhead.karooext.models.RideState
import io.hammerhead.karooext.models.StreamState
import io.hammerhead.karooext.models.UserProfile
import io.hammerhead.karooext.models.ViewConfig
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.PolymorphicSerializer

class KarooStandIn : IKarooSystem {
    /**
     * e.g. "http://127.0.0.1:8080": replaces scheme and host of URLs on [LOCAL_HOSTS]. Requests to
     * any other host but loopback fail (status 0) without a connection.
     */
    @Volatile var hostBase: String? = null

    /** Every effect dispatched to the system, in order. */
    val effects: MutableList<KarooEffect> = CopyOnWriteArrayList()

    private class Consumer(val params: KarooEventParams, val handler: IHandler)

    // Consumers and the last values are touched only on the events thread, so each consumer gets
    // every value once and in order.
    private val consumers = ConcurrentHashMap<String, Consumer>()
    /** The last JSON fed for each params, handed to consumers that register later. */
    private val last = HashMap<KarooEventParams, String>()
    private val events = Executors.newSingleThreadExecutor { Thread(it, "karoo-events").apply { isDaemon = true } }
    private val requests = Executors.newCachedThreadPool { Thread(it, "karoo-http").apply { isDaemon = true } }

    val consumerCount: Int get() = consumers.size

    override fun addEventConsumer(id: String, options: Bundle, handler: IHandler) {
        val params = defaultJson.decodeFromString(KarooEventParams.serializer(), options.getString("value")!!)
        if (params is OnHttpResponse.MakeHttpRequest) {
            // waitForConnection is never read, so the request runs at once, whereas the Karoo
            // system waits for a network connection when it is true.
            requests.execute { handler.onNext(bundle(defaultJson.encodeToString(OnHttpResponse.serializer(), perform(params)))) }
            return
        }
        events.execute {
            consumers[id] = Consumer(params, handler)
            last[params]?.let { handler.onNext(bundle(it)) }
        }
    }

    override fun removeEventConsumer(id: String) {
        events.execute { consumers.remove(id) }
    }

    override fun dispatchEffect(effect: Bundle) {
        // Effects are only recorded here: no alert shows, no beep plays and no background changes,
        // unlike on a Karoo.
        effects += defaultJson.decodeFromString(PolymorphicSerializer(KarooEffect::class), effect.getString("value")!!)
    }

    /** Delivers a ride state, location, navigation state, user profile or active ride profile. */
    fun feed(event: KarooEvent) {
        when (event) {
            is RideState -> send(RideState.Params, defaultJson.encodeToString(RideState.serializer(), event))
            is OnLocationChanged ->
                send(OnLocationChanged.Params, defaultJson.encodeToString(OnLocationChanged.serializer(), event))
            is OnNavigationState ->
                send(OnNavigationState.Params, defaultJson.encodeToString(OnNavigationState.serializer(), event))
            is UserProfile -> send(UserProfile.Params, defaultJson.encodeToString(UserProfile.serializer(), event))
            is ActiveRideProfile ->
                send(ActiveRideProfile.Params, defaultJson.encodeToString(ActiveRideProfile.serializer(), event))
            else -> throw IllegalArgumentException("The stand-in does not feed ${event::class}")
        }
    }

    /** Delivers [state] to the consumers of the stream of [dataTypeId], e.g. "TYPE_SPEED_ID". */
    fun feedStream(dataTypeId: String, state: StreamState) =
        send(OnStreamState.StartStreaming(dataTypeId), defaultJson.encodeToString(OnStreamState.serializer(), OnStreamState(state)))

    /** Waits until every event fed and every consumer change so far has been handled. */
    fun awaitDelivered() {
        events.submit {}.get(10, TimeUnit.SECONDS)
    }

    /** Starts [extension]'s data fields and map overlay as the device does after binding it. */
    fun bind(extension: KarooExtension, config: ViewConfig = ViewConfig(Pair(60, 15), Pair(480, 240), 0)) =
        ExtensionHost(extension, config)

    private fun send(params: KarooEventParams, json: String) {
        events.execute {
            last[params] = json
            consumers.values.forEach { if (it.params == params) it.handler.onNext(bundle(json)) }
        }
    }

    private fun bundle(json: String) = Bundle().apply { putString("value", json) }

    private fun perform(request: OnHttpResponse.MakeHttpRequest): OnHttpResponse {
        val url = localUrl(request.url)
            ?: return OnHttpResponse(HttpResponseState.Complete(0, "Not on this machine: ${request.url}", null))
        val complete = try {
            val c = URL(url).openConnection() as HttpURLConnection
            try {
                c.requestMethod = request.method
                c.connectTimeout = 15_000
                c.readTimeout = 30_000
                request.headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
                request.body?.let { body ->
                    c.doOutput = true
                    c.outputStream.use { it.write(body) }
                }
                val code = c.responseCode
                val body = (if (code < 400) c.inputStream else c.errorStream)?.use { it.readBytes() }
                HttpResponseState.Complete(code, null, body)
            } finally {
                c.disconnect()
            }
        } catch (e: Exception) {
            HttpResponseState.Complete(0, e.toString(), null)
        }
        return OnHttpResponse(complete)
    }

    /** [LOCAL_HOSTS] moved to [hostBase], loopback URLs as they are; null for any other URL. */
    private fun localUrl(url: String): String? {
        val u = URI(url)
        val base = hostBase
        return when {
            u.host == "localhost" || u.host == "[::1]" || u.host.orEmpty().startsWith("127.") -> url
            base != null && u.host in LOCAL_HOSTS -> base.trimEnd('/') + u.rawPath + (u.rawQuery?.let { "?$it" } ?: "")
            else -> null
        }
    }

    companion object {
        val LOCAL_HOSTS = setOf("server.example", "places.example", "upload.wikimedia.org")

        /** Makes a new stand-in the system that KarooSystemService.connect() finds. */
        fun install(): KarooStandIn = KarooStandIn().also { KarooSystemService.device = it }

        fun uninstall() {
            KarooSystemService.device = null
        }
    }
}
