/*
 * Shows a quiz as a header row, one checkbox row per Setting, and a footer button. Position 0 is
 * the header, the last position is the footer, and those in between map to questions[position -
 * 1]. Tapping a row flips isEnabled on the Setting itself, updates the checkbox and the spoken
 * description, announces the new state and logs the answer. The toggled Settings are the shared
 * state left when the footer's button calls the activity's scoreQuiz.
 */
package app.support;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import analytics.Analytics2;

import app.model.Setting;

import gov.va.mobilehealth.ncptsd.aims.Activities.Act_anger_quiz;
import gov.va.mobilehealth.ncptsd.aims.R;

import java.util.ArrayList;

public class QuizAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<Setting> questions;
    private Act_anger_quiz activity;

    public QuizAdapter(Act_anger_quiz activity, ArrayList<Setting> questions) {
        this.activity = activity;
        this.questions = questions;
    }

    public static class QuizHeaderViewHolder extends RecyclerView.ViewHolder {
        protected TextView title;

        public QuizHeaderViewHolder(View v) {
            super(v);
            title = (TextView)v.findViewById(R.id.item_header_txt);
        }
    }

    public static class QuizItemViewHolder extends RecyclerView.ViewHolder {
        protected LinearLayout layout;
        protected TextView textView;
        protected AppCompatCheckBox checkBox;

        public QuizItemViewHolder(View v) {
            super(v);
            layout = (LinearLayout)v.findViewById(R.id.item_list_checked_layout);
            textView = (TextView)v.findViewById(R.id.item_list_checked_txt);
            checkBox = (AppCompatCheckBox)v.findViewById(R.id.item_list_checked_checkbox);
        }
    }

    public static class QuizFooterViewHolder extends RecyclerView.ViewHolder {
        protected Button button;

        public QuizFooterViewHolder(View v) {
            super(v);
            button = (Button)v.findViewById(R.id.item_footer_button);
        }
    }

    @Override
    public int getItemCount() {
        // Two extra rows, for the header and the footer; with no questions the list is the header
        // at 0 followed by the footer at 1.
        return  questions.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is tested first, and the footer is always the last position, so the two never
        // overlap.
        if(position == 0) {
            return 0;
        } else if(position == getItemCount() - 1) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof QuizHeaderViewHolder) {
            QuizHeaderViewHolder vh = (QuizHeaderViewHolder)holder;
            vh.title.setText(R.string.header_anger_quiz);
        } else if(holder instanceof QuizItemViewHolder) {
            // Shifted by one past the header.
            final Setting question = questions.get(position - 1);
            final QuizItemViewHolder vh = (QuizItemViewHolder)holder;
            vh.textView.setText(question.getName());
            // The checkbox and description are set from the model on every bind, because a
            // recycled holder may still show another question's state.
            if(question.isEnabled()) {
                vh.layout.setContentDescription(question.getName() + " " + activity.getString(R.string.checked) + " " + activity.getString(R.string.button));
                vh.checkBox.setChecked(true);
            } else {
                vh.layout.setContentDescription(question.getName() + " " + activity.getString(R.string.button));
                vh.checkBox.setChecked(false);
            }
            // A new listener replaces the old one on each bind, so it always acts on the question
            // currently shown.
            vh.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The model is flipped first and the checkbox then mirrors it, keeping the two
                    // in step.
                    question.setEnabled(!question.isEnabled());
                    vh.checkBox.setChecked(question.isEnabled());
                    if (question.isEnabled()) {
                        vh.layout.setContentDescription(question.getName() + " " + activity.getString(R.string.checked) + " " + activity.getString(R.string.button));
                        // Announced as well as set, so screen readers hear the new state at once.
                        vh.layout.announceForAccessibility(question.getName() + " " + activity.getString(R.string.checked) + " " + activity.getString(R.string.button));
                    } else {
                        vh.layout.setContentDescription(question.getName() + " " + activity.getString(R.string.button));
                        vh.layout.announceForAccessibility(question.getName() + " " + activity.getString(R.string.button));
                    }
                    Analytics2.logQuizAnswer(question.getName(), question.isEnabled(), false);
                }
            });

        } else {
            QuizFooterViewHolder vh = (QuizFooterViewHolder)holder;
            vh.button.setText(R.string.feedback);
            vh.button.setContentDescription(activity.getString(R.string.feedback));
            vh.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The footer does no scoring itself; it hands off to the activity.
                    activity.scoreQuiz();
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // Only types 0 and 2 get special layouts; any other type gets a question row.
        if(viewType == 0) {
            View v = layoutInflater.inflate(R.layout.item_header, parent, false);
            holder = new QuizHeaderViewHolder(v);
        } else if (viewType == 2) {
            View v = layoutInflater.inflate(R.layout.item_footer_button, parent, false);
            holder = new QuizFooterViewHolder(v);
        } else {
            View v = layoutInflater.inflate(R.layout.item_list_checked, parent, false);
            holder = new QuizItemViewHolder(v);
        }
        return holder;
    }
}
