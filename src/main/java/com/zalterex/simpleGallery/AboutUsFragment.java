package com.zalterex.simpleGallery;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * About screen showing the app version and opening PrivacyPolicyActivity.
 */
public class AboutUsFragment extends Fragment {
  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    // Ends up holding versionName. If the lookup fails it stays empty, and the label shows only
    // the prefix.
    String versionName = "";
    View rootView = inflater.inflate(R.layout.fragment_about_us, container, false);
    TextView appVer = (TextView) rootView.findViewById(R.id.appVer);
    setHasOptionsMenu(true);
    TextView privacyPolicy = (TextView) rootView.findViewById(R.id.privacyPolicy);

      // Any failure in the lookup is logged and swallowed, so the screen still renders.
      try {
        PackageManager packageManager = getActivity().getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
        versionName = packageInfo.versionName;
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }

    appVer.setText(getString(R.string.about_app_ver) + " " + versionName);

    privacyPolicy.setOnClickListener(
        new View.OnClickListener() {

          @Override
          public void onClick(View v) {

            Intent privacyPolicyActivityIntent = new Intent(getActivity(), PrivacyPolicyActivity.class);
            startActivity(privacyPolicyActivityIntent);
          }
        });
    return rootView;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    // Clears the host's menu items while this screen is showing.
    menu.clear();
  }

  @Override
  public void onDestroy() {

    super.onDestroy();
  }
}
