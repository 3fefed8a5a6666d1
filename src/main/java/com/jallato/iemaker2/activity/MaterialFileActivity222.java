/*
 * Browses a server-side tree of material folders and files in a paged pull-to-refresh list, with a
 * right-hand drawer that shows the details of one chosen file. A stack of MaterialList entries
 * mirrors the navigation path. requestData fetches one page for a folder id, and its callback
 * either refreshes the top entry or pushes a new one; showCurrentListResponseData then turns the
 * latest response into list rows. Going back pops the stack and redraws from the cached response
 * and saved scroll position when one exists. The drawer records the chosen item for the share,
 * save and delete handlers, and deletes and login events reload page 1 of the current folder.
 */
package com.jallato.iemaker2.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jallato.iemaker2.IEMakerApp;
import com.jallato.iemaker2.R;
import com.jallato.iemaker2.adapter.MainFileListAdapter;
import com.jallato.iemaker2.base.BaseActivity;
import com.jallato.iemaker2.beans.MaterialList;
import com.jallato.iemaker2.beans.MaterialListItem;
import com.jallato.iemaker2.dialogs.FileSharePopMenu;
import com.jallato.iemaker2.event.EventLoginInfo;
import com.jallato.iemaker2.event.EventTokenError;
import com.jallato.iemaker2.utils.DownloadNotificationUtil;
import com.jallato.iemaker2.utils.FileUtils;
import com.jallato.iemaker2.utils.NetworkErrorUtil;
import com.jallato.iemaker2.utils.PicUtil;
import com.jallato.iemaker2.utils.StorageUtil;
import com.jallato.iemaker2.views.RoundedImageView;
import com.jallato.iemaker2.webservice.WebServiceClient;
import com.jallato.iemaker2.webservice.data.MaterialFile;
import com.jallato.iemaker2.webservice.data.MaterialFolder;
import com.jallato.iemaker2.webservice.response.BaseResponse;
import com.jallato.iemaker2.webservice.response.MaterialFileListResponse;
import com.jallato.iemaker2.webservice.response.MaterialListResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import retrofit.RetrofitError;

public class MaterialFileActivity222 extends BaseActivity{
	private DrawerLayout drawerLayout;
	private RoundedImageView fileImage;
	private TextView tv_titleDrawer,tv_fileName,tv_fileTime,tv_fileSize,tv_save_materialFile;
	
	private ProgressDialog progressDialog;
	/**
	 * Navigation path, root first. It is seeded with a root entry of id 0 and never popped below
	 * one entry, so lastElement always has an element to return.
	 */
	private Stack<MaterialList> folderStack;
	private PullToRefreshListView ptrListView;
	/**
	 * Most recent page response; its page number and last-page flag drive pull-up paging.
	 */
	private MaterialListResponse currentListResponse;
	private MainFileListAdapter adapter;
	private ListView listView;
	private View listDivider;
	/**
	 * Rows shared with the adapter; a page-1 load clears it, and later pages append to it.
	 */
	private List<MaterialListItem> listData;
	
	/**
	 * Item last shown in the detail drawer, which share, save and delete act on; it stays null
	 * until a detail row has been opened.
	 */
	private MaterialListItem materialListItem ;
	
