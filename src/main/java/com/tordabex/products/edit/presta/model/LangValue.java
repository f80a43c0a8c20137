package com.tordabex.products.edit.presta.model;

import com.google.gson.annotations.SerializedName;

/**
 * A text of a product for one language, such as a meta title or an in-stock label. Lists of these
 * are looked up with indexOf on a probe that holds only the language id.
 */
public class LangValue
{
	@SerializedName(value = "id_lang")
	protected String       mId = "";

	@SerializedName(value = "value")
	protected String       mValue = "";

	public LangValue(String id)
	{
		mId = id;
	}

	public LangValue(String id, String value)
	{
		mId = id;
		mValue = value;
	}

	public String getId()
	{
		return mId;
	}

	public String getValue()
	{
		return mValue;
	}

	public void setValue(String value)
	{
		mValue = value;
	}

	/**
	 * Equality is by language id only.
	 */
	@Override
	public boolean equals(Object o)
	{
		return o instanceof LangValue && mId.equals(((LangValue) o).getId());
	}

	@Override
	public int hashCode()
	{
		return mId.hashCode();
	}
}
