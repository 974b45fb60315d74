/*
 * Base fragment whose subclasses supply a string key through initKey. onCreateView stores that key
 * in the key field, and getMyTag returns it. The key stays null until this base onCreateView runs,
 * so a subclass that overrides onCreateView without calling super leaves it unset.
 */
package com.taltetec.ble.carcover2.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * fragment的基类
 * 所有fragment统一继承他 那么请注意 每个fragment回有个key来做识别标识;
 */
public abstract class BaseFragment extends Fragment {

    public String key;

    public abstract String initKey();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        key = initKey();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public String getMyTag() {
        return key;
    }

}
