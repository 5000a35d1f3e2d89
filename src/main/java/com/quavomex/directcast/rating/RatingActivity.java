/*
 * Shows the rating screen. One button hands this app's fixed package name to Utils.openPlayStore,
 * and another hands over the package from the pro_package_name string. A checkbox records in the
 * database whether the rating screen should stay hidden.
 */
package com.quavomex.directcast.rating;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;

import com.quavomex.directcast.database.DatabaseHelper;
import com.quavomex.directcast.util.Utils;
import com.quavomex.directcast.litex.R;

public class RatingActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rating);
		
		Button button = (Button) findViewById(R.id.button);
		button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
					
				// The package here is fixed in code, while the purchase button below reads its
				// package from a string resource.
				Utils.openPlayStore(RatingActivity.this, "com.quavomex.directcast.litex");
				
			}
		});
		
		
		final CheckBox checkBox = (CheckBox) findViewById(R.id.checkBox);
		checkBox.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				int value = checkBox.isChecked() ? 1 : 0; // the boolean is stored as an integer
				// The setting is rewritten on every tap of the box, so the stored value always
				// follows the box's last state: 1 when checked, 0 when not.
				DatabaseHelper dbh = DatabaseHelper.getInstance(RatingActivity.this);
				dbh.putSystemInt("do_not_show_rating", value);
			}
		});
		
		Button buttonPurchase = (Button) findViewById(R.id.buttonPurchase);
		buttonPurchase.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.openPlayStore(RatingActivity.this,  getString(R.string.pro_package_name));
			}
		});	
	}


	
	
}
