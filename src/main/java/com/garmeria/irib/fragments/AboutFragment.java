/*
 * Builds the about screen: fills the body from a string resource, appends the installed version
 * name to the version label, and opens a browser chooser for a fixed web address when the brand
 * label is tapped. The views and the chooser title are looked up in onCreateView, so onViewCreated
 * and onClick can use them.
 */
package com.garmeria.irib.fragments;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeria.irib.R;

public class AboutFragment extends BaseMainFragment implements View.OnClickListener {
	private TextView aboutBody, aboutBrand, aboutVersion;
	private String browserChooserTitle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_about_us, container, false);

		aboutBody = rootView.findViewById(R.id.about_body);
		aboutBrand = rootView.findViewById(R.id.about_brand);
		aboutVersion = rootView.findViewById(R.id.about_version);

		browserChooserTitle = getResources().getString(R.string.choose_browser);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		showBody();
		showVersion();

		aboutBrand.setOnClickListener(this);
	}

	public void showVersion() {
		try {
			PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
			// The label's layout text serves as a prefix, so a prefix P and versionName 3.2 give
			// P3.2; each further call appends the name again.
			String version = aboutVersion.getText().toString() + pInfo.versionName;
			aboutVersion.setText(version);
		} catch (PackageManager.NameNotFoundException e) {
			// Without package info the whole label is hidden rather than showing the bare prefix.
			aboutVersion.setVisibility(View.GONE);
		}
	}

	public void showBody() {
		aboutBody.setText(R.string.about_body);
	}


	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.about_brand) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("http://studio.example"), "text/html");
			startActivity(Intent.createChooser(intent, browserChooserTitle));
		}
	}
}
