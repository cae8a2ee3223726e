package com.talvovel.smarties.service;

import com.ibm.mqtt.IMqttClient;
import com.ibm.mqtt.MqttClient;
import com.ibm.mqtt.MqttException;
import com.ibm.mqtt.MqttNotConnectedException;
import com.ibm.mqtt.MqttPersistenceException;
import com.ibm.mqtt.MqttSimpleCallback;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Shares one broker connection among several clients through a reference count. It is also the
 * Runnable scheduled to reconnect.
 */
public final class MqttService
    implements MqttSimpleCallback, Runnable
{

  /**
   * The default MQTT broker ports.
   */
  public final static int DEFAULT_BROKER_PORT = 1883;

  private static final Logger log = LoggerFactory.getInstance(MqttService.class);

  /**
   * Quality of service 0 for every subscription. There is one entry because each call subscribes
   * exactly one topic.
   */
  private final static int[] QUALITIES_OF_SERVICE = new int[] { 0 };

  public IMqttClient mqttClient;

  private int clientsCount = 0;

  private long reconnectionDelayInMilliSeconds;

  private final short keepAliveInSeconds = 10;

  private final List<OnConnection> onConnections = new CopyOnWriteArrayList<OnConnection>();

  private final Map<String, OnPublishArrived> subscribers = new ConcurrentHashMap<String, MqttService.OnPublishArrived>();

  /**
   * The connection string of the last connection, which run() connects to again once the client
   * is released.
   */
  private String mqttConnectionSpecifications;

  /**
   * Starts at Long.MAX_VALUE so that the first reconnection request is always scheduled.
   */
  private long reconnectionTimestamp = Long.MAX_VALUE;

  private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;

  /**
   * The pending reconnection, which is what the executor holds and can cancel.
   */
  private ScheduledFuture<?> scheduledFuture;

  /**
   * The singleton of this class.
   */
  private static volatile MqttService instance;

  /**
   * The default MQTT client identifier which must be set before by using <code>MqttService. CLIENT_ID = "MyClientId";</code>
   */
  public static String CLIENT_ID;

  /**
   * CLIENT_ID must be set before the first call. Later calls return the existing instance.
   */
  public static MqttService getInstance()
  {
    return getInstance(CLIENT_ID);
  }

  /**
   * The identifier is only used when the instance is first created and is ignored afterwards.
   */
  public static MqttService getInstance(String clientId)
  {
    if (instance == null)
    {
      // It is the first call, we create an instance of this class
      synchronized (MqttService.class)
      {
        if (instance == null)
        {
          instance = new MqttService(clientId);
        }
      }
    }
    return instance;
  }

  private final String clientId;

  private MqttService(String clientId)
  {
    this.clientId = clientId;
  }

  public static interface OnConnection
  {

    void onConnectionEstablished();

    void onConnectionLost();

  }

  public static interface OnPublishArrived
  {

    void onPublishArrived(String topic, byte[] value);

  }

  /**
   * Only the first client opens the connection, so host and port given by later clients are
   * ignored. The listener and the count are kept only after success, so a failed first connection
   * leaves the count at 0, releases its client, and the next call retries.
   */
  public synchronized void connectToBroker(OnConnection onConnection, String brokerHostName, int brokerPortNumber)
      throws MqttException
  {
    if (this.clientsCount == 0)
    {
      final String mqttConnectionSpecifications = ("tcp://" + brokerHostName + "@" + brokerPortNumber);
      try
      {
        internalConnectToBroker(mqttConnectionSpecifications);
      }
      catch (MqttException exception)
      {
        internalDisconnectFromBroker();
        throw exception;
      }
    }
    onConnections.add(onConnection);
    onConnection.onConnectionEstablished();

    this.clientsCount++;
  }

  /**
   * 
   * @param mqttConnectionSpecifications
   *          looks like that: {tcp://<hostname>@<port>}
   * @throws MqttException
   *           if the connection to the broker fails
   */
  private void internalConnectToBroker(String mqttConnectionSpecifications)
      throws MqttException
  {
    if (log.isInfoEnabled())
    {
      log.info("Connecting to the broker with the following specifications: '" + mqttConnectionSpecifications + "'");
    }
    this.mqttConnectionSpecifications = mqttConnectionSpecifications;
    mqttClient = MqttClient.createMqttClient(mqttConnectionSpecifications, null);
    mqttClient.connect(clientId, true, keepAliveInSeconds);
    // Callbacks go to this instance, which handles connection loss and dispatches publications.
    mqttClient.registerSimpleHandler(this);
    if (log.isInfoEnabled())
    {
      log.info("Connected to the broker!");
    }
  }

  /**
   * A request replaces the pending one only if it is due earlier. With an attempt due in 5000 ms,
   * a 2000 ms request reschedules it, while an 8000 ms request is ignored.
   */
  public synchronized void reconnect(long delayInMilliSeconds)
  {
    final long when = delayInMilliSeconds + System.currentTimeMillis();
    if (when < reconnectionTimestamp)
    {
      if (scheduledThreadPoolExecutor == null)
      {
        scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
      }
      else
      {
        scheduledFuture.cancel(false);
        scheduledThreadPoolExecutor.purge();
      }
      if (log.isInfoEnabled())
      {
        log.warn("An attempt to reconnect to the broker will be attempted in " + delayInMilliSeconds + " ms.");
      }
      scheduledFuture = scheduledThreadPoolExecutor.schedule(this, delayInMilliSeconds, TimeUnit.MILLISECONDS);
      reconnectionTimestamp = when;
      reconnectionDelayInMilliSeconds = delayInMilliSeconds;
    }
  }

  /**
   * The last client to leave cancels any pending reconnection and closes the connection.
   */
  public synchronized void disconnectFromBroker(OnConnection onConnection)
      throws MqttPersistenceException
  {
    clientsCount--;
    onConnections.remove(onConnection);

    if (clientsCount == 0)
    {
      if (scheduledThreadPoolExecutor != null)
      {
        scheduledFuture.cancel(false);
        scheduledThreadPoolExecutor.purge();
        reconnectionTimestamp = Long.MAX_VALUE;
      }
      internalDisconnectFromBroker();
    }
  }

  private void internalDisconnectFromBroker()
      throws MqttPersistenceException
  {
    if (mqttClient == null)
    {
      // Already released, as when the connection was lost
      return;
    }
    // The client is nulled last. publish() tests it for null to drop messages sent while no
    // connection exists.
    mqttClient.disconnect();
    mqttClient.terminate();
    mqttClient = null;
    if (log.isInfoEnabled())
    {
      log.info("Disconnected from the broker!");
    }
  }

  public synchronized void subscribe(OnPublishArrived onPublishArrived, String topic)
      throws MqttException
  {
    if (log.isInfoEnabled())
    {
      log.info("Subscribing to the topic '" + topic + "'");
    }
    // One listener per topic, so subscribing again to a topic replaces its listener. Topics are
    // kept so that run() can subscribe to them again after reconnecting.
    subscribers.put(topic, onPublishArrived);
    internalSubscribe(topic);
  }

  private void internalSubscribe(String topic)
      throws MqttNotConnectedException, MqttException
  {
    final String[] topics = new String[] { topic };
    mqttClient.subscribe(topics, QUALITIES_OF_SERVICE);
  }

  public synchronized void unsubscribe(String topic)
      throws MqttException
  {
    if (log.isInfoEnabled())
    {
      log.info("Unsubscribing from the topic '" + topic + "'");
    }
    final String[] topics = new String[] { topic };
    mqttClient.unsubscribe(topics);
    subscribers.remove(topic);
  }

  public void publish(String topicName, String message)
      throws MqttException
  {
    // Messages are dropped silently while not connected. They are sent with quality of service 0
    // and are not retained. The client is read once, as another thread may release it.
    final IMqttClient client = mqttClient;
    if (client != null && client.isConnected() == true)
    {
      if (log.isDebugEnabled())
      {
        log.debug("Publishing to the topic '" + topicName + "' with message '" + message + "'");
      }
      client.publish(topicName, message.getBytes(), 0, false);
    }
  }

  /**
   * Called by the MQTT client when the link drops. The client is released before listeners are
   * told.
   */
  public void connectionLost()
      throws Exception
  {
    if (log.isWarnEnabled())
    {
      log.warn("Connection to the broker lost!");
    }
    internalDisconnectFromBroker();
    for (OnConnection onConnectionLost : onConnections)
    {
      onConnectionLost.onConnectionLost();
    }
  }

  public void publishArrived(String topic, byte[] payload, int qos, boolean retained)
      throws Exception
  {
    // The lookup is by exact topic string. Payloads for topics without a registered listener are
    // ignored.
    final OnPublishArrived onPublishArrived = subscribers.get(topic);
    if (onPublishArrived != null)
    {
      onPublishArrived.onPublishArrived(topic, payload);
    }
  }

  /**
   * Reconnects to the same connection string, notifies listeners, then subscribes to every known
   * topic again. On failure it retries after the last requested delay.
   */
  public synchronized void run()
  {
    // Reset before connecting, so a reconnect requested from now on is scheduled.
    reconnectionTimestamp = Long.MAX_VALUE;
    try
    {
      internalConnectToBroker(mqttConnectionSpecifications);
      for (OnConnection onConnection : onConnections)
      {
        onConnection.onConnectionEstablished();
      }
      for (String topic : subscribers.keySet())
      {
        internalSubscribe(topic);
      }
    }
    catch (MqttException exception)
    {
      if (log.isWarnEnabled())
      {
        log.warn("Could not reconnect: reconnecting in " + reconnectionDelayInMilliSeconds + " ms.");
      }
      try
      {
        // The half-open client is released before the retry. A persistence error at this point is
        // ignored.
        internalDisconnectFromBroker();
      }
      catch (MqttPersistenceException e)
      {
      }
      scheduledFuture = scheduledThreadPoolExecutor.schedule(this, reconnectionDelayInMilliSeconds, TimeUnit.MILLISECONDS);
    }

  }
}
