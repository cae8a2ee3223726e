/*
 * Pairs one year with its value, both kept as strings.
 */
package com.talvovel.smarties.bo;

public class WorldBankInfoData
{

  public String year;

  public String value;

  public WorldBankInfoData(String year, String value)
  {
    this.year = year;
    this.value = value;
  }

}
