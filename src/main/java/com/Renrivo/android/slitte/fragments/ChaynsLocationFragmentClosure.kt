/*
 * OkHttp interceptor that proceeds with the incoming request and returns the response unchanged.
 */
package com.Renrivo.android.slitte.fragments

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody

internal class ChaynsLocationFragmentClosure: Interceptor {

    override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
        try {
            var request = chain.request()

            val response = chain.proceed(request)

            // The rebuilt response is discarded; the original response is returned
            response.newBuilder()
                    .body(ResponseBody.create(response.body?.contentType(), response.toString()))
                    .build()
            return response



        } catch (e: IOException) {
            e.printStackTrace()
        }
        // Reached only after an IOException was caught above; the request is proceeded once more
        // and any exception from this call reaches the caller.
        return chain.proceed(chain.request())
    }
}
