/*
 * Shares one MQTT client among any number of callers that use the same client id, host and port.
 * Connect calls are counted per ConnectionInfo, and the broker connection is torn down only once
 * as many disconnect calls have been made. Each ConnectionInfo maps to a BrokerImplementation,
 * which owns the client, the connection listeners and, for each topic, the publication listeners.
 * The service's subscribe, unsubscribe and publish look up that object and wrap MQTT failures in
 * BrokerException. Connection state reaches ConnectionListener callbacks. reconnect schedules a
 * single delayed reconnection on a one-thread executor and keeps only the earliest requested time.
 */
package com.talvovel.smarties.service;

import com.ibm.mqtt.IMqttClient;
import com.ibm.mqtt.MqttClient;
import com.ibm.mqtt.MqttException;
import com.ibm.mqtt.MqttPersistenceException;
import com.ibm.mqtt.MqttSimpleCallback;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Handles the connections to MQTT brokers, each connection being shared between all its listeners.
 * 
 */
public final class BrokerService
{

  private static final Logger log = LoggerFactory.getInstance(BrokerService.class);

  /**
   * volatile is required by the double-checked locking in getInstance, so that no thread sees a
   * partly built instance.
   */
  private static volatile BrokerService instance = null;

  public static String CLIENT_ID;

  /**
   * Holds one shared broker connection per ConnectionInfo, relying on its value equality. An entry
   * exists exactly while countMaps has an entry for the same key, because connect adds both and
   * disconnect removes both.
   */
  private final Map<ConnectionInfo, BrokerImplementation> brokerImplementations = new HashMap<ConnectionInfo, BrokerImplementation>();

  /**
   * Counts the connect calls not yet matched by a disconnect. A count is never stored as zero; the
   * entry is removed instead.
   */
  private final Map<ConnectionInfo, Integer> countMaps = new HashMap<ConnectionInfo, Integer>();

  /**
   * Due time of the pending reconnection, in epoch milliseconds. Long.MAX_VALUE means none is
   * pending, so any new request counts as earlier.
   */
  private long reconnectionTimestamp = Long.MAX_VALUE;

  /**
   * Handle of the pending reconnection task, cancelled when an earlier request replaces it.
   */
  private ScheduledFuture<?> scheduledFuture;

  /**
   * Created on the first reconnect call. Its single thread runs reconnection attempts one at a
   * time.
   */
  private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;

  private BrokerService()
  {
  }

  /**
   * Wraps an MqttException from a client call, or reports a call made while no client exists.
   */
  public static final class BrokerException
      extends Exception
  {

    private static final long serialVersionUID = -3125766113071923873L;

    public BrokerException(String detailMessage)
    {
      super(detailMessage);
    }

    public BrokerException(Throwable throwable)
    {
      super(throwable);
    }

  }

  /**
   * Receives the state of a shared connection. A listener added to an existing connection is told
   * the current state at once.
   */
  public interface ConnectionListener
  {

    void onConnectionEstablished(ConnectionInfo connectionInfo);

    void onConnectionLost(ConnectionInfo connectionInfo);

  }

  /**
   * Receives every message that arrives on a topic this listener subscribed to.
   */
  public interface PublicationListener
  {

    void onPublishArrived(String topic, byte[] payload);

  }

  /**
   * A lazy thread-safe singleton instantiation.
   * 
   * @return the unique instance of the BrokerService class
   */
  public static BrokerService getInstance()
  {
    // The first check skips locking once the instance exists. The second check, under the lock,
    // stops two threads that both saw null from each building an instance.
    if (instance == null)
    {
      synchronized (MqttService.class)
      {
        if (instance == null)
        {
          instance = new BrokerService();
        }
      }
    }
    return instance;
  }

  public ConnectionInfo connect(String clientId, String brokerHostName, int brokerPortNumber,
      ConnectionListener connectionListener)
  {
    // Builds a key from the three values. Equal values map to the same shared connection.
    return connect(new ConnectionInfo(clientId, brokerHostName, brokerPortNumber), connectionListener);
  }

  public synchronized ConnectionInfo connect(ConnectionInfo connectionInfo, ConnectionListener connectionListener)
  {
    // A non-null count means a BrokerImplementation is already registered for this key.
    final Integer count = countMaps.get(connectionInfo);
    if (count != null)
    {
      countMaps.put(connectionInfo, count + 1);
      // Passes notify as true so the late listener learns right away whether the shared client is
      // connected, since the first connect has already reported its outcome.
      brokerImplementations.get(connectionInfo).addListener(connectionListener, true);
    }
    else
    {
      countMaps.put(connectionInfo, 1);
      final BrokerImplementation brokerImplementation = new BrokerImplementation(connectionInfo);
      brokerImplementations.put(connectionInfo, brokerImplementation);
      // No immediate notification is needed, because connect on the next line reports its outcome
      // to this listener.
      brokerImplementation.addListener(connectionListener, false);
      // Runs synchronously under this service's lock. If it fails, the listener receives
      // onConnectionLost, yet the entry stays registered with a count of 1.
      brokerImplementation.connect();
    }
    return connectionInfo;
  }

