/*
 * Reads the string array once in onCreate and tags each entry with its upper-cased first character
 * for SortAdapter; a tap returns that entry's name to the caller and closes the screen.
 */
package com.dorsavik.s680;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import object.p2pipcam.adapter.SortAdapter;
import object.p2pipcam.bean.CountryBean;

/**
 * Picks the country of the account's phone number from country_code_items, grouped by first
 * letter. Answers result 21 with "country" as "Name +NN".
 */
public class CountryListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private ArrayList<CountryBean> mCountries = new ArrayList<CountryBean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.country_list);
		for (String item : getResources().getStringArray(R.array.country_code_items)) {
			// substring(0, 1) throws on an empty string, so every array entry needs at least one
			// character.
			mCountries.add(new CountryBean(item, item.substring(0, 1).toUpperCase()));
		}
		ListView list = (ListView) findViewById(R.id.country_lv);
		list.setAdapter(new SortAdapter(this, mCountries));
		list.setOnItemClickListener(this);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving by the back button sets no result, so the caller gets RESULT_CANCELED
				// rather than 21.
				finish();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent data = new Intent();
		// The list position indexes mCountries directly, so SortAdapter must show the entries in
		// this same order.
		data.putExtra("country", mCountries.get(position).getName());
		setResult(21, data);
		finish();
	}
}
