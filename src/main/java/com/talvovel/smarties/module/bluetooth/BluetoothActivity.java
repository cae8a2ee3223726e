/*
 * Declares an activity in the bluetooth module whose four lifecycle callbacks are all empty, so it
 * retrieves no business objects and builds no views of its own.
 */
package com.talvovel.smarties.module.bluetooth;

import com.talvovel.droid4me.app.SmartActivity;
import com.talvovel.droid4me.framework.LifeCycle;

public class BluetoothActivity extends SmartActivity
{

  @Override
  public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException
  {
  }

  @Override
  public void onRetrieveDisplayObjects()
  {
  }

  @Override
  public void onSynchronizeDisplayObjects()
  {
  }

  @Override
  public void onFulfillDisplayObjects()
  {
  }

}
