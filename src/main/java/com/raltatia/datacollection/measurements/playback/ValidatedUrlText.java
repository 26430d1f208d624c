/*
 * Text paired with a URL; it has text only when both strings are non-empty, and it always reports
 * live.
 */
package com.raltatia.datacollection.measurements.playback;

import android.text.TextUtils;

public class ValidatedUrlText
  extends ValidatedText
{
  public String url;
  
  public ValidatedUrlText(String text, String url)
  {
    super(text);
    this.url = url;
  }
  
  @Override
  public boolean hasText()
  {
    return (super.hasText()) && (!TextUtils.isEmpty(url));
  }
  
  @Override
  public boolean isLive()
  {
    return true;
  }
}
