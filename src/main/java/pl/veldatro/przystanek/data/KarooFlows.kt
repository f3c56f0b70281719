package pl.veldatro.przystanek.data

import android.os.Bundle
import io.hammerhead.karooext.KarooSystemService
import io.hammerhead.karooext.aidl.IHandler
import io.hammerhead.karooext.aidl.IKarooSystem
import io.hammerhead.karooext.internal.KarooSystemListener
import io.hammerhead.karooext.internal.defaultJson
import io.hammerhead.karooext.models.ActiveRidePage
import io.hammerhead.karooext.models.ActiveRideProfile
import io.hammerhead.karooext.models.Bikes
import io.hammerhead.karooext.models.HttpResponseState
import io.hammerhead.karooext.models.KarooEvent
import io.hammerhead.karooext.models.KarooEventParams
import io.hammerhead.karooext.models.Lap
import io.hammerhead.karooext.models.OnGlobalPOIs
import io.hammerhead.karooext.models.OnHttpResponse
import io.hammerhead.karooext.models.OnLocationChanged
import io.hammerhead.karooext.models.OnMapZoomLevel
import io.hammerhead.karooext.models.OnNavigationState
import io.hammerhead.karooext.models.OnStreamState
import io.hammerhead.karooext.models.RideState
import io.hammerhead.karooext.models.SavedDevices
import io.hammerhead.karooext.models.StreamState
import io.hammerhead.karooext.models.UserProfile
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import timber.log.Timber
import java.util.UUID

/**
 * Subscribes to a Karoo event of type [T] and returns a cold [Flow] of those events.
 *
 * <p>This function registers an event consumer with the {@code KarooSystemService}
 * for the specific event type identified by the reified type parameter {@code T}.
 * The flow emits non-null event instances received from the underlying
 * {@code IHandler} callback.  If an event cannot be deserialized, a warning is
 * logged; if the service reports an error or completion, the consumer is removed.
 *
 * @param T the concrete {@link KarooEvent} type to observe, e.g.
 *   {@link RideState}, {@link OnLocationChanged}, etc.  The type is
 *   inferred using the reified type parameter.
 * @return a {@link Flow} that emits events of type {@code T} when the
 *   service publishes them; the flow completes only when the collector
 *   cancels it.
 */
inline fun <reified T : KarooEvent> KarooSystemService.consumerFlow(): Flow<T> =
    callbackFlow {
      // The params object is picked by the runtime class of T, so only the listed event types can
      // be observed. Any other type throws IllegalArgumentException inside the callbackFlow block,
      // so the error reaches the collector when collection starts, not when this function is
      // called.
      val params: KarooEventParams =
          when (T::class) {
            RideState::class -> RideState.Params
            Lap::class -> Lap.Params
            UserProfile::class -> UserProfile.Params
            OnLocationChanged::class -> OnLocationChanged.Params
            OnGlobalPOIs::class -> OnGlobalPOIs.Params
            OnNavigationState::class -> OnNavigationState.Params
            OnMapZoomLevel::class -> OnMapZoomLevel.Params
            SavedDevices::class -> SavedDevices.Params
            Bikes::class -> Bikes.Params
            ActiveRideProfile::class -> ActiveRideProfile.Params
            ActiveRidePage::class -> ActiveRidePage.Params
            else ->
                throw IllegalArgumentException("No default KarooEventParams for ${T::class}")
          }

      // A fresh id per collection gives each collector its own registration, so cancelling one
      // leaves the others running.
      val consumerId = UUID.randomUUID().toString()

      // trySend does not suspend. If the channel is closed or its buffer is full, the event is
      // dropped.
      val onNextCallback: (T) -> Unit = { event -> trySend(event) }
      // remove, since there will be no more events sent now
      val errorHandler: (String) -> Unit = { msg ->
        Timber.i("KarooSystem: Unhandled error: $msg")
        this@consumerFlow.removeConsumer(consumerId)
      }
      // Completion only removes the consumer and never closes the channel, so the flow stays open
      // until the collector cancels.
      val completeHandler: () -> Unit = {
        Timber.i("KarooSystem: Unhandled complete")
        this@consumerFlow.removeConsumer(consumerId)
      }

      val handler =
          object : IHandler.Stub() {
            override fun onNext(bundle: Bundle) {
              // A warning is logged when the "value" key is missing or the JSON decodes to null.
              // Malformed JSON makes decodeFromString throw instead.
              bundle.getString("value")?.let { value ->
                defaultJson.decodeFromString<T?>(value)?.let(onNextCallback)
              }
                  ?: Timber.w("onNext got [${bundle.getString("value")}] in bundle but couldn't deserialize")
            }

            override fun onError(msg: String) {
              errorHandler(msg)
            }

            override fun onComplete() {
              completeHandler()
            }
          }

      val listenerId =
          this@consumerFlow.addConsumer(
              object : KarooSystemListener(consumerId) {
                // With a null controller nothing is registered and the flow emits nothing.
                override fun register(controller: IKarooSystem?) {
                  controller?.run {
                    val option =
                        Bundle().apply {
                          // The params go to the service as JSON under "value", and the package
                          // name identifies the caller.
                          putString("value", defaultJson.encodeToString(params))
                          putString("package", this@consumerFlow.packageName)
                        }
                    addEventConsumer(id, option, handler)
                  }
                }

                override fun unregister(controller: IKarooSystem?) {
                  controller?.run { removeEventConsumer(id) }
                }
              },
          )

      // callbackFlow requires awaitClose. The registration is removed here on cancellation or
      // close, including from a timeout in an enclosing coroutine.
      awaitClose { this@consumerFlow.removeConsumer(listenerId) }
    }

