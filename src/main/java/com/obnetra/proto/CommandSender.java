/*
 * Sends client commands to the server. Each method asks a CommandBuilder, made from the same push
 * config, for its command and writes the result straight to the DataSender; replies are not
 * handled here.
 */
package com.obnetra.proto;

import com.obnetra.push.IPushNotificationConfig;
import com.obnetra.push.io.DataSender;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandSender {
	private static final Logger logger = LoggerFactory
			.getLogger("QikEngineService");

	private DataSender dataSender;
	private CommandBuilder commandBuilder ;
	private IPushNotificationConfig config;
	
	public CommandSender(DataSender ds, IPushNotificationConfig config) {
		this.dataSender = ds;
		this.config = config;
		commandBuilder = new CommandBuilder(config);
	}

	public void connect() {
		final String json = commandBuilder.createConnectCommand();
		logger.info("client: " + json);
		// The connect command is built as a JSON string and encoded with the platform default
		// charset before sending.
		dataSender.sendData(json.getBytes());
	}

	public void ping() {
		logger.info("sending ping");
		dataSender.sendData(commandBuilder.createPingCommand());
	}

	public void setPingIntervals() {
		// Both intervals must be non-zero; otherwise no command is sent at all.
		if (config.getMinPingInterval() != 0
				&& config.getMaxPingInterval() != 0) {
			dataSender.sendData(commandBuilder.createSetPingParamsCommand());
		}
	}

	public void subscribeToPresense() {
		dataSender.sendData(commandBuilder.createSubscribePresence());
	}

	public void unsubscribeFromPresense() {
		dataSender.sendData(commandBuilder.createUnsubscribePresenceCommand());
	}

	public void confirmCall(String callId, String conversationGuid) {
		dataSender.sendData(commandBuilder.createConfirmCallDeliveredCommand(callId, conversationGuid));
	}

}
