// Stand-in for the host IDE platform's projects: a project is its folder, and opening one adds it to the open projects.
package com.intellij.openapi.project

import java.nio.file.Paths
import java.util.concurrent.CopyOnWriteArrayList

class Project internal constructor(val basePath: String?) {
  // the default project has no folder
  fun isDefault(): Boolean = basePath == null
}

class ProjectManager private constructor() {
  private val projects = CopyOnWriteArrayList<Project>()

  val openProjects: Array<Project>
    get() = projects.toTypedArray()

  /**
   * Always makes a new Project, even for a folder already open, and never returns null.
   */
  fun loadAndOpenProject(path: String): Project {
    val project = Project(Paths.get(path).toAbsolutePath().normalize().toString())
    projects += project
    return project
  }

  companion object {
    private val instance = ProjectManager()

    @JvmStatic
    fun getInstance(): ProjectManager = instance
  }
}
