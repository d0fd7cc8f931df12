/*
 * Switches hardware lines by writing the text "1" or "0" into one file per line under
 * /sys/zhwpower: card, fingerprint, UART and hub reset. The static setters do the work, so ZAZ_api
 * can call them without an instance, and the instance methods only choose the value. A missing
 * file returns 1 for card, finger and UART, but 0 for hub reset. An IOException returns 0 for all
 * four.
 */
package com.garvarel.interfacelib;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

final class SysfsPowerControl implements PowerControl
{
  public final String getVersion()
  {
    return null;
  }

  public final int card_power_on()
  {
    return setCardPower(1);
  }

  public final int card_power_off()
  {
    return setCardPower(0);
  }

  public static int setCardPower(int power)
  {
    try
    {
      File file = new File("/sys/zhwpower/zhw_power_card");

      // Callers cannot tell a missing node from a successful write, since both return 1.
      if (!file.exists())
      {
        return 1;
      }

      // FileWriter truncates the node when it opens it, so only the one digit is written; close
      // flushes it.
      BufferedWriter writer = new BufferedWriter(new FileWriter(file));

      writer.write(Integer.toString(power));
      writer.close();
      return 1;
    }
    catch (IOException e)
    {
    }
    return 0;
  }

  public final int finger_power_on()
  {
    return setFingerPower(1);
  }

  public final int finger_power_off()
  {
    return setFingerPower(0);
  }

  public static int setFingerPower(int power)
  {
    try
    {
      File file = new File("/sys/zhwpower/zhw_power_finger");

      if (!file.exists())
      {
    	  Log.e("fppower","fppower  1" );
        return 1;
      }

      BufferedWriter writer = new BufferedWriter(new FileWriter(file));

      writer.write(Integer.toString(power));
      writer.close();
      Log.e("fppower","fppower  1");
      return 1;
    }
    catch (IOException e)
    {
    	 Log.e("fppower","fppower  异常  ");
    }
    return 0;
  }
  
  
  /**
   * The UART switches are not part of PowerControl; ZAZ_api calls setUsartPower directly.
   */
  public final int usart_power_on()
  {
    return setUsartPower(1);
  }

  public final int usart_power_off()
  {
    return setUsartPower(0);
  }

  public static int setUsartPower(int power)
  {
    try
    {
      File file = new File("/sys/zhwpower/zhw_uart_contl");

      if (!file.exists())
      {
    	  Log.e("usart_power","usart_power  1" );
        return 1;
      }

      BufferedWriter writer = new BufferedWriter(new FileWriter(file));

      writer.write(Integer.toString(power));
      writer.close();
      Log.e("usart_power","usart_power  " +power);
      return 1;
    }
    catch (IOException e)
    {
    	 Log.e("usart_power","usart_power  异常  ");
    }
    return 0;
  }
  

 
  
  public final int hubrest_on()
  {
    return setHubrest(1);
  }

  public final int hubrest_off()
  {
    return setHubrest(0);
  }

  public static int setHubrest(int power)
  {
    try
    {
      File file = new File("/sys/zhwpower/zhw_hubrest");

      if (!file.exists())
      {
        // Unlike the other three setters, a missing hub-reset node returns 0.
        return 0;
      }

      BufferedWriter writer = new BufferedWriter(new FileWriter(file));

      writer.write(Integer.toString(power));
      writer.close();
      Log.e("hubrest","hubrest  " + power);
      return 1;
    }
    catch (IOException e)
    {
    }
    return 0;
  }
}
