/*
 * Base for command handlers: CommandParser calls the three callbacks, and the sender stays null
 * until setCommandSender is called.
 */
package com.obnetra.proto;

import org.json.JSONObject;

public abstract class ServerCommandHanlder {

	protected abstract void onServerCommand(JSONObject object);

	protected abstract void onConnected();

	protected abstract void onDisconnected();

	protected CommandSender getCommandSender() {
		return sender;
	}

	private CommandSender sender;

	public void setCommandSender(CommandSender sender) {
		this.sender = sender;
	}
}
