/*
 * Fragment whose whole view is the fragment_howto layout, inflated with attachToRoot false because
 * the fragment manager adds the returned view to the container itself.
 */
package com.renbelia.resistorscanner.UI;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mhdev.resistorscanner.R;

public final class HowToFragment extends Fragment{
    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_howto, container, false);
    }
}
