/*
 * Runs a command line on the IO dispatcher and returns its combined text output for display. Blank
 * input returns an empty string, and clear or cls return a marker string without running anything.
 * Any other input goes to sh -c, with stdout lines placed before stderr lines, and any exception
 * becomes an error message string.
 */
package org.velvador.launcher.service

import java.io.BufferedReader
import java.io.InputStreamReader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

object TerminalExecutionService {
    suspend fun executeCommand(command: String): String = withContext(Dispatchers.IO) {
        val trimmed = command.trim()
        if (trimmed.isEmpty()) return@withContext ""

        // Special command: clear screen
        if (trimmed == "clear" || trimmed == "cls") {
            return@withContext "__CLEAR__"
        }

        try {
            // Passing the line through sh -c lets the shell handle pipes, redirects and quoting in
            // the input.
            val process = Runtime.getRuntime().exec(arrayOf("sh", "-c", trimmed))
            val stdoutReader = BufferedReader(InputStreamReader(process.inputStream))
            val stderrReader = BufferedReader(InputStreamReader(process.errorStream))
            // Stderr is drained while stdout is read, so a full stderr pipe cannot block the process.
            val stderrLines = async { stderrReader.readLines() }

            val outputBuilder = StringBuilder()
            var line: String?

            while (stdoutReader.readLine().also { line = it } != null) {
                outputBuilder.append(line).append("\n")
            }
            for (errorLine in stderrLines.await()) {
                outputBuilder.append(errorLine).append("\n")
            }

            // exitValue below requires a finished process, and waitFor guarantees it has ended.
            process.waitFor()
            val result = outputBuilder.toString().trimEnd()
            // When nothing was printed, a confirmation with the exit code is returned so the
            // caller still gets some text.
            if (result.isBlank()) {
                val code = process.exitValue()
                "✓ Executed: $trimmed (exit code $code)"
            } else {
                result
            }
        } catch (e: Exception) {
            "sh: execution error: ${e.localizedMessage}"
        }
    }
}
