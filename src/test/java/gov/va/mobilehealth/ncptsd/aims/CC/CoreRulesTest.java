/*
 * Checks the rules of the data layer against the real App object and a fresh AnswerStore, with
 * preferences cleared before each test. Custom tools, triggers and warning signs get app ids of
 * row id plus Constants.ID_OFFSET, while thought stoppings keep their raw row ids. Memberships and
 * custom names are keyed by app id, and a custom name counts only while the item is the user's
 * own. App keeps the favourites in memory and persists them in the "favtools" preference. The JSON
 * loaders read the bundled assets and return null for a missing file. Two tests reach App's
 * start-up and PlanCatalog's static helpers.
 */
package gov.va.mobilehealth.ncptsd.aims.CC;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import analytics.Analytics;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;
import app.model.AngerLog;
import app.model.Group;
import app.model.Message;
import app.model.Note;
import app.model.Record;
import app.model.Sender;
import app.model.Setting;
import app.model.Task;
import app.model.Tier;
import app.model.Track;
import gov.va.mobilehealth.ncptsd.aims.Activities.Act_splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules of the core classes: AnswerStore's tables and queries, App's favourites, the JSON loaders. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    private App app;
    private AnswerStore store;

    @Before
    public void setUp() {
        // The cast requires the test application to be App.
        app = (App) RuntimeEnvironment.getApplication();
        // Without this, favourites persisted by an earlier run would load instead of the defaults.
        AppUtils.getPreferences(app).edit().clear().commit();
        store = new AnswerStore(app);
    }

    @Test
    public void customToolsTakeAppIdsAboveTheOffsetAndKeepTheirIconAndContent() {
        store.addCustomTool(new Note(2, "My walk", new Tier("clipart_3", 1), "content://media/1"));
        store.addCustomTool(new Note(0, "Notes", new Tier("A", 2), null));
        ArrayList<Note> tools = store.getCustomTools();
        assertEquals(2, tools.size());
        Note walk = tools.get(0);
        // The first row gets row id 1, so its app id is 1 + ID_OFFSET. A Note's type comes back as
        // getOrder, its name as getText, its Tier as getAttachment and its content as getTitle.
        assertEquals(1 + Constants.ID_OFFSET, walk.getPriority());
        assertEquals(2, walk.getOrder());
        assertEquals("My walk", walk.getText());
        assertEquals("clipart_3", walk.getAttachment().getName());
        assertEquals(1, walk.getAttachment().getLevel());
        assertEquals("content://media/1", walk.getTitle());
        // Null content is stored and returned as null, not as an empty string.
        assertNull(tools.get(1).getTitle());

        assertEquals("Notes", store.getCustomTool(2 + Constants.ID_OFFSET).getText());
        // Lookups take only app ids; raw row id 2 finds nothing.
        assertNull("the raw row id is not an app id", store.getCustomTool(2));
        store.deleteCustomTool(1 + Constants.ID_OFFSET);
        assertEquals(1, store.getCustomTools().size());
        store.addThoughtStopping("Stop");
        store.clearCustomTools();
        assertTrue(store.getCustomTools().isEmpty());
        // clearCustomTools also empties the thought-stopping table.
        assertTrue("thought stopping goes with them", store.getThoughtStoppings().isEmpty());
    }

    @Test
    public void triggersAndWarningSignsCarryCustomNamesAndMembershipsByAppId() {
        store.addTrigger(new Task("Noise"));
        Task noise = store.getLastTrigger();
        int id = 1 + Constants.ID_OFFSET;
        assertEquals(id, noise.getPriority());
        assertEquals("Noise", noise.getName());
        // A new trigger is neither visible nor enabled until it is marked as used or as the user's
        // own.
        assertFalse(noise.isVisible());
        assertFalse(noise.isEnabled());

        store.addMyTrigger(id);
        store.addUsedTrigger(id);
        store.saveTriggerCustomName(id, "Loud noise");
        // A second name for the same id replaces the first rather than adding one.
        store.saveTriggerCustomName(id, "Very loud noise");
        Task named = store.getTriggerByText("Noise");
        assertEquals("Very loud noise", named.getName());
        // Being the user's own trigger makes it enabled, and being used makes it visible; the
        // loader test below shows each flag apart.
        assertTrue(named.isVisible());
        assertTrue(named.isEnabled());
        // The text lookup matches only the stored name, never a custom one.
        assertNull("found by the stored text only", store.getTriggerByText("Very loud noise"));

        store.deleteMyTrigger(id);
        // Removing the membership also drops the custom name.
        assertEquals("the custom name goes with the membership", "Noise", store.getTriggers().get(0).getName());
        store.deleteTrigger(id);
        assertTrue(store.getTriggers().isEmpty());
        assertNull(store.getLastTrigger());

        store.addWarningSign(new Track("Clenched fists", 3));
        store.saveWarningSignCustomName(id, "Fists");
        Track sign = store.getLastWarningSign();
        // Warning signs have their own table, so the first sign also gets 1 + ID_OFFSET even
        // though a trigger used that id.
        assertEquals(id, sign.getId());
        assertEquals("Fists", sign.getTitle());
        assertEquals(3, sign.getSize());
    }

    @Test
    public void angerLogsInsertUpdateAndSortByDateAndMeter() {
        ArrayList<Track> signs = new ArrayList<>(Arrays.asList(new Track(4, "Raising my voice", 2)));
        store.saveAngerLog(new AngerLog(3000L, "Traffic", 7, signs, new ArrayList<>(Arrays.asList("Time Out")), 3));
        store.saveAngerLog(new AngerLog(1000L, "Traffic", 9, new ArrayList<Track>(), new ArrayList<String>(), 5));
        store.saveAngerLog(new AngerLog(2000L, "Noise", 4, new ArrayList<Track>(), new ArrayList<String>(), 2));

        ArrayList<AngerLog> logs = store.getAngerLogs();
        assertEquals(3, logs.size());
        AngerLog first = logs.get(0);
        // The log saved first gets row id 1; getId holds the date passed in, here 3000.
        assertEquals(1, first.getRowId());
        assertEquals(3000L, first.getId());
        assertEquals("Traffic", first.getTitle());
        assertEquals(7, first.getAngerLevel());
        assertEquals("Raising my voice", first.getWarningSigns().get(0).getTitle());
        assertEquals(2, first.getWarningSigns().get(0).getSize());
        assertEquals(Arrays.asList("Time Out"), first.getCopingTools());
        // The last constructor argument is the anger level after coping.
        assertEquals(3, first.getAngerLevelAfter());

        first.setAngerLevel(8);
        store.saveAngerLog(first);
        // Saving a log that already has a row id updates that row, so the count stays at 3.
        assertEquals("an entry with its row id is updated", 3, store.getAngerLogs().size());
        assertEquals(8, store.getAngerLogs().get(0).getAngerLevel());

        assertEquals(Arrays.asList(1000L, 2000L, 3000L), dates(store.queryAngerLogsByDate()));
        assertEquals(Arrays.asList(3000L, 1000L), dates(store.queryAngerLogByTriggerOrderByDate("Traffic", "DESC")));
        // Example: the Traffic logs have meters 8 (after the update) and 9, so ascending by meter
        // gives 3000 then 1000.
        assertEquals(Arrays.asList(3000L, 1000L), dates(store.queryAngerLogByTriggerOrderByMeter("Traffic", "ASC")));
        store.clearAngerLog();
        assertTrue(store.getAngerLogs().isEmpty());
    }

    @Test
    public void readMarksContactsAndThoughtsAndAnUpgradeThatRebuildsEveryTable() {
        store.addRead(101L);
        assertTrue(store.hasRead(101L));
        store.deleteRead(101L);
        assertFalse(store.hasRead(101L));

        store.addContact(new Sender("42", "Sam"));
        // A second contact with the same id "42" is ignored, and the first name is kept.
        store.addContact(new Sender("42", "Sam again"));
        assertEquals(1, store.getContacts().size());
        // The stored name comes back through getAddress.
        assertEquals("Sam", store.getContacts().get(0).getAddress());
        store.deleteContact("42");
        assertTrue(store.getContacts().isEmpty());

        store.addThoughtStopping("Stop");
        Message thought = store.getThoughtStoppings().get(0);
        assertEquals("raw row id, no offset", 1, thought.getCount());
        // The raw row id from getCount is what deletion takes; no offset is applied.
        store.deleteThoughtStopping(thought.getCount());
        assertTrue(store.getThoughtStoppings().isEmpty());

        store.addMyTrigger(5);
        // Custom names can be saved for id 5 even though no trigger row has that id.
        store.saveTriggerCustomName(5, "Mine");
        store.saveWarningSignCustomName(5, "Mine");
        SQLiteDatabase db = store.getWritableDatabase();
        // Upgrading from version 1 to 2 rebuilds the tables, so memberships and custom names are
        // gone afterwards.
        store.onUpgrade(db, 1, 2);
        assertFalse(store.hasMyTrigger(5));
        assertFalse(store.hasTriggerCustomName(5));
        assertFalse(store.hasWarningSignCustomName(5));
    }

    @Test
    public void favouritesLoadReplaceAndSplitTheToolsInTwo() {
        // Setting up the splash loads the tool lists that App's favourite methods read.
        Activity splash = Robolectric.buildActivity(Act_splash.class).setup().get();
        assertEquals(Arrays.asList(24, 25, 26, 27), ids(app.getFavoriteTools(splash)));
        List<Record> others = app.getNonFavoriteTools(splash);
        assertEquals(23, others.size());
        Set<Integer> all = new HashSet<>(ids(app.getFavoriteTools(splash)));
        all.addAll(ids(others));
        // 4 favourites and 23 others make 27 distinct ids, so no tool is in both lists.
        assertEquals(27, all.size());
        // Each adjacent pair must be in order ignoring case, which together proves the whole list
        // is sorted.
        for (int i = 1; i < others.size(); i++) {
            assertTrue(others.get(i - 1).getName() + " before " + others.get(i).getName(),
                    others.get(i - 1).getName().compareToIgnoreCase(others.get(i).getName()) <= 0);
        }
        assertTrue(app.isFavorite(24));
        assertFalse(app.isFavorite(1));

        // A custom tool is an "other" tool, sorted by name ignoring case, until it replaces a favourite.
        store.addCustomTool(new Note(0, "a walk", new Tier("A", 2), "Walk"));
        int custom = 1 + Constants.ID_OFFSET;
        assertEquals(custom, app.getNonFavoriteTools(splash).get(0).getId());
        // Clearing the recorded events makes index 0 the first replacement below.
        Analytics.clearRecordedEvents();
        app.replaceFavorite(splash, "Time Out", 26, custom, "a walk");
        app.replaceFavorite(splash, "Deep Breathing", 24, 1, "Ocean Waves");
        // Each new id takes the slot of the id it replaces: [24,25,26,27] becomes
        // [24,25,custom,27] and then [1,25,custom,27].
        assertEquals("[1,25," + custom + ",27]", AppUtils.getPreferences(app).getString("favtools", null));
        assertEquals("built-in tools in topic order, then custom ones",
                Arrays.asList(1, 25, 27, custom), ids(app.getFavoriteTools(splash)));
        assertTrue(ids(app.getNonFavoriteTools(splash)).containsAll(Arrays.asList(24, 26)));
        assertEquals("replaced_favorite_tool", Analytics.getRecordedEvents().get(0).getName());
        // The event records the first replacement and carries the new tool's name under "New
        // Tool".
        assertEquals("a walk", Analytics.getRecordedEvents().get(0).getProperties().get("New Tool"));

        app.clearFavorites();
        // clearFavorites empties only the in-memory set; loadFavorites reads it back from
        // "favtools".
        assertFalse(app.isFavorite(1));
        app.loadFavorites(app);
        assertEquals(Arrays.asList(1, 25, 27, custom), ids(app.getFavoriteTools(splash)));
        app.replaceFavorite(splash, "None", 99, 2, "Rain");
        assertEquals("an absent id changes nothing", "[1,25," + custom + ",27]",
                AppUtils.getPreferences(app).getString("favtools", null));
    }

    @Test
    public void focusViewDelayedMovesTheFocusOnTheUiThread() throws InterruptedException {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(screen);
        EditText first = new EditText(screen), second = new EditText(screen);
        layout.addView(first);
        layout.addView(second);
        screen.setContentView(layout);
        first.requestFocus();
        // A one-slot array lets the listener lambda record the thread that ran it.
        Thread[] focusedOn = new Thread[1];
        second.setOnFocusChangeListener((v, hasFocus) -> focusedOn[0] = Thread.currentThread());
        PlanCatalog.focusViewDelayed(second);
        // The real-time sleep gives work off the main thread time to post to the looper; the
        // paused looper then runs what falls due within 450 ms.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idleFor(450, TimeUnit.MILLISECONDS);
        assertTrue(second.isFocused());
        // The focus change has to run on the main looper's thread.
        assertEquals(Looper.getMainLooper().getThread(), focusedOn[0]);
    }

    @Test
    public void aRotatedCopyIsNullWhenThePictureIsMissingOrTheCopyCannotBeWritten() throws IOException {
        assertNull(PlanCatalog.loadRotatedImagePath(app, Uri.parse("file://localhost/missing.jpg")));
        File picture = new File(app.getFilesDir(), "picture.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A real 4x4 JPEG, so the picture can be decoded.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // A plain file named AIMS_Tmp takes the place of the copies' folder, so the copy cannot be
        // saved and the result is null.
        assertTrue("a file where the copies' folder goes", new File(pictures, "AIMS_Tmp").createNewFile());
        assertNull(PlanCatalog.loadRotatedImagePath(app, Uri.parse("file://localhost" + picture.getPath())));
    }

    @Test
    public void loadersParseTopicsTriggersWarningSignsListsAndArticles() {
        // The activity is only built, never set up; the loader needs nothing from it but a
        // context.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        ArrayList<Record> topics = ContentJsonLoader.loadTopics(activity);
        assertEquals(27, topics.size());
        Record first = topics.get(0);
        assertEquals(1, first.getId());
        assertEquals("Ocean Waves", first.getName());
        assertEquals("Ocean Waves", first.getKind());
        assertEquals("tool_icon_1", first.getTier().getName());
        assertEquals(0, first.getTier().getLevel());
        // For the first topic, kind repeats the name and the note holds the audio file name.
        assertEquals("ambient_1.wav", first.getNote());

        // A custom name counts only for the user's own trigger or warning sign.
        store.addMyTrigger(1);
        store.saveTriggerCustomName(1, "Being judged");
        // Trigger 2 is not the user's own, so its custom name is ignored and only its used flag
        // shows.
        store.saveTriggerCustomName(2, "Not mine");
        store.addUsedTrigger(2);
        ArrayList<Task> triggers = ContentJsonLoader.loadDefaultTriggers(app, store);
        assertEquals("Being judged", triggers.get(0).getName());
        assertTrue(triggers.get(0).isEnabled());
        assertFalse(triggers.get(0).isVisible());
        assertEquals("Being ignored", triggers.get(1).getName());
        assertFalse(triggers.get(1).isEnabled());
        assertTrue(triggers.get(1).isVisible());

        store.addMyWarningSign(1);
        store.saveWarningSignCustomName(1, "They are against me");
        ArrayList<Track> signs = ContentJsonLoader.loadDefaultWarningSigns(app, store);
        assertEquals("They are against me", signs.get(0).getTitle());
        assertEquals(1, signs.get(0).getSize());
        // Sizes come from the asset: the first sign has 1 and the fourth has 2.
        assertEquals(2, signs.get(3).getSize());

        ArrayList<Setting> quiz = ContentJsonLoader.loadStringItems(app, Constants.ANGER_QUIZ_FILE);
        assertEquals("I get angry often.", quiz.get(0).getName());
        // Loaded items start disabled, and a missing file gives null rather than an empty list.
        assertFalse(quiz.get(0).isEnabled());
        assertNull(ContentJsonLoader.loadStringItems(app, "data/none.json"));

        Group article = ContentJsonLoader.loadArticle(app, Constants.FILE_ABOUT_ANGER);
        assertEquals(101L, article.getItems().get(0).getId());
        assertEquals("What is anger?", article.getItems().get(0).getName());
        // An item's description keeps raw JSON text, starting with "[{".
        assertTrue(article.getItems().get(0).getDescription().startsWith("[{"));
        assertNull(ContentJsonLoader.loadArticle(app, "none.json"));
    }

    @Test
    public void appStartsWhenItsBackgroundSetUpRunsBeforeScheduleReturns() {
        // A second App, attached to the running one as its base, so onCreate can run again in
        // isolation.
        App fresh = new App();
        fresh.attachBaseContext(app);
        // The trampoline scheduler runs the background set-up inside onCreate before the
        // scheduling call returns, which is the order this test checks.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        try {
            fresh.onCreate();
        } finally {
            // The reset in finally restores the normal schedulers for later tests even if onCreate
            // throws.
            RxJavaPlugins.reset();
        }
        assertNotNull(fresh.getPdfWriter());
    }

    private static List<Integer> ids(List<Record> tools) {
        List<Integer> ids = new ArrayList<>();
        for (Record tool : tools) {
            ids.add(tool.getId());
        }
        return ids;
    }

    private static List<Long> dates(List<AngerLog> logs) {
        List<Long> dates = new ArrayList<>();
        for (AngerLog log : logs) {
            // An anger log's id is its date, as the earlier test shows with 3000.
            dates.add(log.getId());
        }
        return dates;
    }
}
