// Stand-in for the host IDE platform's remote development links: each link carries every param, URL-encoded.
package com.intellij.remoteDev.util

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

class SshLinkConnectionDetails(
  val ideHome: String,
  val projectPath: String,
  val host: String,
  val port: Int,
  val user: String,
) {
  fun toParams(): Map<String, String> =
    linkedMapOf("ideHome" to ideHome, "projectPath" to projectPath, "host" to host, "port" to port.toString(), "user" to user)
}

object RemoteDevProtocolUtil {
  @JvmStatic
  fun createHttpUrl(params: Map<String, String>): String = "http://localhost/remote-dev/ssh#" + encode(params)

  @JvmStatic
  fun createGatewayUrl(params: Map<String, String>): String = "remote-dev://connect#" + encode(params)

  private fun encode(params: Map<String, String>): String = params.entries.joinToString("&") { (key, value) ->
    URLEncoder.encode(key, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8)
  }
}
