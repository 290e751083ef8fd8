package rs.lib.astro;

import java.util.Date;

import rs.lib.geo.EarthPosition;
import rs.lib.time.DateUtils;

/**
 * Position of the sun in the sky for a date and a place, by the usual low-precision formulas
 * (mean anomaly, equation of the centre, sidereal time); good to a fraction of a degree. The
 * static helpers are shared with SunMoonStateComputer.
 */
public class SunCalculator {
    static final double RAD = Math.PI / 180;
    /** 2000-01-01 12:00 UTC, the J2000 epoch, in ms. */
    private static final long J2000_MS = 946728000000L;
    /** Obliquity of the ecliptic. */
    private static final double OBLIQUITY = 23.4397 * RAD;

    private double myDays;

    /**
     * The date is GMT-field, like DateUtils.getNow(): its local fields show UTC.
     */
    public void setDate(Date date) {
        myDays = daysSinceJ2000(date);
    }

    public PlanetPosition getSunPosition(EarthPosition position) {
        PlanetPosition out = new PlanetPosition();
        double l = sunLongitude(myDays);
        toHorizontal(rightAscension(l, 0), declination(l, 0), myDays, position, out);
        return out;
    }

    /**
     * Days since J2000 of a GMT-field date. DateUtils.getNow() adds timezoneOffset minutes to the
     * clock, so they are taken off again here.
     */
    static double daysSinceJ2000(Date gmt) {
        long utcMs = gmt.getTime() - DateUtils.timezoneOffset * 60000L;
        return (utcMs - J2000_MS) / 86400000.0;
    }

    /**
     * The sun's ecliptic longitude in radians, d days after J2000.
     */
    static double sunLongitude(double d) {
        double m = (357.5291 + 0.98560028 * d) * RAD;
        double center = (1.9148 * Math.sin(m) + 0.02 * Math.sin(2 * m) + 0.0003 * Math.sin(3 * m)) * RAD;
        double perihelion = 102.9372 * RAD;
        return m + center + perihelion + Math.PI;
    }

    /**
     * Right ascension in radians of ecliptic longitude l and latitude b (radians).
     */
    static double rightAscension(double l, double b) {
        return Math.atan2(Math.sin(l) * Math.cos(OBLIQUITY) - Math.tan(b) * Math.sin(OBLIQUITY), Math.cos(l));
    }

    /**
     * Declination in radians of ecliptic longitude l and latitude b (radians).
     */
    static double declination(double l, double b) {
        return Math.asin(Math.sin(b) * Math.cos(OBLIQUITY) + Math.cos(b) * Math.sin(OBLIQUITY) * Math.sin(l));
    }

    /**
     * Writes elevation and azimuth (degrees, azimuth from north through east) of a body at right
     * ascension ra and declination dec (radians), d days after J2000, seen from position.
     */
    static void toHorizontal(double ra, double dec, double d, EarthPosition position, PlanetPosition out) {
        double phi = position.getLatitude() * RAD;
        double siderealTime = (280.16 + 360.9856235 * d + position.getLongitude()) * RAD;
        double h = siderealTime - ra;
        double elevation = Math.asin(Math.sin(phi) * Math.sin(dec) + Math.cos(phi) * Math.cos(dec) * Math.cos(h));
        // Counted from south towards west, then turned to count from north.
        double azimuth = Math.atan2(Math.sin(h), Math.cos(h) * Math.sin(phi) - Math.tan(dec) * Math.cos(phi));
        out.elevation = elevation / RAD;
        double a = azimuth / RAD + 180;
        out.azimuth = a - 360 * Math.floor(a / 360);
    }
}
