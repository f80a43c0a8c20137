/*
 * Customer groups for one language, with mId read from "id_lang". equals compares only that id,
 * which lets EditObjectPresta.getCustomerGroups find a language's entry through indexOf; hashCode
 * is constant, so equal objects always share a hash.
 */
package com.tordabex.products.edit.presta.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CustomerGroups
{
	@SerializedName(value = "id_lang")
	protected String       mId = "";

	@SerializedName(value = "value")
	protected List<CustomerGroup>                mCustomerGroups;

	public CustomerGroups(String id)
	{
		mId = id;
	}

	public String getId()
	{
		return mId;
	}

	public List<CustomerGroup> getCustomerGroups()
	{
		return mCustomerGroups;
	}

	@Override
	public boolean equals(Object o)
	{
		return mId.equals(((CustomerGroups) o).getId());
	}

	@Override
	public int hashCode()
	{
		return 0;
	}
}
