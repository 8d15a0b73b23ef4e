/*
 * Shows the terms-of-use page in a WebView, or an offline view when there is no connection. The
 * page address is the root URL string resource with "/tos" appended. onCreate finds the views and
 * sets up the action bar, then calls loadUrl, which needs webView and offline already assigned.
 * The refresh image in the offline view calls loadUrl again with the same address, and the action
 * bar's home item closes the screen.
 */
package br.com.qualerio.progress.presentation.activity.more;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

import br.com.qualerio.progress.R;
import br.com.qualerio.progress.presentation.base.BaseActivity;
import br.com.qualerio.progress.util.NMUtil;

public class TermOfUseActivity extends BaseActivity {

    protected WebView webView;
    protected View offline;
    private ViewGroup root;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        AppCompatDelegate.setCompatVectorFromResourcesEnabled( true );
        setContentView( R.layout.activity_webview );
        webView = findViewById( R.id.primary_webview );
        webView.getSettings().setJavaScriptEnabled( true );
        // Callback keeps navigation inside this WebView instead of passing clicked links to
        // another app.
        webView.setWebViewClient( new Callback() );
        offline = findViewById( R.id.offline );
        offline.findViewById( R.id.imageRefresh ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Builds the same address as onCreate. loadUrl checks connectivity again, so a tap
                // while still offline only shows the offline message once more.
                loadUrl( getString( R.string.tn_root_url ) + "/tos" );
            }
        } );

        ActionBar actionBar = getSupportActionBar();

        if ( actionBar != null ) {
            actionBar.setHomeButtonEnabled( true );
            actionBar.setDisplayHomeAsUpEnabled( true );
            actionBar.setTitle( R.string.terms_of_use );
        }

        loadUrl( getString( R.string.tn_root_url ) + "/tos" );
    }

    private class Callback extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading( WebView view, String url ) {
            // Returning false tells the WebView to load every requested URL itself.
            return false;
        }
    }

    void loadUrl( String url ) {
        // Connectivity is checked before every load, not only once in onCreate.
        if ( !NMUtil.isOnline() ) {
            webView.setVisibility( View.GONE );
            offline.setVisibility( View.VISIBLE );
            offline.findViewById( R.id.offline ).setVisibility( View.VISIBLE );
            // Blanks the current document, so the WebView does not still hold the old page when it
            // is shown again.
            webView.loadUrl( "javascript:document.open();document.close();" );
            findViewById( R.id.msgContainer ).setVisibility( View.VISIBLE );

            // briefly show the offline message, then hide it
            new CountDownTimer( 1000, 1000 ) {
                // Total time and tick interval are both 1000 ms, so onTick has no work to do and
                // the timer only serves to run onFinish about one second later.
                @Override
                public void onTick( long l ) {
                }

                @Override
                public void onFinish() {
                    // Only the message container is hidden; the offline view and its refresh image
                    // stay on screen.
                    findViewById( R.id.msgContainer ).setVisibility( View.GONE );
                }
            }.start();
        }

        else {
            // The online branch undoes the offline visibility changes before loading the address
            // it was given.
            webView.setVisibility( View.VISIBLE );
            offline.setVisibility( View.GONE );

            offline.findViewById( R.id.offline ).setVisibility( View.GONE );
            webView.loadUrl( url );
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // The home item is the up arrow enabled in onCreate. It finishes this activity rather than
        // going to a parent screen.
        if ( item.getItemId() == android.R.id.home ) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected( item );
    }
}
