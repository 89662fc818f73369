/*
 * Callback that receives a page position when a pager's page changes.
 */
package com.obvavio.cclib;

public interface ICustomViewPagerEvents {
	void onPageChanged(int position);
}
