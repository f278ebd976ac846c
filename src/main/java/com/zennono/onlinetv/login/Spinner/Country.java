/*
 * Pairs a country name with a list of state strings; toString returns just the name, so an
 * ArrayAdapter's default text rendering would show the country name.
 */
package com.zennono.onlinetv.login.Spinner;

import java.util.List;

public class Country 
{
	private String countryName;
	private List<String> state;

	public Country(String countryName, List<String> state)
	{
		super();
		this.countryName = countryName;
		this.state = state;
	}
	public String getCountryName() {
		return countryName;
	}
	public List<String> getState() {
		return state;
	}

	@Override
	public String toString() {
		return countryName;
	}
}