  public synchronized ConnectionInfo reconnect(final ConnectionInfo connectionInfo,
      final ConnectionListener connectionListener, long delayInMilliSeconds)
  {
    if (scheduledThreadPoolExecutor == null)
    {
      scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
    }
    // Only a request due earlier than the pending one replaces it. With a task due at T+5000, a
    // call at T with a delay of 2000 cancels it and schedules T+2000, while a delay of 10000
    // changes nothing. One task serves the whole service, so a replaced request for another
    // ConnectionInfo is dropped.
    final long timestamp = System.currentTimeMillis() + delayInMilliSeconds;
    if (timestamp < reconnectionTimestamp)
    {
      reconnectionTimestamp = timestamp;
      if (log.isDebugEnabled())
      {
        log.debug("Will attempt to reconnect to the broker in " + delayInMilliSeconds + " ms.");
      }
      if (scheduledFuture != null)
      {
        // Passing false means a task that has already started is not interrupted.
        scheduledFuture.cancel(false);
      }
      scheduledFuture = scheduledThreadPoolExecutor.schedule(new Runnable()
      {

        /**
         * {@inheritDoc}
         */
        @Override
        public void run()
        {
          synchronized (BrokerService.this)
          {
            // Cleared first, so that a reconnect requested after this attempt is scheduled rather
            // than ignored as later than a stale time.
            reconnectionTimestamp = Long.MAX_VALUE;
            scheduledFuture = null;
            final BrokerImplementation brokerImplementation = brokerImplementations.get(connectionInfo);
            // None once the last listener has disconnected: there is nothing left to reconnect.
            if (brokerImplementation != null)
            {
              // Runs under the service lock, so connect and disconnect cannot change the maps
              // during the attempt.
              brokerImplementation.connect();
            }
          }
        }
      }, delayInMilliSeconds, TimeUnit.MILLISECONDS);
    }
    return connectionInfo;
  }

  public synchronized void disconnect(ConnectionInfo connectionInfo, ConnectionListener connectionListener)
  {
    final Integer count = countMaps.get(connectionInfo);
    final BrokerImplementation brokerImplementation = brokerImplementations.get(connectionInfo);
    // The listener is removed before any teardown, so the caller is not called back by the
    // connection loss it asked for.
    brokerImplementation.removeListener(connectionListener);

    // Other connect calls still hold the connection, so only the count drops. At a count of 1 the
    // client is closed and both map entries go, and a pending reconnection for this key then finds
    // nothing.
    if (count >= 2)
    {
      countMaps.put(connectionInfo, count - 1);
    }
    else
    {
      brokerImplementation.disconnect();
      brokerImplementations.remove(connectionInfo);
      countMaps.remove(connectionInfo);
    }
  }

  /**
   * Not synchronized on the service. Only MqttException is wrapped; a BrokerException from the
   * implementation passes through unchanged.
   */
  public void subscribe(ConnectionInfo connectionInfo, PublicationListener publicationListener, String topic)
      throws BrokerException
  {
    try
    {
      brokerImplementations.get(connectionInfo).subscribe(publicationListener, topic);
    }
    catch (MqttException e)
    {
      throw new BrokerException(e);
    }
  }

  public void unsubscribe(ConnectionInfo connectionInfo, PublicationListener publicationListener, String topic)
      throws BrokerException
  {
    try
    {
      brokerImplementations.get(connectionInfo).unsubscribe(publicationListener, topic);
    }
    catch (MqttException e)
    {
      throw new BrokerException(e);
    }
  }

  public void publish(ConnectionInfo connectionInfo, String topicName, String message)
      throws BrokerException
  {
    try
    {
      brokerImplementations.get(connectionInfo).publish(topicName, message);
    }
    catch (MqttException e)
    {
      throw new BrokerException(e);
    }
  }

