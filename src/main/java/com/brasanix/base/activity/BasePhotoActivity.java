package com.brasanix.base.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.brasanix.forum.android.model.UploadPicModel;
import com.brasanix.forum.android.service.PostsService;
import com.brasanix.forum.android.service.impl.PostsServiceImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Takes a picture from the camera or the gallery, keeps a scaled local copy of it, uploads that
 * copy off the UI thread and hands the result to updateUIAfterUpload.
 */
public abstract class BasePhotoActivity extends BaseFragmentActivity {

	/**
	 * The request codes tell onActivityResult which picker answered.
	 */
	protected final int CAMERA_REQUEST = 1;
	protected final int LOCAL_PHOTO_REQUEST = 2;
	/** Longest side, in px, of the copy that is uploaded. */
	protected final int MAX_PIC_SIZE = 800;

	/** Kind of upload the subclass makes; the upload service takes no type, so it stays here. */
	protected int uploadType;
	protected PostsService postsService;
	private Uri cameraUri;

	@Override
	protected void initData() {
		postsService = new PostsServiceImpl(this);
	}

	@Override
	protected void initViews() {
	}

	@Override
	protected void initWidgetActions() {
	}

	protected void cameraPhotoListener() {
		// The camera writes into a new media store entry: a content:// Uri that this app can read back.
		cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
		startActivityForResult(intent, CAMERA_REQUEST);
	}

	protected void localPhotoListener() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, LOCAL_PHOTO_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled camera or gallery pick uploads nothing.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == CAMERA_REQUEST) {
			// The camera wrote the picture to cameraUri, given as EXTRA_OUTPUT, so that Uri is
			// read rather than the returned data.
			new UploadPicTask().execute(cameraUri);
		} else if (requestCode == LOCAL_PHOTO_REQUEST && data != null) {
			new UploadPicTask().execute(data.getData());
		}
	}

	/**
	 * Decodes the picture at a power-of-two sample size that brings its longest side down to
	 * about MAX_PIC_SIZE and writes it as a JPEG in the cache dir. Returns the copy's path.
	 */
	private String saveScaledCopy(Uri uri) throws Exception {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the picture's size, without decoding pixels. The stream is
		// then opened again for the real decode.
		options.inJustDecodeBounds = true;
		InputStream in = getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(in, null, options);
		in.close();
		int sample = 1;
		// Halves until one more halving would drop under MAX_PIC_SIZE. A 3000 px side gives sample
		// 2 (1500 px). A 4000 px side gives sample 4 (1000 px). Under 1600 px the sample stays 1.
		while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= MAX_PIC_SIZE) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		in = getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		in.close();

		// The time in the name keeps each upload's copy apart.
		File file = new File(getCacheDir(), "upload_" + System.currentTimeMillis() + ".jpg");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		out.close();
		bitmap.recycle();
		return file.getAbsolutePath();
	}

	private class UploadPicTask extends AsyncTask<Uri, Void, UploadPicModel> {

		@Override
		protected UploadPicModel doInBackground(Uri... params) {
			try {
				UploadPicModel model = new UploadPicModel();
				model.setChangePath(saveScaledCopy(params[0]));
				model.setUploadPath(postsService.uploadImage(model.getChangePath()));
				// A null upload path counts as a failed upload, like an exception.
				return model.getUploadPath() == null ? null : model;
			} catch (Exception e) {
				// Any failure while copying or uploading ends as null, and onPostExecute then
				// shows the failure message.
				return null;
			}
		}

		@Override
		protected void onPostExecute(UploadPicModel model) {
			if (model == null) {
				warnMessageById("mc_forum_upload_pic_fail");
			} else {
				updateUIAfterUpload(model);
			}
		}
	}

	protected abstract void updateUIAfterUpload(UploadPicModel model);
}
