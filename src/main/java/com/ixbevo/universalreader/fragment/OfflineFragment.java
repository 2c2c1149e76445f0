/*
 * Shows the offline notice; tapping the confirm text calls the host MainActivity's offline method
 * with "download" and null, so the host must be a MainActivity.
 */
package com.ixbevo.universalreader.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixbevo.universalreader.R;
import com.ixbevo.universalreader.activities.MainActivity;

public class OfflineFragment extends Fragment {
    private TextView txtConfirm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_offline, null);
        txtConfirm = view.findViewById(R.id.txtConfirm);

        txtConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).offline("download",null);
            }
        });

        return view;
    }
}
