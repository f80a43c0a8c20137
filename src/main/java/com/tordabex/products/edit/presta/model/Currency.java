/*
 * Currency option from Gson with an id and a display name; equals compares ids only, so
 * Currency("0") matches the all-currencies entry that parseData adds.
 */
package com.tordabex.products.edit.presta.model;

import com.google.gson.annotations.SerializedName;

public class Currency
{
	@SerializedName(value = "id_currency")
	protected String       mId        = "";

	@SerializedName(value = "name")
	protected String       mName      = "";

	public Currency(String id)
	{
		mId = id;
	}

	public Currency(String id, String name)
	{
		mId = id;
		mName = name;
	}

	@Override
	public boolean equals(Object o)
	{
		return mId.equals(((Currency) o).getId());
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
