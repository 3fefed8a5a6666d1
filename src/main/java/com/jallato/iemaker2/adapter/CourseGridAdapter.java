/*
 * Fills a grid of course cells from a list of CourseItem objects, reusing recycled cells through a
 * holder whose views ButterKnife binds. Each cell shows a cover image, a name, a duration text and
 * an uploaded badge. These come from local fields or from the remote course object, depending on
 * isLocalCourse. The item is stored on the image and detail views under the tag_obj key, so code
 * that receives one of those views can read the item back.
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
import com.jallato.iemaker2.beans.CourseItem;
import com.jallato.iemaker2.utils.PicUtil;
import com.jallato.iemaker2.utils.Utils;
import com.jallato.iemaker2.views.ScaledImageView;
import com.squareup.picasso.MemoryPolicy;

import java.util.List;

public class CourseGridAdapter extends BaseListAdapter<CourseItem> {

    public CourseGridAdapter(Context context, List<CourseItem> listData) {
        super(context, listData);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        if (convertView == null) {
            // A new cell is built only when none is offered for reuse; the holder is stored as the
            // view's plain tag, so later binds skip the view lookups.
            convertView = mLayoutInflater.inflate(R.layout.item_course_grid, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        CourseItem courseItem = listData.get(position);

        if (courseItem.isLocalCourse()) {
            PicUtil.getPicasso().load("file://" + courseItem.getLocalCourseImagePath()).placeholder(R.drawable.shape_white_bg).fit().centerCrop().error(R.drawable.shape_white_bg).memoryPolicy(MemoryPolicy.NO_CACHE).into(viewHolder.mIvImage);
            viewHolder.mTvName.setText(courseItem.getCourseName());
            // A local course with no courseware gets a duration of 0 rather than dereferencing
            // null.
            viewHolder.mTvDuration.setText(Utils.getDateFormat(courseItem.getLocalCourseware() == null ? 0 : courseItem.getLocalCourseware().getTotalTime()));
        } else {
            PicUtil.getPicasso().load(courseItem.getCourse().getImg()).placeholder(R.drawable.shape_white_bg).error(R.drawable.shape_white_bg).fit().centerCrop().into(viewHolder.mIvImage);
            viewHolder.mTvName.setText(courseItem.getCourse().getName());
            viewHolder.mTvDuration.setText(Utils.getDateFormat(courseItem.getCourse().getTime_long()));
        }

        viewHolder.mIvUploaded.setVisibility(courseItem.isCourseUploaded() ? View.VISIBLE : View.GONE);

        // Keyed tags are kept apart from the plain tag that holds the ViewHolder, so both stay set
        // on the same view.
        viewHolder.mIvImage.setTag(R.string.tag_obj, courseItem);
        viewHolder.mLlDetail.setTag(R.string.tag_obj, courseItem);

        return convertView;
    }

    static class ViewHolder {

        @InjectView(R.id.ivImage)
        ScaledImageView mIvImage;
        @InjectView(R.id.ivUploaded)
        ImageView mIvUploaded;
        @InjectView(R.id.tvName)
        TextView mTvName;
        @InjectView(R.id.tvDuration)
        TextView mTvDuration;
        @InjectView(R.id.llDetail)
        LinearLayout mLlDetail;

        ViewHolder(View itemView) {
            ButterKnife.inject(this, itemView);
        }
    }
}
