/*
 * Stand-in for the IBM MQTT client (com.ibm.mqtt, IA92), which no registry serves: a replacement with
 * only the members this app calls, handing on to Eclipse Paho (org.eclipse.paho.client.mqttv3).
 */
package com.ibm.mqtt;

/**
 * A failure of the message store.
 */
public class MqttPersistenceException
    extends MqttException
{

  /**
   * The serialization version of this exception.
   */
  private static final long serialVersionUID = 1L;

  public MqttPersistenceException(Throwable cause)
  {
    super(cause);
  }

}
