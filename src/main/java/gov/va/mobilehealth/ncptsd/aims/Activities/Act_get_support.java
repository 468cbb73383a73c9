package gov.va.mobilehealth.ncptsd.aims.Activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.Analytics2;

import app.model.Sender;

import app.support.SupportAdapter;

import gov.va.mobilehealth.ncptsd.aims.CC.AnswerStore;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.CC.SessionLockActivity;
import gov.va.mobilehealth.ncptsd.aims.R;

import java.util.ArrayList;

/**
 * Shows a list of recipients who can be reached for assistance, and allows the user adding
 * more recipients from the phone contacts list.
 */
public class Act_get_support extends SessionLockActivity implements View.OnClickListener {

    /**
     * Request codes for this screen. onActivityResult handles pick and create results the same
     * way, and onRequestPermissionsResult reacts only to CONTACTS_PERMISSION_REQUEST.
     */
    public static final int PICK_FROM_CONTACTS_REQUEST = 77;
    public static final int CREATE_CONTACT_REQUEST = 78;
    public static final int CONTACTS_PERMISSION_REQUEST = 80;
    public static final String READ_CONTACTS = android.Manifest.permission.READ_CONTACTS;
    public static final String WRITE_CONTACTS = android.Manifest.permission.WRITE_CONTACTS;

    private Toolbar toolbar;
    private RecyclerView contactList;
    private Button addContactButton;

    private ArrayList<Sender> contacts;

    private AnswerStore dataStore;

    //shows the dialog that allows the user select to pick from contacts or create a new one
    public void showAddContactDialog() {
        AppUtils.createDialogBuilder(this, getString(R.string.add_a_contact))
                .setPositiveButton(R.string.pick_from_contact_list, (dialog, id) -> pickContact(dialog, id))
                .setNeutralButton(R.string.cancel, (dialog, id) -> dismissDialog(dialog, id))
                .setNegativeButton(R.string.create_new_contact, (dialog, id) -> createNewContact(dialog, id))
                .create()
                .show();
    }

    //Called when the user selects to pick the contact from existing contacts list
    private void pickContact(DialogInterface dialog, int id) {
        // ACTION_PICK on the contacts URI returns the chosen contact's URI in the result data, and
        // onActivityResult queries that URI.
        Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(i, PICK_FROM_CONTACTS_REQUEST);
        dialog.dismiss();
    }

    //called when user taps cancel
    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    //Called when user selects to add a new contact using device's default contact app
    private void createNewContact(DialogInterface dialog, int id) {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        // Asks the contacts app to finish once the new contact is saved, so the user comes back
        // here with the result instead of staying in the contacts app.
        intent.putExtra("finishActivityOnSaveCompleted", true);
        startActivityForResult(intent, CREATE_CONTACT_REQUEST);
        dialog.dismiss();
    }

    //Shows the user a confirmation dialog regarding removing a contact
    public void confirmDeleteContact(final String contactName) {
        AppUtils.createDialogBuilder(this, getString(R.string.really_delete_contact))
                .setPositiveButton(R.string.yes, (dialog, id) -> removeContact(contactName, dialog, id))
                .setNegativeButton(R.string.no, (dialog, id) -> cancelDelete(dialog, id))
                .create()
                .show();
    }

    //Cancels delete operation
    private static void cancelDelete(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    //Actually removes the contact by name
    private void removeContact(String contactName, DialogInterface dialog, int id) {
        // Contacts are removed by display name. The store deletes by name, and the loop then
        // removes only the first list entry with that same name.
        dataStore.deleteContact(contactName);
        for(int i=0; i<contacts.size(); i++){
            if (contacts.get(i).getName().equals(contactName)){
                contacts.remove(i);
                break;
            }
        }
        Analytics2.logEvent(getString(R.string.contact_removed));
        contactList.announceForAccessibility(getString(R.string.contact_removed));
        contactList.getAdapter().notifyDataSetChanged();
    }

    //Sets the adapter of the recycler view containing the contacts
    public void refreshContactList() {
        // A new adapter is built on every call so it uses whatever list contacts holds at that
        // moment. onActivityResult replaces that list with a fresh one from the store.
        SupportAdapter supportAdapter = new SupportAdapter(this, contacts);
        contactList.setAdapter(supportAdapter);
    }

    //Called when a user picks a contact from the external Contacts app, or selects to create one and returns to the app.
    //Retrieves contact details and adds them to Answers storage.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and other request codes are ignored. Both accepted requests return a
        // contact URI in data.
        if ((requestCode == PICK_FROM_CONTACTS_REQUEST || requestCode == CREATE_CONTACT_REQUEST)
                && (resultCode == Activity.RESULT_OK)) {
            Uri returnUri = data.getData();
            Cursor cursor = getContentResolver().query(returnUri, null, null, null, null);
            // An empty cursor adds nothing, and the cursor is still closed below.
            if (cursor.moveToFirst()) {
                String contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                Sender sender = new Sender(contactId, name);
                dataStore.addContact(sender);
                // Reloads the whole list from the store rather than appending, so the screen shows
                // exactly what was stored.
                contacts = dataStore.getContacts();
                Analytics2.logEvent(getString(R.string.added_new_contact));
                contactList.announceForAccessibility(getString(R.string.added_new_contact));
                refreshContactList();
            }
            cursor.close();
        }
    }

    //Called when user taps button to add a new contact
    @Override
    public void onClick(View view) {
        if (view.getId() == addContactButton.getId()) {
            // Only WRITE_CONTACTS is checked, but both permissions are requested together. The
            // reply handler reads only the first result, which is READ_CONTACTS.
            if (ContextCompat.checkSelfPermission(this, WRITE_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{READ_CONTACTS, WRITE_CONTACTS},
                        CONTACTS_PERMISSION_REQUEST);
            } else {
                // Permission is already granted, so the dialog opens straight away.
                showAddContactDialog();
            }
        }
    }

    /**
     * The layout manager is set before the stored contacts are loaded and bound.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_get_support);
        toolbar = (Toolbar) findViewById(R.id.get_support_toolbar);
        contactList = (RecyclerView) findViewById(R.id.get_support_rview);
        addContactButton = (Button) findViewById(R.id.get_support_btn_add_contact);
        addContactButton.setOnClickListener(this);
        dataStore = new AnswerStore(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        contactList.setLayoutManager(linearLayoutManager);
        contactList.setHasFixedSize(true);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        contacts = dataStore.getContacts();
        refreshContactList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_act_get_support, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the help text in Constants.HELP_FILE in Act_content, under the get-support help
        // title.
        if (item.getItemId() == R.id.action_get_support_help) {
            Analytics2.logSelection(getString(R.string.help));
            Intent intent = new Intent(getApplicationContext(), Act_content.class);
            intent.putExtra("title", getString(R.string.get_support_help));
            intent.putExtra("file", Constants.HELP_FILE);
            startActivity(intent);
        } else if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // The superclass is still called for both items, so the return value comes from it.
        return super.onOptionsItemSelected(item);
    }

    //Called by the system when a user either answers or denies contacts permission requests.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denial or an empty result array leaves the screen unchanged and shows no message.
        switch (requestCode) {
            case CONTACTS_PERMISSION_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // grantResults[0] belongs to READ_CONTACTS, the first permission in the array
                    // requested in onClick.
                    showAddContactDialog();
                }
        }
    }
}
