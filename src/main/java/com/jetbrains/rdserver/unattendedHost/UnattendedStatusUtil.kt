/*
 * Builds a JSON status that lists each project's folder and its stored ssh and Gateway links.
 */
package com.jetbrains.rdserver.unattendedHost

import com.google.gson.Gson
import com.intellij.openapi.project.Project
import com.jetbrains.rdserver.U.ProjectLinks

class UnattendedHostProjectStatus(val projectPath: String?, val sshLink: String?, val gatewayLink: String?) {
  var dateLastOpened: Long? = null
}

class UnattendedHostStatus(val projects: List<UnattendedHostProjectStatus>?) {
  /**
   * Gson leaves out null fields by default, so an unset dateLastOpened and absent links do not
   * appear in the JSON.
   */
  fun toJson(): String = Gson().toJson(this)
}

object UnattendedStatusUtil {
  fun getStatus(projects: Array<Project>): UnattendedHostStatus = UnattendedHostStatus(projects.map {
    // For a project with no links yet, this creates an empty holder, so both links are null.
    val links = ProjectLinks.getInstance(it)
    UnattendedHostProjectStatus(it.basePath, links.sshLink, links.gatewayLink)
  })
}
