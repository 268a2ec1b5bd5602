// Stand-in for the host IDE platform's lifetimes: a project's lifetime ends when the host process ends.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.project.Project

class Lifetime {
  private val actions = ArrayList<() -> Unit>()
  private var alive = true

  @Synchronized
  fun onTerminationIfAlive(action: () -> Unit) {
    if (alive) actions += action
  }

  @Synchronized
  internal fun terminate() {
    alive = false
    actions.forEach { it() }
  }
}

private val lifetimes = HashMap<Project, Lifetime>()

val Project.lifetime: Lifetime
  get() = synchronized(lifetimes) {
    lifetimes.getOrPut(this) {
      // Ends only at process exit, not when the project closes as in the platform.
      Lifetime().also { Runtime.getRuntime().addShutdownHook(Thread { it.terminate() }) }
    }
  }
