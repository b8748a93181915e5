/*
 * Turns the response code, the trimmed Content-Range header and the part-file length into a
 * ResumePlan. Only 206 can give a non-zero offset and only 416 can set the last flag. A 206 whose
 * start matches neither the part length nor 0 throws IOException.
 */
package download

import app.passenger.support.ResumePlan

/**
 * Decides how a download continues from the part file, given the server's Content-Range, the bytes
 * already on disk and the response code.
 */
object ResumePlanner {
    @JvmStatic
    fun plan(contentRange: String?, downloaded: Long, responseCode: Int): ResumePlan {
        // A missing header becomes an empty string, which neither pattern matches; for 206 that
        // leaves start null and ends in the IOException.
        val range = contentRange?.trim().orEmpty()
        return when (responseCode) {
            // The range was refused: the part file is complete only when it already holds the
            // whole file ("bytes */5000" with 5000 bytes on disk).
            416 -> {
                val total = Regex("^bytes \\*/(\\d+)$", RegexOption.IGNORE_CASE)
                    .find(range)?.groupValues?.get(1)?.toLongOrNull()
                ResumePlan(false, 0L, total != null && downloaded > 0L && total == downloaded)
            }
            // Partial content appends when it starts where the part file ends; a body from 0
            // rewrites the file, any other start is an error the worker retries.
            206 -> {
                val start = Regex("^bytes (\\d+)-\\d+/(\\d+|\\*)$", RegexOption.IGNORE_CASE)
                    .find(range)?.groupValues?.get(1)?.toLongOrNull()
                when (start) {
                    // Checked before 0L, so with an empty part file a start of 0 takes this branch
                    // and still gives (false, 0, false). For example, "bytes 120000-299999/300000"
                    // with 120000 bytes on disk gives (true, 120000, false).
                    downloaded -> ResumePlan(downloaded > 0L, downloaded, false)
                    0L -> ResumePlan(false, 0L, false)
                    else -> throw java.io.IOException("unexpected content range")
                }
            }
            // A full body (200) starts over from an empty file.
            else -> ResumePlan(false, 0L, false)
        }
    }
}
