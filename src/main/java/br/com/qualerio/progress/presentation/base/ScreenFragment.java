package br.com.qualerio.progress.presentation.base;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * Base of the app's screens. Each one names itself with a string resource.
 */
public abstract class ScreenFragment extends Fragment {

    @StringRes
    public abstract int getScreenNameRes();

    /**
     * The host activity, or null once the fragment is detached.
     */
    public AppCompatActivity getAppCompatActivity() {
        return (AppCompatActivity) getActivity();
    }
}
