/*
 * Builds grid cells for material files, where some items are action entries rather than files.
 * Import and whiteboard items show an icon and a label in the import panel and hide the image and
 * detail areas. Other items hide the panel and show a thumbnail, a name and a page count for local
 * image files. Every bind sets the visibility of all three areas, because a recycled cell may come
 * from either kind. The item is tagged on all three clickable areas.
 */
package com.jallato.iemaker2.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.jallato.iemaker2.R;
import com.jallato.iemaker2.base.BaseListAdapter;
import com.jallato.iemaker2.beans.MaterialListItem;
import com.jallato.iemaker2.utils.PicUtil;
import com.jallato.iemaker2.views.ScaledImageView;

import java.util.List;

public class MaterialFileGridAdapter extends BaseListAdapter<MaterialListItem> {

	public MaterialFileGridAdapter(Context context, List<MaterialListItem> listData) {
		super(context, listData);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;

		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.item_material_file_grid, null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		MaterialListItem materialListItem = listData.get(position);

		// item type 1: import entry
		if (materialListItem.getItemType() == MaterialListItem.ITEM_TYPE_IMPORT_FILE) {
			viewHolder.mTvImport.setText("导入讲义");
			PicUtil.getPicasso().load(R.drawable.ic_material_file_grid_item_import).into(viewHolder.mIvImport);

			viewHolder.mLlImport.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE keeps the image and detail areas taking their layout
			// space while the import panel is shown.
			viewHolder.mIvImage.setVisibility(View.INVISIBLE);
			viewHolder.mLlDetail.setVisibility(View.INVISIBLE);
		// item type 2: whiteboard entry
		} else if (materialListItem.getItemType() == MaterialListItem.ITEM_TYPE_WHITEBOARD) {
			viewHolder.mTvImport.setText("白板");
			PicUtil.getPicasso().load(R.drawable.ic_material_file_grid_item_whiteboard).into(viewHolder.mIvImport);

			viewHolder.mLlImport.setVisibility(View.VISIBLE);
			viewHolder.mIvImage.setVisibility(View.INVISIBLE);
			viewHolder.mLlDetail.setVisibility(View.INVISIBLE);
		} else {

			// File cells remove the panel with GONE and restore the two areas that an action cell
			// hid.
			viewHolder.mLlImport.setVisibility(View.GONE);
			viewHolder.mLlDetail.setVisibility(View.VISIBLE);
			viewHolder.mIvImage.setVisibility(View.VISIBLE);

			// Only local files get their thumbnail, name and page count set; other items keep
			// whatever the recycled cell last showed.
			if (materialListItem.isFile() && materialListItem.getFile().isLocal()) {

				if (materialListItem.getFile().isSingleImage()) {
					PicUtil.getPicasso().load(materialListItem.getFile().getLocalFile()).placeholder(R.drawable.shape_green_bg).error(R.drawable.shape_green_bg).fit().centerCrop().into(viewHolder.mIvImage);
					viewHolder.mTvName.setText(materialListItem.getFile().getLocalFile().getName());
					// A single local image is shown as one page, "1页".
					viewHolder.mTvPageCount.setText("1页");
				} else if (materialListItem.getFile().isListImage()) {
					PicUtil.getPicasso().load(materialListItem.getFile().getLocalFileList().get(0)).placeholder(R.drawable.shape_green_bg).error(R.drawable.shape_green_bg).fit().centerCrop().into(viewHolder.mIvImage);
					viewHolder.mTvName.setText(materialListItem.getFile().getName());
					// The page count is the list size with the 页 suffix, so three images give
					// "3页"; the thumbnail is the first image, so an empty list throws.
					viewHolder.mTvPageCount.setText(materialListItem.getFile().getLocalFileList().size() + "页");
				}
			}
		}

		// All three areas carry the item under tag_obj, so a click on any of them can recover it.
		viewHolder.mIvImage.setTag(R.string.tag_obj, materialListItem);
		viewHolder.mLlImport.setTag(R.string.tag_obj, materialListItem);
		viewHolder.mLlDetail.setTag(R.string.tag_obj, materialListItem);

		return convertView;
	}

	static class ViewHolder {

		@InjectView(R.id.ivImage)
		ScaledImageView mIvImage;
		@InjectView(R.id.ivImport)
		ImageView mIvImport;
		@InjectView(R.id.tvImport)
		TextView mTvImport;
		@InjectView(R.id.llImport)
		LinearLayout mLlImport;
		@InjectView(R.id.tvName)
		TextView mTvName;
		@InjectView(R.id.tvPageCount)
		TextView mTvPageCount;
		@InjectView(R.id.llDetail)
		LinearLayout mLlDetail;

		ViewHolder(View itemView) {
			ButterKnife.inject(this, itemView);
		}
	}
}
