package yo.lib.stage.landscape.photo;

public class PhotoLandscape {
}
