package com.tordabex.products.edit.presta.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped customer group of a specific price, one entry of CustomerGroups. The constructors
 * allow building the local "all groups" entry and the probe used with indexOf.
 */
public class CustomerGroup
{
	@SerializedName(value = "id_group")
	protected String       mId        = "";

	@SerializedName(value = "name")
	protected String       mName      = "";

	public CustomerGroup(String id)
	{
		mId = id;
	}

	public CustomerGroup(String id, String name)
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
		return o instanceof CustomerGroup && mId.equals(((CustomerGroup) o).getId());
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
