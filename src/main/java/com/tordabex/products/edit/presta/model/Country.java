package com.tordabex.products.edit.presta.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped country option of a specific price. The constructors allow building the local "all
 * countries" entry and the probe used with indexOf.
 */
public class Country
{
	@SerializedName(value = "id_country")
	protected String       mId        = "";

	@SerializedName(value = "name")
	protected String       mName      = "";

	public Country(String id)
	{
		mId = id;
	}

	public Country(String id, String name)
	{
		mId = id;
		mName = name;
	}

	/**
	 * Compares ids only.
	 */
	@Override
	public boolean equals(Object o)
	{
		return o instanceof Country && mId.equals(((Country) o).getId());
	}

	@Override
	public int hashCode()
	{
		return mId.hashCode();
	}

	public String getId()
	{
		return mId;
	}

	public String getName()
	{
		return mName;
	}
}
