package yo.lib.stage.model;

public interface ILandscapeModel {
}
