/*
 * Holds a World Bank topic's id and name. Equality and hashing rest on the id alone, so two topics
 * with the same id but different names count as the same entry in sets and maps.
 */
package com.talvovel.smarties.bo;

import java.io.Serializable;

/**
 * A topic item and description for the World Bank API.
 * 
 */
public class WorldBankTopic
    implements Serializable
{

  private static final long serialVersionUID = 5476616655798844667L;

  /**
   * Starts at 1, and indicatorsCount starts at 0; no method of this class changes either one.
   */
  public int sizeItemInList = 1;

  public int id;

  public String name;

  public int indicatorsCount = 0;

  public WorldBankTopic(int id, String name)
  {
    this.id = id;
    this.name = name;
  }

  @Override
  public boolean equals(Object o)
  {
    if (o == null)
    {
      return false;
    }
    if (!getClass().equals(o.getClass()))
    {
      return false;
    }
    return id == ((WorldBankTopic) o).id;
  }

  @Override
  public int hashCode()
  {
    return id;
  }
}
