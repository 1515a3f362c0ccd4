package com.ixrilia.zc;

import com.ixrilia.zc.hid.android.HidEventAdapterManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The Android HidEventAdapterManager: one list of adapters for its whole life.
 */
public final class AndroidHidEventAdapterManagerImpl extends HidEventAdapterManager {

    private final List adapters = new ArrayList();

    public AndroidHidEventAdapterManagerImpl() {
    }

    protected List getAdapters() {
        return adapters;
    }
}
