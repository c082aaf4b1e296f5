package com.braleren.s100;

/**
 * Angle as degrees, minutes and seconds. Degrees carries the sign (negative does, for an angle
 * between -1 and 0), while minutes and seconds are always stored non-negative.
 */
public class DMS
{
  private int degrees;
  private int minutes;
  private double seconds;
  private boolean negative;

  public DMS()
  {
    degrees = 0;
    minutes = 0;
    seconds = 0;
  }

  public DMS( int degrees, int minutes, double seconds )
  {
    this.degrees = degrees;
    this.minutes = Math.abs( minutes );
    this.seconds = Math.abs( seconds );
  }

  /**
   * Create DMS object from decimal
   * @param decimal
   */
  public DMS( double decimal )
  {
    // The cast truncates toward zero. For example, -12.5 gives -12°, 30' and 0".
    this.degrees = (int) decimal;
    this.negative = decimal < 0;
    this.minutes = (int) ((Math.abs( decimal ) - Math.abs( degrees )) * 60);
    this.seconds = (Math.abs( decimal ) - Math.abs( degrees ) - (minutes / 60.0)) * 3600;
  }

  /**
   * Create DMS object from Radians
   * @param radians
   */
  public DMS( Radians radians )
  {
    // Converts radians to decimal degrees with 180/π.
    this( radians.asDecimal() * (180 / Math.PI) );
  }

  public void setMinutes( int minutes )
  {
    this.minutes = Math.abs( minutes );
  }

  public void setSeconds( double seconds )
  {
    this.seconds = Math.abs( seconds );
  }

  public void setDegrees(int degrees)
  {
    this.degrees = degrees;
  }

  public double asDecimal()
  {
    // The sign of degrees applies to the whole angle. For example, -12° 30' gives -12.5, and
    // -0° 30' gives -0.5.
    if( degrees < 0 || (degrees == 0 && negative) )
    {
      return -1 * (Math.abs( degrees ) + (minutes / 60.0) + (seconds / 3600.0));
    }
    else
    {
      return Math.abs( degrees ) + (minutes / 60.0) + (seconds / 3600.0);
    }
  }

  public Radians asRadians()
  {
    return new Radians( this );
  }

  public String toString()
  {
    return (degrees == 0 && negative ? "-" : "") + degrees + "\u00B0" + " " + minutes + "\'" + " " + seconds + "\"";
  }

  public DMS clone()
  {
    DMS dms = new DMS( this.degrees, this.minutes, this.seconds );
    dms.negative = this.negative;
    return dms;
  }

  public int getDegrees()
  {
    return degrees;
  }

  public int getMinutes()
  {
    return minutes;
  }

  public double getSeconds()
  {
    return seconds;
  }
}
