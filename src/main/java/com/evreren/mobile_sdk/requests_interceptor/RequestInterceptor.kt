package com.evreren.mobile_sdk.requests_interceptor

import com.evreren.mobile_sdk.business_logic.ValidationType
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject

internal object RequestInterceptor {

  var blockService: BlockApi? = null
  var challengeService: ChallengeApi? = null

  fun interceptRequest(request: Request, chain: Interceptor.Chain): Pair<Response, String?> {
    val requestBuilder = request.newBuilder()
    // Blocks the calling thread until headers arrive; addHeader appends, so same-named headers
    // already on the request are kept.
    val headers = runBlocking { blockService?.requestHeaders(request.url.toUrl()) }
    headers?.let {
      it.forEach { (key, value) ->
        requestBuilder.addHeader(key, value)
      }
    }
    val response = chain.proceed(requestBuilder.build())
    val url = request.url
    // Only non-2xx responses are checked for a block; successful ones pass through unchanged with
    // null.
    return if (!response.isSuccessful) {
      var data: String? = null
      var pxResponseJSON: JSONObject? = null
      try {
        response.body?.let {
          // string() reads and closes the body; if this or the parsing throws, pxResponseJSON
          // stays null.
          data = it.string()
          pxResponseJSON = parseBlockResponse(data, url)
        }
      } catch (ignored: Exception) {}
      // Reading the body consumed it, so a fresh body is always attached: the block JSON, else the
      // raw text, else empty when the body was null or reading failed.
      val responseBody = pxResponseJSON?.let { it.toString().toResponseBody() } ?: data?.let { it.toResponseBody() } ?: "".toResponseBody()
      val newResponse = response.newBuilder()
          .body(responseBody)
          .build()
      // Return a pair of the response and the pxResponseJSON.toString() in case it is a px error.
      // Return a pair of the response and null in case it is not a px error.
      Pair<Response, String?>(newResponse, pxResponseJSON?.toString())
    } else Pair<Response, String?>(response, null)

  }

  // If block response != null ---> the request was blocked
  // In case the challenge was solved :
  //      PxError(message = "the request was blocked by evreren service; user has solved the challenge successfully"
  // In case the challenge was cancelled :
  //      PxError(message = "the request was blocked by evreren service; challenge was cancelled by the user"
  // In case the challenge result is unknown :
  //      PxError(message = "the request was blocked by evreren service"
  fun buildPxErrorJson(didChallengeSuccess: Boolean?): JSONObject {
    val jsonObject = JSONObject()
    val message = when (didChallengeSuccess) {
      true -> "the request was blocked by evreren service; user has solved the challenge successfully"
      false -> "the request was blocked by evreren service; challenge was cancelled by the user"
      else -> "the request was blocked by evreren service"
    }
    jsonObject.putOpt("px_error", message)
    return jsonObject
  }

  fun parseBlockResponse(data: String, url: HttpUrl): JSONObject? {
    val block = runBlocking { blockService?.blockResponse(url.toUrl(), data) }
    return block?.let {
      // A null result, as when no challenge service is set, gives the generic message.
      val didChallengeSuccess = runBlocking { challengeService?.handleChallenge(url.toUrl(), block) }
      buildPxErrorJson(didChallengeSuccess)
    }
  }

  /**
   * Without a block service nothing is blocked.
   */
  suspend fun shouldBlock(chain: Interceptor.Chain) =
      blockService?.shouldBlock(chain.request().url.toUrl(), ValidationType.NATIVE) ?: false

  suspend fun reportRequest(request: Request) = challengeService?.reportRequest(request.url.toUrl())

  suspend fun proceedOrBlock(request: Request, data: String?, chain: Interceptor.Chain, originalResponse: Response): Response? {
    // Without a block service the original response is kept:
    return blockService?.run {
      // Hand the response data to the block service; when it answers true the request is intercepted again:
      val shouldBlock = shouldRetry(request.url.toUrl(), data.toString())
      if (shouldBlock) {
        // The retry resends the original request without the earlier added headers, and its block
        // JSON is dropped.
        val pair = interceptRequest(request, chain)
        pair.first
      } else originalResponse
    } ?: originalResponse
  }
}
