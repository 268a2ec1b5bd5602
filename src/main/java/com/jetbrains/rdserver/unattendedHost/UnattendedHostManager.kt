/*
 * Opens a project for direct client connections. It binds a server socket, loads the project, and
 * records both under the project with a random join token. Direct mode must be switched on through
 * the shared instance before any project is opened this way.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

// holds the listening server so that it stays open
class DirectConnectionDetails(val project: Project, val joinToken: String, private val server: ServerSocket) {
  val address: Pair<String, Int>
    get() = server.inetAddress.hostAddress to server.localPort
}

class UnattendedHostManager private constructor() {
  @Volatile
  private var directMode = false
  internal val directConnections = ConcurrentHashMap<Project, DirectConnectionDetails>()

  fun setDirectMode() {
    directMode = true
  }

  companion object {
    private val instance = UnattendedHostManager()

    fun getInstance(): UnattendedHostManager = instance

    // listens for clients on host:port, then opens the project
    fun openProjectAndGetDirectAddress(projectPath: String, host: InetAddress?, port: Int?): DirectConnectionDetails {
      check(instance.directMode) { "the host is not in direct mode" }
      // Binding comes before loading, so a port in use throws before any project is opened. Port 0
      // lets the system pick a free port, and a null host listens on loopback only.
      val server = ServerSocket(port ?: 0, 50, host ?: InetAddress.getLoopbackAddress())
      val project = ProjectManager.getInstance().loadAndOpenProject(projectPath)
      val details = DirectConnectionDetails(project, UUID.randomUUID().toString(), server)
      instance.directConnections[project] = details
      return details
    }
  }
}
