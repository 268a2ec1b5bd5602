// Stand-in for the host IDE platform's paths: the host's home is the folder that it runs in.
package com.intellij.openapi.application

object PathManager {
  /**
   * Gives the working folder, unlike the platform, whose home is the IDE installation.
   */
  @JvmStatic
  fun getHomePath(): String = System.getProperty("user.dir")
}
