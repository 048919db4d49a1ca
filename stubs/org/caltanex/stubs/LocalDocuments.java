package org.caltanex.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.Robolectric;

/**
 * Stand-in for Android's external-storage documents provider, which answers the folder and file
 * pickers. It serves local files as documents whose ids are their absolute paths: a query lists
 * a folder's children, and opening a document opens the file for reading.
 */
public final class LocalDocuments extends ContentProvider {
	private static final String AUTHORITY = "com.android.externalstorage.documents";

	/** Registers the provider and returns the tree URI that the folder picker gives for folder. */
	public static Uri tree(File folder) {
		Robolectric.setupContentProvider(LocalDocuments.class, AUTHORITY);
		return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getAbsolutePath());
	}

	/** Registers the provider and returns the document URI that the file picker gives for file. */
	public static Uri document(File file) {
		Robolectric.setupContentProvider(LocalDocuments.class, AUTHORITY);
		return DocumentsContract.buildDocumentUri(AUTHORITY, file.getAbsolutePath());
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		File[] children = new File(DocumentsContract.getDocumentId(uri)).listFiles();
		if (children == null) return cursor;
		for (File child : children) {
			cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, child.getAbsolutePath())
					.add(Document.COLUMN_DISPLAY_NAME, child.getName())
					.add(Document.COLUMN_MIME_TYPE, child.isDirectory() ? Document.MIME_TYPE_DIR
							: "application/octet-stream")
					.add(Document.COLUMN_SIZE, child.isDirectory() ? null : child.length());
		}
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)),
				ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Read-only documents.");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Read-only documents.");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Read-only documents.");
	}
}
