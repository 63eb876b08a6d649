/*
 * Feeds a view pager with one card fragment per card data object, building a fresh fragment each
 * time a page is requested.
 */
package com.bea.ipay.unit.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.bea.ipay.fragment.CardListPaggerItemFragment;
import com.bea.wallet.dataobject.CardItemDataObject;

import java.util.ArrayList;

public class CardListPaggerItemAdapter extends FragmentStatePagerAdapter {
	private ArrayList<CardItemDataObject> itemList = null;
	
	public CardListPaggerItemAdapter(FragmentManager fm, ArrayList<CardItemDataObject> itemList) {
		super(fm);
		
		this.itemList = itemList;
	}

	@Override
	public Fragment getItem(int position) {
		// When the list is null, `getCount` is 0, so this branch would only give a fragment with
		// no card.
		CardListPaggerItemFragment _page = new CardListPaggerItemFragment();
		if (itemList != null) {
			_page.setCardItemDataObject(itemList.get(position));
		}
		return _page;
	}

	@Override
	public int getCount() {
		return itemList != null ? itemList.size() : 0;
	}


	/**
	 * Returns null for positions past the end. Negative positions are not checked.
	 */
	public Object getItemDataObject(int position) {
		if (itemList != null && itemList.size() > position) {
			return itemList.get(position);
		} else {
			return null;
		}
	}


	@Override
	public int getItemPosition(Object object) {
		// Marks every fragment as stale, so `notifyDataSetChanged` rebuilds all pages from the
		// current list.
		return POSITION_NONE;
	}
}
