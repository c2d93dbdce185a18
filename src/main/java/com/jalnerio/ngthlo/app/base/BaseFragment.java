package com.jalnerio.ngthlo.app.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/*
* Base of the app's fragments: inflates getLayoutId() and hands the view to initViews()
* */
public abstract class BaseFragment extends Fragment {

    public abstract int getLayoutId();

    public abstract void initViews(View view);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        initViews(view);
        return view;
    }

    // The strings that the code hides are not decoded here: each is returned as it is given
    public String resolveString(String value) {
        return value;
    }
}
