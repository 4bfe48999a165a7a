/*
 * A fragment hosted only by Options, which it casts its activity to. Each edit of the search box
 * queries the registrants provider's users by first name, last name or "first last", sorted by
 * last name then first name, and refreshes the adapter over the shared users list. A tapped user
 * is stored in Options.selectedFindUser, and then onBackPressed returns to the previous screen.
 */
package com.fenbetra.promoters;

import android.app.Activity;
import android.app.Fragment;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.fenbetra.adapters.UserAdapter;
import com.fenbetra.database.RegistrantsProvider;
import com.fenbetra.objects.UserBean;

import java.util.ArrayList;

/**
 * Searches the stored users by name; the one tapped becomes Options.selectedFindUser, which the
 * registrant screen fills its form from, and the screen goes back.
 */
public class findUser extends Fragment {
    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String ARG_FROM = "from_screen";
    /**
     * The adapter is built over this same list, so search empties and refills it in place and then
     * notifies the adapter.
     */
    private final ArrayList<UserBean> users = new ArrayList<UserBean>();
    private UserAdapter adapter;

    public static findUser newInstance(String sectionNumber, String fromScreen) {
        findUser fragment = new findUser();
        Bundle args = new Bundle();
        args.putString(ARG_SECTION_NUMBER, sectionNumber);
        args.putString(ARG_FROM, fromScreen);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.find_user_fragment, container, false);
        EditText search = (EditText) rootView.findViewById(R.id.txtSearchUser);
        ListView list = (ListView) rootView.findViewById(R.id.lstUsers);
        adapter = new UserAdapter(getActivity(), users);
        list.setAdapter(adapter);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void afterTextChanged(Editable s) {
                // Runs on every change with the text trimmed, so a box holding only spaces clears
                // the results.
                search(s.toString().trim());
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Options options = (Options) getActivity();
                // The user is handed over through the activity field before going back, so the
                // screen shown next can pick it up.
                options.selectedFindUser = adapter.getItemAtPosition(position);
                options.onBackPressed();
            }
        });
        return rootView;
    }

    private void search(String text) {
        users.clear();
        // Empty text gives an empty list instead of every user.
        if (!text.isEmpty()) {
            // Example: "an" becomes "%an%" and matches "Dana Smith" by first name; "a S" matches
            // the same user only through the joined "first last" form. A typed % or _ also acts as
            // a wildcard.
            String like = "%" + text + "%";
            Cursor cursor = getActivity().getContentResolver().query(RegistrantsProvider.Users.CONTENT_URI, null,
                    "firstName LIKE ? OR lastName LIKE ? OR (firstName || ' ' || lastName) LIKE ?",
                    new String[]{like, like, like}, "lastName, firstName");
            // A null cursor is treated as no results.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    UserBean user = new UserBean();
                    user.setCursor(cursor);
                    users.add(user);
                }
                cursor.close();
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Reports the section number from newInstance to Options; a fragment created without those
     * arguments would throw here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Options) activity).onSectionAttached(getArguments().getString(ARG_SECTION_NUMBER));
    }
}
