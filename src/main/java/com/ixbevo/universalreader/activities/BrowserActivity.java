/*
 * Hosts a FaqFragment filling the activity's content area and passes it the "URL" extra under the
 * same argument key.
 */
package com.ixbevo.universalreader.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ixbevo.universalreader.fragment.FaqFragment;

/**
 * Shows the page of the "URL" extra in an in-app web view.
 */
public class BrowserActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the existing fragment with its arguments.
        // Adding one again would stack a second page.
        if (savedInstanceState == null) {
            FaqFragment fragment = new FaqFragment();
            Bundle args = new Bundle();
            args.putString("URL", getIntent().getStringExtra("URL"));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }
}
