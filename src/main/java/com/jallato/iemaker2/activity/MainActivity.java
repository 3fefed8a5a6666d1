/*
 * Runs the app's main screen: a side drawer with the account and menu entries, and two tabs whose
 * fragments (material files and courses) are shown or hidden in one frame. List item views carry
 * their data under the R.string.tag_obj tag, and the click handlers read it to open other
 * activities or a pop menu for rename, share, delete or upload. An upload goes through
 * ZipAsyncTask, which zips the course folder and reads its video.ini, then uploadCourseFile; the
 * `dialog` progress dialog stays up across both. Bus events switch tabs and refresh lists, or load
 * the logged-in account. onCreate restores a stored login and checks for a newer version.
 */
package com.jallato.iemaker2.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jallato.iemaker2.IEMakerApp;
import com.jallato.iemaker2.R;
import com.jallato.iemaker2.account.AccountManager;
import com.jallato.iemaker2.base.BaseFragmentActivity;
import com.jallato.iemaker2.beans.CourseItem;
import com.jallato.iemaker2.beans.MaterialListItem;
import com.jallato.iemaker2.dialogs.EditCoursePopMenu;
import com.jallato.iemaker2.dialogs.EditMaterialPopMenu;
import com.jallato.iemaker2.dialogs.RenameDialog;
import com.jallato.iemaker2.dialogs.ShareDialog;
import com.jallato.iemaker2.dialogs.UpgradeDialog;
import com.jallato.iemaker2.event.EventDownloadMaterialSuccess;
import com.jallato.iemaker2.event.EventLoginInfo;
import com.jallato.iemaker2.event.EventRecordSuccess;
import com.jallato.iemaker2.event.EventTokenError;
import com.jallato.iemaker2.event.EventUpdateCourseList;
import com.jallato.iemaker2.event.IEventBus;
import com.jallato.iemaker2.fragment.CourseFragment;
import com.jallato.iemaker2.fragment.MaterialFileFragment;
import com.jallato.iemaker2.record.xml.BinaryReader;
import com.jallato.iemaker2.record.xml.Courseware;
import com.jallato.iemaker2.utils.FastData;
import com.jallato.iemaker2.utils.FileUtils;
import com.jallato.iemaker2.utils.NetworkErrorUtil;
import com.jallato.iemaker2.utils.PicUtil;
import com.jallato.iemaker2.utils.StorageUtil;
import com.jallato.iemaker2.utils.UpdateUtil;
import com.jallato.iemaker2.utils.Utils;
import com.jallato.iemaker2.utils.ZipUtil;
import com.jallato.iemaker2.views.RoundedImageView;
import com.jallato.iemaker2.webservice.WebServiceClient;
import com.jallato.iemaker2.webservice.response.BaseResponse;
import com.jallato.iemaker2.webservice.response.LoginResponse;
import com.jallato.iemaker2.webservice.response.UpgradeResponse;
import com.jallato.iemaker2.webservice.response.UploadCourseResponse;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.List;

import retrofit.RetrofitError;

