// Stand-in for the host IDE platform's command line result, and for the host itself: its main runs the starter.
package com.intellij.ide

import com.jetbrains.rdserver.unattendedHost.UnattendedHostNoLobbyStarter
import kotlin.system.exitProcess

class CliResult(val exitCode: Int, val message: String?) {
  companion object {
    @JvmField
    val OK = CliResult(0, null)
  }
}

fun main(args: Array<String>) {
  val starter = UnattendedHostNoLobbyStarter()
  val result = starter.processExternalCommandLineAsync(listOf(starter.getCommandName()) + args, System.getProperty("user.dir")).get()
  result.message?.let { println(it) }
  if (result.exitCode != 0) exitProcess(result.exitCode)
  // the host keeps running until it is stopped
  Thread.currentThread().join()
}
