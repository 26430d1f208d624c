/*
 * Serializable wrapper around a text string that reports whether the string is non-empty and is
 * never live.
 */
package com.raltatia.datacollection.measurements.playback;

import android.text.TextUtils;

import java.io.Serializable;

public class ValidatedText
  implements Serializable
{
  public String text;
  
  public ValidatedText(String text)
  {
    this.text = text;
  }
  
  public boolean hasText()
  {
    return !TextUtils.isEmpty(text);
  }
  
  public boolean isLive()
  {
    return false;
  }
}
