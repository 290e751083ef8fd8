package rs.lib.graphics;

import rs.lib.display.MovieClip;

/**
 * A set of named clips made from one atlas, e.g. the tracks of an animal.
 */
public class Source {

    public interface ReadyListener {
        void onReady(Source source);
    }

    private MovieClip[] myClips;

    public Source(MovieClip[] clips) {
        myClips = clips;
    }

    public MovieClip[] getClips() {
        return myClips;
    }

    /**
     * Returns null when there is no clip of that name.
     */
    public MovieClip getClip(String name) {
        for (MovieClip clip : myClips) {
            if (name.equals(clip.name)) return clip;
        }
        return null;
    }

    public void dispose() {
        for (MovieClip clip : myClips) {
            clip.dispose();
        }
        myClips = new MovieClip[0];
    }
}
