package com.elrevia.oscardrive

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

/**
 * README's start: the app under Robolectric, driven by run commands read from standard input until
 * "quit" or the end of input. Started by ./run through main, not by the test suite.
 */
@RunWith(RobolectricTestRunner::class)
class RunHost {
    @Test fun run() {
        val host = Host({ println(it) })
        while (true) {
            val line = readLine() ?: break
            if (line.trim() == "quit") break
            host.command(line)
        }
        host.close()
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val result = JUnitCore().run(RunHost::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
