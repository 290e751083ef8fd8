package yo.app.activity;

/**
 * A landscape the app can offer by id, with its size in kilobytes and its preview picture.
 */
public class LandscapePreset {
	public final String id;
	public final int sizeKb;
	public final int previewResId;

	public LandscapePreset(String id, int sizeKb, int previewResId) {
		this.id = id;
		this.sizeKb = sizeKb;
		this.previewResId = previewResId;
	}
}