/**
 * Subscribes to an {@code OnStreamState} data stream identified by
 * {@code dataTypeId} and returns a cold {@link Flow} of
 * {@link StreamState} updates.
 *
 * <p>The flow emits the current streaming state for the given data type.
 * Each call to {@code streamFlow} returns a separate flow that is
 * independent of other invocations; the upstream consumer is removed
 * automatically when the flow is cancelled or completes.
 *
 * @param dataTypeId the identifier of the data stream to observe
 * @return a {@link Flow} that emits {@link StreamState} values
 */
fun KarooSystemService.streamFlow(dataTypeId: String): Flow<StreamState> =
    callbackFlow {
      // Sending StartStreaming for dataTypeId is what makes the service begin streaming that data
      // type.
      val params: KarooEventParams = OnStreamState.StartStreaming(dataTypeId)

      // Only the StreamState is forwarded, and the wrapping OnStreamState is dropped.
      val onNextCallback: (OnStreamState) -> Unit = { event -> trySend(event.state) }

      val consumerId = UUID.randomUUID().toString()

      // remove, since there will be no more events sent now
      val errorHandler: (String) -> Unit = { msg ->
        Timber.i("KarooSystem: Unhandled error: $msg")
        this@streamFlow.removeConsumer(consumerId)
      }
      // As in consumerFlow, completion does not close the channel.
      val completeHandler: () -> Unit = {
        Timber.i("KarooSystem: Unhandled complete")
        this@streamFlow.removeConsumer(consumerId)
      }

      val handler =
          object : IHandler.Stub() {
            override fun onNext(bundle: Bundle) {
              bundle.getString("value")?.let { value ->
                defaultJson.decodeFromString<OnStreamState?>(value)?.let(onNextCallback)
              }
                  ?: Timber.w("onNext got [${bundle.getString("value")}] in bundle but couldn't deserialize")
            }

            override fun onError(msg: String) {
              errorHandler(msg)
            }

            override fun onComplete() {
              completeHandler()
            }
          }

      val listenerId =
          this@streamFlow.addConsumer(
              object : KarooSystemListener(consumerId) {
                override fun register(controller: IKarooSystem?) {
                  controller?.run {
                    val option =
                        Bundle().apply {
                          putString("value", defaultJson.encodeToString(params))
                          putString("package", this@streamFlow.packageName)
                        }
                    addEventConsumer(id, option, handler)
                  }
                }

                override fun unregister(controller: IKarooSystem?) {
                  controller?.run { removeEventConsumer(id) }
                }
              },
          )

      awaitClose { this@streamFlow.removeConsumer(listenerId) }
    }

/** Convenience helper for HTTP GET requests. */
suspend fun KarooSystemService.httpGet(
    url: String,
    timeoutMs: Long = 60_000L,
    waitForConnection: Boolean = true,
): ByteArray = http("GET", url, null, emptyMap(), timeoutMs, waitForConnection)

