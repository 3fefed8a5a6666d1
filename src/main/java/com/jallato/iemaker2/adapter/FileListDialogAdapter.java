/*
 * Supplies dialog rows that show only the file name of each MaterialListItem, reusing recycled
 * rows through a holder kept in the view's tag.
 */
package com.jallato.iemaker2.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallato.iemaker2.R;
import com.jallato.iemaker2.base.BaseListAdapter;
import com.jallato.iemaker2.beans.MaterialListItem;

import java.util.List;

public class FileListDialogAdapter extends BaseListAdapter<MaterialListItem> {

	public FileListDialogAdapter(Context context, List<MaterialListItem> listData) {
		super(context,listData);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;

		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.item_file_list_dialog, null);
			viewHolder = new ViewHolder();
			viewHolder.tv_name = (TextView) convertView.findViewById(R.id.item_dialog_file_tv_name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		MaterialListItem materialListItem = listData.get(position);

		// isEmpty is true for null as well as empty names, so both cases show an empty string;
		// getFile() itself is dereferenced without a check, so the item must carry a file.
		viewHolder.tv_name.setText(TextUtils.isEmpty(materialListItem.getFile().getName()) ? "" : materialListItem.getFile().getName());

		return convertView;
	}

	static class ViewHolder {
		TextView tv_name;
	}
}
