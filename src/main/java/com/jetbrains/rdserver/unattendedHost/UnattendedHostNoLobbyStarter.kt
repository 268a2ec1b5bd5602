/*
 * Starts the remote-development host in direct mode from a command line: it parses options, opens
 * exactly one project, then logs and prints its connection links. processExternalCommandLineAsync
 * drives the flow in a set order: parse, refuse if projects are already open, switch the manager
 * to direct mode, gather SSH link values, open the project, then publish links and status files.
 * Outcomes are completed futures with code 2 when a project is already open, code 1 when opening
 * fails, and OK otherwise, while bad options go to printHelpAndExitWithError. getSshLinkHost and
 * getSshLinkUser return values plus warnings that are collected into the errors list. Every
 * message and option name comes from the companion's decrypt, which caches each decoded string in
 * a shared array.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.remoteDev.util.RemoteDevProtocolUtil
import com.intellij.remoteDev.util.SshLinkConnectionDetails
import com.intellij.util.io.createFile
import com.intellij.util.io.write
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rdserver.U.ProjectLinks
import org.apache.commons.cli.CommandLine
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Options
import org.apache.commons.cli.ParseException
import java.net.InetAddress
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future
import kotlin.io.FileAlreadyExistsException

/**
 * The companion's string tables and CLI options are built once per class load and reused by every
 * call.
 */
class UnattendedHostNoLobbyStarter : UnattendedHostStarterBase() {
  companion object {
    // Strings are kept encrypted and decrypted on first use
    private val encryptedStrings: Array<String?> = loadEncryptedStrings()
    /**
     * Cache with the same slots as encryptedStrings, where a null slot means not yet decoded. Both
     * have 52 slots, so every index decrypt computes must fall in 0..51.
     */
    private val decryptedStrings: Array<String?> = arrayOfNulls(52)

    @JvmField
    val cliPrefix: String = decrypt(-2107376871, 2107379867, 75138265252820L.toInt())

    @JvmField
    val commandName: String = decrypt(-2107376872, 2107407996, 75138265252820L.toInt())

    /**
     * Built once and shared by every parse in processExternalCommandLineAsync and by its help
     * output.
     */
    val cliOptions: Options = buildNoLobbyStarterCliOptions()

    /**
     * Unpacks the chunks into the 52-slot table in order, and slot numbers continue across chunks.
     * Within a chunk, the first entry's length comes from the triple and each later entry is
     * preceded by one character whose code is its length. Every character is xored with the chunk
     * seed combined with a position mask, and each entry is interned.
     */
    private fun loadEncryptedStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(52)
      var count = 0
      // each chunk: encrypted data, length of its first entry, xor seed
      for ((data, firstLength, seed) in listOf(Triple("", 14, 15), Triple("", 43, 42))) {
        var length = firstLength
        var offset = 0
        while (true) {
          val chars = data.substring(offset, offset + length).toCharArray()
          for (i in chars.indices) {
            // The mask depends only on the position inside the entry, so positions 7 and 14 reuse
            // the mask of position 0.
            val mask = when (i % 7) {
              0 -> 20
              1 -> 41
              2 -> 17
              3 -> 39
              4 -> 124
              5 -> 68
              else -> 16
            }
            chars[i] = (chars[i].code xor (seed xor mask)).toChar()
          }
          strings[count++] = String(chars).intern()
          offset += length
          // Stops once the offset reaches the end of the data, so the last entry has no trailing
          // length character.
          if (offset >= data.length) break
          // the next entry's length precedes it
          length = data[offset].code
          offset++
        }
      }
      return strings
    }

