package yo.lib.animals.horse;

/**
 * Animation tracks of the horse and cow atlases. Frame names are the track name, "_" and the
 * frame number in four digits (walk_0000, walk_0001, ...).
 */
public class Horse {

	public static class TrackInfo {
		public String name;
		public int nframes;

		public TrackInfo(String name, int nframes) {
			this.name = name;
			this.nframes = nframes;
		}
	}

	public static final TrackInfo[] HORSE_TRACKS_INFO = new TrackInfo[] {
		new TrackInfo("walk", 12),
		new TrackInfo("turn", 8),
		new TrackInfo("graze", 10)
	};

	public static final TrackInfo[] COW_TRACKS_INFO = new TrackInfo[] {
		new TrackInfo("walk", 12),
		new TrackInfo("turn", 8),
		new TrackInfo("graze", 10)
	};
}
