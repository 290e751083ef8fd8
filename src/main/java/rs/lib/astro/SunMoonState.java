package rs.lib.astro;

/**
 * Sun and moon in the sky at one moment and place. moonPhase is the lit fraction of the moon's
 * disc, 0 at new moon and 1 at full moon; isMoonGrowing tells the waxing half from the waning one.
 */
public class SunMoonState {
    public PlanetPosition sun = new PlanetPosition();
    public PlanetPosition moon = new PlanetPosition();
    public double moonPhase;
    public boolean isMoonGrowing;
}
