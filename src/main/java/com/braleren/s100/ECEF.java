package com.braleren.s100;

/**
 * Earth-centred, earth-fixed position in metres on the WGS84 datum.
 */
public class ECEF
{
  // WGS84 semi-major axis in metres, flattening, semi-minor axis and the first and second
  // eccentricities squared.
  private static final double A = 6378137.0;
  private static final double F = 1 / 298.257223563;
  private static final double B = A * (1 - F);
  private static final double E2 = F * (2 - F);
  private static final double EP2 = E2 / ((1 - F) * (1 - F));

  private DistanceMetric xPosition;
  private DistanceMetric yPosition;
  private DistanceMetric zPosition;

  public void setXPosition( DistanceMetric xPosition )
  {
    this.xPosition = xPosition;
  }

  public void setYPosition( DistanceMetric yPosition )
  {
    this.yPosition = yPosition;
  }

  public void setZPosition( DistanceMetric zPosition )
  {
    this.zPosition = zPosition;
  }

  public LLA asLLA()
  {
    double x = xPosition.getValue();
    double y = yPosition.getValue();
    double z = zPosition.getValue();
    double p = Math.sqrt( x * x + y * y );

    // Bowring's method, repeated: start from the reduced latitude of the point itself and refine
    // latitude and reduced latitude in turn. Each round gains several digits, so three rounds
    // reach double precision for any point near the earth.
    double beta = Math.atan2( A * z, B * p );
    double latitude = 0;
    for( int i = 0; i < 3; i++ )
    {
      double sinBeta = Math.sin( beta );
      double cosBeta = Math.cos( beta );
      latitude = Math.atan2( z + EP2 * B * sinBeta * sinBeta * sinBeta,
                             p - E2 * A * cosBeta * cosBeta * cosBeta );
      beta = Math.atan2( (1 - F) * Math.sin( latitude ), Math.cos( latitude ) );
    }

    // Height above the ellipsoid in a form that also holds at the poles, where cos(latitude) is 0.
    double sinLatitude = Math.sin( latitude );
    double n = A / Math.sqrt( 1 - E2 * sinLatitude * sinLatitude );
    double altitude = p * Math.cos( latitude ) + z * sinLatitude - A * A / n;

    return new LLA( Math.toDegrees( latitude ), Math.toDegrees( Math.atan2( y, x ) ),
                    new DistanceMetric( altitude, DistanceMetric.Unit.METERS ) );
  }
}
