/*
 * Sends one command to the server over the shared MQTT connection, then adds it to that
 * connection's send list.
 */
package com.miraro.chatbot.core.sfsapi;

import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.net.AbstractMsgCommand;

public class SendMsgTask implements Runnable {
	
	public AbstractMsgCommand currentCommand = null;
	public SendMsgTask(AbstractMsgCommand command) {
		currentCommand = command;
	}
	@Override
	public void run() {
		NetMQTT mqttNet = NetMQTT.getInstance();
		mqttNet.sendToServer(currentCommand);
		mqttNet.addToSendList(currentCommand);
	}

}
