/*
 * Keeps one ssh link and one Gateway link per project. Both stay null until setLinks fills them in
 * together.
 */
package com.jetbrains.rdserver.U

import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

// the ssh and gateway links stored for one project
class ProjectLinks {
  var sshLink: String? = null
    private set

  var gatewayLink: String? = null
    private set

  fun setLinks(sshLink: String, gatewayLink: String) {
    this.sshLink = sshLink
    this.gatewayLink = gatewayLink
  }

  companion object {
    private val holders = ConcurrentHashMap<Project, ProjectLinks>()

    /**
     * getOrPut on the concurrent map gives back the same holder for a project on every lookup, and
     * holders are never removed.
     */
    fun getInstance(project: Project): ProjectLinks = holders.getOrPut(project) { ProjectLinks() }
  }
}
