package com.talvovel.smarties.bo;

import java.io.Serializable;

/**
 * A country item and description for the World Bank API.
 * 
 */
public class WorldBankCountry
    implements Serializable
{

  private static final long serialVersionUID = 552403129400025308L;

  public String capital;

  public String id;

  public String iso2Code;

  public String incomeLevel;

  public String lendingType;

  public double latitude;

  public double longitude;

  public String name;

  public String region;

  public String urlFlag;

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
    // Equality rests on id alone; id must be non-null on the receiver, or this throws
    // NullPointerException.
    return id.equals(((WorldBankCountry) o).id);
  }

  @Override
  public int hashCode()
  {
    // Consistent with equals, which rests on id alone
    return id.hashCode();
  }

}
