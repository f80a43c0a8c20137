/*
 * A Timber tree that appends each accepted log call as a colored HTML paragraph to a file in the
 * app's private files directory, capped at 4 MiB by discarding the oldest bytes. log formats the
 * entry and hands it to appendToLogFile inside runSafely, which catches any failure and reports it
 * through Timber under this class's own tag. log is synchronized, so writes from several threads
 * do not interleave within one instance.
 */
package com.tordabex

import android.content.Context
import com.cyrilor.util.PriorityLabels
import timber.log.Timber
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FileLoggingTree(private val context: Context, private val minLevel: Int) : Timber.DebugTree() {

    /**
     * SimpleDateFormat is not thread-safe; it is only used inside the synchronized log.
     */
    private val dateFormat = SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS", Locale.getDefault())

    override fun isLoggable(tag: String?, priority: Int): Boolean {
        // Rejecting this tag keeps the errors reported by runSafely from being written back into
        // the file and failing again.
        return minLevel <= priority && tag != "FileLoggingTree"
    }

    @Synchronized
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        runSafely {
            // Newlines become breaks so each entry stays on one line; a null or blank tag falls
            // back to "MobileAssistant".
            val logEntry = "<p><font color=\"${priorityColor(priority)}\">%s/%s/%s/%s;</font></p>\n".format(
                dateFormat.format(Date()),
                PriorityLabels.label(priority),
                tag.takeIf { !it.isNullOrBlank() } ?: "MobileAssistant",
                message.replace("\n", "</br>")
            )
            appendToLogFile(logEntry)
        }
    }

    /**
     * Maps a log priority to the HTML color of its entry.
     */
    private fun priorityColor(priority: Int): String = when (priority) {
        // Cases 2 to 7 are the android.util.Log levels VERBOSE to ASSERT; any other value throws,
        // which runSafely catches, so that entry is dropped.
        2 -> "gray"
        3 -> "dimgray"
        4 -> "green"
        5 -> "goldenrod"
        6 -> "crimson"
        7 -> "red"
        else -> throw IllegalArgumentException("unsupported priority: $priority")
    }

    private fun appendToLogFile(entry: String) {
        RandomAccessFile(File(context.filesDir, LOGS_FILE), "rw").use {
            val fileSize = it.length()
            if (fileSize > LOGS_FILE_SIZE) {
                // An oversized file is never appended to; the exception ends up caught by
                // runSafely.
                throw IOException("Logging file size reached $fileSize bytes, when maximum file size should be $LOGS_FILE_SIZE")
            }

            // Sizes are counted in encoded bytes, not characters.
            val bytes = entry.toByteArray()
            val bytesToWriteSize = bytes.size
            // Example: file 4,194,300 bytes, entry 100 bytes, limit 4,194,304 gives excess 96, so
            // the bytes from offset 96 (4,194,204 of them) are kept and the entry is appended,
            // ending exactly at the limit.
            val excessSize = fileSize + bytesToWriteSize - LOGS_FILE_SIZE
            if (excessSize > 0) {
                if (bytesToWriteSize > LOGS_FILE_SIZE) {
                    // The entry alone exceeds the limit: keep only its last part
                    it.setLength(0)
                    it.seek(0)
                    // The file ends up holding only the entry's last LOGS_FILE_SIZE bytes.
                    it.write(bytes.copyOfRange(bytesToWriteSize - LOGS_FILE_SIZE, bytesToWriteSize))
                } else {
                    // Drop the oldest bytes so that the file plus the entry fits the limit
                    val fileSizeBytesPart = ByteArray((fileSize - excessSize).toInt())
                    it.seek(excessSize)
                    // The whole kept part is held in memory before the file is truncated and
                    // rewritten.
                    it.read(fileSizeBytesPart, 0, fileSizeBytesPart.size)
                    it.setLength(0)
                    it.seek(0)
                    it.write(fileSizeBytesPart)
                    it.write(entry.toByteArray())
                }
            } else {
                it.seek(fileSize)
                it.write(bytes)
            }
        }
    }

    private fun runSafely(block: () -> Unit) = try {
        block()
    } catch (e: Exception) {
        Timber.tag("FileLoggingTree").e(e)
    }

    companion object {
        /**
         * 4 MiB, that is 4,194,304 bytes.
         */
        private const val LOGS_FILE_SIZE = 4 * 1024 * 1024
        private const val LOGS_FILE = "com.VirtueMart.MobileAssistant.Logs.html"
    }
}
