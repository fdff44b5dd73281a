/*
 * Inflates two sort choices and forwards the picked code to the parent fragment through
 * EditModeHolder.EditModeListener.setSortType. It keeps no sort state of its own, so showing the
 * current choice is left to the parent.
 */
package com.cyrelor.reader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.idw.transformers.reader.R;
import com.cyrelor.reader.EditModeHolder;

/**
 * The sort panel of a My Books list: A–Z (0) or Z–A (1), handed to the list fragment that holds
 * the panel.
 */
public class SortOptionsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sort_options, container, false);
        view.findViewById(R.id.sort_a_z).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(0);
            }
        });
        view.findViewById(R.id.sort_z_a).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(1);
            }
        });
        return view;
    }

    /**
     * Must be added as a child of a fragment that implements EditModeHolder.EditModeListener, or
     * the cast below fails on the first click.
     */
    private void select(int sortType) {
        ((EditModeHolder.EditModeListener) getParentFragment()).setSortType(sortType);
    }
}
