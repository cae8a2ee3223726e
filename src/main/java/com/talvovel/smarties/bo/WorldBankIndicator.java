/*
 * Holds a World Bank indicator's id, name and source, together with the topics it belongs to. Both
 * constructors create the indicator's own topic list, so adding topics later never changes a list
 * the caller passed in.
 */
package com.talvovel.smarties.bo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The representation of a specific indicator data been retrieved from the World Bank API.
 * 
 */
public class WorldBankIndicator
    implements Serializable
{

  private static final long serialVersionUID = -5848038327240238917L;

  public String id;

  public String name;

  public String source;

  public ArrayList<WorldBankTopic> topics;

  public WorldBankIndicator(String id, String name, String source)
  {
    this.id = id;
    this.name = name;
    this.source = source;
    topics = new ArrayList<WorldBankTopic>();
  }

  public WorldBankIndicator(String id, String name, String source, ArrayList<WorldBankTopic> topics)
  {
    this.id = id;
    // Only this constructor trims the name. A null name or a null topics list throws
    // NullPointerException here.
    this.name = name.trim();
    this.source = source;
    this.topics = new ArrayList<WorldBankTopic>();
    this.topics.addAll(topics);
  }

}
