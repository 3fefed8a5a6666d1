/*
 * Binds MaterialListItem rows to a list row layout, showing either a folder icon and name or a
 * file thumbnail with its name, size and selection marker. getView reuses rows through a
 * ViewHolder kept in the view's plain tag, then picks the folder, local single-image, local
 * image-list or remote-file branch. Branches clear text fields that a recycled row may still show.
 * The item is stored on both the row and the selection marker under the tag_obj key, so code
 * holding either view can read it back.
 */
package com.jallato.iemaker2.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.jallato.iemaker2.R;
import com.jallato.iemaker2.base.BaseListAdapter;
import com.jallato.iemaker2.beans.MaterialListItem;
import com.jallato.iemaker2.utils.PicUtil;
import com.jallato.iemaker2.utils.StorageUtil;

import java.util.List;

public class MaterialFileListAdapter extends BaseListAdapter<MaterialListItem> {
    public MaterialFileListAdapter(Context context, List<MaterialListItem> listData) {
        super(context, listData);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewgroup) {
        ViewHolder mHolder;
        // A new row is inflated only when no recycled view is passed in, and the holder is kept in
        // its tag so later calls skip the view lookups.
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.item_material_file_list, null);
            mHolder = new ViewHolder(view);
            view.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) view.getTag();
        }

        MaterialListItem item = listData.get(position);
        // The folder test runs first, so an item built with both a folder and a file is drawn as a
        // folder.
        if (item.isFolder()) {
            // A file's image still loading into a recycled row is cancelled, so it cannot replace
            // the folder icon.
            PicUtil.getPicasso().cancelRequest(mHolder.mIvImage);
            mHolder.mIvImage.setImageResource(R.drawable.ic_main_file_image);
            mHolder.mIvImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            mHolder.mTvFileName.setText(item.getFolder().getName());
            mHolder.mTvSelect.setVisibility(View.GONE);
            mHolder.mTvPageCount.setText("");
            mHolder.mTvFileSize.setText("");
        } else if (item.isFile()) {
            if (item.getFile().isLocal()) {
                // Only remote files show a page count; a recycled row may still show one.
                mHolder.mTvPageCount.setText("");
                if (item.getFile().isSingleImage()) {
                    // The placeholder and error drawables are the same, so a failed load looks the
                    // same as one still in progress.
                    PicUtil.getPicasso().load(item.getFile().getLocalFile())
                            .placeholder(R.drawable.shape_green_bg)
                            .error(R.drawable.shape_green_bg)
                            .fit().centerCrop()
                            .into(mHolder.mIvImage);
                    mHolder.mTvFileName.setText(item.getFile().getLocalFile().getName());
                    mHolder.mTvFileSize.setText(StorageUtil.formatFileSize(item.getFile().getFileSize()));
                    mHolder.mTvSelect.setVisibility(View.VISIBLE);
                    mHolder.mTvSelect.setSelected(item.isSelected());
                } else if (item.getFile().isListImage()) {
                    // Only the first image of the list becomes the thumbnail, so this branch
                    // expects a non-empty local file list.
                    PicUtil.getPicasso().load(item.getFile().getLocalFileList().get(0))
                            .placeholder(R.drawable.shape_green_bg)
                            .error(R.drawable.shape_green_bg)
                            .fit().centerCrop()
                            .into(mHolder.mIvImage);
                    mHolder.mTvFileName.setText(item.getFile().getName());
                    mHolder.mTvFileSize.setText(StorageUtil.formatFileSize(item.getFile().getFileSize()));
                    mHolder.mTvSelect.setVisibility(View.VISIBLE);
                    mHolder.mTvSelect.setSelected(item.isSelected());
                }
            } else {
                PicUtil.getPicasso().load(item.getFile().getFrontCoverUrl())
                        .placeholder(R.drawable.shape_green_bg)
                        .error(R.drawable.shape_green_bg)
                        .fit().centerCrop()
                        .into(mHolder.mIvImage);
                mHolder.mTvFileName.setText(item.getFile().getName());
                // The remote file count gets the 页 suffix, so a count of 12 shows as "12页".
                mHolder.mTvPageCount.setText(item.getFile().getFileCount() + "页");
                mHolder.mTvFileSize.setText(StorageUtil.formatFileSize(item.getFile().getFileSize()));
                mHolder.mTvSelect.setVisibility(View.VISIBLE);
                mHolder.mTvSelect.setSelected(item.isSelected());
            }
        }

        // A keyed tag is used here because the plain tag already holds the ViewHolder, and both
        // must stay on the view.
        view.setTag(R.string.tag_obj, item);
        mHolder.mTvSelect.setTag(R.string.tag_obj, item);
        return view;
    }

    /**
     * Fields are bound by ButterKnife from the row's view IDs; mTvSelect is an ImageView whose
     * selected state mirrors the item's selection.
     */
    static class ViewHolder {
        @InjectView(R.id.tvSelect)
        ImageView mTvSelect;
        @InjectView(R.id.ivImage)
        ImageView mIvImage;
        @InjectView(R.id.tvFileName)
        TextView mTvFileName;
        @InjectView(R.id.tvPageCount)
        TextView mTvPageCount;
        @InjectView(R.id.tvFileSize)
        TextView mTvFileSize;

        ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }
}
