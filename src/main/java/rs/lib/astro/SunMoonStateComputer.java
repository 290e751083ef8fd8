package rs.lib.astro;

import java.util.Date;

import rs.lib.geo.EarthPosition;

/**
 * Keeps one SunMoonState up to date for a date and an earth position. The state object is
 * updated in place, so holders of {@link #state} see each new computation; nothing is computed
 * until both the date and the position are known.
 */
public class SunMoonStateComputer {
    public SunMoonState state = new SunMoonState();

    private Date myDate;
    private EarthPosition myEarthPosition;

    /**
     * The date is GMT-field, like DateUtils.getNow(): its local fields show UTC.
     */
    public void setDate(Date date) {
        myDate = date;
        update();
    }

    public void setEarthPosition(EarthPosition position) {
        myEarthPosition = position;
        update();
    }

    private void update() {
        if (myDate == null || myEarthPosition == null) return;
        double d = SunCalculator.daysSinceJ2000(myDate);

        double sunL = SunCalculator.sunLongitude(d);
        SunCalculator.toHorizontal(SunCalculator.rightAscension(sunL, 0), SunCalculator.declination(sunL, 0), d, myEarthPosition, state.sun);

        // Moon: mean longitude, mean anomaly and argument of latitude, with the main terms only.
        double rad = SunCalculator.RAD;
        double meanL = (218.316 + 13.176396 * d) * rad;
        double m = (134.963 + 13.064993 * d) * rad;
        double f = (93.272 + 13.229350 * d) * rad;
        double moonL = meanL + 6.289 * rad * Math.sin(m);
        double moonB = 5.128 * rad * Math.sin(f);
        SunCalculator.toHorizontal(SunCalculator.rightAscension(moonL, moonB), SunCalculator.declination(moonL, moonB), d, myEarthPosition, state.moon);

        // Elongation of the moon from the sun along the ecliptic: 0 at new moon, 180 at full.
        double elongation = moonL - sunL;
        state.moonPhase = (1 - Math.cos(elongation)) / 2;
        state.isMoonGrowing = Math.sin(elongation) > 0;
    }
}