public class MainActivity extends BaseFragmentActivity implements
		IEventBus {

	/**
	 * Bound by ButterKnife.inject in onCreate, so these views are null before that call.
	 */
	@InjectView(R.id.ivSmallAvatar)
	RoundedImageView mIvSmallAvatar;
	@InjectView(R.id.rbMaterial)
	RadioButton mRbMaterial;
	@InjectView(R.id.rbCourse)
	RadioButton mRbCourse;
	@InjectView(R.id.rgMainTab)
	RadioGroup mRgMainTab;
	@InjectView(R.id.main_fl_content)
	FrameLayout mMainFlContent;
	@InjectView(R.id.ivAvatar)
	RoundedImageView mIvAvatar;
	@InjectView(R.id.tvUserLogin)
	TextView mTvUserLogin;
	@InjectView(R.id.tvUserName)
	TextView mTvUserName;
	@InjectView(R.id.tvUserAccount)
	TextView mTvUserAccount;
	@InjectView(R.id.llExit)
	LinearLayout mLlExit;
	@InjectView(R.id.drawerlayout)
	DrawerLayout mDrawerlayout;

	/**
	 * Created once in initData and reused for the life of the activity; refresh calls and tab
	 * switches go to these same instances.
	 */
	private CourseFragment courseFragment;
	private MaterialFileFragment materialFileFragment;
	/**
	 * The dialogs and pop menus are created on first use and then reused, with their listeners
	 * rebound on each use.
	 */
	private UpgradeDialog upgradeDialog;
	private ShareDialog shareDialog;
	private EditMaterialPopMenu editMaterialPopMenu;
	private EditCoursePopMenu editCoursePopMenu;
	/**
	 * Progress dialog for course upload, kept apart from progressDialog, which is used only for
	 * logout.
	 */
	private ProgressDialog dialog;
	private static final int REQUEST_CODE_SELECT_FILE = 1001;
	private RenameDialog renameMaterialDialog;
	private RenameDialog renameCourseDialog;

	/**
	 * Set only by onUserLoggedIn; while it is false, tapping the login entry opens LoginActivity.
	 */
	private boolean isLogin = false;

	private ProgressDialog progressDialog;

	/**
	 * Support fragment manager, needed by initData, so it is assigned before initData runs.
	 */
	private FragmentManager fm;

	public static void open(Context mContext) {
		mContext.startActivity(new Intent(mContext, MainActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Must come before initData, which sets a listener on the injected radio group.
		ButterKnife.inject(MainActivity.this);

		dialog = new ProgressDialog(MainActivity.this);
		dialog.setCanceledOnTouchOutside(false);

		progressDialog = new ProgressDialog(MainActivity.this);
		fm = getSupportFragmentManager();

		initData();

		// The user info is stored as LoginResponse JSON. Unparseable JSON leaves the account
		// unloaded, so updateAccountView only hides the exit row.
		if (!TextUtils.isEmpty(FastData.getUserInfo())) {
			try {
				LoginResponse loginResponse = new Gson().fromJson(FastData.getUserInfo(), LoginResponse.class);
				onUserLoggedIn(loginResponse);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
				updateAccountView();
			}
		}

		// Runs on every start, whether or not a login was restored.
		checkVersion();
	}

	/**
	 * Each fragment is created once and reused, so switching tabs only shows or hides the same
	 * instance and keeps its state. A recreated activity takes back the fragments the manager
	 * restored (tagged by class name) instead of adding new ones beside them.
	 */
	private void initData() {
		materialFileFragment = (MaterialFileFragment) fm.findFragmentByTag(MaterialFileFragment.class.getName());
		courseFragment = (CourseFragment) fm.findFragmentByTag(CourseFragment.class.getName());
		if (materialFileFragment == null) {
			materialFileFragment = new MaterialFileFragment();
		}
		if (courseFragment == null) {
			courseFragment = new CourseFragment();
		}
		mRgMainTab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.rbMaterial) {
					showContent(materialFileFragment == null ? new MaterialFileFragment() : materialFileFragment);
				} else if (checkedId == R.id.rbCourse) {
					showContent(courseFragment == null ? new CourseFragment() : courseFragment);
				}
			}
		});
		// The listener only fires on a change, so the material tab is shown here directly at
		// start (a recreated activity then gets its tab back when the radio group restores it).
		showContent(materialFileFragment == null ? new MaterialFileFragment() : materialFileFragment);
	}

	/**
	 * Reads the shared AccountManager rather than this activity's fields. The logged-out branch
	 * only hides the exit row and leaves the other views as they were.
	 */
	private void updateAccountView() {
		AccountManager accountMgr = AccountManager.getSharedInstance();

		if (accountMgr.isLoaded()) {
			mLlExit.setVisibility(View.VISIBLE);
			mTvUserLogin.setVisibility(View.GONE);
			mTvUserName.setText(accountMgr.getName());
			mTvUserName.setVisibility(View.VISIBLE);
			mTvUserAccount.setText(accountMgr.getEmail());
			mTvUserAccount.setVisibility(View.VISIBLE);
			PicUtil.getPicasso().load(accountMgr.getImg())
					.placeholder(R.drawable.ic_user_avatar_default)
					.error(R.drawable.ic_user_avatar_default).fit().centerCrop()
					.into(mIvAvatar);
			PicUtil.getPicasso().load(accountMgr.getImg())
					.placeholder(R.drawable.ic_user_avatar_small)
					.error(R.drawable.ic_user_avatar_small).fit().centerCrop()
					.into(mIvSmallAvatar);
		} else {
			mLlExit.setVisibility(View.GONE);
		}
	}

	/**
	 * Chooses the target by item type: the import entry opens the file picker activity, the
	 * whiteboard entry opens a blank recorder, and any other item opens the recorder with that
	 * material.
	 */
	public void onMaterialImageClick(View v) {
		if (v.getTag(R.string.tag_obj) != null && v.getTag(R.string.tag_obj) instanceof MaterialListItem) {
			MaterialListItem materialListItem = (MaterialListItem) v.getTag(R.string.tag_obj);
			if (materialListItem.getItemType() == MaterialListItem.ITEM_TYPE_IMPORT_FILE) {
				MaterialFileActivity.open(MainActivity.this);
			} else if (materialListItem.getItemType() == MaterialListItem.ITEM_TYPE_WHITEBOARD) {
				RecorderActivity.open(MainActivity.this, true);
			} else {
				RecorderActivity.open(MainActivity.this, materialListItem);
			}
		}
	}

	/**
	 * The pop menu is shared, so all three listeners are set again on each click; this makes them
	 * capture the item that was just tapped.
	 */
	public void onEditMaterialClick(View v) {
		if (v.getTag(R.string.tag_obj) != null && v.getTag(R.string.tag_obj) instanceof MaterialListItem) {
			final MaterialListItem materialListItem = (MaterialListItem) v.getTag(R.string.tag_obj);
			if (editMaterialPopMenu == null) {
				editMaterialPopMenu = new EditMaterialPopMenu(MainActivity.this);
			}

			editMaterialPopMenu.setOnRenameClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (renameMaterialDialog == null) {
						renameMaterialDialog = new RenameDialog(MainActivity.this);
					}
					renameMaterialDialog.setOnSubmitClick(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (TextUtils.isEmpty(renameMaterialDialog.getRename())) {
								Toast.makeText(MainActivity.this, "文件名不能为空", Toast.LENGTH_SHORT).show();
								return;
							}

							// A single image renames just that file, with the typed text used as
							// the whole new file name. An image list renames its folder, the
							// parent of the first image. For example, with /m/set/1.png and the
							// name "new", /m/set becomes /m/new.
							if (materialListItem.getFile().isSingleImage()) {
								String oldFilePath = materialListItem.getFile().getLocalFile().getAbsolutePath();
								String newFilePath = materialListItem.getFile().getLocalFile().getParentFile().getAbsolutePath()
										+ File.separator + renameMaterialDialog.getRename();
								renameMaterialFile(oldFilePath, newFilePath);
								renameMaterialDialog.dismiss();

							} else if (materialListItem.getFile().isListImage()) {
								String oldFilePath = materialListItem.getFile().getLocalFileList().get(0).getParentFile().getAbsolutePath();
								String newFilePath = materialListItem.getFile().getLocalFileList().get(0).getParentFile().getParentFile().getAbsolutePath()
										+ File.separator + renameMaterialDialog.getRename();
								renameMaterialFile(oldFilePath, newFilePath);
								renameMaterialDialog.dismiss();
							}
						}
					});
					// Prefills the dialog with the current name before showing it.
					renameMaterialDialog.setRename(materialListItem.getFile().getName());
					renameMaterialDialog.show();
					editMaterialPopMenu.dismiss();
				}
			});
			editMaterialPopMenu.setOnShareClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (shareDialog == null) {
						shareDialog = new ShareDialog(MainActivity.this);
					}
					String shareUrl;
					// With no file URL, a fixed default address is shared instead.
					if (materialListItem == null || TextUtils.isEmpty(materialListItem.getFile().getFileURL())) {
						shareUrl = "http://www.sharehost.example";
					} else {
						shareUrl = materialListItem.getFile().getFileURL();
					}
					shareDialog.setShareUrl(shareUrl);
					shareDialog.show();
					editMaterialPopMenu.dismiss();
				}
			});
			editMaterialPopMenu.setOnDeleteClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Deletes by file name through StorageUtil, then reloads the material list
					// only on success.
					if (StorageUtil.deleteMaterialFile(materialListItem.getFile()
							.getName())) {
						Toast.makeText(IEMakerApp.getApp(), "删除成功",
								Toast.LENGTH_SHORT).show();
						if (materialFileFragment != null) {
							materialFileFragment.updateData();
						}
					} else {
						Toast.makeText(IEMakerApp.getApp(), "删除失败",
								Toast.LENGTH_SHORT).show();
					}
					editMaterialPopMenu.dismiss();
				}
			});
			editMaterialPopMenu.showBottom(v);
		}
	}


	/**
	 * Does nothing when either path is empty or both paths are equal. It refuses to overwrite an
	 * existing target and refreshes the material list only after a successful rename.
	 */
	private void renameMaterialFile(String oldFilePath, String newFilePath) {
		if (!TextUtils.isEmpty(oldFilePath) && !TextUtils.isEmpty(newFilePath)
				&& !TextUtils.equals(oldFilePath, newFilePath)) {
			File oldFile = new File(oldFilePath);
			File newFile = new File(newFilePath);
			if (!oldFile.exists()) {
				Toast.makeText(this, "重命名文件不存在", Toast.LENGTH_SHORT).show();
				return;
			}
			if (newFile.exists()) {
				Toast.makeText(this, "文件已经存在，重命名失败", Toast.LENGTH_SHORT).show();
				return;
			}
			if (oldFile.renameTo(newFile)) {
				Toast.makeText(this, "重命名成功", Toast.LENGTH_SHORT).show();
				if (materialFileFragment != null) {
					materialFileFragment.updateData();
				}
			} else {
				Toast.makeText(this, "重命名失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Also needs a non-empty course name, which is written into the course data before the folder
	 * is moved.
	 */
	private void renameCourseFile(String oldFilePath, String newFilePath, String newCourseName) {
		if (!TextUtils.isEmpty(oldFilePath) && !TextUtils.isEmpty(newFilePath)
				&& !TextUtils.equals(oldFilePath, newFilePath) && !TextUtils.isEmpty(newCourseName)) {
			File oldFile = new File(oldFilePath);
			File newFile = new File(newFilePath);
			if (!oldFile.exists()) {
				Toast.makeText(this, "重命名课件文件不存在", Toast.LENGTH_SHORT).show();
				return;
			}
			if (newFile.exists()) {
				Toast.makeText(this, "课件文件已经存在，重命名失败", Toast.LENGTH_SHORT).show();
				return;
			}
			// The && order makes FileUtils.renameCourse run on the old path first, and the folder
			// is moved only when that call returns true.
			if (FileUtils.renameCourse(oldFilePath, newCourseName) && oldFile.renameTo(newFile)) {
				Toast.makeText(this, "重命名成功", Toast.LENGTH_SHORT).show();
				if (courseFragment != null) {
					courseFragment.updateData();
				}
			} else {
				Toast.makeText(this, "课件重命名失败", Toast.LENGTH_SHORT).show();
			}
		}
	}



	/**
	 * Opens playback for the tagged course item; any other tag is ignored.
	 */
	public void onCourseImageClick(View v) {
		if (v.getTag(R.string.tag_obj) != null && v.getTag(R.string.tag_obj) instanceof CourseItem) {
			CourseItem courseItem = (CourseItem) v.getTag(R.string.tag_obj);
			PlayActivity.open(MainActivity.this, courseItem);
		}

	}

	public void onEditCourseClick(View v) {
		if (v.getTag(R.string.tag_obj) != null && v.getTag(R.string.tag_obj) instanceof CourseItem) {
			final CourseItem courseItem = (CourseItem) v.getTag(R.string.tag_obj);

			if (editCoursePopMenu == null) {
				editCoursePopMenu = new EditCoursePopMenu(MainActivity.this);
			}
			// Shown every time, because the shared menu instance is reused.
			editCoursePopMenu.setUploadItemVisible(true);
			editCoursePopMenu
					.setOnUploadClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							// This dialog stays up through zipping and uploading. ZipAsyncTask
							// dismisses it on a zip or read error, and the upload callback
							// or a token error dismisses it afterwards.
							dialog.setMessage("正在上传...");
							dialog.show();

							new ZipAsyncTask()
									.execute(courseItem.getLocalCourseFile());

							editCoursePopMenu.dismiss();
						}
					});

			editCoursePopMenu.setOnRenameClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (renameCourseDialog == null) {
						renameCourseDialog = new RenameDialog(MainActivity.this);
					}
					renameCourseDialog.setOnSubmitClick(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (TextUtils.isEmpty(renameCourseDialog.getRename())) {
								Toast.makeText(MainActivity.this, "文件名不能为空", Toast.LENGTH_SHORT).show();
								return;
							}
							// The typed name is used as the new folder name inside the course's
							// current parent folder, and also as the course name.
							String oldFilePath = courseItem.getLocalCourseFile().getAbsolutePath();
							String newFilePath = courseItem.getLocalCourseFile().getParentFile().getAbsolutePath()
									+ File.separator + renameCourseDialog.getRename();
							renameCourseFile(oldFilePath, newFilePath, renameCourseDialog.getRename());
							renameCourseDialog.dismiss();
						}
					});
					renameCourseDialog.setRename(courseItem.getCourseName());
					renameCourseDialog.show();
					editCoursePopMenu.dismiss();
				}
			});
			editCoursePopMenu.setOnDeleteClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (courseItem != null) {

						// The course folder must exist and be deleted. The posted
						// EventUpdateCourseList comes back through onEvent, which selects the
						// course tab and reloads it.
						if (courseItem.getLocalCourseFile() != null
								&& courseItem.getLocalCourseFile().exists()
								&& Utils.deleteDirectory(courseItem.getLocalCourseFile().getAbsolutePath())   ) {
							Toast.makeText(MainActivity.this, "删除成功",
									Toast.LENGTH_SHORT).show();
							EventBus.getDefault().post(
									new EventUpdateCourseList());
						} else {
							Toast.makeText(MainActivity.this, "删除失败",
									Toast.LENGTH_SHORT).show();
						}
					}
					editCoursePopMenu.dismiss();
				}
			});
			editCoursePopMenu
					.setOnShareClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Sharing needs an uploaded course, so the upload is what provides the
							// share URL.
							if (!courseItem.isCourseUploaded()) {
								Toast.makeText(MainActivity.this,
										"未上传的课件不能分享！",
										Toast.LENGTH_SHORT).show();
								return;
							}

							if (shareDialog == null) {
								shareDialog = new ShareDialog(MainActivity.this);
							}
							String shareUrl;
							if (courseItem == null
									|| TextUtils.isEmpty(courseItem
											.getCourseShareUrl())) {
								shareUrl = "http://www.sharehost.example";
							} else {
								shareUrl = courseItem.getCourseShareUrl();
							}

							shareDialog.setShareUrl(shareUrl);
							shareDialog.show();
							editCoursePopMenu.dismiss();
						}
					});
			editCoursePopMenu.showBottom(v);
		}

	}

	/**
	 * When isLogin is already true, the tap does nothing and the drawer stays open.
	 */
	public void onUserLoginClick(View v) {
		if (!isLogin) {
			setLeftDrawerVisible(false);
			LoginActivity.open(MainActivity.this);
		}
	}

	public void onLeftClick(View v) {
		// Toggles the drawer: it closes when it is visible, otherwise it opens.
		setLeftDrawerVisible(!mDrawerlayout.isDrawerVisible(Gravity.START));
	}

	private void setLeftDrawerVisible(boolean visible) {
		if (visible) {
			mDrawerlayout.openDrawer(Gravity.START);
		} else {
			mDrawerlayout.closeDrawer(Gravity.START);
		}
	}

	public void onProjectionClick(View v) {
		setLeftDrawerVisible(false);
		ProjectionActivity.open(MainActivity.this);
	}

	/**
	 * Opens the login screen without clearing the stored session.
	 */
	public void onChangeAccountClick(View v) {
		setLeftDrawerVisible(false);
		LoginActivity.open(MainActivity.this);
	}

	public void onUpdateClick(View v) {
		setLeftDrawerVisible(false);
		checkVersion();
	}

	/**
	 * Asks the server for the newest version and offers the upgrade only when it is newer than
	 * this app's versionName. A failed request is silent.
	 */
	private void checkVersion() {
		WebServiceClient.getSharedClient().upgrade(new WebServiceClient.WebServiceCallback<UpgradeResponse>() {

			@Override
			public void success(UpgradeResponse response) {
				try {
					String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
					// The server's version is passed first, so a positive result means the server
					// is newer. isFinishing stops the dialog from being shown on an activity that
					// is closing.
					if (!isFinishing() && compareVersion(response.getAndroid(), versionName) > 0) {
						showUpgradeDialog(response);
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void failure(RetrofitError error, String msg) {
			}
		});
	}

	public void onAboutClick(View v) {
		setLeftDrawerVisible(false);
		AboutActivity.open(MainActivity.this);
	}

	public void onExitClick(View v) {
		setLeftDrawerVisible(false);

		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle("确认退出").setMessage("确认退出改账户？")
				.setNegativeButton("取消", null);
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				logout();
			}
		});
		builder.show();
	}

	/**
	 * Only a successful server logout clears the stored token, the user info and the client token;
	 * a failure keeps the session and shows the error. With the user info cleared, the next
	 * onCreate does not restore an account.
	 */
	private void logout() {
		showProgressDialog("正在注销账号...");
		WebServiceClient client = WebServiceClient.getSharedClient();
		client.logout(new WebServiceClient.WebServiceCallback<BaseResponse>() {

			@Override
			public void success(BaseResponse response) {
				dismissProgressDialog();
				FastData.setUserToken("");
				FastData.setUserInfo("");
				WebServiceClient.getSharedClient().clearToken();
				LoginActivity.open(MainActivity.this);
				MainActivity.this.finish();
			}

			@Override
			public void failure(RetrofitError error, String msg) {
				dismissProgressDialog();
				NetworkErrorUtil.toastNetworkError(error, msg);
			}
		});
	}

	/**
	 * Compares dot-separated numeric parts left to right and returns 1, -1 or 0; either argument
	 * being null gives 0. For example, "1.2" vs "1.10" are equal at part 0, and 2 < 10 at part 1,
	 * so the result is -1. "2.0" vs "2" compares 0 with a missing part that counts as 0, so the
	 * result is 0. Each part must parse as an int.
	 */
	private int compareVersion(String version1, String version2) {
		int result = 0;
		if (version1 != null && version2 != null) {
			String[] versionParts1 = version1.split("\\.");
			String[] versionParts2 = version2.split("\\.");
			int len1 = versionParts1.length;
			int len2 = versionParts2.length;
			// parts are parsed only as far as needed; missing parts count as 0
			for (int i = 0; i < len1 || i < len2; ++i) {
				int int1 = i < len1 ? Integer.parseInt(versionParts1[i]) : 0;
				int int2 = i < len2 ? Integer.parseInt(versionParts2[i]) : 0;
				if (int1 > int2) {
					result = 1;
					break;
				} else if (int1 < int2) {
					result = -1;
					break;
				}
			}
		}
		return result;
	}

	private void showUpgradeDialog(final UpgradeResponse response) {
		if (upgradeDialog == null) {
			upgradeDialog = new UpgradeDialog(MainActivity.this);
		}
		upgradeDialog.setUpgradeContent(response.getAndroid_note());
		// The listener is rebound on every call, so the download uses the most recent response's
		// APK URL and version.
		upgradeDialog.setOnUpgradeClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				upgradeDialog.dismiss();
				UpdateUtil.downloadAndInstall(IEMakerApp.getApp(),
						response.getAndroid_apk(), response.getAndroid());
			}
		});
		upgradeDialog.show();
	}

	private void showProgressDialog(String message) {
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	/**
	 * Safe to call when the dialog is not showing, as both logout callbacks and onTokenError do.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private void updateMaterialFileFragment() {
		if (materialFileFragment != null) {
			materialFileFragment.updateData();
		}
	}

	private void updateCourseFragment() {
		if (courseFragment != null) {
			courseFragment.updateData();
		}
	}

	/**
	 * A fragment is added on its first showing and only shown after that. The fragment that was
	 * visible before is hidden. The commit runs at once, so a second call (as when the radio group
	 * restores its tab) sees the first one's result; allowing state loss avoids an
	 * IllegalStateException when an event switches tabs after the state has been saved.
	 */
	private void showContent(Fragment fragment) {
		FragmentTransaction ft = fm.beginTransaction();
		Fragment current = getCurrentFragment();
		// The manager's list also holds fragments restored under their tag, so a restored fragment
		// is shown rather than added a second time.
		if (fm.getFragments() != null && fm.getFragments().contains(fragment)) {
			ft.show(fragment);
		} else {
			ft.add(R.id.main_fl_content, fragment, fragment.getClass().getName());
		}

		if (current != null && !fragment.equals(current)) {
			ft.hide(current);
		}
		ft.commitNowAllowingStateLoss();
	}

	/**
	 * Scans from the end and returns the last fragment not hidden (so also before the window is
	 * attached, as while the activity is recreated). Returns null if there are no fragments or all
	 * are hidden.
	 */
	public Fragment getCurrentFragment() {
		List<Fragment> fragments = fm.getFragments();
		if (fragments != null) {
			for (int i = fragments.size() - 1; i >= 0; i--) {
				Fragment fragment = fragments.get(i);
				if (fragment != null && !fragment.isHidden()) {
					return fragment;
				}
			}
		}
		return null;
	}

	/**
	 * Checking a radio button fires the group listener, which switches the fragment; the refresh
	 * call then reloads that fragment's data. If the button is already checked, no switch happens
	 * and only the reload runs.
	 */
	@Override
	public void onEvent(Object event) {
		super.onEvent(event);
		if (event != null) {
			if (event instanceof EventRecordSuccess) {
				mRbCourse.setChecked(true);
				updateCourseFragment();
			} else if (event instanceof EventDownloadMaterialSuccess) {
				mRbMaterial.setChecked(true);
				updateMaterialFileFragment();
			} else if (event instanceof  EventLoginInfo){
				onUserLoggedIn(((EventLoginInfo) event).loginResponse);
			}else if(event instanceof EventUpdateCourseList){
				mRbCourse.setChecked(true);
				updateCourseFragment();
			}
		}
	}

	/**
	 * Copies the profile and token into the shared AccountManager and marks it loaded, which
	 * updateAccountView relies on. Called both when a stored login is restored and on
	 * EventLoginInfo.
	 */
	public void onUserLoggedIn(LoginResponse loginResponse) {
		AccountManager accountMgr = AccountManager.getSharedInstance();
		accountMgr.setEmail(loginResponse.getEmail());
		accountMgr.setName(loginResponse.getName());
		accountMgr.setImg(loginResponse.getImg());

		accountMgr.setToken(loginResponse.getToken());
		accountMgr.setLoaded(true);

		isLogin = true;

		updateAccountView();
	}

	/**
	 * Time of the last back press that showed the hint; 0 means there has been none.
	 */
	private long lastPressedTime = 0;

	/**
	 * super is not called, so back never finishes this activity on its own; only a confirmed
	 * double press exits the app.
	 */
	@Override
	public void onBackPressed() {
		if (isExit()) {
			IEMakerApp.exit();
		}
	}

	/**
	 * Closes both progress dialogs, because a token error can arrive during logout or upload, then
	 * opens the login screen.
	 */
	@Override
	protected void onTokenError(Object event) {
		if (event != null && event instanceof EventTokenError) {
			dismissProgressDialog();
			dialog.dismiss();
			LoginActivity.open(MainActivity.this);
		}
	}

	/**
	 * The first press, or any press more than 2000 ms after the stored one, records the time and
	 * shows the hint. For example, presses at 0 ms and 1500 ms apart return true on the second
	 * press; presses 2500 ms apart only restart the window.
	 */
	private boolean isExit() {
		boolean exit = false;
		if (0 == lastPressedTime
				|| System.currentTimeMillis() - lastPressedTime > 2000) {
			lastPressedTime = System.currentTimeMillis();
			Toast.makeText(MainActivity.this, "再次点击退出", Toast.LENGTH_SHORT)
					.show();
		} else {
			exit = true;
		}
		return exit;
	}



	/**
	 * Inner class, so it can reach `dialog` and uploadCourseFile. It takes a course folder: a
	 * course at /c/Lesson is zipped to <download path>/Lesson.zip.
	 */
	class ZipAsyncTask extends AsyncTask<File, Integer, Boolean> {

		// 打包后的路径
		private String zipPath;

		private Courseware courseware;

		private String courseFilePath;

		/**
		 * Runs off the main thread. video.ini is read before zipping, and a null result is left
		 * for onPostExecute to report. Only an IOException from zipping is caught, and it yields
		 * false; a missing or null folder also yields false.
		 */
		@Override
		protected Boolean doInBackground(File... params) {
			if (params[0] != null && params[0].exists()) {
				courseFilePath = params[0].getAbsolutePath();
				zipPath = StorageUtil.getCourseDownloadPath() + File.separator
						+ params[0].getName() + ".zip";
				courseware = BinaryReader.getIni(params[0].getAbsolutePath()
						+ File.separator + "video.ini");
				try {
					ZipUtil.zipFilter(params[0].getAbsolutePath(), zipPath);
					return true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return false;
		}

		/**
		 * Runs on the main thread. It uploads only when the zip exists and the course info was
		 * read; the total time read from video.ini is sent along with the upload.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			Log.i("------>", "------->ZipAsyncTask-->打包onPostExecute:" + result);

			if (result && !TextUtils.isEmpty(zipPath)) {
				File zipFile = new File(zipPath);

				if (zipFile != null && zipFile.exists()) {
					if (courseware != null) {
						Log.i("----->",
								"----->getIni:" + courseware.getTotalTime());
						uploadCourseFile(courseware.getTotalTime(), zipFile,
								courseFilePath);
					} else {
						dialog.dismiss();
						Toast.makeText(IEMakerApp.getApp(), "读取课程信息出错",
								Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				dialog.dismiss();
				Toast.makeText(IEMakerApp.getApp(), "课程打包出错",
						Toast.LENGTH_SHORT).show();
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Both callbacks dismiss the upload dialog. On success, the server's course URL is saved
	 * against the course folder before EventUpdateCourseList is posted, so the reloaded list shows
	 * the uploaded state.
	 */
	private void uploadCourseFile(long timeLong, File course,
			final String courseFilePath) {
		WebServiceClient client = WebServiceClient.getSharedClient();

		client.uploadCourse(timeLong, course, new WebServiceClient.WebServiceCallback<UploadCourseResponse>() {

			@Override
			public void success(UploadCourseResponse response) {
				dialog.dismiss();
				Toast.makeText(IEMakerApp.getApp(), "上传成功", Toast.LENGTH_SHORT)
						.show();
				FileUtils
						.saveCourseUploadedState(courseFilePath, response.getCourseUrl());
				EventBus.getDefault().post(new EventUpdateCourseList());
			}

			@Override
			public void failure(RetrofitError error, String msg) {
				NetworkErrorUtil.toastNetworkError(error, msg);
				dialog.dismiss();
			}
		});
	}
}
