package com.pelravex.network;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A request that the network manager posts as multipart/form-data: its arguments as fields and one
 * file part, taken from a file (type 1) or from bytes (type 2).
 */
public class FileUploadRequest extends ConnectionRequest {
	private File file;
	private int type;
	private String fileName;
	private String fileType;
	private byte[] fileData;

	public FileUploadRequest(File file, Context context) {
		super(context);
		this.file = file;
		setPost(true);
	}

	public FileUploadRequest(Context context) {
		super(context);
		setPost(true);
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileData(byte[] fileData) {
		this.fileData = fileData;
	}

	byte[] getFileBytes() throws IOException {
		if (type != 1) {
			return fileData;
		}
		return Files.readAllBytes(file.toPath());
	}
}
