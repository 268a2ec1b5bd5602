/*
 * Gives command-line starters their shared helpers. A usage error prints help and ends with exit
 * code 1, the direct link is built from the recorded connection, and the ssh host and user names
 * come from the machine, failing with an exception when unknown. Subclasses supply the command
 * name and the handling of the arguments.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.project.Project
import org.apache.commons.cli.HelpFormatter
import org.apache.commons.cli.Options
import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

class OptionWithError(val value: String, val error: String? = null)

abstract class UnattendedHostStarterBase {
  companion object {
    val logger: Log = LogFactory.getLog(UnattendedHostStarterBase::class.java)
  }

  abstract fun getCommandName(): String

  abstract fun processExternalCommandLineAsync(args: List<String>, currentDirectory: String?): Future<CliResult>

  protected fun printHelpAndExitWithError(message: String, options: Options): Future<CliResult> {
    println(message)
    HelpFormatter().printHelp(getCommandName(), options)
    return CompletableFuture.completedFuture(CliResult(1, message))
  }

  protected fun remoteDevDirectLink(project: Project): String? {
    val details = UnattendedHostManager.getInstance().directConnections[project] ?: return null
    return "tcp://${details.address.first}:${details.address.second}#jt=${details.joinToken}"
  }

  protected fun prettyPrintLinks(url: String, sshLinkUrl: String, gatewayUrl: String, errors: List<String?>) {
    println("Direct link: $url\nSSH link: $sshLinkUrl\nGateway link: $gatewayUrl")
    // Null entries stand for checks that found no problem, so they are skipped.
    errors.filterNotNull().forEach { println("WARNING: $it") }
  }

  // this machine's host name as other machines reach it
  protected fun getSshHostAddress(): String {
    val local = try {
      InetAddress.getLocalHost()
    }
    catch (e: UnknownHostException) {
      throw IllegalStateException("this machine's host name is unknown", e)
    }
    // Another machine cannot reach a loopback name, so an ssh link built from it is refused.
    check(!local.isLoopbackAddress) { "${local.hostName} is a loopback address" }
    return local.canonicalHostName
  }

  protected fun getUserName(): String =
    System.getProperty("user.name")?.takeIf { it.isNotBlank() } ?: throw IllegalStateException("the user name is unknown")
}
