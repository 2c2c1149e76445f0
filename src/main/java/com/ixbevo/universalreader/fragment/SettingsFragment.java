/*
 * Hosts the settings screen: on creation it puts a SettingsContentFragment into
 * R.id.settingContent and shows the first-level header. Callers use updateHeader(true, title) to
 * switch to the second-level header and push a title, and updateHeader(false) to pop it, which
 * restores the first-level header once the stack is empty. A tap on the sub-header is passed to
 * MainActivity.onBackPressed, and updateProfileByLoginStatus forwards login changes to the content
 * fragment.
 */
package com.ixbevo.universalreader.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbevo.universalreader.R;
import com.ixbevo.universalreader.activities.MainActivity;

import java.util.Stack;

public class SettingsFragment extends Fragment {

    String[] values = new String[]{"Android List View",
            "Adapter implementation",
            "Simple List View In Android",
            "Create List View Android",
            "Android Example",
            "List View Source Code",
            "List View Array Adapter",
            "Android Example List View"};

    private String[] data1 = {"Avery", "Blake", "Casey", "Devon", "Emery", "Finley",};
    private String[] data2 = {"Gray", "Harper", "Indigo", "Jordan", "Kendall", "Logan",};

    public LinearLayout toprow;
    private LinearLayout secondheader;
    private LinearLayout firstheader;
    private LinearLayout subsecondheader;
    ListView listview;
    private SettingsContentFragment settingsContentFragment;
    /**
     * Titles of the open second-level pages, with the visible one on top; only updateHeader
     * changes it.
     */
    private Stack<String> secondHeaderStack;
    private TextView headerTitle;
    private ImageView backArrow;


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater
                .inflate(R.layout.fragment_settings, null);
        toprow = view.findViewById(R.id.toprow);
        firstheader = view.findViewById(R.id.firstheader);
        secondheader = view.findViewById(R.id.secondheader);
        subsecondheader = view.findViewById(R.id.subsecondheader);
        // Visibility is set as well as alpha, since the alpha animation alone would not take the
        // hidden header out of layout.
        secondheader.animate().alpha(0.0f);
        secondheader.setVisibility(View.GONE);
        firstheader.animate().alpha(1.0f);
        firstheader.setVisibility(View.VISIBLE);
        headerTitle = view.findViewById(R.id.settingHeader);
        backArrow = view.findViewById(R.id.backarrow);

        // Size the back arrow relative to the header text height.
        headerTitle.measure(0, 0);
        backArrow.getLayoutParams().height = headerTitle.getMeasuredHeight() - 30;

        // Kept in a field so updateProfileByLoginStatus reaches this same instance; the commit
        // runs asynchronously, so its views exist only after the transaction executes.
        settingsContentFragment = new SettingsContentFragment();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.settingContent, settingsContentFragment);
        fragmentTransaction.commit();

        subsecondheader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires the host activity to be MainActivity.
                MainActivity main =((MainActivity)getActivity());
                main.onBackPressed();
            }
        });

        secondHeaderStack = new Stack<>();
        return view;
    }

    /**
     * Uses an empty title; with changeLevel true it pushes an empty entry and blanks the header
     * text.
     */
    public void updateHeader(Boolean changeLevel) {
        updateHeader(changeLevel, "");
    }

    /**
     * A false call needs an earlier true push, since Stack.pop on an empty stack throws
     * EmptyStackException. Example: pushing "設定" and then "A" shows "A"; one pop shows "設定" again,
     * and a second pop empties the stack and brings back the first-level header.
     */
    public void updateHeader(Boolean changeLevel, String updateTitle) {
        if(changeLevel) {
            secondheader.animate().alpha(1.0f);
            secondheader.setVisibility(View.VISIBLE);
            firstheader.animate().alpha(0.0f);
            firstheader.setVisibility(View.GONE);
            secondHeaderStack.add(updateTitle);
            headerTitle.setText(updateTitle);
        } else {
            secondHeaderStack.pop();
            if(secondHeaderStack.size() > 0) {
                headerTitle.setText(secondHeaderStack.get(secondHeaderStack.size() - 1));
            } else {
                secondheader.animate().alpha(0.0f);
                secondheader.setVisibility(View.GONE);
                firstheader.animate().alpha(1.0f);
                firstheader.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Throws NullPointerException if called before onCreateView has created the content fragment,
     * and the content fragment must also have built its views.
     */
    public void updateProfileByLoginStatus() {
        settingsContentFragment.updateProfileByLoginStatus();
    }

}
