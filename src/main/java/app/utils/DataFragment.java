package app.utils;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * A headless fragment kept across configuration changes, holding one object for its activity.
 */
public class DataFragment extends Fragment {
    private Object data;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
