/*
 * Builds the cells of the main course grid from CourseItem objects, filling in an image, a name, a
 * time line and an upload status. Local courses take their cover from a file path and their time
 * from the course file's last-modified stamp. Remote courses use the course's image URL and its
 * creation text. The item is tagged on the whole cell and on the detail icon under tag_obj, beside
 * the ViewHolder stored as the plain tag.
 */
package com.jallato.iemaker2.adapter;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallato.iemaker2.R;
import com.jallato.iemaker2.base.BaseListAdapter;
import com.jallato.iemaker2.beans.CourseItem;
import com.jallato.iemaker2.utils.DateUtil;
import com.jallato.iemaker2.utils.PicUtil;
import com.jallato.iemaker2.views.ScaledImageView;
import com.squareup.picasso.MemoryPolicy;

import java.util.List;

public class MainCourseAdapter extends BaseListAdapter<CourseItem> {

    public MainCourseAdapter(Context context, List<CourseItem> listData) {
        super(context, listData);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_main_course_grid, null);
            viewHolder = new ViewHolder();
            viewHolder.iv_course = (ScaledImageView) convertView.findViewById(R.id.main_course_image);
            viewHolder.iv_detail = (ImageView) convertView.findViewById(R.id.main_course_item_detail);
            viewHolder.tv_name = (TextView) convertView.findViewById(R.id.main_course_tv_name);
            viewHolder.tv_time = (TextView) convertView.findViewById(R.id.main_course_tv_time);
            viewHolder.tv_state = (TextView) convertView.findViewById(R.id.main_course_tv_state);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        CourseItem courseItem = listData.get(position);

        if (courseItem.isLocalCourse()) {
            PicUtil.getPicasso().load("file://" + courseItem.getLocalCourseImagePath()).placeholder(R.drawable.shape_main_btn_bg222).fit().centerCrop().error(R.drawable.shape_main_btn_bg222).memoryPolicy(MemoryPolicy.NO_CACHE).into(viewHolder.iv_course);
            viewHolder.tv_name.setText(courseItem.getCourseName());
            // The time is the file's lastModified milliseconds as formatted by DateUtil, so
            // getLocalCourseFile() must be non-null for local courses.
            viewHolder.tv_time.setText("时间：" + DateUtil.formatDate(courseItem.getLocalCourseFile().lastModified()));
        } else {
            PicUtil.getPicasso().load(courseItem.getCourse().getImg()).placeholder(R.drawable.shape_main_btn_bg222).fit().centerCrop().error(R.drawable.shape_main_btn_bg222).into(viewHolder.iv_course);
            viewHolder.tv_name.setText(courseItem.getCourse().getName());
            viewHolder.tv_time.setText("时间：" + courseItem.getCourse().getCreated_at());
        }

        if (courseItem.isCourseUploaded()) {
            viewHolder.tv_state.setText("状态：已上传");
        } else {
            // The not-uploaded status is built from an HTML string resource, formatted with the
            // label and the value, so markup in the resource can style it; the uploaded status is
            // plain text.
            viewHolder.tv_state.setText(Html.fromHtml(String.format(mContext.getString(R.string.html_course_state), "状态：", "未上传")));
        }

        // Setting a keyed tag does not replace the ViewHolder set as the plain tag when the cell
        // was inflated.
        convertView.setTag(R.string.tag_obj, courseItem);
        viewHolder.iv_detail.setTag(R.string.tag_obj, courseItem);

        return convertView;
    }

    static class ViewHolder {
        ScaledImageView iv_course;
        ImageView iv_detail;
        TextView tv_name;
        TextView tv_time;
        TextView tv_state;
    }

}