    /**
     * Constant byte table used by decrypt to derive a shift from the first stored character; any
     * value outside 0..254 maps to 101.
     */
    private fun substitution(value: Int): Int = when (value) {
      0 -> 89; 1 -> 70; 2 -> 63; 3 -> 211; 4 -> 16; 5 -> 194; 6 -> 226; 7 -> 76
      8 -> 150; 9 -> 205; 10 -> 114; 11 -> 191; 12 -> 229; 13 -> 200; 14 -> 159; 15 -> 234
      16 -> 118; 17 -> 251; 18 -> 148; 19 -> 222; 20 -> 96; 21 -> 212; 22 -> 130; 23 -> 34
      24 -> 163; 25 -> 169; 26 -> 239; 27 -> 178; 28 -> 119; 29 -> 208; 30 -> 210; 31 -> 50
      32 -> 180; 33 -> 92; 34 -> 69; 35 -> 166; 36 -> 43; 37 -> 33; 38 -> 193; 39 -> 15
      40 -> 60; 41 -> 170; 42 -> 137; 43 -> 4; 44 -> 41; 45 -> 143; 46 -> 24; 47 -> 247
      48 -> 127; 49 -> 67; 50 -> 18; 51 -> 146; 52 -> 93; 53 -> 246; 54 -> 183; 55 -> 245
      56 -> 23; 57 -> 162; 58 -> 55; 59 -> 204; 60 -> 217; 61 -> 110; 62 -> 207; 63 -> 45
      64 -> 134; 65 -> 117; 66 -> 203; 67 -> 136; 68 -> 66; 69 -> 176; 70 -> 37; 71 -> 6
      72 -> 126; 73 -> 216; 74 -> 213; 75 -> 39; 76 -> 147; 77 -> 214; 78 -> 233; 79 -> 151
      80 -> 97; 81 -> 165; 82 -> 77; 83 -> 195; 84 -> 153; 85 -> 49; 86 -> 9; 87 -> 184
      88 -> 235; 89 -> 141; 90 -> 225; 91 -> 122; 92 -> 188; 93 -> 57; 94 -> 106; 95 -> 13
      96 -> 132; 97 -> 20; 98 -> 144; 99 -> 230; 100 -> 78; 101 -> 164; 102 -> 236; 103 -> 129
      104 -> 249; 105 -> 56; 106 -> 255; 107 -> 179; 108 -> 227; 109 -> 64; 110 -> 174; 111 -> 12
      112 -> 206; 113 -> 185; 114 -> 17; 115 -> 8; 116 -> 1; 117 -> 121; 118 -> 19; 119 -> 253
      120 -> 177; 121 -> 30; 122 -> 244; 123 -> 54; 124 -> 254; 125 -> 0; 126 -> 61; 127 -> 158
      128 -> 145; 129 -> 35; 130 -> 21; 131 -> 240; 132 -> 197; 133 -> 84; 134 -> 72; 135 -> 128
      136 -> 196; 137 -> 182; 138 -> 10; 139 -> 51; 140 -> 187; 141 -> 40; 142 -> 102; 143 -> 238
      144 -> 215; 145 -> 3; 146 -> 73; 147 -> 91; 148 -> 46; 149 -> 113; 150 -> 90; 151 -> 80
      152 -> 231; 153 -> 173; 154 -> 82; 155 -> 74; 156 -> 125; 157 -> 7; 158 -> 201; 159 -> 104
      160 -> 198; 161 -> 95; 162 -> 156; 163 -> 152; 164 -> 22; 165 -> 29; 166 -> 228; 167 -> 175
      168 -> 94; 169 -> 252; 170 -> 190; 171 -> 98; 172 -> 138; 173 -> 48; 174 -> 111; 175 -> 75
      176 -> 224; 177 -> 109; 178 -> 154; 179 -> 209; 180 -> 171; 181 -> 131; 182 -> 86; 183 -> 26
      184 -> 223; 185 -> 167; 186 -> 218; 187 -> 38; 188 -> 123; 189 -> 133; 190 -> 202; 191 -> 116
      192 -> 120; 193 -> 142; 194 -> 219; 195 -> 100; 196 -> 186; 197 -> 161; 198 -> 36; 199 -> 221
      200 -> 62; 201 -> 32; 202 -> 58; 203 -> 83; 204 -> 81; 205 -> 248; 206 -> 65; 207 -> 28
      208 -> 25; 209 -> 108; 210 -> 14; 211 -> 11; 212 -> 44; 213 -> 5; 214 -> 157; 215 -> 99
      216 -> 2; 217 -> 59; 218 -> 243; 219 -> 79; 220 -> 42; 221 -> 135; 222 -> 160; 223 -> 155
      224 -> 181; 225 -> 103; 226 -> 189; 227 -> 68; 228 -> 52; 229 -> 107; 230 -> 199; 231 -> 112
      232 -> 220; 233 -> 53; 234 -> 242; 235 -> 139; 236 -> 47; 237 -> 105; 238 -> 250; 239 -> 241
      240 -> 124; 241 -> 172; 242 -> 237; 243 -> 87; 244 -> 27; 245 -> 140; 246 -> 85; 247 -> 192
      248 -> 149; 249 -> 88; 250 -> 31; 251 -> 168; 252 -> 71; 253 -> 232; 254 -> 115
      else -> 101
    }