/**
 * Performs an HTTP request via the Karoo system service and returns the raw response body.
 *
 * This helper sends an `OnHttpResponse.MakeHttpRequest` to the device and
 * converts the asynchronous callback into an awaited result. Updates that are
 * not [HttpResponseState.Complete] are ignored; the first
 * [HttpResponseState.Complete] received is used.
 *
 * Success is defined as:
 * - `complete.error == null`, and
 * - `complete.statusCode` in `200..299` inclusive.
 *
 * Otherwise an [HttpException] is thrown with a message containing the status
 * code, optional error text, and the request URL.
 *
 * ### Timeout semantics
 * The entire operation is bounded by [timeoutMs] using `withTimeout`. When the
 * timeout elapses a [TimeoutCancellationException] is thrown.
 *
 * ### Flow and cancellation semantics
 * Internally, the HTTP request is tied to a transient `callbackFlow`. Collection
 * stops at the first `Complete` response; otherwise the flow stays open until
 * the collecting coroutine is cancelled. When the flow is cancelled (including
 * via timeout), the service consumer registration is removed via
 * `removeConsumer`. If the service reports an error, the flow is closed with an
 * [HttpException] carrying that message.
 *
 * ### Threading
 * This function suspends; it does not perform blocking I/O on the caller thread.
 * Responses are delivered by the underlying listener and emitted into the flow.
 *
 * ### Edge cases
 * - If the device sends a `Complete` response with `error != null`, that error
 *   message is included in the thrown [HttpException].
 * - If the response body is absent, an empty [ByteArray] is returned.
 *
 * @param method HTTP method
 * @param url target URL
 * @param body optional request body
 * @param headers request headers
 * @param timeoutMs maximum time allowed for the entire operation, in milliseconds
 * @param waitForConnection whether to wait for a connection before issuing the request
 *
 * @return raw response body bytes (may be empty if the server returned no body)
 *
 * @throws TimeoutCancellationException if [timeoutMs] is exceeded
 * @throws HttpException if the request completes with a non-success HTTP status
 *   (outside `200..299`) or returns an `error`
 *
 * @see HttpResponseState.Complete
 * @see OnHttpResponse
 */
suspend fun KarooSystemService.http(
    method: String,
    url: String,
    body: ByteArray?,
    headers: Map<String, String>,
    timeoutMs: Long = 60_000L,
    waitForConnection: Boolean = true,
): ByteArray {
  // On timeout, withTimeout cancels the collection below, so awaitClose removes the registration
  // before TimeoutCancellationException is thrown.
  return withTimeout(timeoutMs) {
    // Intermediate states are skipped, and first() stops at the first Complete. Stopping cancels
    // the callbackFlow, which triggers its awaitClose cleanup, so one call yields at most one
    // result.
    val complete =
        callbackFlow<HttpResponseState> {
              val params: KarooEventParams =
                  OnHttpResponse.MakeHttpRequest(method, url, headers, body, waitForConnection)

              // Closing with the exception makes first() rethrow it as HttpException instead of
              // waiting for the timeout.
              val onError: (String) -> Unit = { msg -> close(HttpException(msg)) }
              val onNextCallback: (OnHttpResponse) -> Unit = { response -> trySend(response.state) }

              val consumerId = UUID.randomUUID().toString()

              // close + remove, since there will be no more events sent now
              val errorHandler: (String) -> Unit = { msg ->
                onError(msg)
                this@http.removeConsumer(consumerId)
              }
              // If the service completes without ever sending a Complete state, the channel stays
              // open and first() waits until timeoutMs runs out.
              val completeHandler: () -> Unit = {
                Timber.i("KarooSystem: Unhandled complete")
                this@http.removeConsumer(consumerId)
              }

              val handler =
                  object : IHandler.Stub() {
                    override fun onNext(bundle: Bundle) {
                      bundle.getString("value")?.let { value ->
                        defaultJson.decodeFromString<OnHttpResponse?>(value)?.let(onNextCallback)
                      }
                          ?: Timber.w("onNext got [${bundle.getString("value")}] in bundle but couldn't deserialize")
                    }

                    override fun onError(msg: String) {
                      errorHandler(msg)
                    }

                    override fun onComplete() {
                      completeHandler()
                    }
                  }

              val listenerId =
                  this@http.addConsumer(
                      object : KarooSystemListener(consumerId) {
                        override fun register(controller: IKarooSystem?) {
                          controller?.run {
                            val option =
                                Bundle().apply {
                                  putString("value", defaultJson.encodeToString(params))
                                  putString("package", this@http.packageName)
                                }
                            addEventConsumer(id, option, handler)
                          }
                        }

                        override fun unregister(controller: IKarooSystem?) {
                          controller?.run { removeEventConsumer(id) }
                        }
                      },
                  )

              awaitClose { this@http.removeConsumer(listenerId) }
            }
            .mapNotNull { (it as? HttpResponseState.Complete) }
            .first()

    // Both conditions are checked: a 200 carrying an error string still fails, and so does a 404
    // with no error.
    if (complete.error != null || complete.statusCode !in 200..299) {
      // For a 404 with no error text the message reads "HTTP 404  (<url>)", with two spaces
      // because the empty error sits between them.
      throw HttpException("HTTP ${complete.statusCode} ${complete.error ?: ""} ($url)")
    }
    // A missing body becomes an empty array, so callers cannot tell an absent body from an empty
    // one. A 204 with no body, for example, returns 0 bytes.
    complete.body ?: ByteArray(0)
  }
}
