package com.obvavio.cclib.model;

import com.obvavio.cclib.MyEnqCityRowItem;

/**
 * City row of the cities list. Unlike MyEnqCityRowItem it keeps its active flag.
 */
public class City extends MyEnqCityRowItem
{
	private boolean active;

	@Override
	public boolean isActive()
	{
		return this.active;
	}

	@Override
	public void setActive(boolean value)
	{
		this.active = value;
	}
}
