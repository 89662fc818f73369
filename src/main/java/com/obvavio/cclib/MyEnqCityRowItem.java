/*
 * Row for one enquiry city: it keeps an ID, a description and a selection flag through
 * IMyEnqListRowItem. The active flag does not apply: isActive always returns false and setActive
 * ignores its argument.
 */
package com.obvavio.cclib;

public class MyEnqCityRowItem implements IMyEnqListRowItem
{
	private String cityID;
	private String cityDesc;
	private boolean isSelected;
	
	public String getID()
	{
		return this.cityID;
	}
	
	public void setID(String cityID)
	{
		this.cityID = cityID;
	}
	
	public String getDesc()
	{
		return this.cityDesc;
	}
	
	public void setDesc(String cityDesc)
	{
		this.cityDesc = cityDesc;
	}

	public boolean isSelected()
	{
		return this.isSelected;
	}

	public void setSelected(boolean value)
	{
		this.isSelected = value;
	}

	@Override
	public boolean isActive()
	{
		// not applicable for this class
		return false;
	}

	@Override
	public void setActive(boolean value)
	{
		// Not used for this class
	}

}
