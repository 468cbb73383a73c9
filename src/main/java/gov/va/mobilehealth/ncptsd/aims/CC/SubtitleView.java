/*
 * Parses SubRip cue blocks into parallel lists of start and end milliseconds and texts, then polls
 * the MediaPlayer's position on the view's message queue to pick the caption. setPlayer,
 * setSubtitleSource and setUserVisible each call run at once, so a change shows without waiting
 * for the next tick. Attaching the view starts the polling loop and detaching stops it.
 */
package gov.va.mobilehealth.ncptsd.aims.CC;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows the captions of a SubRip (.srt) raw resource in step with a MediaPlayer: while the view
 * is attached it reads the player's position a few times a second and shows the cue it falls in.
 * The captions show only while the user has turned them on.
 */
public class SubtitleView extends AppCompatTextView implements Runnable {

    private static final long UPDATE_INTERVAL_MS = 200;
    /**
     * Groups 1 to 4 hold the start hours, minutes, seconds and milliseconds, and groups 5 to 8
     * hold the end; a comma or a dot may come before the milliseconds, and spaces around the arrow
     * are optional.
     */
    private static final Pattern TIMES = Pattern.compile(
            "(\\d+):(\\d+):(\\d+)[,.](\\d+)\\s*-->\\s*(\\d+):(\\d+):(\\d+)[,.](\\d+)");

    /**
     * Entry i of cueTimes belongs to entry i of cueTexts; addCue is the only place that adds to
     * them, and it always adds in pairs.
     */
    private final ArrayList<long[]> cueTimes = new ArrayList<>();
    private final ArrayList<String> cueTexts = new ArrayList<>();
    private MediaPlayer player;
    private boolean userVisible;

    public SubtitleView(Context context) {
        super(context);
    }

    public SubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayer(MediaPlayer player) {
        this.player = player;
        run();
    }

    /**
     * Loads the cues of a raw resource; only "application/x-subrip" is read, other types clear them.
     */
    public void setSubtitleSource(int rawResId, String mimeType) {
        cueTimes.clear();
        cueTexts.clear();
        if (!"application/x-subrip".equals(mimeType)) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                getResources().openRawResource(rawResId), "UTF-8"))) {
            long[] times = null;
            StringBuilder text = new StringBuilder();
            String line;
            // A timing line opens a cue and drops any text gathered so far, and a blank line
            // closes it. Any other line counts as text only while a cue is open, so the numeric
            // counter line before each timing line is skipped.
            while ((line = reader.readLine()) != null) {
                Matcher m = TIMES.matcher(line);
                if (m.find()) {
                    times = new long[]{millis(m, 1), millis(m, 5)};
                    text.setLength(0);
                } else if (line.trim().isEmpty()) {
                    addCue(times, text);
                    times = null;
                } else if (times != null) {
                    text.append(text.length() > 0 ? "\n" : "").append(line.trim());
                }
            }
            // Closes the last cue when the file does not end with a blank line.
            addCue(times, text);
        } catch (IOException e) {
            // A read failure keeps the cues parsed before it.
            e.printStackTrace();
        }
        run();
    }

    public void setUserVisible(boolean visible) {
        userVisible = visible;
        // INVISIBLE rather than GONE keeps the view's space in the layout.
        setVisibility(visible ? VISIBLE : INVISIBLE);
        run();
    }

    public boolean isUserVisible() {
        return userVisible;
    }

    /**
     * Shows the cue at the player's position, then runs again while the view is attached.
     */
    @Override
    public void run() {
        // Removing any pending run first keeps a single polling loop, even though several methods
        // call run directly.
        removeCallbacks(this);
        String caption = "";
        if (player != null) {
            long position;
            try {
                position = player.getCurrentPosition();
            } catch (IllegalStateException e) {
                // A player that is not in a playable state gives -1, which lies before every cue,
                // so the caption clears.
                position = -1;
            }
            for (int i = 0; i < cueTimes.size(); i++) {
                // The bounds are inclusive, and the first matching cue wins when cues overlap.
                if (position >= cueTimes.get(i)[0] && position <= cueTimes.get(i)[1]) {
                    caption = cueTexts.get(i);
                    break;
                }
            }
        }
        // Skips setText when the caption is unchanged, which it is on most ticks.
        if (!caption.contentEquals(getText())) {
            setText(caption);
        }
        if (isAttachedToWindow()) {
            postDelayed(this, UPDATE_INTERVAL_MS);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        run();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(this);
        super.onDetachedFromWindow();
    }

    private void addCue(long[] times, StringBuilder text) {
        if (times != null && text.length() > 0) {
            cueTimes.add(times);
            cueTexts.add(text.toString());
        }
    }

    private static long millis(Matcher m, int group) {
        // Example: 00:01:02,500 gives ((0*60+1)*60+2)*1000+500 = 62500.
        return ((Long.parseLong(m.group(group)) * 60 + Long.parseLong(m.group(group + 1))) * 60
                + Long.parseLong(m.group(group + 2))) * 1000 + Long.parseLong(m.group(group + 3));
    }
}
