package com.dalvotec.lynn.sell.bean;

/**
 * A cell light colour as its red, green and blue values. Setters do no checks.
 */
public final class RangeSettings
{
  private int red;
  private int green;
  private int blue;

  public final int getRed()
  {
    return this.red;
  }

  public final void setRed(int red)
  {
    this.red = red;
  }

  public final int getGreen()
  {
    return this.green;
  }

  public final void setGreen(int green)
  {
    this.green = green;
  }

  public final int getBlue()
  {
    return this.blue;
  }

  public final void setBlue(int blue)
  {
    this.blue = blue;
  }
}
