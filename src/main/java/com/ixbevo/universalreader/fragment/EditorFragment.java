/*
 * newInstance stores the page index in the arguments. onCreateView inflates the tutorial_item
 * layout and shows the drawable at that index. Keeping the index in arguments lets the page
 * survive the fragment being recreated.
 */
package com.ixbevo.universalreader.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixbevo.universalreader.R;

/**
 * One tutorial image, the one at the given page.
 */
public class EditorFragment extends Fragment {

    private static final String ARG_PAGE = "page";
    /**
     * Valid pages are 0 to 4. Any other index throws ArrayIndexOutOfBoundsException in
     * onCreateView.
     */
    private static final int[] IMAGES = {R.drawable.tutorial_01, R.drawable.tutorial_02, R.drawable.tutorial_03,
            R.drawable.tutorial_04, R.drawable.tutorial_05};

    public static EditorFragment newInstance(int page) {
        EditorFragment fragment = new EditorFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial_item, container, false);
        ((ImageView) view.findViewById(R.id.tutorialImage)).setImageResource(IMAGES[getArguments().getInt(ARG_PAGE)]);
        return view;
    }
}
