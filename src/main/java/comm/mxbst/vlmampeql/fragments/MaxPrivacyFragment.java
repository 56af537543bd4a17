/*
 * Shows a privacy policy page bundled with the app in a WebView, under the fragment's own toolbar,
 * which becomes the activity's action bar with a menu icon tinted by the theme. The host activity,
 * when it implements MaxOnSingleSongClicked, is told the screen has loaded and is asked to open
 * the drawer when the home button is tapped. onCreateView finds the toolbar, and onViewCreated
 * then installs it.
 */
package comm.mxbst.vlmampeql.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import comm.mxbst.vlmampeql.App;
import comm.mxbst.vlmampeql.R;
import comm.mxbst.vlmampeql.interfaces.MaxOnSingleSongClicked;

public class MaxPrivacyFragment extends Fragment {

    Toolbar toolbar;

    private MaxOnSingleSongClicked listener;

    Context context;
    AppCompatActivity activity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The listener is taken from the host only when the host implements the interface.
        if (context instanceof MaxOnSingleSongClicked) {
            listener = (MaxOnSingleSongClicked) context;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View theView = inflater.inflate(R.layout.fragment_privacy_policy, container, false);

        toolbar = theView.findViewById(R.id.toolbar);

        // Without this call, the home button's tap would not reach onOptionsItemSelected.
        setHasOptionsMenu(true);

        WebView mywebview = theView.findViewById(R.id.privacypolicyweb);
        mywebview.getSettings().setJavaScriptEnabled(true);

        mywebview.loadUrl("file:///android_asset/html/privacypolicy.html");

        return theView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        context = getContext();
        activity = (AppCompatActivity) getActivity();

        listener.onLoaded(3,false);

        // The toolbar is installed first, so that getSupportActionBar returns a bar backed by this
        // toolbar.
        activity.setSupportActionBar(toolbar);
        ActionBar bar = activity.getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowTitleEnabled(false);

        Drawable icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu, null);
        // SRC_IN keeps the icon's shape and replaces its colour with the accent colour of the
        // first theme model.
        icon.setColorFilter(App.maxThemeModels.get(0).getAccentColor(), PorterDuff.Mode.SRC_IN);
        bar.setHomeAsUpIndicator(icon);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            listener.openDrawer();
        }
        return super.onOptionsItemSelected(item);
    }

}
