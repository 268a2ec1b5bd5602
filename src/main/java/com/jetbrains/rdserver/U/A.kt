package com.jetbrains.rdserver.U

import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

// the ssh and gateway links stored for one project
class A {
  var sshLink: String? = null
    private set

  var gatewayLink: String? = null
    private set

  fun U(sshLink: String, gatewayLink: String) {
    this.sshLink = sshLink
    this.gatewayLink = gatewayLink
  }

  companion object m {
    private val holders = ConcurrentHashMap<Project, A>()

    fun U(project: Project): A = holders.getOrPut(project) { A() }
  }
}