  private final static class BrokerImplementation
      implements MqttSimpleCallback
  {

    /**
     * Every subscription requests QoS 0, one entry for the single topic passed per call.
     */
    private static final int[] QUALITIES_OF_SERVICE = new int[] { 0 };

    private final ConnectionInfo connectionInfo;

    private IMqttClient mqttClient;

    /**
     * Listeners are notified in insertion order. A listener added twice is notified twice, and
     * removeListener removes only one occurrence.
     */
    private final List<ConnectionListener> connectionListeners;

    /**
     * Kept across reconnections, so that connect can subscribe every stored topic again on the new
     * client.
     */
    private final Map<String, List<PublicationListener>> subscribers;

    private final short keepAliveInSeconds = 10;

    public BrokerImplementation(ConnectionInfo connectionInfo)
    {
      this.connectionInfo = connectionInfo;
      this.connectionListeners = new ArrayList<ConnectionListener>();
      this.subscribers = new ConcurrentHashMap<String, List<PublicationListener>>();
    }

    /**
     * Builds a new client on every call, once the previous one, if any, is torn down. If creating
     * or connecting it fails, all listeners get onConnectionLost and nothing else happens. After a
     * failed connect the client is torn down, so mqttClient is null again.
     */
    public void connect()
    {
      String mqttConnectionSpecifications = connectionInfo.getMqttConnectionSpecifications();
      if (log.isInfoEnabled())
      {
        log.info("Connecting to the broker with the following specifications: '" + mqttConnectionSpecifications
            + "' and client id '" + connectionInfo.clientId + "'");
      }
      // Drops any client left from an earlier attempt, including a live one, so that each call
      // starts from a fresh client.
      internalDisconnect();
      try
      {
        mqttClient = MqttClient.createMqttClient(mqttConnectionSpecifications, null);
      }
      catch (MqttException e1)
      {
        if (log.isWarnEnabled())
        {
          log.warn("Connection with specifications: '" + connectionInfo + "' failed!");
        }
        notifyConnectionLost();
        return;
      }
      try
      {
        // true requests a clean session, so the broker keeps no subscriptions from earlier
        // sessions; the loop below restores them.
        mqttClient.connect(connectionInfo.clientId, true, keepAliveInSeconds);
      }
      catch (MqttException e)
      {
        if (log.isWarnEnabled())
        {
          log.warn("Connection with specifications: '" + connectionInfo + "' failed!");
        }
        internalDisconnect();
        notifyConnectionLost();
        return;
      }

      // A handler is registered on each new client, because the previous client was terminated
      // along with its registration.
      mqttClient.registerSimpleHandler(this);

      if (log.isInfoEnabled())
      {
        log.info("Connected to the broker!");
      }
      // Listeners hear about the connection before the stored topics are subscribed again.
      notifiyConnectionEstablished();

      for (String topic : subscribers.keySet())
      {
        try
        {
          internalSubscribe(topic);
        }
        catch (MqttException e)
        {
          if (log.isWarnEnabled())
          {
            log.warn("Could not subscribe to the topic '" + topic + "'!", e);
          }
          // A topic that fails stays in subscribers, so the next successful connect tries it
          // again.
          continue;
        }
      }
    }

    /**
     * Unlike a failed connect, this tells the listeners of the loss even when no client existed.
     */
    public void disconnect()
    {
      internalDisconnect();
      notifyConnectionLost();
    }

    private void addListener(ConnectionListener connectionListener, boolean notify)
    {
      this.connectionListeners.add(connectionListener);
      // Used only when joining an existing connection. The client's current state is reported, so
      // a failed connection, whose client is null, reports lost.
      if (notify == true)
      {
        if (mqttClient == null || mqttClient.isConnected() == false)
        {
          connectionListener.onConnectionLost(connectionInfo);
        }
        else
        {
          connectionListener.onConnectionEstablished(connectionInfo);
        }
      }
    }

    public void removeListener(ConnectionListener connectionListener)
    {
      this.connectionListeners.remove(connectionListener);
    }

    private void notifiyConnectionEstablished()
    {
      for (ConnectionListener connectionListener : connectionListeners)
      {
        connectionListener.onConnectionEstablished(connectionInfo);
      }
    }

    private void notifyConnectionLost()
    {
      for (ConnectionListener connectionListener : connectionListeners)
      {
        connectionListener.onConnectionLost(connectionInfo);
      }
    }

    /**
     * Shared by connect, disconnect and the failed-connect path. Setting mqttClient to null is
     * what publish, subscribe and unsubscribe test in order to reject calls.
     */
    private void internalDisconnect()
    {
      if (mqttClient != null)
      {
        if (log.isInfoEnabled())
        {
          log.info("Disconnecting from the broker...");
        }
        try
        {
          mqttClient.disconnect();
        }
        catch (MqttPersistenceException e)
        {
        }
        // Reached even after a MqttPersistenceException from disconnect, so the client is still
        // terminated and released.
        mqttClient.terminate();
        mqttClient = null;
      }
    }

    public void publish(String topic, String message)
        throws MqttException, BrokerException
    {
      if (log.isDebugEnabled())
      {
        log.debug("Publishing to the topic '" + topic + "' with message '" + message + "'");
      }
      if (mqttClient == null)
      {
        throw new BrokerException("Cannot publish while not connected!");
      }
      // Sent with QoS 0 and not retained. getBytes encodes the message with the platform default
      // charset.
      mqttClient.publish(topic, message.getBytes(), 0, false);
    }

    public synchronized void subscribe(PublicationListener publicationListener, String topic)
        throws MqttException, BrokerException
    {
      if (mqttClient == null)
      {
        throw new BrokerException("Cannot subscribe while not connected!");
      }

      // The broker subscription is made only for the first listener of a topic; later listeners
      // are just added to its list, which is kept only once that subscription succeeded.
      List<PublicationListener> publicationListeners = subscribers.get(topic);
      if (publicationListeners == null)
      {
        publicationListeners = new CopyOnWriteArrayList<PublicationListener>();
        internalSubscribe(topic);
        subscribers.put(topic, publicationListeners);
      }
      publicationListeners.add(publicationListener);
    }

    public synchronized void unsubscribe(PublicationListener publicationListener, String topic)
        throws MqttException, BrokerException
    {
      if (mqttClient == null)
      {
        throw new BrokerException("Cannot unsubscribe while not connected!");
      }

      final List<PublicationListener> publicationListeners = subscribers.get(topic);
      publicationListeners.remove(publicationListener);

      // The broker unsubscription is sent only once the last listener of the topic is gone; the
      // topic is then forgotten, so that a later listener subscribes to it again.
      if (publicationListeners.size() == 0)
      {
        if (log.isDebugEnabled())
        {
          log.debug("Unsubscribing from the topic '" + topic + "'");
        }
        subscribers.remove(topic);
        final String[] topics = { topic };
        // The topic is removed locally before the broker call, so it is already forgotten here
        // even if the unsubscribe throws.
        mqttClient.unsubscribe(topics);
      }
    }

    @Override
    public void connectionLost()
        throws Exception
    {
      if (log.isWarnEnabled())
      {
        log.warn("Connection with specifications: '" + connectionInfo + "' lost!");
      }
      // Only notifies listeners and starts no reconnection. mqttClient is left set, and a later
      // connect tears it down first.
      notifyConnectionLost();
    }

    @Override
    public void publishArrived(String topic, byte[] payload, int qos, boolean retained)
        throws Exception
    {
      if (log.isDebugEnabled())
      {
        log.debug("Received a publication for the topic '" + topic + "'");
      }
      // Looked up by the exact topic string. A message whose topic has no entry is dropped.
      final List<PublicationListener> publicationListeners = subscribers.get(topic);
      if (publicationListeners != null)
      {
        for (PublicationListener publicationListener : publicationListeners)
        {
          publicationListener.onPublishArrived(topic, payload);
        }
      }
    }

    private void internalSubscribe(String topic)
        throws MqttException
    {
      if (log.isDebugEnabled())
      {
        log.debug("Subscribing to the topic '" + topic + "'");
      }
      final String[] topics = { topic };
      mqttClient.subscribe(topics, QUALITIES_OF_SERVICE);
    }

  }

