/*
 * Shows a centered dialog that lists MaterialListItem entries under a custom title. Construction
 * inflates the layout, binds an adapter to an empty list and sizes the window to half the screen
 * height and a quarter of its width, but no narrower than 300 dp. Callers then fill the list with
 * setListData and handle taps through setOnListItemClickListener. The context must be an Activity,
 * because the sizing code casts it.
 */
package com.jallato.iemaker2.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jallato.iemaker2.R;
import com.jallato.iemaker2.adapter.FileListDialogAdapter;
import com.jallato.iemaker2.beans.MaterialListItem;
import com.jallato.iemaker2.utils.DeviceUtil;

import java.util.ArrayList;
import java.util.List;

public class FileListDialog extends Dialog {
    private Context context;

    private TextView tv_title;
    private ListView listView;
    private List<MaterialListItem> listData;
    private FileListDialogAdapter adapter;

    public FileListDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);

        // The context is stored before init, because init reads this field for the adapter and the
        // screen size.
        this.context = context;

        init();
    }

    public FileListDialog(Context context, int themeResId) {
        super(context, themeResId);

        this.context = context;

        init();
    }

    public FileListDialog(Context context) {
        // Only this constructor applies R.style.MyDialogStyle; the other two take the caller's
        // cancel settings or theme.
        super(context, R.style.MyDialogStyle);

        this.context = context;

        init();
    }

    private void init() {
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_select_file_list, null);
        tv_title = (TextView) rootView.findViewById(R.id.dialog_file_list_tv_title);
        listView = (ListView) rootView.findViewById(R.id.dialog_file_lv);

        initData();

        this.setContentView(rootView);
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        lp.height = DeviceUtil.getScreenHeight((Activity) context) / 2;
        // The width is a quarter of the screen, raised to 300 dp if smaller. For example, a 1080
        // px wide screen gives 270 px, and at 3 px per dp the 900 px minimum is used instead.
        lp.width = DeviceUtil.getScreenWidth((Activity) context) / 4;
        lp.width = lp.width < DeviceUtil.dpToPx(context.getResources(), 300) ? DeviceUtil.dpToPx(context.getResources(), 300) : lp.width;
        dialogWindow.setAttributes(lp);
    }

    private void initData() {
        this.listData = new ArrayList<>();
        adapter = new FileListDialogAdapter(context, listData);
        listView.setAdapter(adapter);
    }

    /**
     * This overload takes a String, so a String argument reaches the custom title view, while
     * CharSequence or resource id calls still go to Dialog.setTitle.
     */
    public void setTitle(String title) {
        tv_title.setText(title);
    }

    public void setListData(List<MaterialListItem> listData) {
        // The new list goes only to the adapter; the listData field keeps the empty list created
        // in initData.
        this.adapter.setListData(listData);
        this.adapter.notifyDataSetChanged();
    }

    public void setOnListItemClickListener(AdapterView.OnItemClickListener l){
        listView.setOnItemClickListener(l);
    }
}
