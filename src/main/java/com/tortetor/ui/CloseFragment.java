/*
 * Finishes its host activity as soon as it is created; the close tab shows it.
 */
package com.tortetor.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.resources.LayoutIds;

public class CloseFragment extends Fragment {

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // onAttach has already run, so requireActivity returns the host here.
        requireActivity().finish();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(LayoutIds.closeFragment, container, false);
    }
}
