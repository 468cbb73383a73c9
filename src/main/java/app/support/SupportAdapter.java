/*
 * Builds a support screen list with one header of crisis buttons followed by one row per saved
 * contact. Position 0 is the header and position n shows contacts.get(n-1), so the item count is
 * the contact count plus one. Header buttons start dial, SMS or browser intents. The dial and SMS
 * ones fall back to an insert-contact screen pre-filled with the number, then to an error dialog
 * when no app handles either. Contact rows open the device contact on tap and pass a long press to
 * the owning Act_get_support to confirm deletion.
 */
package app.support;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.model.Sender;

import gov.va.mobilehealth.ncptsd.aims.Activities.Act_get_support;
import gov.va.mobilehealth.ncptsd.aims.R;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;

import java.util.ArrayList;

public class SupportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Typed as Act_get_support rather than a plain Activity because deleteContact calls its
     * confirmDeleteContact.
     */
    private Act_get_support activity;
    /**
     * Each Sender's address is shown as the row label, while its name serves as the contact id for
     * viewing and deleting.
     */
    private ArrayList<Sender> contacts;

    public SupportAdapter(Act_get_support activity, ArrayList<Sender> contacts) {

        this.activity = activity;
        this.contacts = contacts;

    }

    /**
     * Header views from header_get_support: the add-contacts hint and six buttons, each wired in
     * onBindViewHolder to one intent method.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        protected TextView addContactsText;
        protected Button call911Button;
        protected Button callCrisisButton;
        protected Button webChatButton;
        protected Button veteransChatButton;
        protected Button veteransTextButton;
        protected Button textCrisisButton;

        public HeaderViewHolder(View v) {
            super(v);
            addContactsText = v.findViewById(R.id.h_get_support_txt_add_contacts);
            call911Button = v.findViewById(R.id.h_get_support_btn_call_911);
            textCrisisButton = v.findViewById(R.id.h_get_support_btn_text_crisis_line);
            callCrisisButton = v.findViewById(R.id.h_get_support_btn_call_crisis_line);
            webChatButton = v.findViewById(R.id.h_get_support_btn_web_chat_crisis_line);
            veteransTextButton = v.findViewById(R.id.h_get_support_btn_veterans_additional_resources_text);
            veteransChatButton = v.findViewById(R.id.h_get_support_btn_veterans_additional_resources_chat);

        }

    }

    /**
     * One saved contact row; the layout is both the tap and long-press target.
     */
    public static class ContactViewHolder extends RecyclerView.ViewHolder {

        protected LinearLayout layout;
        protected TextView nameText;

        public ContactViewHolder(View view) {
            super(view);
            layout = view.findViewById(R.id.item_contact_layout);
            nameText = view.findViewById(R.id.item_contact_txt_name);
        }

    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header, type 0; every later position is a contact row, type 1.
        if (position == 0){
            return 0;
        } else {
            return 1;
        }

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {

        // getItemViewType returns only 1 or 0, so one of these two branches handles every type
        // this adapter produces.
        if (i == 1) {

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact, parent, false);
            return new ContactViewHolder(v);

        } else if (i == 0){

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_get_support, parent, false);
            return new HeaderViewHolder(v);

        }
        return null;

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {

        if (holder instanceof ContactViewHolder) {

            ContactViewHolder h = (ContactViewHolder) holder;
            // The index is shifted by one for the header; e.g. position 1 shows contacts.get(0).
            Sender item = contacts.get(i-1);
            h.nameText.setText(item.getAddress());
            // The spoken description includes the long-press hint, since deletion has no visible
            // control.
            AppUtils.setButtonDescription(activity, h.layout, item.getAddress() + " " + activity.getString(R.string.long_press_to_delete));
            h.layout.setOnClickListener(v -> openContact(item, v));
            // deleteContact returns true, so the long press is consumed and no click follows it.
            h.layout.setOnLongClickListener(v -> deleteContact(item, v));

        } else if (holder instanceof HeaderViewHolder) {

            HeaderViewHolder h = (HeaderViewHolder) holder;

            // Button click listeners
            h.call911Button.setOnClickListener(this::callEmergency);
            h.callCrisisButton.setOnClickListener(this::callLifeline);
            h.webChatButton.setOnClickListener(this::openLifelineChat);
            h.veteransTextButton.setOnClickListener(this::textCrisisLine);
            h.veteransChatButton.setOnClickListener(this::openVeteransChat);
            h.textCrisisButton.setOnClickListener(this::textLifeline);
            // The add-contacts hint shows when contacts is null or empty and is hidden once at
            // least one contact exists.
            if (contacts == null){
                h.addContactsText.setVisibility(View.VISIBLE);
            } else if (contacts.isEmpty()) {
                h.addContactsText.setVisibility(View.VISIBLE);
            } else {
                h.addContactsText.setVisibility(View.GONE);
            }

        }

    }

    @Override
    public int getItemCount() {
        // One extra slot for the header, so with no contacts only the header row appears.
        return contacts.size()+1;
    }

    private void openContact(Sender contact, View v) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The Sender name is appended as the last path segment of the contacts content URI, so it
        // acts as the contact's id when the viewer resolves it.
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contact.getName()));
        intent.setData(uri);
        activity.startActivity(intent);

    }

    private void callEmergency(View v) {
        try {
            // ACTION_DIAL only opens the dialer with the number filled in; the user still places
            // the call, so no call permission is needed.
            Intent call911Intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "911", null));
            activity.startActivity(call911Intent);
        } catch (ActivityNotFoundException e1) {
            // If no dialer exists, an insert-contact screen pre-filled with the number is tried,
            // and only when that also fails is the error dialog shown.
            try {
                Intent contactsIntent = new Intent(Intent.ACTION_INSERT);
                contactsIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                contactsIntent.putExtra(ContactsContract.Intents.Insert.PHONE, "911");
                activity.startActivity(contactsIntent);
            } catch (ActivityNotFoundException e2) {
                AppUtils.showErrorDialog(activity, activity.getString(R.string.no_app_to_handle_content));
            }
        }
    }

    private void callLifeline(View v) {
        try {
            // Same dial, then insert-contact, then error-dialog fallback as callEmergency, with
            // 988 as the number.
            Intent callLifelineIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "988", null));
            activity.startActivity(callLifelineIntent);
        } catch (ActivityNotFoundException e1) {
            try {
                Intent contactsIntent = new Intent(Intent.ACTION_INSERT);
                contactsIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                contactsIntent.putExtra(ContactsContract.Intents.Insert.PHONE, "988");
                activity.startActivity(contactsIntent);
            } catch (ActivityNotFoundException e2) {
                AppUtils.showErrorDialog(activity, activity.getString(R.string.no_app_to_handle_content));
            }
        }
    }

    private void openLifelineChat(View v) {
        try {
            // Opens the chat page in a browser; there is no contact fallback, so a missing browser
            // goes straight to the error dialog.
            Intent webChatLifelineIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://988lifeline.org/chat/"));
            activity.startActivity(webChatLifelineIntent);
        } catch (ActivityNotFoundException e) {
            AppUtils.showErrorDialog(activity, activity.getString(R.string.no_app_to_handle_content));
        }
    }

    private void textCrisisLine(View v){
        try {

            // An sms URI with ACTION_VIEW opens a messaging app addressed to this number; on
            // failure the fallback mirrors the dial methods.
            Intent textLifelineIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", "838255", null));
            activity.startActivity(textLifelineIntent);

        } catch (ActivityNotFoundException e) {

            try {

                Intent lifelineContactIntent = new Intent(Intent.ACTION_INSERT);
                lifelineContactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                lifelineContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, "838255");
                activity.startActivity(lifelineContactIntent) ;

            } catch (ActivityNotFoundException e2) {
                AppUtils.showErrorDialog(activity, activity.getString(R.string.no_app_to_handle_content));

            }

        }

    }

    private void openVeteransChat(View v) {
        try {
            // Browser-only like openLifelineChat, with the same error dialog when nothing handles
            // the link.
            Intent webChatVeteransCrisisLineIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.veteranscrisisline.net/get-help-now/chat/"));
            activity.startActivity(webChatVeteransCrisisLineIntent);
        } catch (ActivityNotFoundException e) {
           AppUtils.showErrorDialog(activity, activity.getString(R.string.no_app_to_handle_content));
        }

    }

    private void textLifeline(View v) {
        try {
            // Same SMS, then insert-contact, then error-dialog order as textCrisisLine, addressed
            // to 988.
            Intent textLifelineIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", "988", null));
            activity.startActivity(textLifelineIntent);
        } catch (ActivityNotFoundException e1) {
            try {
                Intent lifelineContactIntent = new Intent(Intent.ACTION_INSERT);
                lifelineContactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                lifelineContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, "988");
                activity.startActivity(lifelineContactIntent);
            } catch (ActivityNotFoundException e2) {
                AppUtils.showErrorDialog(activity, activity.getString(R.string.no_app_to_handle_content));

            }
        }

    }

    private boolean deleteContact(Sender contact, View v) {

        // Confirmation and removal are left to the activity, keyed by the Sender name; returning
        // true marks the long press as handled.
        activity.confirmDeleteContact(contact.getName());
        return true;

    }

}
