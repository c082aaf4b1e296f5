package com.braleren.s100;

/**
 * Geodetic position on the WGS84 ellipsoid: latitude and longitude in decimal degrees and the
 * height above the ellipsoid.
 */
public class LLA
{
  private double lat;
  private double lon;
  private DistanceMetric altitude;

  public LLA( double lat, double lon, DistanceMetric altitude )
  {
    this.lat = lat;
    this.lon = lon;
    this.altitude = altitude;
  }

  public double getLat()
  {
    return lat;
  }

  public double getLon()
  {
    return lon;
  }

  public DistanceMetric getAltitude()
  {
    return altitude;
  }
}
