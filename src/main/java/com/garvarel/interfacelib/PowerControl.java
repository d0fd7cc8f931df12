/*
 * Declares on and off switches for card power, fingerprint power and hub reset, each returning an
 * int status, plus a version query.
 */
package com.garvarel.interfacelib;

public abstract interface PowerControl
{
  public abstract String getVersion();

  public abstract int card_power_on();

  public abstract int card_power_off();

  public abstract int finger_power_on();

  public abstract int finger_power_off();

  public abstract int hubrest_on();

  public abstract int hubrest_off();
}
