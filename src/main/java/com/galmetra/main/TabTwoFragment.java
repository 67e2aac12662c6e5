package com.galmetra.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.garvolix.galmetra.R;

/**
 * The page shown after the last loaded ad of a list while more ads are still to be loaded.
 */
public class TabTwoFragment extends Fragment {

    public static Fragment newInstance(int page) {
        return new TabTwoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tabtwo_fragment, container, false);
    }
}
