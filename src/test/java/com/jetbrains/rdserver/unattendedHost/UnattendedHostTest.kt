/*
 * Tests opening a project in direct mode. The project joins the open projects, and its server
 * accepts a loopback connection. A port already in use is refused without opening another project.
 * The status JSON carries the project's folder and the links stored for it.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.project.ProjectManager
import com.jetbrains.rdserver.U.ProjectLinks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.net.InetAddress
import java.net.Socket

class UnattendedHostTest {
  @get:Rule
  val folder = TemporaryFolder()

  private fun openProject(): DirectConnectionDetails {
    // openProjectAndGetDirectAddress fails its check unless direct mode is on.
    UnattendedHostManager.getInstance().setDirectMode()
    return UnattendedHostManager.openProjectAndGetDirectAddress(folder.newFolder().path, null, null)
  }

  @Test
  fun opensProjectAndListensOnlyOnFreePort() {
    val details = openProject()
    val openProjects = ProjectManager.getInstance().openProjects
    assertTrue(details.project in openProjects)
    // A successful connect shows that the server listens on loopback at that port.
    Socket(InetAddress.getLoopbackAddress(), details.address.second).close()

    try {
      UnattendedHostManager.openProjectAndGetDirectAddress(folder.newFolder().path, null, details.address.second)
      fail("a port in use must be refused")
    }
    catch (e: java.io.IOException) {
      // The bind fails before the project is loaded, so the count of open projects is unchanged.
      assertEquals(openProjects.size, ProjectManager.getInstance().openProjects.size)
    }
  }

  @Test
  fun statusHoldsPathAndStoredLinks() {
    val project = openProject().project
    ProjectLinks.getInstance(project).setLinks("http://localhost/ssh#h", "remote-dev://connect#h")
    val json = UnattendedStatusUtil.getStatus(arrayOf(project)).toJson()
    for (part in listOf(project.basePath!!, "http://localhost/ssh#h", "remote-dev://connect#h")) {
      assertTrue(json, json.contains(part))
    }
  }
}
