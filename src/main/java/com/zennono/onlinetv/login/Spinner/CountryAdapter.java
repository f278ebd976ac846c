/*
 * Feeds a list of Country objects to a spinner. Both the closed selection and each drop-down row
 * come from initView, which inflates R.layout.country_list and puts the country name into its
 * spinnerText view.
 */
package com.zennono.onlinetv.login.Spinner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zennono.onlinetv.R;

import java.util.List;

public class CountryAdapter extends ArrayAdapter<Country>
{

	/**
	 * The same list handed to the superclass; getItem reads from it directly.
	 */
	private List<Country> stateList;

	public CountryAdapter(Context context, int resource, int textViewResourceId, List<Country> stateList)
	{
		super(context, resource, textViewResourceId, stateList);
		this.stateList = stateList;
	}

	@Override
	public Country getItem(int position)
	{
		// An out-of-range position throws from List.get.
		return stateList.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return initView(position);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return initView(position);
	}

/**
 * Inflates a new view on every call and ignores convertView. With a null root, the layout's root
 * layout parameters are not applied.
 */
private View initView(int position)
{
	Country item = getItem(position);
	View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.country_list, null);
	TextView textView = view.findViewById(R.id.spinnerText);
	textView.setText(item.getCountryName());
	return view;
}
}