  /**
   * Value key: equals and hashCode cover client id, host and port, so separately built instances
   * with equal fields share one connection.
   */
  public final static class ConnectionInfo
  {

    private final String clientId;

    private final String host;

    private final int port;

    public ConnectionInfo(String clientId, String host, int port)
    {
      super();
      this.clientId = clientId;
      this.host = host;
      this.port = port;
    }

    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      // A null field hashes as 0, which stays consistent with equals treating two null fields as
      // equal.
      result = prime * result + ((clientId == null) ? 0 : clientId.hashCode());
      result = prime * result + ((host == null) ? 0 : host.hashCode());
      result = prime * result + port;
      return result;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      ConnectionInfo other = (ConnectionInfo) obj;
      if (clientId == null)
      {
        if (other.clientId != null)
          return false;
      }
      else if (!clientId.equals(other.clientId))
        return false;
      if (host == null)
      {
        if (other.host != null)
          return false;
      }
      else if (!host.equals(other.host))
        return false;
      if (port != other.port)
        return false;
      return true;
    }

    public String getMqttConnectionSpecifications()
    {
      return "tcp://" + host + "@" + port;
    }

    @Override
    public String toString()
    {
      // This string is what the connection warnings log.
      return getMqttConnectionSpecifications();
    }

  }

}
