package com.zalterex.simpleGallery;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * Shows the privacy policy URL in a JavaScript-enabled WebView, with a progress dialog while a
 * page loads and a close button that finishes.
 */
public class PrivacyPolicyActivity extends Activity {

  private ProgressDialog progressDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_PROGRESS);
    setContentView(R.layout.fragment_privacy_policy);

    WebView webView = (WebView) findViewById(R.id.privacyPolicy);
    ImageView close = (ImageView) findViewById(R.id.close);

    webView.getSettings().setJavaScriptEnabled(true);
    final Activity activity = this;

    webView.loadUrl(getString(R.string.privacy_policy_url));
    webView.setWebViewClient(
        new WebViewClient() {

          @Override
          public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressDialog.dismiss();
          }

          @Override
          public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // A fresh dialog is created on each page start and dismissed in onPageFinished; one left
            // by a redirect is dismissed first.
            if (progressDialog != null) progressDialog.dismiss();
            progressDialog = new ProgressDialog(activity);
            progressDialog.show();
          }

          // Load errors are only reported by toast. The page is not retried.
          @Override
          public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Toast.makeText(activity, "Oh no! " + description, Toast.LENGTH_SHORT).show();
          }
        });
    close.setOnClickListener(
        new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            finish();
          }
        });
  }
}
