/*
 * Shows title and content pairs as list rows, with alternating backgrounds and the same click
 * listener on each row. The content is rendered as HTML when its text type is 1. Row views are
 * cached in a holder kept in each row's tag.
 */
package com.bea.ipay.unit.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bea.ipay.unit.dataobject.TwoRowItemDataObject;
import com.bea.ipay.unit.dataobject.TwoRowListItemDataObject;
import com.belvelio.app.ipay.R;

import java.util.ArrayList;

public class TwoRowListItemAdapter extends BaseAdapter {
	private Context context = null;
	private LayoutInflater layoutInflater = null;
	private ArrayList<TwoRowItemDataObject> dataList = null;
	private View.OnClickListener onClickListener = null;
	
	public TwoRowListItemAdapter(Context context, ArrayList<TwoRowItemDataObject> dataList, View.OnClickListener listener) {
		super();
		this.context = context;
		// The inflater is taken from the context's system service, and the context is kept to
		// resolve colours in `getView`.
		this.layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.dataList = dataList;
		this.onClickListener = listener;
	}

	@Override
	public int getCount() {
		return this.dataList != null ? this.dataList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return this.dataList != null && this.dataList.size() > position ? this.dataList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TwoRowListItemDataObject _holder = null;
		if (convertView == null) {
			_holder = new TwoRowListItemDataObject();
			
			convertView = layoutInflater.inflate(R.layout.bea_view_two_row_list_item, null);
			
			_holder.setObjectTextViewTitle((TextView) convertView.findViewById(R.id.tv_row_title));
			_holder.setObjectTextViewContent((TextView) convertView.findViewById(R.id.tv_row_content));
			
			convertView.setTag(_holder);
		} else {
			_holder = (TwoRowListItemDataObject) convertView.getTag();
		}
		
		// The listener is attached again on every bind, so recycled rows always carry it. The
		// listener is not given the row position, so it must find the item from the view itself.
		convertView.setOnClickListener(this.onClickListener);

		TwoRowItemDataObject _item = dataList.get(position);

		_holder.setData(_item);
		
		// Resetting Row Background depend on position for every time
		if ( (position+1) % 2 == 0) {
			convertView.setBackgroundResource(R.drawable.bea_borderlist_thin_gray);
		} else {
			convertView.setBackgroundColor(this.context.getResources().getColor(android.R.color.white));
		}
		
		_holder.getObjectTextViewTitle().setText(_item.getTitle());
		
		// Content text type 1 is rendered as HTML
		if (_item.getContentTextType() == 1) {
			_holder.getObjectTextViewContent().setText(Html.fromHtml(_item.getContent()));
		} else {
			_holder.getObjectTextViewContent().setText(_item.getContent());
		}
		return convertView;
	}

}
