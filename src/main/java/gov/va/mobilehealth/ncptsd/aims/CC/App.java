/*
 * Holds process-wide state: the tool list loaded from content JSON, the user's favorite tool ids,
 * a PDF writer built off the main thread, and the foreground and session timestamps that analytics
 * reads. Favorites are stored in the preference "favtools" as a JSON array of ints, read by
 * loadFavorites (which falls back to a default set) and written back by replaceFavorite. The
 * favorite and non-favorite queries merge the loaded tools with custom tools from AnswerStore,
 * matching each custom tool's priority against the favorite ids. Both queries read favoriteIds
 * directly, so loadFavorites must run before them.
 */
package gov.va.mobilehealth.ncptsd.aims.CC;

import analytics.Analytics;
import analytics.NetworkUtils;
import app.model.Note;
import app.model.Record;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.ProcessLifecycleOwner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

public class App extends androidx.multidex.MultiDexApplication {

    /**
     * Favorite tool ids in saved order. Null until loadFavorites runs and again after
     * clearFavorites. Ids are compared both with Record ids and with custom tool priorities.
     */
    private ArrayList<Integer> favoriteIds;
    private ArrayList<Record> tools;
    /**
     * Used when no "favtools" preference exists, and parsed exactly like a saved value.
     */
    private String defaultFavoriteIds = "[24,25,26,27]";
    /**
     * Created by the background setup task, so getPdfWriter returns null until that task has run.
     */
    private PlanPdfWriter pdfWriter;

    /**
     * Long value to keep track of how long the app is in the foreground
     */
    private long foregroundTime = -1;

    /**
     * A name to identify the current screen
     */
    private String currentScreen;
    /**
     * Handle to the scheduled setup task; the task disposes it when it finishes.
     */
    private io.reactivex.rxjava3.disposables.Disposable initializer;
    private long sessionStart;

    /**
     * Runs setUpDependencies on an RxJava io worker, which keeps PDF library setup off the main
     * thread during onCreate.
     */
    private void initDependencies(Context context) {

        initializer = io.reactivex.rxjava3.schedulers.Schedulers.io()
                .createWorker()
                .schedule(() -> setUpDependencies(context));
    }

    /**
     * Runs on the io worker. It initializes the PDF library's resource loader with the context
     * before creating the writer.
     */
    private void setUpDependencies(Context context) {
        com.tom_roush.pdfbox.android.PDFBoxResourceLoader.init(context);

        //initialize any global services
        pdfWriter = new PlanPdfWriter();

        if (initializer != null) initializer.dispose(); // the task may run before schedule() returns
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run here, before onCreate, so that classes in secondary dex files can be loaded.
        androidx.multidex.MultiDex.install(this);
    }

    public void clearFavorites(){
        // Afterwards isFavorite returns false for every id until loadFavorites runs again.
        favoriteIds = null;
    }

    public PlanPdfWriter getPdfWriter() {
        return pdfWriter;
    }

    /**
     * Picks a uniform index in [0, size). For example, with 30 tools nextInt(30) yields 0 to 29.
     */
    public Record getRandomTool(){
        Random rand = new Random();
        return tools.get(rand.nextInt(tools.size()));
    }

    public String getCurrentScreen(){
        return currentScreen;
    }

