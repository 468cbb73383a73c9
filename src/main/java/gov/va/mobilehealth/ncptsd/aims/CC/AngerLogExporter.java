/*
 * Exports every stored anger log as one CSV file under the app's external files directory and
 * returns the file's path. exportCsv reads the logs from AnswerStore and writes the header row
 * first, then one row per log built by buildRow, all in a single CSVWriter call. buildRow sorts
 * each log's warning signs into four groups by their size value. It sorts the log's coping tools
 * into favorite, reviewed and other groups by matching names against PlanCatalog's tool records.
 * The two fill helpers then join each group into one cell.
 */
package gov.va.mobilehealth.ncptsd.aims.CC;

import android.app.Activity;

import app.model.AngerLog;
import app.model.Record;
import app.model.Track;

import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AngerLogExporter {

    /**
     * Joins the items with " | " into output[index], so [a, b, c] becomes "a | b | c". An empty
     * list leaves the slot untouched, and in a fresh row it stays null.
     */
    private static void fillJoined(String[] output, ArrayList<String> items, int index) {
        if (items.isEmpty()) {
            return;
        }
        StringBuilder joinedBuilder = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            joinedBuilder.append(items.get(i));
            if (i + 1 < items.size()) {
                joinedBuilder.append(" | ");
            }
        }
        String joined = joinedBuilder.toString();
        output[index] = joined;
    }

    /**
     * Joins the same way as fillJoined, but over each track's title.
     */
    private static void fillJoinedNames(String[] output, ArrayList<Track> tracks, int index) {
        if (tracks.isEmpty()) {
            return;
        }
        StringBuilder joinedBuilder = new StringBuilder();
        for (int i = 0; i < tracks.size(); i++) {
            joinedBuilder.append(tracks.get(i).getTitle());
            if (i + 1 < tracks.size()) {
                joinedBuilder.append(" | ");
            }
        }
        output[index] = joinedBuilder.toString();
    }

    /**
     * The row has one slot per column of Constants.CSV_HEADER. Column groups with no items stay
     * null.
     */
    private static String[] buildRow(Activity activity, AngerLog angerLog) {
        String[] rowValues = new String[Constants.CSV_HEADER.length];
        rowValues[0] = AppUtils.formatShortDate(angerLog.getId());
        rowValues[1] = angerLog.getTitle();
        // Columns 0 to 2 hold the formatted date of the log's id, its title and the anger level
        // before; column 10 holds the level after.
        rowValues[2] = Integer.toString(angerLog.getAngerLevel());

        ArrayList<Track> thoughts = new ArrayList<>();
        ArrayList<Track> behaviors = new ArrayList<>();
        ArrayList<Track> emotions = new ArrayList<>();
        ArrayList<Track> sensations = new ArrayList<>();

        for (int i = 0; i < angerLog.getWarningSigns().size(); i++) {
            Track track = angerLog.getWarningSigns().get(i);
            // Groups by getSize(): 4 goes to sensations, 3 to emotions, 1 to thoughts and 2 to
            // behaviors. A track with any other value appears in no column.
            switch (track.getSize()) {
                case 4:
                    sensations.add(track);
                    break;
                case 3:
                    emotions.add(track);
                    break;
                case 1:
                    thoughts.add(track);
                    break;
                case 2:
                    behaviors.add(track);
                    break;
            }
        }

        // The indices here correspond to the columns of Constants.CSV_HEADER.
        fillJoinedNames(rowValues, sensations, 3);
        fillJoinedNames(rowValues, emotions, 4);
        fillJoinedNames(rowValues, thoughts, 5);
        fillJoinedNames(rowValues, behaviors, 6);

        ArrayList<String> favoriteTools = new ArrayList<String>();
        ArrayList<String> toolsReviewed = new ArrayList<String>();
        ArrayList<String> otherTools = new ArrayList<String>();

        // Both tool lists are loaded again for every row, that is, once per exported log.
        ArrayList<Record> favoriteToolRecords = PlanCatalog.getFavoriteTools(activity, activity.getApplication());
        ArrayList<Record> nonFavoriteToolRecords = PlanCatalog.getNonFavoriteTools(activity, activity.getApplication());

        // A name found among both favorite and other tools is written to both column 7 and column 8.
        // Column 9 only gets names found in neither list. Duplicate names are kept.
        for (int i = 0; i < angerLog.getCopingTools().size(); i++) {
            String toolName = angerLog.getCopingTools().get(i);
            boolean found = false;
            // Each list is searched only until its first match, so a coping tool adds its name at
            // most once per list.
            for (int j = 0; j < favoriteToolRecords.size(); j++) {
                if (favoriteToolRecords.get(j).getName().equals(toolName)) {
                    favoriteTools.add(toolName);
                    found = true;
                    break;
                }
            }
            for (int j = 0; j < nonFavoriteToolRecords.size(); j++) {
                if (nonFavoriteToolRecords.get(j).getName().equals(toolName)) {
                    toolsReviewed.add(toolName);
                    found = true;
                    break;
                }
            }
            if (!found) {
                otherTools.add(toolName);
            }
        }

        // The indices here correspond to the columns of Constants.CSV_HEADER.
        fillJoined(rowValues, favoriteTools, 7);
        fillJoined(rowValues, toolsReviewed, 8);
        fillJoined(rowValues, otherTools, 9);

        rowValues[10] = Integer.toString(angerLog.getAngerLevelAfter());
        return rowValues;
    }

    public String exportCsv(Activity activity) {
        try {
            // mkdirs also creates missing parent folders. Its result is not checked, so a failure
            // surfaces as an IOException when the FileWriter is opened.
            File angerLogDir = new File(activity.getExternalFilesDir(null) + File.separator + Constants.EXPORT_DIR);
            if (!angerLogDir.exists()) {
                angerLogDir.mkdirs();
            }
            AnswerStore answerStore = new AnswerStore(activity);
            // The name carries today's date, so a second export on the same day replaces the same
            // file.
            String angerLogTitle = "AngerLog" + AppUtils.getTodayDate() + ".csv";
            String csvAngerLog = angerLogDir.toString() + File.separator + angerLogTitle;

            ArrayList<AngerLog> angerLogs = answerStore.getAngerLogs();

            CSVWriter csvWriter = new CSVWriter(new FileWriter(csvAngerLog));

            List<String[]> csvData = new ArrayList<>();
            csvData.add(Constants.CSV_HEADER);

            for (int i = 0; i < angerLogs.size(); i++) {
                csvData.add(buildRow(activity, angerLogs.get(i)));
            }

            // The header and all rows are collected first and written in one call.
            csvWriter.writeAll(csvData);
            csvWriter.close();

            return csvAngerLog;
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
