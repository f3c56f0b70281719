// Stand-in replacement for the Karoo SDK, written from this project's own calls: an HTTP
// request that the Karoo system performs for the app, and its answer.
package io.hammerhead.karooext.models

import kotlinx.serialization.Serializable

@Serializable
data class OnHttpResponse(val state: HttpResponseState) : KarooEvent() {
    @Serializable
    class MakeHttpRequest(
        val method: String,
        val url: String,
        val headers: Map<String, String> = emptyMap(),
        val body: ByteArray? = null,
        val waitForConnection: Boolean = true,
    ) : KarooEventParams()
}

@Serializable
sealed class HttpResponseState {
    @Serializable
    class Complete(
        val statusCode: Int,
        val error: String? = null,
        val body: ByteArray? = null,
    ) : HttpResponseState()
}