    /**
     * Returns the cached string when present. Otherwise it decodes the stored entry once and
     * caches it, so repeated calls with the same id and key return the same interned instance. id
     * and key are xored with a constant and masked to 16 bits to pick the slot.
     */
    private fun decrypt(id: Int, seed: Int, key: Int): String {
      val index = (id xor key xor 0xfffff8ff.toInt()) and 0xffff
      decryptedStrings[index]?.let { return it }
      val chars = encryptedStrings[index]!!.toCharArray()
      // The shift is read from the still-encoded first character, before the loop overwrites it.
      val shift = substitution(chars[0].code and 0xff)
      val mixed = seed xor key
      // The low byte of seed xor key starts the even-position key and the next byte starts the odd
      // one, each reduced by the shift modulo 256: a low byte of 10 with a shift of 30 gives -20,
      // corrected to 236.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // After each character is decoded, its key is rotated right by 3 within 8 bits and xored
          // with that decoded character, so each output depends on the earlier ones of the same
          // parity: a key of 11 rotates to 97 before the xor.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val result = String(chars).intern()
      decryptedStrings[index] = result
      return result
    }
  }

  /**
   * Goes through the decrypt cache, so only the first call does the decoding.
   */
  override fun getCommandName(): String {
    return decrypt(-573562320 + 41881, -573562320 + 26438, 63905391918390L.toInt())
  }

  override fun processExternalCommandLineAsync(args: List<String>, currentDirectory: String?): Future<CliResult> {
    val stringKey = 124479238433364L.toInt()
    val parser = DefaultParser()
    val parseResult: CommandLine
    try {
      // A ParseException ends the call through printHelpAndExitWithError before any state changes.
      parseResult = parser.parse(cliOptions, args.toTypedArray())
    }
    catch (e: ParseException) {
      return printHelpAndExitWithError(decrypt(1798673610 + 32222, 1798673610 + 46233, stringKey), cliOptions)
    }

    if (parseResult.hasOption(decrypt(1798673610 + 32229, 1798673610 + 31922, stringKey))) {
      return printHelpAndExitWithError(decrypt(1798673610 + 32228, -1798673610 - 49466, stringKey), cliOptions)
    }

    logger.info(decrypt(1798673610 + 32227, 1798673610 + 27483, stringKey))
    // The default project is excluded. Any other open project makes the call fail with code 2
    // before setDirectMode, so a refused request leaves the manager's mode unchanged.
    val projects = ProjectManager.getInstance().openProjects.filter { p: Project -> !p.isDefault() }

    if (projects.isNotEmpty()) {
      val message = decrypt(1798673610 + 32215, 1798673610 + 28948, stringKey)
      logger.warn(message)
      return CompletableFuture.completedFuture(CliResult(2, message))
    }
    UnattendedHostManager.getInstance().setDirectMode()

    // Both values are optional and stay null when absent; a port that is not a number makes toInt
    // throw NumberFormatException out of this method.
    val port = parseResult.getOptionValue('p')?.toInt()
    val host = parseResult.getOptionValue('l')?.let { InetAddress.getByName(it) }
    // Collects warnings from the SSH host, user and port lookups. They never stop the command and
    // are only handed to prettyPrintLinks.
    val errors: MutableList<String?> = ArrayList<String?>()
    val sshLinkHost = getSshLinkHost(parseResult)
    if (sshLinkHost.error != null) errors.add(sshLinkHost.error)
    val sshLinkUser = getSshLinkUser(parseResult)
    if (sshLinkUser.error != null) errors.add(sshLinkUser.error)
    val rdSshPort = parseResult.getOptionValue(decrypt(1798673610 + 32220, 1798673610 + 42044, stringKey))?.toInt()

    val sshLinkPort: Int
    // Without this port option the SSH link falls back to port 22, and the warning is also added
    // to errors.
    if (rdSshPort == null) {
      val msg = decrypt(1798673610 + 32219, -1798673610 - 42440, stringKey)
      logger.warn(msg)
      errors += msg
      sshLinkPort = 22
    }
    else {
      sshLinkPort = parseResult.getOptionValue(decrypt(1798673610 + 32218, 1798673610 + 47854, stringKey))?.toInt()!!
    }
    // Exactly two positional arguments are accepted, and the second is the project directory. Any
    // other count makes error throw IllegalStateException, which is not caught here and is raised
    // after direct mode is already set.
    val projDir = when {
      parseResult.args.size < 2 -> error(decrypt(1798673610 + 32241, -1798673610 - 51843, stringKey))
      parseResult.args.size > 2 -> error(decrypt(1798673610 + 32240, -1798673610 - 28354, stringKey))
      else -> parseResult.args[1]!!
    }

    val directConnectionDetails = try {
      // Any Throwable is logged and turned into result code 1 carrying the exception's message.
      UnattendedHostManager.openProjectAndGetDirectAddress(projDir, host, port)
    }
    catch (e: Throwable) {
      logger.error(e)
      return CompletableFuture.completedFuture(CliResult(1, e.message))
    }

    // The process id goes to standard output and also names the status files written below.
    val processId = ProcessHandle.current().pid()
    val greetingString = decrypt(1798673610 + 32245, -1798673610 - 53091, stringKey) + processId
    println(greetingString)
    logger.info(decrypt(1798673610 + 32244, 1798673610 + 45772, stringKey) + processId)
    logger.info(decrypt(1798673610 + 32243, 1798673610 + 35670, stringKey) + directConnectionDetails.address.second)
    // the join token itself is not written to the log
    logger.info(decrypt(1798673610 + 32242, -1798673610 - 49917, stringKey) + "***")
    val url = remoteDevDirectLink(directConnectionDetails.project)!!
    logger.info(decrypt(1798673610 + 32233, -1798673610 - 56173, stringKey) + url)

    val hostIdeHome = PathManager.getHomePath()
    logger.info(decrypt(1798673610 + 32231, 1798673610 + 34959, stringKey) + hostIdeHome)
    logger.info(decrypt(1798673610 + 32230, 1798673610 + 29448, stringKey) + projDir)

    // get ssh-link
    val params = SshLinkConnectionDetails(hostIdeHome, projDir, sshLinkHost.value, sshLinkPort, sshLinkUser.value)
    // The HTTP and gateway URLs are built from the same params.toParams() map, so both carry the
    // same IDE home, project directory, host, port and user.
    val sshLinkUrl = RemoteDevProtocolUtil.createHttpUrl(params.toParams())
    logger.info(decrypt(1798673610 + 32237, 1798673610 + 30392, stringKey) + sshLinkUrl)

    val gatewayUrl = RemoteDevProtocolUtil.createGatewayUrl(params.toParams())

    logger.info(decrypt(1798673610 + 32236, 1798673610 + 49944, stringKey) + gatewayUrl)

    // The links are stored on the opened project before they are printed.
    ProjectLinks.getInstance(directConnectionDetails.project).setLinks(sshLinkUrl, gatewayUrl)

    prettyPrintLinks(url, sshLinkUrl, gatewayUrl, errors)

    try {
      // The status covers only the opened project, and its first entry gets dateLastOpened set to
      // the current time before it is serialized.
      val status = UnattendedStatusUtil.getStatus(arrayOf(directConnectionDetails.project))
      val hostProject = status.projects?.firstOrNull()
      hostProject?.dateLastOpened = System.currentTimeMillis()
      // A null projects list makes the !! throw, and an empty one throws IllegalArgumentException.
      // Both, like any failure while writing, are caught below and only logged, so the command
      // still returns OK.
      if (status.projects!!.isNotEmpty()) {
        // write status to disk
        val statusPath = Paths.get(System.getProperty(decrypt(1798673610 + 32234, 1798673610 + 42390, stringKey)))
        // Two files named by the process id, under two subdirectories of that directory, receive
        // the same JSON.
        val infoFile1 = statusPath.resolve(decrypt(1798673610 + 32193, -1798673610 - 52867, stringKey))
          .resolve(processId.toString())
        val infoFile2 = statusPath.resolve(decrypt(1798673610 + 32192, 1798673610 + 41430, stringKey))
          .resolve(processId.toString())
        for (infoFile in listOf(infoFile1, infoFile2)) {
          try {
            infoFile.createFile()
          }
          catch (e: FileAlreadyExistsException) {
            // an existing file is overwritten below
          }
          catch (e: java.nio.file.FileAlreadyExistsException) {
            // an existing file is overwritten below
          }
          infoFile.write(status.toJson())
        }
        // Only the first file is deleted when the project's lifetime terminates; the second stays
        // on disk.
        directConnectionDetails.project.lifetime.onTerminationIfAlive {
          Files.deleteIfExists(infoFile1)
        }
      }
      else {
        throw IllegalArgumentException(decrypt(1798673610 + 32235, 1798673610 + 55932, stringKey))
      }
    }
    catch (e: Throwable) {
      logger.warn(decrypt(1798673610 + 32197, 1798673610 + 54413, stringKey), e)
    }

    // Reached whether or not the status files were written.
    return CompletableFuture.completedFuture(CliResult.OK)
  }

  /**
   * Uses the option value when given and returns it with no error. Otherwise getSshHostAddress
   * supplies a host, and the detected value is logged and returned as the error entry. If
   * detection throws, errorMessage stays null and a constant fallback host is used, so nothing
   * reaches the errors list.
   */
  private fun getSshLinkHost(cliResult: CommandLine): OptionWithError {
    val stringKey = 84568704771036L.toInt()
    var sshHost: String? = cliResult.getOptionValue(decrypt(-798740580 + 27497, -798740580 + 21548, stringKey))
    var errorMessage: String? = null
    try {
      if (sshHost != null) return OptionWithError(sshHost)
      sshHost = getSshHostAddress()
      errorMessage = decrypt(-798740580 + 27496, -798740580 + 45843, stringKey) + sshHost +
                     decrypt(-798740580 + 27503, -798740580 + 43293, stringKey)
      logger.warn(errorMessage)
    }
    catch (e: IllegalStateException) {
      logger.warn(decrypt(-798740580 + 27502, -798740580 + 20820, stringKey) + e.message)
    }
    catch (e: Throwable) {
      logger.error(decrypt(-798740580 + 27501, 798740580 - 21508, stringKey), e)
    }
    // The fallback applies only when detection threw; a detected host is kept.
    sshHost = sshHost ?: decrypt(-798740580 + 27500, -798740580 + 44337, stringKey)
    return OptionWithError(sshHost, errorMessage)
  }

  /**
   * Follows the same pattern as getSshLinkHost, using getUserName. An explicit option returns with
   * no error, a detected name returns with a warning, and a failed detection returns a constant
   * fallback with no error.
   */
  private fun getSshLinkUser(cliResult: CommandLine): OptionWithError {
    val stringKey = 61827330645845L.toInt()
    var value: String? = cliResult.getOptionValue(decrypt(-1276359660 - 58510, 1276490730 - 54056, stringKey))
    var errorMessage: String? = null
    try {
      if (value != null) {
        return OptionWithError(value)
      }
      value = getUserName()
      errorMessage = decrypt(-1276359660 - 58509, -1276359660 - 55314, stringKey) + value +
                     decrypt(-1276359660 - 58512, 1276359660 + 56903, stringKey)
      logger.warn(errorMessage)
    }
    catch (e: IllegalStateException) {
      logger.warn(decrypt(-1276359660 - 58511, 1276359660 + 55386, stringKey) + e.message)
    }
    catch (e: Throwable) {
      logger.error(decrypt(-1276359660 - 58490, -1276359660 - 56563, stringKey), e)
    }
    val result = value ?: decrypt(-1276359660 - 58489, 1276490730 - 62714, stringKey)
    return OptionWithError(result, errorMessage)
  }
}