	public static void open(Context mContext) {
		mContext.startActivity(new Intent(mContext, MaterialFileActivity222.class));
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_material_file222);
		initView();
		initData();
		
	}
	private void initView() {
		drawerLayout=(DrawerLayout)findViewById(R.id.drawerlayout);
		tv_titleDrawer=(TextView)findViewById(R.id.main_tv_drawer);
		tv_fileName=(TextView)findViewById(R.id.main_tv_file_name);
		tv_fileTime=(TextView)findViewById(R.id.main_right_tv_file_time);
		tv_fileSize=(TextView)findViewById(R.id.main_right_tv_file_size);
		tv_save_materialFile=(TextView)findViewById(R.id.main_right_tv_save);
		fileImage=(RoundedImageView)findViewById(R.id.main_right_file_image);
		// Locks the end drawer closed so a swipe cannot open it; setRightDrawerVisible still opens
		// it in code.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
		ptrListView=(PullToRefreshListView)findViewById(R.id.main_file_list);
		
	}
	private void initData() {
		progressDialog=new ProgressDialog(this);
		folderStack=new Stack<MaterialList>();
		// Root entry with folder id 0, which requestData treats as "replace top" rather than
		// "push".
		folderStack.add(new MaterialList(0));
		initPTR();
		
		listView=ptrListView.getRefreshableView();
			// Header divider, attached once when the adapter is first created.
			listDivider = LayoutInflater.from(this).inflate(R.layout.item_main_file_list_divider, null);
		listData=new ArrayList<MaterialListItem>();
		showProgressDialog("正在加载…");
		requestData(1, 0);
	}
	private void initPTR() {
		ptrListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Reloads page 1 of the folder on top; because the id matches the top entry, the
				// callback replaces that entry's data instead of pushing a duplicate.
				if (folderStack.lastElement() != null) {
					requestData(1, folderStack.lastElement().getCurrentFolderId());
				} else {
					requestData(1, 0);
				}
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Asks for the next page only when a response exists and it is not the last page;
				// otherwise no request is made.
				if (currentListResponse != null && !currentListResponse.isLastPage()) {
					if (folderStack.lastElement() != null) {
						requestData(currentListResponse.getPage() + 1, folderStack.lastElement().getCurrentFolderId());
					} else {
						requestData(currentListResponse.getPage() + 1, 0);
					}
				}
			}
		});
		ptrListView.setMode(PullToRefreshBase.Mode.BOTH);
		ptrListView.getLoadingLayoutProxy(false, true).setPullLabel(getString(R.string.pull_to_load));
		ptrListView.getLoadingLayoutProxy(false, true).setReleaseLabel(getString(R.string.release_to_load));
		ptrListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getString(R.string.loading));
	}
	private void requestData(final int currentPage, final int folderId) {
		WebServiceClient client = WebServiceClient.getSharedClient();
		// Requests pages of 10 rows each.
		client.getMaterialList(folderId, currentPage, 10,
				new WebServiceClient.WebServiceCallback<MaterialListResponse>() {
					@Override
					public void success(MaterialListResponse response) {
						dismissProgressDialog();
						ptrListView.onRefreshComplete();
						
						currentListResponse = response;
						
						// a reload of the folder already on top replaces its data instead of stacking it again
						Integer topFolderId = folderStack.lastElement().getCurrentFolderId();
						// Example: with root (0) on top, intoFolder(5) gives 5 ≠ 0, so
						// MaterialList(5) is pushed; a later pull-down or next page in folder 5
						// finds 5 on top and only replaces its stored response with the newest
						// page.
						if (folderId <= 0 || (topFolderId != null && topFolderId == folderId)) {
							folderStack.lastElement().setMaterialList(currentListResponse);
						} else {
							MaterialList materialList = new MaterialList(folderId);
							materialList.setMaterialList(currentListResponse);
							folderStack.add(materialList);
						}
						
						// Page 1 clears the rows and scrolls to the top with (0, 0); later pages
						// append, and null positions leave the scroll where it is.
						if (currentPage == 1) {
							listData.clear();
							showCurrentListResponseData(0, 0);
						} else {
							showCurrentListResponseData(null, null);
						}
					}
		
					@Override
					public void failure(RetrofitError error, String msg) {
						dismissProgressDialog();
						ptrListView.onRefreshComplete();
						
						NetworkErrorUtil.toastNetworkError(error, msg);
					}
				});
	}
	private void showCurrentListResponseData(Integer listPosition, Integer listPositionY) {
		if (currentListResponse == null) {
			Toast.makeText(this, "返回数据为空", Toast.LENGTH_SHORT).show();
		} else {
			// add new list data
			if (currentListResponse.getFolder_rows() != null) {
				for (MaterialFolder item : currentListResponse.getFolder_rows()) {
					listData.add(new MaterialListItem(item));
				}
			}
			
			if (currentListResponse.getFile_rows() != null) {
				for (MaterialFile item : currentListResponse.getFile_rows()) {
					listData.add(new MaterialListItem(item));
				}
			}
			
			// update ui
			if (adapter == null) {
				adapter = new MainFileListAdapter(this, listData);
				listView.addHeaderView(listDivider);
				// Its own instance: one view cannot sit at both ends of a short list.
				listView.addFooterView(LayoutInflater.from(this).inflate(R.layout.item_main_file_list_divider, null));
				listView.setAdapter(adapter);
			} else {
				adapter.setListData(listData);
				adapter.notifyDataSetChanged();
			}
			
			// Positions come from getListScrollY, which counts the header too, so restoring lands
			// on the same row.
			if (listPosition != null && listPositionY != null) {
				listView.setSelectionFromTop(listPosition, listPositionY);
			}
			
			if (listData.size() == 0) {
				Toast.makeText(this, "暂无数据", Toast.LENGTH_SHORT).show();
			}
			
			// On the last page only pull-down stays active, hiding pull-up loading.
			ptrListView.setMode(currentListResponse.isLastPage() ? 
					PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.BOTH);
		}
	}
	public void updateData() {
		// Reloads page 1 of the folder on top, used after a delete and after a login event.
		if (folderStack.lastElement() != null) {
			requestData(1, folderStack.lastElement().getCurrentFolderId());
		} else {
			requestData(1, 0);
		}
	}
	public void intoFolder(int f_id) {
		if (folderStack.lastElement() != null) {
			// Saves the current folder's scroll state before leaving it, so backFolder can restore
			// it.
			int[] position = getListScrollY();
			folderStack.lastElement().setListPosition(position[0]);
			folderStack.lastElement().setListPositionOffsetY(position[1]);
		}
		
		showProgressDialog("正在加载…");
		requestData(1, f_id);
	}
	private int[] getListScrollY() {
		int[] position = new int[2];
		// Returns the first visible row index and that row's top pixel offset; for example, row 7
		// scrolled 40 px up gives {7, -40}, and with no child the offset is 0.
		int index = listView.getFirstVisiblePosition();
		View v = listView.getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		position[0] = index;
		position[1] = top;
		return position;
	}
	/**
	 * @return Within the back directory ID, return <= 0 means the root directory
	 *         returns null said no back to
	 */
	public Integer backFolder() {
		Integer f_id;
		// Pops only while more than one entry exists, so the root stays; at the root, null is
		// returned and onBackPressed lets the activity close.
		if (folderStack != null && folderStack.size() > 1) {
			folderStack.pop();
			
			// A cached response is redrawn at its saved position with no network call; a parent
			// without data is reloaded from page 1 behind the progress dialog.
			if (folderStack.lastElement().hasMaterialListData()) {
				currentListResponse = folderStack.lastElement().getMaterialList();
				listData.clear();
				showCurrentListResponseData(
						folderStack.lastElement().getListPosition(), 
						folderStack.lastElement().getListPositionOffsetY());
			} else {
				showProgressDialog("正在加载…");
				requestData(1, folderStack.lastElement().getCurrentFolderId());
			}
			// A null folder id on the new top is reported as 0, the root.
			f_id = (folderStack.lastElement().getCurrentFolderId() != null) ? folderStack.lastElement().getCurrentFolderId() : 0;
		} else {
			f_id = null;
		}
		
		return f_id;
	}
	private void setRightDrawerVisible(boolean visible) {
		if (visible) {
			drawerLayout.openDrawer(Gravity.END);
		} else {
			drawerLayout.closeDrawer(Gravity.END);
		}
	}
	
	public void onFileListItemClick(View v) {
		// Rows carry their MaterialListItem as a tag under R.string.tag_obj; views without it are
		// ignored.
		if (v.getTag(R.string.tag_obj) != null && v.getTag(R.string.tag_obj) instanceof MaterialListItem) {
			final MaterialListItem item = (MaterialListItem) v.getTag(R.string.tag_obj);
			if (item.isFolder()) {
				intoFolder((int) item.getFolder().getId());
			} else if (item.isFile()) {
				// Files are downloaded only after the user confirms in this dialog.
				new AlertDialog.Builder(this).setMessage("是否缓存该素材到本地？").
				setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						downloadMaterialFile(item);
					}
				}).
				setNegativeButton(R.string.cancel, null).setCancelable(true).show();
			}
		}
	}
	public void onFileListItemDetailClick(View v) {
		// Toggles the drawer for any clicked view, before checking whether it is the detail
		// button.
		setRightDrawerVisible(!drawerLayout.isDrawerVisible(Gravity.END));
		
		// Only the detail button with an item tag refreshes the drawer and the selected item;
		// other views just toggle the drawer.
		if (v.getId() == R.id.main_file_item_detail) {
			if (v.getTag(R.string.tag_obj) != null && v.getTag(R.string.tag_obj) instanceof MaterialListItem) {
				materialListItem = (MaterialListItem) v.getTag(R.string.tag_obj);
				PicUtil.getPicasso()
				.load(materialListItem.getFile().getFrontCoverUrl())
				.placeholder(R.drawable.shape_main_btn_bg222)
				.fit()
				.centerCrop()
				.error(R.drawable.shape_main_btn_bg222)
				.into(fileImage);
				tv_fileName.setText(materialListItem.getFile().getName());
				tv_fileTime.setText("时间："+materialListItem.getFile().getCreatedAt());
				tv_fileSize.setText("大小："+StorageUtil.formatFileSize(materialListItem.getFile().getFileSize()));
			}
		}
	}
    
    public void checkMaterialFileSaved(MaterialListItem item) {
    	// Starts from the not-cached, disabled state; a file already on disk then shows as cached
    	// and selected, and otherwise the button is enabled.
    	tv_save_materialFile.setText(R.string.cache);
		tv_save_materialFile.setSelected(false);
		tv_save_materialFile.setEnabled(false);
    	
		if (StorageUtil.isMaterialFileExists(item.getFile().getName())) {
			tv_save_materialFile.setText(R.string.cached);
			tv_save_materialFile.setSelected(true);
		} else {
			tv_save_materialFile.setEnabled(true);
		}
    }
	
	public void onShareItemClick(View v) {
		FileSharePopMenu sharePopMenu=new FileSharePopMenu(this);
		// Uses the selected file's URL, or a fixed share URL when nothing has been chosen yet.
		sharePopMenu.setShareUrl(materialListItem!=null?materialListItem.getFile().getFileURL():"http://www.sample-share.example");
		sharePopMenu.showAtLeft(v);
	}
    
    public void onSaveItemClick(View v) {
    	// Acts only when a drawer item with a file is selected, closing the drawer before the
    	// download starts.
    	if (materialListItem != null && materialListItem.getFile() != null) {
			setRightDrawerVisible(false);
			downloadMaterialFile(materialListItem);
		}
    }
    
    public void onDeleteItemClick(View v) {
    	if (materialListItem != null && materialListItem.getFile() != null) {
	    	// Closes the drawer, then asks the server to delete the selected file by id.
	    	setRightDrawerVisible(false);
			deleteMaterialFile(materialListItem.getFile().getId());
    	}
    }
	
	/**
	 * 下载文件到本地
	 */
	private void downloadMaterialFile(MaterialListItem materialListItem) {
		// The local name is computed once from the file name and shared by every URL in the
		// response.
		final String materialFileName = StorageUtil.getMaterialFileRename(materialListItem.getFile().getName());
		Log.i("-------->", "------->materialFileName:" + materialFileName);
		showProgressDialog("正在获取下载地址...");
		WebServiceClient client = WebServiceClient.getSharedClient();
		client.getMaterialFileList(materialListItem.getFile().getId(), new WebServiceClient.WebServiceCallback<MaterialFileListResponse>() {
			@Override
			public void success(MaterialFileListResponse response) {
				dismissProgressDialog();
				List<String> downloadList = response.getList();
				// A null or empty URL list downloads nothing; each URL otherwise starts its own
				// download, named from the URL's file name.
				if (downloadList != null && downloadList.size() > 0) {
					if (downloadList.size() == 1) {
						DownloadNotificationUtil.downloadFileToLocal(MaterialFileActivity222.this, downloadList.get(0),materialFileName, FileUtils.getFileNameByUrl(downloadList.get(0)));
					} else {
						for (String url : downloadList) {
							DownloadNotificationUtil.downloadFileToLocal(MaterialFileActivity222.this, url,materialFileName, FileUtils.getFileNameByUrl(url));
						}
					}
				}
			}
			
			@Override
			public void failure(RetrofitError error, String msg) {
				dismissProgressDialog();
				NetworkErrorUtil.toastNetworkError(error, msg);
			}
		});
	}
    
    private void deleteMaterialFile(long id) {
		showProgressDialog("正在删除...");
		WebServiceClient client = WebServiceClient.getSharedClient();
		client.deleteMaterial(id, new WebServiceClient.WebServiceCallback<BaseResponse>() {
			@Override
			public void success(BaseResponse response) {
				dismissProgressDialog();
				// Shown through the application context, then page 1 is reloaded so the deleted
				// file leaves the list.
				Toast.makeText(IEMakerApp.getApp(), "删除成功", Toast.LENGTH_SHORT).show();
				updateData();
			}
			
			@Override
			public void failure(RetrofitError error, String msg) {
				dismissProgressDialog();
				NetworkErrorUtil.toastNetworkError(error, msg);
			}
		});
	}
    
    /**
	 * 显示等待框
	 */
	private void showProgressDialog(String message) {
		// The one dialog is reused; each call swaps in the new message and blocks touches outside
		// it.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage(message);
		progressDialog.show();
	}
	
	private void dismissProgressDialog() {
		// Dismisses only when showing, so callbacks arriving after it has closed do nothing.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back first climbs the folder stack; only at the root does the default back behaviour
		// run.
		Integer f_id = backFolder();
		if (f_id == null) {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onTokenError(Object event) {
		// On a token error, any pending dialog is closed and the login screen is opened.
		if (event != null && event instanceof EventTokenError) {
			dismissProgressDialog();
			LoginActivity.open(this);
		}
	}
	
	@Override
	public void onEvent(Object event) {
		super.onEvent(event);
		
		// After login info arrives, the current folder is reloaded from page 1.
		if (event != null && event instanceof EventLoginInfo) {
			updateData();
		}
	}

}
