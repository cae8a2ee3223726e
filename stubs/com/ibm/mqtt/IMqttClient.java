/*
 * Stand-in for the IBM MQTT client (com.ibm.mqtt, IA92), which no registry serves: a replacement with
 * only the members this app calls, handing on to Eclipse Paho (org.eclipse.paho.client.mqttv3).
 */
package com.ibm.mqtt;

/**
 * A client of an MQTT broker.
 */
public interface IMqttClient
{

  /**
   * Connects to the broker named by the connection string.
   */
  void connect(String clientId, boolean cleanStart, short keepAliveInSeconds)
      throws MqttException;

  /**
   * Sets the callback receiving the publications and the loss of the connection.
   */
  void registerSimpleHandler(MqttSimpleCallback callback);

  boolean isConnected();

  void disconnect()
      throws MqttPersistenceException;

  /**
   * Releases the resources of the client, which cannot be used anymore.
   */
  void terminate();

  /**
   * Hands the publication on, without waiting for it to be sent.
   * 
   * @return the message identifier
   */
  int publish(String topic, byte[] payload, int qos, boolean retained)
      throws MqttException;

  /**
   * Returns once the broker acknowledged the subscription.
   * 
   * @return the message identifier
   */
  int subscribe(String[] topics, int[] qos)
      throws MqttException;

  /**
   * Returns once the broker acknowledged the unsubscription.
   * 
   * @return the message identifier
   */
  int unsubscribe(String[] topics)
      throws MqttException;

  /**
   * @return the connection string the client was created with
   */
  String getConnection();

}
