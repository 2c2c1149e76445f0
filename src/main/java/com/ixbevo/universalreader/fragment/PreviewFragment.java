/*
 * Shows a swipeable set of preview photos for one product, picked by a code passed in the
 * arguments, with buttons that lead to free access or a subscription page. onCreateView reads the
 * arguments, builds the pager, then finds the Config.getPreview() entry whose code matches and
 * fills subscriptionEnable, subscriptionName and subscriptionURL from it. Each button either calls
 * the host's onFree or opens subscriptionURL in a browser when that URL is not empty.
 * onViewCreated runs after onCreateView and uses those fields to hide or relabel the subscription
 * button and spacer. The host activity is cast both to PreviewFragmentListener and to
 * MainActivity, so it must be both.
 */
package com.ixbevo.universalreader.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;
import android.widget.TextView;

import com.ixbevo.universalreader.Config;
import com.ixbevo.universalreader.R;
import com.ixbevo.universalreader.activities.MainActivity;
import com.ixbevo.universalreader.adapter.PreviewAdapter;
import com.ixbevo.universalreader.util.CirclePageIndicator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreviewFragment extends Fragment {

    private PreviewFragmentListener mListener;
    private ViewPager pager;
    private PreviewAdapter mCustomPagerAdapter;
    private TextView btnFree, btnFreebies, btnSubscription, title;
    private View view;
    private Space spacer;
    private String filePath;
    private String subscriptionName, subscriptionURL, code, name;
    private String[] previewPhoto;
    private Boolean subscriptionEnable;

    public PreviewFragment() {
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_preview, container, false);
        // The cast throws ClassCastException if the host activity does not implement
        // PreviewFragmentListener.
        mListener = (PreviewFragmentListener) getActivity();
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The arguments must carry PREVIEWPHOTO, because the loop below reads
            // previewPhoto.length without a null check.
            previewPhoto = bundle.getStringArray("PREVIEWPHOTO");
            name = bundle.getString("NAME");
            code = bundle.getString("CODE");
        }
        pager = view.findViewById(R.id.preview_view_pager);
        btnFree = view.findViewById(R.id.btn_free);
        btnFreebies = view.findViewById(R.id.btnFreebies);
        btnSubscription = view.findViewById(R.id.btnSubscription);
        spacer = view.findViewById(R.id.spacer);
        title = view.findViewById(R.id.preview_header);
        title.setText(name);

        filePath = ((MainActivity) getActivity()).getFilesDir().toString();

        //swipe previewPhoto
        ArrayList<String> imagePath = new ArrayList<String>();
        for (int x = 0; x < previewPhoto.length; x++) {
            imagePath.add(previewPhoto[x]);
        }
        mCustomPagerAdapter = new PreviewAdapter(getActivity(), imagePath, PreviewFragment.this);
        pager.setAdapter(mCustomPagerAdapter);
        CirclePageIndicator titleIndicator = view.findViewById(R.id.preview_indicator);
        titleIndicator.setViewPager(pager);
        // With a single photo there is nothing to page through, so the dot indicator is hidden.
        if (previewPhoto.length < 2) {
            titleIndicator.setVisibility(View.GONE);
        }

        //back
        TextView back = view.findViewById(R.id.preview_header);
        // The header title also acts as the back button: popping the back stack returns to the
        // fragment shown before this one.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().beginTransaction();
                getFragmentManager().popBackStack();
            }
        });


        JSONArray previewList = Config.getPreview();
        try {
            // If several entries share the same code, each later match overwrites the fields set
            // by an earlier one.
            for (int i = 0; i < previewList.length(); i++) {
                JSONObject previewItem = previewList.getJSONObject(i);
                if (previewItem.getString("code").equals(code)) {
                    subscriptionEnable = Boolean.valueOf(previewItem.getString("subscriptionEnable"));
                    subscriptionName = previewItem.getString("subscriptionName");
                    // The button style follows the code; any code other than daily, monthly or lj
                    // gets the daily style plus a fixed label on the freebies button.
                    if (code.equals("daily")) {
                        btnFreebies.setBackgroundResource(R.drawable.rounded_corner_daily);
                        btnSubscription.setBackgroundResource(R.drawable.rounded_corner_daily);
                    } else if (code.equals("monthly")) {
                        btnFreebies.setBackgroundResource(R.drawable.rounded_corner_monthly);
                        btnSubscription.setBackgroundResource(R.drawable.rounded_corner_monthly);
                    } else if (code.equals("lj")) {
                        btnFreebies.setBackgroundResource(R.drawable.rounded_corner_lj);
                        btnSubscription.setBackgroundResource(R.drawable.rounded_corner_lj);
                    } else {
                        btnFreebies.setBackgroundResource(R.drawable.rounded_corner_daily);
                        btnSubscription.setBackgroundResource(R.drawable.rounded_corner_daily);
                        btnFreebies.setText("只限特選客戶");
                    }
                    // Padding is set after the background because setting a background drawable
                    // can replace the view's padding with the drawable's own.
                    btnFreebies.setPadding(28, 8, 28, 8);
                    btnSubscription.setPadding(28, 8, 28, 8);

                    JSONArray details = previewItem.getJSONObject("details").getJSONArray("url");

                    // Only the last entry's subscription value survives; with three url entries,
                    // subscriptionURL ends up holding the third one.
                    for (int j = 0; j < details.length(); j++) {
                        subscriptionURL = details.getJSONObject(j).getString("subscription");
                    }
                }
            }
        } catch (JSONException e) {
            // A parse error is only logged; fields assigned before the failing key keep their
            // values and the view is still returned.
            e.printStackTrace();
        }


        btnFreebies.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onFree();
            }
        });
        btnSubscription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty subscription URL falls back to the same onFree callback as the freebies
                // button.
                if (subscriptionURL.equals("")) {
                    mListener.onFree();
                } else {
                    popupAdvOUT(subscriptionURL);
                }
            }
        });
        // When subscriptions are off, the free button is hidden here and again in onViewCreated.
        if (subscriptionEnable) {
            btnFree.setText(subscriptionName);
            btnFree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (subscriptionURL.equals("")) {
                        mListener.onFree();
                    } else {
                        popupAdvOUT(subscriptionURL);
                    }
                }
            });
        } else {
            btnFree.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Padding is applied again after the view exists, matching the values used in
        // onCreateView.
        btnFreebies.setPadding(28, 8, 28, 8);
        btnSubscription.setPadding(28, 8, 28, 8);

        // Enabled with an empty URL hides the subscription button and its spacer; disabled hides
        // the free button, the subscription button and the spacer.
        if (subscriptionEnable) {
            if (subscriptionURL.equals("")) {
                btnSubscription.setVisibility(View.GONE);
                spacer.setVisibility(View.GONE);
            } else {
                btnSubscription.setText(subscriptionName);
            }
        } else {
            btnFree.setVisibility(View.GONE);
            btnSubscription.setVisibility(View.GONE);
            spacer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        // Each time this fragment resumes, it calls MainActivity's viewPDF with false and then
        // gotoMainPage.
        super.onResume();
        ((MainActivity) getActivity()).viewPDF(false);
        ((MainActivity) getActivity()).gotoMainPage();
    }

    /**
     * Fires the same callback as btnFreebies, for callers holding this fragment.
     */
    public void gotoFreebies() {
        mListener.onFree();
    }

    public void popupAdvOUT(String url) {
        // Hands the URL to any app that handles ACTION_VIEW, usually a browser.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    /**
     * Implemented by the host activity; onFree is the single action behind the freebies button and
     * the empty-URL fallback.
     */
    public interface PreviewFragmentListener {
        void onFree();
    }
}
