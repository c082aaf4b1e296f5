package com.braleren.s100;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EcefToLlaTest {

    @Test
    public void convertsEcefToWgs84LatLonAlt() {
        // A point south and west of Greenwich, taken to ECEF with the standard forward formula.
        double a = 6378137.0, f = 1 / 298.257223563, e2 = f * (2 - f);
        double lat = -22.9519, lon = -43.2105, h = 700.25;
        double phi = Math.toRadians(lat), lambda = Math.toRadians(lon);
        double n = a / Math.sqrt(1 - e2 * Math.sin(phi) * Math.sin(phi));

        ECEF ecef = new ECEF();
        ecef.setXPosition(new DistanceMetric((n + h) * Math.cos(phi) * Math.cos(lambda), DistanceMetric.Unit.METERS));
        ecef.setYPosition(new DistanceMetric((n + h) * Math.cos(phi) * Math.sin(lambda), DistanceMetric.Unit.METERS));
        ecef.setZPosition(new DistanceMetric((n * (1 - e2) + h) * Math.sin(phi), DistanceMetric.Unit.METERS));
        LLA lla = ecef.asLLA();

        // 1e-10 degrees is about 0.01 mm on the ground.
        assertEquals(lat, lla.getLat(), 1e-10);
        assertEquals(lon, lla.getLon(), 1e-10);
        assertEquals(h, lla.getAltitude().getValue(), 1e-6);
    }

    @Test
    public void placesBandXWestOfGreenwichInItsOwnUtmZone() {
        // 75° N 20° W lies in zone 27X (central meridian 21° W); the odd zones 31 to 37 of band X only span 0° to 42° E.
        AlUtility.MctInfo utm = AlUtility.TMCT_convert_WGS84_to_utm(75, -20);

        assertEquals(27, utm.zone);
        assertEquals('X', utm.utmBand);
        assertEquals(528889.17, utm.y, 1);
        assertEquals(8323850.33, utm.x, 1);
    }

    @Test
    public void dmsKeepsTheSignOfAnAngleBetweenMinusOneAndZero() {
        assertEquals(-0.5, new DMS(-0.5).asDecimal(), 1e-12);
        assertEquals(-0.5, new DMS(-0.5).clone().asDecimal(), 1e-12);
        assertEquals(-12.5, new DMS(-12.5).asDecimal(), 1e-12);
    }
}
