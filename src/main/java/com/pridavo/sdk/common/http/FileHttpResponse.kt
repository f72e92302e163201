/*
 * Copies a response body into a new temp file in the activity's files directory during
 * construction, and records its absolute path. Later, payload decodes that file. If the copy
 * fails, the failure is reported and filePath stays null, so payload yields an empty array.
 */
package com.pridavo.sdk.common.http

import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.logger.GlobalLogger
import com.pridavo.sdk.common.util.ByteArrayData
import com.pridavo.sdk.common.util.ByteData
import com.pridavo.sdk.common.util.ContentDecoder
import java.io.File
import okhttp3.Response

class FileHttpResponse(private val response: Response) : HttpResult() {
    val filePath: String?

    init {
        var location: String? = null
        response.body?.byteStream()?.use { body ->
            try {
                // A null activity throws here and is caught by the Throwable handler below,
                // leaving location null.
                val dir = AdContext.activity!!.filesDir
                val file = File.createTempFile("gdatav2_read_", "", dir)
                file.outputStream().use {
                    body.copyTo(it)
                    // Set only after copyTo returns, so a copy that throws never publishes a path.
                    location = file.absolutePath
                }
            } catch (e: Throwable) {
                SdkDiagnostics.reportException(e)
            }
        }
        filePath = location
        GlobalLogger.debug {
            "Download,location=${location}"
        }
    }

    override val payload: ByteData
        get() {
            // A missing path, or a file the decoder cannot read, both give an empty payload.
            val path = filePath ?: return ByteArrayData(ByteArray(0))
            return ContentDecoder.decodeFile(path) ?: ByteArrayData(ByteArray(0))
        }

    override fun getHeader(name: String) = response.header(name)
    override val statusCode: Int
        get() = response.code
}
