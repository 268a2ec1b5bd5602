/*
 * Declares the no-lobby starter's command-line options: the client port and listen address, help,
 * and the host, user and port to put in the ssh link.
 */
package com.jetbrains.rdserver.unattendedHost

import org.apache.commons.cli.Options

fun buildNoLobbyStarterCliOptions(): Options = Options()
  .addOption("p", "port", true, "port that clients join on")
  .addOption("l", "listen", true, "address to listen on for clients")
  .addOption("h", "help", false, "print this help")
  .addOption(null, "ssh-link-host", true, "host name in the ssh link")
  .addOption(null, "ssh-link-user", true, "user name in the ssh link")
  .addOption(null, "ssh-link-port", true, "ssh port in the ssh link")
