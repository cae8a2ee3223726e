/*
 * Stand-in for the IBM MQTT client (com.ibm.mqtt, IA92), which no registry serves: a replacement with
 * only the members this app calls, handing on to Eclipse Paho (org.eclipse.paho.client.mqttv3).
 */
package com.ibm.mqtt;

/**
 * Receives the publications and the loss of the connection of an {@link IMqttClient}.
 */
public interface MqttSimpleCallback
{

  void connectionLost()
      throws Exception;

  void publishArrived(String topicName, byte[] payload, int qos, boolean retained)
      throws Exception;

}
