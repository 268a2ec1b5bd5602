// Stand-in for the host IDE platform's file helpers on java.nio.file.Path.
package com.intellij.util.io

import java.nio.file.Files
import java.nio.file.Path

// creates missing parent folders; throws java.nio.file.FileAlreadyExistsException where the file exists
fun Path.createFile(): Path {
  parent?.let { Files.createDirectories(it) }
  return Files.createFile(this)
}

// replaces the file's text
fun Path.write(text: String): Path = Files.writeString(this, text)
