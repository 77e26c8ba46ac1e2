/*
 * Carries one decrypted request through dispatch: the parsed Command plus the raw JSON it came
 * from.
 */
package it.velnoza.velnoza.service

import it.velnoza.velnoza.bean.server.Command

class CommandInfo {
    var command: Command? = null
    var commandRequest: String? = null

    override fun toString(): String {
        return "CommandInfo(command=$command, commandRequest=$commandRequest)"
    }
}
