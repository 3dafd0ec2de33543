/*
 * Shows the about screen from its layout and hides two inherited title-bar views on each resume.
 */
package com.dorsaren.app.ui;

import android.os.Bundle;
import android.view.View;

import com.dorsaren.app.BaseActivity;
import com.dorsaren.app.R;

public class AboutUs extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.main_about_us);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// INVISIBLE keeps the view's space in the bar, while GONE below takes it out of layout.
		appCommonFavView.setVisibility(View.INVISIBLE);
		appCommonView.setVisibility(View.GONE);
	}
}
