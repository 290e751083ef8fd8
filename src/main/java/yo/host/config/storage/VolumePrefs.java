package yo.host.config.storage;

import rs.lib.json.JsonUtil;

import yo.host.storage.Options;

/**
 * App sound volume, 0..1, kept as "volume" under "sound" in the Options JSON.
 */
public class VolumePrefs {

	public static float getVolume() {
		return JsonUtil.getFloat(JsonUtil.getJsonObject(Options.getInstance().getJson(), "sound", false), "volume", 1f);
	}
}
