/*
 * List row built on FileItem that either mirrors a transferred file or acts as an upload or
 * download divider. The file constructors copy state into the superclass and take realName from
 * the text after the last path separator. The divider constructor sets one transfer state to
 * fsStatus_Divider and stores a label.
 */
package com.wh2007.meeting.model;

import com.wh2007.fileshare.FileItem;

import java.io.Serializable;

public class FileListItem extends FileItem implements Serializable {
	
	/**
	 * Sentinel value written into the upload or download state to mark a divider row.
	 */
	public static final int 	fsStatus_Divider = -1;
	
	public String 	dividerText = "";
	
	public String 	realName = "";
	
	public String getRealName() {
		return realName;
	}
	
	public FileListItem(FileItem fileItem) {
		this(fileItem, false);
	}

	public FileListItem(FileItem fileItem, boolean isCompleted) {
		super( fileItem.getUserID(),  fileItem.getFileID(), fileItem.getFileName(), fileItem.getDstPath(), fileItem.getDstName(), fileItem.getNickName(), fileItem.getFileSize(), fileItem.getUploadSize() , fileItem.getDownloadSize() , 
				fileItem.isSelfFile(), fileItem.isUploading(), fileItem.isDownloading(), fileItem.getUploadState(), fileItem.getDownloadState());
		
		String src = fileItem.getFileName();
		// A backslash takes precedence, because the slash is searched only when no backslash
		// exists. So "a\b/c.txt" gives "b/c.txt" and "x/y.pdf" gives "y.pdf". A name with neither
		// separator is kept whole, and a null name throws.
		int column1Index = src.lastIndexOf('\\');
		if (column1Index < 0) column1Index = src.lastIndexOf('/');
		String realNameStr = "";
		if (column1Index > -1){
			realNameStr = src.substring(column1Index + 1);// +1是把斜杠排除在外，读取出来的字符串是不包含斜杠的
		} else{
			realNameStr = fileItem.getFileName();
		}
		
		realName  = realNameStr;
	}
	
	public FileListItem(long userId, long fileId, String dir, String dialogFilePath, String name, String uName, long totalSize, long uploadSize, long downloadSize, boolean isUploader, 
			boolean isUploading, boolean isDownLoading, int uState, int dState
			) {
		super(userId, fileId, dir, dialogFilePath, name, uName, totalSize, uploadSize, downloadSize, isUploader, isUploading,isDownLoading, uState, dState);
		
		String src = dir;
		int column1Index = src.lastIndexOf('\\');
		if (column1Index < 0) column1Index = src.lastIndexOf('/');
		String realNameStr = dir;
		if (column1Index > -1){
			realNameStr = src.substring(column1Index + 1);// +1是把斜杠排除在外，读取出来的字符串是不包含斜杠的
		}
		
		realName  = realNameStr;
	}
	
	/**
	 * realName stays empty for divider rows; only the chosen transfer direction is marked.
	 */
	public FileListItem(int dividerState, String text, boolean isUpload) {
		super(0, 0, "", "", 0, 0, 0, false);

		if (isUpload) {
			setUploadState(fsStatus_Divider);
		} else {
			setDownloadState(fsStatus_Divider);
		}
		
		dividerText = text;
	}
}
