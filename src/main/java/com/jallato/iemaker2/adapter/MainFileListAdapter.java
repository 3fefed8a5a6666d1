/*
 * Fills the main file list with folder rows and file rows from MaterialListItem objects. Folders
 * get a fixed icon and their creation time. Files get a name and a thumbnail that Picasso loads
 * from a single local image, from the first image of a local image list, or from a remote cover
 * URL. Because rows are recycled, each branch resets the icon, the detail visibility and the time
 * text it relies on. The item is tagged on the row and on the detail icon under tag_obj for later
 * lookup.
 */
package com.jallato.iemaker2.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallato.iemaker2.R;
import com.jallato.iemaker2.base.BaseListAdapter;
import com.jallato.iemaker2.beans.MaterialListItem;
import com.jallato.iemaker2.utils.PicUtil;
import com.jallato.iemaker2.views.RoundedImageView;

import java.util.List;

public class MainFileListAdapter extends BaseListAdapter<MaterialListItem> {

    public MainFileListAdapter(Context context, List<MaterialListItem> listData) {
        super(context, listData);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        // The holder caches the five child views on the first inflation; recycled rows get it back
        // from the plain tag.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_main_file_list, null);
            viewHolder = new ViewHolder();
            viewHolder.iv_file = (RoundedImageView) convertView.findViewById(R.id.main_file_image);
            viewHolder.iv_detail = (ImageView) convertView.findViewById(R.id.main_file_item_detail);
            viewHolder.tv_name = (TextView) convertView.findViewById(R.id.main_file_tv_name);
            viewHolder.tv_time = (TextView) convertView.findViewById(R.id.main_file_tv_time);
            viewHolder.tv_size = (TextView) convertView.findViewById(R.id.main_file_tv_size);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        MaterialListItem materialListItem = listData.get(position);

        // An item that is neither a folder nor a file leaves every child view as the recycled row
        // had it and only updates the tags.
        if (materialListItem.isFolder()) {
            // Folders use a fixed icon and hide the detail icon. Each file branch shows it again,
            // because a recycled cell may arrive with it hidden. A file's image still loading into
            // a recycled cell is cancelled, so it cannot replace the icon.
            PicUtil.getPicasso().cancelRequest(viewHolder.iv_file);
            viewHolder.iv_file.setImageResource(R.drawable.ic_main_file_image);
            viewHolder.iv_detail.setVisibility(View.GONE);
            viewHolder.tv_name.setText(materialListItem.getFolder().getName());
            viewHolder.tv_time.setText("时间：" + materialListItem.getFolder().getCreate_time());
        } else if (materialListItem.isFile()) {
            // Files show no time; a recycled cell may still show a folder's.
            viewHolder.tv_time.setText("");
            if (materialListItem.getFile().isLocal()) {
                if (materialListItem.getFile().isSingleImage()) {
                    PicUtil.getPicasso().load(materialListItem.getFile().getLocalFile()).placeholder(R.drawable.shape_main_btn_bg222).fit().centerCrop().error(R.drawable.shape_main_btn_bg222).into(viewHolder.iv_file);
                    viewHolder.iv_detail.setVisibility(View.VISIBLE);
                    // A single image is named after its file, while list files and remote files
                    // use the stored name.
                    viewHolder.tv_name.setText(materialListItem.getFile().getLocalFile().getName());
                } else if (materialListItem.getFile().isListImage()) {
                    // A list's thumbnail is its first image, so an empty list throws
                    // IndexOutOfBoundsException here.
                    PicUtil.getPicasso().load(materialListItem.getFile().getLocalFileList().get(0)).placeholder(R.drawable.shape_main_btn_bg222).fit().centerCrop().error(R.drawable.shape_main_btn_bg222).into(viewHolder.iv_file);
                    viewHolder.iv_detail.setVisibility(View.VISIBLE);
                    viewHolder.tv_name.setText(materialListItem.getFile().getName());
                }
            } else {
                // Remote files load their front cover from a URL; Picasso's into() also replaces
                // any earlier request aimed at this reused image view.
                PicUtil.getPicasso().load(materialListItem.getFile().getFrontCoverUrl()).placeholder(R.drawable.shape_main_btn_bg222).fit().centerCrop().error(R.drawable.shape_main_btn_bg222).into(viewHolder.iv_file);
                viewHolder.iv_detail.setVisibility(View.VISIBLE);
                viewHolder.tv_name.setText(materialListItem.getFile().getName());
            }
        }

        // Keyed tags coexist with the ViewHolder tag, so both the row and its detail icon hand
        // back this item.
        convertView.setTag(R.string.tag_obj, materialListItem);
        viewHolder.iv_detail.setTag(R.string.tag_obj, materialListItem);
        return convertView;
    }

    static class ViewHolder {
        RoundedImageView iv_file;
        ImageView iv_detail;
        TextView tv_name;
        TextView tv_time;
        TextView tv_size;
    }

}
