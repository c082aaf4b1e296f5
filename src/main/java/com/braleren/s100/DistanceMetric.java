package com.braleren.s100;

/**
 * A distance and the unit it is given in.
 */
public class DistanceMetric
{
  public enum Unit
  {
    METERS
  }

  private double value;
  private Unit unit;

  public DistanceMetric( double value, Unit unit )
  {
    this.value = value;
    this.unit = unit;
  }

  public double getValue()
  {
    return value;
  }
}
