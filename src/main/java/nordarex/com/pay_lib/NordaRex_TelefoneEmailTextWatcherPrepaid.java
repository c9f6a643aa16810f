/*
 * Masks phone input like its sibling watcher, and after every change narrows a contact list to
 * entries whose phone or name matches the field. onTextChanged rewrites the field.
 * afterTextChanged rebuilds the adapter's list in place from the full list and refreshes the
 * adapter. It then shows the header button or the header label depending on whether anything
 * matched.
 */
package nordarex.com.pay_lib;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import nordarex.com.pay_lib.prepaidAccount.fragments.NordaRex_TransferContacts;
import nordarex.com.pay_lib.prepaidAccount.model.NordaRex_Statement_Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Same phone masking as NordaRex_TelefoneEmailTextWatcher. In addition, each edit filters the
 * shared contact list shown by mAdapter.
 */
public class NordaRex_TelefoneEmailTextWatcherPrepaid implements TextWatcher {

    private static final String mask11 = "(##) ##### ####";
    EditText mEditText;
    boolean isUpdating;
    String old = "";
    Context mContext;

    /**
     * mAllContacts is only read; mAdapterContacts is the list the adapter displays and is edited
     * in place, so the adapter sees changes without being given a new list.
     */
    ArrayList<NordaRex_Statement_Contact> mAllContacts;
    ArrayList<NordaRex_Statement_Contact> mAdapterContacts;

    private String current = "";
    Button mButton;
    private final NordaRex_TransferContacts.MyAdapter mAdapter;
    private final TextView mHeaderRecycler;

    public NordaRex_TelefoneEmailTextWatcherPrepaid(EditText currentET, Context context, ArrayList<NordaRex_Statement_Contact> allContacts, ArrayList<NordaRex_Statement_Contact> adapterContacts, NordaRex_TransferContacts.MyAdapter adapter, Button headerButton, TextView textViewHeader) {
        mEditText = currentET;
        mContext = context;
        mAdapterContacts = adapterContacts;
        mAllContacts = allContacts;
        mAdapter = adapter;
        mButton = headerButton;
        mHeaderRecycler = textViewHeader;
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String str = s.toString();
        String mask;
        if (str.matches("[0-9() ]*")) {
            str = NordaRex_TelefoneEmailTextWatcher.unmask(s.toString());
            mask = mask11;
        } else {
            // Unlike the sibling watcher, spaces are kept here, so a typed name keeps its spaces
            // in the search.
            str = str.replace("(", "").replace(")", "");
            mask = null;
        }

        // Skips the re-entrant call caused by the setText below, only recording its cleaned text
        // in old.
        if (isUpdating) {
            old = str;
            isUpdating = false;
            return;
        }
        if(mask != null) {
            int i = 0;
            String str1 = "";
            // Same mask walk as the sibling watcher: literals are added while the text grows, and
            // a separator just past the last digit is dropped while it shrinks.
            for (char m : mask.toCharArray()) {
                if (m != '#' && str.length() > old.length()
                        || m != '#' && str.length() < old.length()
                        && str.length() != i) {
                    str1 += m;
                    continue;
                }
                try {
                    str1 += str.charAt(i);
                    i++;
                } catch (Exception e) {
                    break;
                }
            }
            str = str1;
        }
        isUpdating = true;
        mEditText.setText(str);
        mEditText.setSelection(str.length());
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // The inner setText fires its own afterTextChanged too, so filtering runs for both passes;
        // displayContacts reads the field's current text, so both passes use the final masked
        // value.
        displayContacts();
        mAdapter.notifyDataSetChanged();
    }


    private void displayContacts() {
        ArrayList<NordaRex_Statement_Contact> contacts = new ArrayList<>(mAllContacts);
        String enteredString = mEditText.getText().toString();
        String search;
        // Text starting with ( is treated as a masked phone and passed through
        // NordaRex_TransferContacts.unmask. Once that result is longer than two characters its
        // first two are dropped: a result of 519999 searches 9999, while 51 stays 51.
        if(enteredString.length() > 0 && enteredString.charAt(0) == '(') {
            search = NordaRex_TransferContacts.unmask(enteredString);
            //removing dd on search
            if(search.length()>2) {
                search = search.substring(2);
            }
        } else {
            // An empty field yields an empty search, which every phone contains, so the full list
            // is shown.
            search = removeAccents(enteredString).toLowerCase();
        }

        //Searching for correspondences inside contacts
        Iterator<NordaRex_Statement_Contact> iterator = contacts.iterator();
        while(iterator.hasNext()) {
            NordaRex_Statement_Contact contact = iterator.next();
            String tmpPhone = contact.getTelefone();
            String tmpName = removeAccents(contact.getName());
            // A contact stays if its raw phone string or its accent-stripped, lowercased name
            // contains the search text.
            if(!(tmpPhone.contains(search) || tmpName.toLowerCase().contains(search))) {
                iterator.remove();
            }
        }
        //Remove from the adapter if not in contacts
        Iterator<NordaRex_Statement_Contact> iteratorAdapter = mAdapterContacts.iterator();
        while(iteratorAdapter.hasNext()) {
            if(!contacts.contains(iteratorAdapter.next())) {
                iteratorAdapter.remove();
            }
        }
        //If not contained on adapter and is a valid contact
        for (NordaRex_Statement_Contact contact : contacts) {
            if(!mAdapterContacts.contains(contact)) {
                mAdapterContacts.add(contact);
            }
        }
        //Sort contacts by name
        Collections.sort(mAdapterContacts, new Comparator<NordaRex_Statement_Contact>() {
            @Override
            public int compare(NordaRex_Statement_Contact o1, NordaRex_Statement_Contact o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        // With matches the header label replaces the button; with none, the button shows instead.
        if(mAdapterContacts.size() > 0) {
            mButton.setVisibility(View.GONE);
            mHeaderRecycler.setVisibility(View.VISIBLE);
        } else {
            mButton.setVisibility(View.VISIBLE);
            mHeaderRecycler.setVisibility(View.GONE);
        }
    }

    /**
     * Maps only the lowercase accented letters listed here; every other character passes through
     * unchanged.
     */
    private String removeAccents(String s) {
        String tmp = s.replace("á","a");
        tmp = tmp.replace("à","a");
        tmp = tmp.replace("ã","a");
        tmp = tmp.replace("â","a");
        tmp = tmp.replace("é","e");
        tmp = tmp.replace("è","e");
        tmp = tmp.replace("ê","e");
        tmp = tmp.replace("í","i");
        tmp = tmp.replace("ì","i");
        tmp = tmp.replace("ó","o");
        tmp = tmp.replace("ò","o");
        tmp = tmp.replace("ô","o");
        tmp = tmp.replace("õ","o");
        tmp = tmp.replace("ú","u");
        tmp = tmp.replace("ù","u");
        tmp = tmp.replace("ü","u");
        tmp = tmp.replace("ñ","n");
        return tmp;
    }
}
