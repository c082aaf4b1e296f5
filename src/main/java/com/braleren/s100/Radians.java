package com.braleren.s100;

/**
 * Angle in radians.
 */
public class Radians
{
  private double radians;

  /**
   * Create Radians object from DMS
   * @param dms
   */
  public Radians( DMS dms )
  {
    // Converts decimal degrees to radians with π/180.
    this.radians = dms.asDecimal() * (Math.PI / 180);
  }

  public double asDecimal()
  {
    return radians;
  }
}
