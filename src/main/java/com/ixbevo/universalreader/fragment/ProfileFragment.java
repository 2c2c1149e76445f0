/*
 * Builds a profile screen that shows a QR code image, email and subscription text views, and a
 * list of ten news rows. onCreateView inflates the layout and then calls init, which needs the
 * inflated view to look up its children. init loads the QR drawable with Picasso and registers
 * this fragment as the detail text's click listener before filling the news list.
 */
package com.ixbevo.universalreader.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixbevo.universalreader.R;
import com.squareup.picasso.Picasso;

public class ProfileFragment extends Fragment implements IBackFragment, View.OnClickListener {

    private View view;
    private ImageView qrcode;
    private TextView emailText, periodText, detailText;
    private LinearLayout newsContainer;

    public static ProfileFragment newInstance() {
        ProfileFragment fragment = new ProfileFragment();
        return fragment;
    }

    public ProfileFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_profile, container, false);
        init();
        return view;
    }

    private void init() {
        qrcode = view.findViewById(R.id.profile_qrcode);
        emailText = view.findViewById(R.id.profile_email);
        periodText = view.findViewById(R.id.profile_subscribe_period);
        detailText = view.findViewById(R.id.profile_subscribe_detail);
        newsContainer = view.findViewById(R.id.profile_news_container);

        // Picasso loads a bundled drawable resource here, not a network image.
        Picasso.with(getContext()).load(R.drawable.test_qrcode).into(qrcode);

        detailText.setOnClickListener(this);

        showNews();
    }

    private void showNews() {
        // Adds ten rows; each title keeps its layout default text and appends "-->" with a 1-based
        // index, so the third row ends in "-->3".
        for(int i=0;i<10;i++){
            // Inflating with attachToRoot false gives the row its layout params from the
            // container, and the explicit addView then attaches it once.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_news, newsContainer, false);
            TextView title = view.findViewById(R.id.news_title);
            String titleContent = String.valueOf(title.getText());
            title.setText(titleContent+"-->"+(i+1));
            newsContainer.addView(view);
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks are dispatched by view id, so one listener can serve several views.
        int id = view.getId();
        switch (id){
            case R.id.profile_subscribe_detail:

                break;
        }
    }
}
