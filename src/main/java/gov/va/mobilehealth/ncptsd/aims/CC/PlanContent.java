/*
 * Holds the plain text of an anger control plan: goal names, trigger names, warning sign titles,
 * tool names and notes. One constructor takes the parts ready-made, and the other gathers them
 * from stored answers, bundled defaults and preferences. Both turn model objects into strings
 * through extractAll, which drops null lists, null items and null names. As a result each of the
 * four lists is non-null but may be empty.
 */
package gov.va.mobilehealth.ncptsd.aims.CC;

import app.model.Contact;
import app.model.Record;
import app.model.Task;
import app.model.Track;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlanContent {

    private ArrayList<String> goals;
    private ArrayList<String> triggers;
    private ArrayList<String> warningSigns;
    private ArrayList<String> tools;
    private String notes;

    public PlanContent(Contact goal1, Contact goal2, Contact goal3, ArrayList<Task> triggers, ArrayList<Track> warningSigns, ArrayList<Record> tools, String notes) {
        // Null goal contacts are skipped, so there may be fewer than three goals.
        this.goals = extractAll(Arrays.asList(goal1, goal2, goal3), Contact::getName);
        this.triggers = extractAll(triggers, Task::getName);
        this.warningSigns = extractAll(warningSigns, Track::getTitle);
        this.tools = extractAll(tools, Record::getName);
        this.notes = notes;
    }

    private interface Extractor<T> { String get(T t); }

    /**
     * Calls the extractor twice per item, once for the null check and once for the value. A null
     * list gives an empty result.
     */
    private <T> ArrayList<String> extractAll(List<T> objects, Extractor<T> extractor) {
        ArrayList<String> result = new ArrayList<>();
        if (objects != null) {
            for (T object : objects) {
                if (object != null && extractor.get(object) != null) {
                    result.add(extractor.get(object));
                }
            }
        }
        return result;
    }

    public ArrayList<String> getGoals() { return goals; }
    public String getNotes() { return notes; }
    public ArrayList<String> getTools() { return tools; }
    public ArrayList<String> getTriggers() { return triggers; }
    public ArrayList<String> getWarningSigns() { return warningSigns; }

    public PlanContent(App app) {
        AnswerStore answerStore = new AnswerStore(app);

        Contact goal1 = PlanCatalog.loadGoal(app, 1);
        Contact goal2 = PlanCatalog.loadGoal(app, 2);
        Contact goal3 = PlanCatalog.loadGoal(app, 3);
        this.goals = extractAll(Arrays.asList(goal1, goal2, goal3), Contact::getName);

        ArrayList<Task> defaultTriggers = new ArrayList<>();
        // Only enabled triggers are kept: default ones first, then the user's own, each in loaded
        // order.
        ArrayList<Task> defaultQuestions = ContentJsonLoader.loadDefaultTriggers(app, answerStore);
        for (int i = 0; i < defaultQuestions.size(); i++) {
            if (defaultQuestions.get(i).isEnabled()) {
                defaultTriggers.add(defaultQuestions.get(i));
            }
        }
        ArrayList<Task> userTriggers = answerStore.getTriggers();
        for (int i = 0; i < userTriggers.size(); i++) {
            if (userTriggers.get(i).isEnabled()) {
                defaultTriggers.add(userTriggers.get(i));
            }
        }
        this.triggers = extractAll(defaultTriggers, Task::getName);

        ArrayList<Track> warningSigns = new ArrayList<>();
        ArrayList<Track> defaultWarningSigns = ContentJsonLoader.loadDefaultWarningSigns(app, answerStore);
        // The user's warning signs are appended to the loaded defaults. Any sign, default or user,
        // is kept only when hasMyWarningSign reports its id.
        defaultWarningSigns.addAll(answerStore.getWarningSigns());
        for (int i = 0; i < defaultWarningSigns.size(); i++) {
            if (answerStore.hasMyWarningSign(defaultWarningSigns.get(i).getId())) {
                warningSigns.add(defaultWarningSigns.get(i));
            }
        }
        this.warningSigns = extractAll(warningSigns, Track::getTitle);

        // Tools are the favorite tools only. Notes fall back to an empty string, which the PDF
        // writer treats as having no notes section.
        this.tools = extractAll(app.getFavoriteTools(app), Record::getName);
        this.notes = AppUtils.getPreferences(app).getString("acp_notes", "");
    }
}
