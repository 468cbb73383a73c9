package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

/**
 * One anger-log entry. Travels in extras under "anger_log".
 */
public class AngerLog implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Row _id. */
    private int revision;
    /** Date of the entry in milliseconds. */
    private long id;
    /** Trigger name. */
    private String title;
    /** Anger level. */
    private int trackCount;
    /** Warning signs. */
    private ArrayList<Track> tracks;
    /** Labels of the coping tools used. */
    private ArrayList<String> genres;
    /** Anger level after coping. */
    private int discCount;

    public AngerLog() {
    }

    public AngerLog(long id, String title, int trackCount, ArrayList<Track> tracks, ArrayList<String> genres, int discCount) {
        this.id = id;
        this.title = title;
        this.trackCount = trackCount;
        this.tracks = tracks;
        this.genres = genres;
        this.discCount = discCount;
    }

    /** Copy with its own lists, so edits to the copy leave the original as it was. */
    public AngerLog(AngerLog other) {
        this.revision = other.revision;
        this.id = other.id;
        this.title = other.title;
        this.trackCount = other.trackCount;
        this.tracks = other.tracks == null ? null : new ArrayList<>(other.tracks);
        this.genres = other.genres == null ? null : new ArrayList<>(other.genres);
        this.discCount = other.discCount;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getTrackCount() {
        return trackCount;
    }

    public void setTrackCount(int trackCount) {
        this.trackCount = trackCount;
    }

    public ArrayList<Track> getTracks() {
        return tracks;
    }

    public void setTracks(ArrayList<Track> tracks) {
        this.tracks = tracks;
    }

    public ArrayList<String> getGenres() {
        return genres;
    }

    public void setGenres(ArrayList<String> genres) {
        this.genres = genres;
    }

    public int getDiscCount() {
        return discCount;
    }

    public void setDiscCount(int discCount) {
        this.discCount = discCount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AngerLog)) {
            return false;
        }
        AngerLog other = (AngerLog) o;
        return revision == other.revision
                && id == other.id
                && trackCount == other.trackCount
                && discCount == other.discCount
                && Objects.equals(title, other.title)
                && Objects.equals(tracks, other.tracks)
                && Objects.equals(genres, other.genres);
    }

    @Override
    public int hashCode() {
        return Objects.hash(revision, id, title, trackCount, tracks, genres, discCount);
    }
}
