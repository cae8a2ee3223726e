/*
 * Stand-in for the IBM MQTT client (com.ibm.mqtt, IA92), which no registry serves: a replacement with
 * only the members this app calls, handing on to Eclipse Paho (org.eclipse.paho.client.mqttv3).
 * The system property "smarties.mqtt.broker", when set to "host:port" (e.g. "127.0.0.1:18830"),
 * sends every connection to that broker, whatever host and port the connection string names.
 */
package com.ibm.mqtt;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * A client of an MQTT broker, whose connection string reads "tcp://host@port". The Paho client is
 * made at {@link #connect(String, boolean, short)}, when the client identifier is known.
 */
public final class MqttClient
    implements IMqttClient
{

  /**
   * The system property which, when set to "host:port", points every connection at that broker.
   */
  public static final String BROKER_PROPERTY = "smarties.mqtt.broker";

  /**
   * The connection string, "tcp://host@port".
   */
  private final String connection;

  /**
   * The Paho client, null until the first connection.
   */
  private MqttAsyncClient client;

  /**
   * The callback registered after the connection, null until then.
   */
  private volatile MqttSimpleCallback simpleCallback;

  private MqttClient(String connection)
  {
    this.connection = connection;
  }

  /**
   * @param connection
   *          the connection string, "tcp://host@port"
   * @param persistence
   *          ignored: the messages in flight are kept in memory
   */
  public static IMqttClient createMqttClient(String connection, MqttPersistence persistence)
      throws MqttException
  {
    return new MqttClient(connection);
  }

  /**
   * Connects without automatic reconnection. An exception thrown by the callback is dropped, so that
   * the connection is kept.
   */
  public void connect(String clientId, boolean cleanStart, short keepAliveInSeconds)
      throws MqttException
  {
    final String broker = System.getProperty(MqttClient.BROKER_PROPERTY);
    final String serverUri = broker == null ? connection.replace('@', ':') : "tcp://" + broker;
    final MqttConnectOptions options = new MqttConnectOptions();
    options.setCleanSession(cleanStart);
    options.setKeepAliveInterval(keepAliveInSeconds);
    options.setAutomaticReconnect(false);
    try
    {
      client = new MqttAsyncClient(serverUri, clientId, new MemoryPersistence());
      client.setCallback(new MqttCallback()
      {

        public void connectionLost(Throwable cause)
        {
          final MqttSimpleCallback callback = simpleCallback;
          if (callback != null)
          {
            try
            {
              callback.connectionLost();
            }
            catch (Exception exception)
            {
              // The connection is already lost: there is nobody else to tell
            }
          }
        }

        public void messageArrived(String topic, MqttMessage message)
        {
          final MqttSimpleCallback callback = simpleCallback;
          if (callback != null)
          {
            try
            {
              callback.publishArrived(topic, message.getPayload(), message.getQos(), message.isRetained());
            }
            catch (Exception exception)
            {
              // Thrown back to Paho, it would drop the connection
            }
          }
        }

        public void deliveryComplete(IMqttDeliveryToken token)
        {
        }

      });
      client.connect(options).waitForCompletion();
    }
    catch (org.eclipse.paho.client.mqttv3.MqttException exception)
    {
      throw new MqttException(exception);
    }
  }

  public void registerSimpleHandler(MqttSimpleCallback callback)
  {
    simpleCallback = callback;
  }

  public boolean isConnected()
  {
    return client != null && client.isConnected();
  }

  /**
   * A failure, for instance when not connected, is ignored.
   */
  public void disconnect()
      throws MqttPersistenceException
  {
    if (client != null)
    {
      try
      {
        client.disconnect().waitForCompletion();
      }
      catch (org.eclipse.paho.client.mqttv3.MqttException exception)
      {
        // The client is released by terminate() anyway
      }
    }
  }

  public void terminate()
  {
    if (client != null)
    {
      try
      {
        client.close();
      }
      catch (org.eclipse.paho.client.mqttv3.MqttException exception)
      {
        // Nothing more can be released
      }
    }
  }

  public int publish(String topic, byte[] payload, int qos, boolean retained)
      throws MqttException
  {
    try
    {
      return client.publish(topic, payload, qos, retained).getMessageId();
    }
    catch (org.eclipse.paho.client.mqttv3.MqttException exception)
    {
      throw new MqttException(exception);
    }
  }

  public int subscribe(String[] topics, int[] qos)
      throws MqttException
  {
    try
    {
      final IMqttToken token = client.subscribe(topics, qos);
      token.waitForCompletion();
      return token.getMessageId();
    }
    catch (org.eclipse.paho.client.mqttv3.MqttException exception)
    {
      throw new MqttException(exception);
    }
  }

  public int unsubscribe(String[] topics)
      throws MqttException
  {
    try
    {
      final IMqttToken token = client.unsubscribe(topics);
      token.waitForCompletion();
      return token.getMessageId();
    }
    catch (org.eclipse.paho.client.mqttv3.MqttException exception)
    {
      throw new MqttException(exception);
    }
  }

  public String getConnection()
  {
    return connection;
  }

}
