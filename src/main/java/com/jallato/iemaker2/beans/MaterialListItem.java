/*
 * Wraps one entry of the material list: a folder, a file, or an entry marked only by an item type
 * such as import-file or whiteboard. isFolder and isFile check which reference is set, and the
 * two-argument constructor can set both. A selection flag sits beside the content and is shown by
 * the list adapter.
 */
package com.jallato.iemaker2.beans;

import com.jallato.iemaker2.webservice.data.MaterialFile;
import com.jallato.iemaker2.webservice.data.MaterialFolder;

import java.io.Serializable;

public class MaterialListItem implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Only the int constructor sets these types; the other constructors leave itemType at 0.
	 */
	public static final int ITEM_TYPE_IMPORT_FILE = 1;
	public static final int ITEM_TYPE_WHITEBOARD = 2;

	private MaterialFolder folder;
	private MaterialFile file;
    private int itemType;
    private boolean selected;

	public MaterialListItem(int itemType) {
		this.itemType = itemType;
	}

	public MaterialListItem(MaterialFolder folder) {
		this.folder = folder;
	}

	public MaterialListItem(MaterialFile file) {
		this.file = file;
	}

	public MaterialListItem(MaterialFolder folder, MaterialFile file) {
		this.folder = folder;
		this.file = file;
	}

	public MaterialFolder getFolder() {
		return folder;
	}

	public void setFolder(MaterialFolder folder) {
		this.folder = folder;
	}

	public MaterialFile getFile() {
		return file;
	}

	public void setFile(MaterialFile file) {
		this.file = file;
	}
	
	/**
	 * An item made with the int constructor has neither reference set, so isFolder and isFile are
	 * both false for it.
	 */
	public boolean isFolder() {
		return folder != null;
	}
	
	public boolean isFile() {
		return file != null;
	}

	public int getItemType() {
		return itemType;
	}

	public void setItemType(int itemType) {
		this.itemType = itemType;
	}

	/**
	 * Starts as false; MaterialFileListAdapter shows this value as the selected state of the row's
	 * marker for file items.
	 */
	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