    /**
     * If the JSONArray constructor fails, favoriteIds keeps its previous value. If getInt fails
     * partway, for example on [24,"a"], favoriteIds holds only the ints read before the failure,
     * here [24].
     */
    public void loadFavorites(Context context){
        SharedPreferences sp = AppUtils.getPreferences(context);
        String favorites = sp.getString("favtools",null);
        if(favorites == null){
            //set default favorites
            favorites = defaultFavoriteIds;
        }
        try {
            JSONArray ar = new JSONArray(favorites);
            favoriteIds = new ArrayList<>();
            for(int i=0; i<ar.length();i++){
                favoriteIds.add(ar.getInt(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Results follow the order of tools, not favoriteIds, and favorited custom tools are appended
     * after them. Each custom tool is wrapped in a Record with its priority as id, its text passed
     * twice and its attachment.
     */
    public ArrayList<Record> getFavoriteTools(Context context) {
        ArrayList<Record> favorites = new ArrayList<>();
        // With no tools loaded, only custom tools can appear in the result.
        if(tools != null) {
            for (int i = 0; i < tools.size(); i++) {
                Record tool = tools.get(i);
                for (int j = 0; j < favoriteIds.size(); j++) {
                    if (tool.getId() == favoriteIds.get(j)) {
                        favorites.add(tool);
                        break;
                    }

                }
            }
        }
        //add any custom tools if necessary
        AnswerStore qdb = new AnswerStore(context);
        ArrayList<Note> customTools = qdb.getCustomTools();
        for(int i=0; i<customTools.size();i++){
            Note customTool = customTools.get(i);
            boolean isfav = false;
            for(int j=0; j<favoriteIds.size();j++){
                if(customTool.getPriority() == favoriteIds.get(j)){
                    isfav = true;
                    break;
                }
            }
            if(isfav){
                favorites.add(new Record(customTool.getPriority(),customTool.getText(),customTool.getText(),customTool.getAttachment(), null));
            }
        }

        return favorites;
    }

    public void setForegroundTime(long foregroundTime) { this.foregroundTime = foregroundTime; }

    public void setSessionStart(long sessionStart) { this.sessionStart = sessionStart; }

    public long getSessionStart() { return sessionStart; }

    public long getForegroundTime() { return foregroundTime; }

    /**
     * The inverse split of getFavoriteTools, with the result sorted by name ignoring case, so
     * "apple" comes before "Breathing". The favorites list is not sorted.
     */
    public ArrayList<Record> getNonFavoriteTools(Context context) {
        ArrayList<Record> nonFavorites = new ArrayList<>();
        if(tools != null) {
            for (int i = 0; i < tools.size(); i++) {
                Record tool = tools.get(i);
                boolean isFav = false;
                for (int j = 0; j < favoriteIds.size(); j++) {
                    if (tool.getId() == favoriteIds.get(j)) {
                        isFav = true;
                        break;
                    }

                }
                if(!isFav)
                    nonFavorites.add(tool);
            }
        }
        //add any custom tools if necessary
        AnswerStore qdb = new AnswerStore(context);
        ArrayList<Note> customTools = qdb.getCustomTools();
        for(int i=0; i<customTools.size();i++){
            Note customTool = customTools.get(i);
            boolean isfav = false;
            for(int j=0; j<favoriteIds.size();j++){
                if(customTool.getPriority() == favoriteIds.get(j)){
                    isfav = true;
                    break;
                }
            }
            if(!isfav){
                nonFavorites.add(new Record(customTool.getPriority(),customTool.getText(),customTool.getText(),customTool.getAttachment(), null));
            }
        }
        Collections.sort(nonFavorites, new Comparator<Record>() {
            @Override
            public int compare(Record rec1, Record rec2) {
                return rec1.getName().compareToIgnoreCase(rec2.getName());
            }
        });

        return nonFavorites;
    }

    /**
     * Replaces the whole tool list with the topics returned by ContentJsonLoader.
     */
    public void loadTools(Activity act){
        tools = ContentJsonLoader.loadTopics(act);
    }

    /**
     * Null-safe linear scan of the saved ids.
     */
    public boolean isFavorite(int toolId){
        if(favoriteIds != null) {
            for (int j = 0; j < favoriteIds.size(); j++) {
                if (favoriteIds.get(j) == toolId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only the first slot holding oldId is swapped, and it keeps its position. For example, with
     * [24,25,26,27], replacing 25 with 40 stores "[24,40,26,27]". If oldId is absent the list
     * stays unchanged but is still logged and saved. commit writes synchronously.
     */
    public void replaceFavorite(Context context, String oldTitle, int oldId, int newId, String newTitle){
        for(int i=0; i<favoriteIds.size();i++){
            if(favoriteIds.get(i)==oldId){
                favoriteIds.set(i,newId);
                break;
            }
        }
        JSONArray values = new JSONArray();
        for(int i=0; i<favoriteIds.size();i++)
            values.put(favoriteIds.get(i));

        String favoritesStr = values.toString();
        AnalyticsEvents.logFavoriteToolReplaced(context, oldTitle, newTitle);
        AppUtils.getPreferencesEditor(context).putString("favtools",favoritesStr).commit();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Setup is scheduled first and then runs alongside the rest of onCreate.
        initDependencies(getApplicationContext());

        // Collection is enabled only when NetworkUtils.isRestricted returns false for this
        // context.
        Analytics.initialize("YOUR_APP_ID", 6, !NetworkUtils.isRestricted(getApplicationContext()), "https://dashboard.example/", "collector.example", false, "", "");

        // Observing the process lifecycle makes session start and end fire when the whole app
        // enters or leaves the foreground, not once per activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleListener(getApplicationContext()));
    }
}
