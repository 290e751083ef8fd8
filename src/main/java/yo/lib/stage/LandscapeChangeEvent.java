package yo.lib.stage;

public class LandscapeChangeEvent {
}
