/*
 * Lets the user write a forum post with a title, a body and attached pictures, upload or delete
 * each picture on the server, and submit the post to the forum whose id comes in the starting
 * intent. The draft is held in static fields: the text, the local picture files, the server-side
 * picture names and a per-picture uploaded flag. Because of that, it survives this screen being
 * closed and reopened, and PicAdapter keeps the last three lists index-aligned. Pictures arrive
 * from the camera or a content picker through onActivityResult. Network calls run on worker
 * threads and report back as Messages to UI-thread Handlers, and a visible progress bar acts as
 * the busy flag that blocks overlapping picture operations.
 */
package com.dorsaren.app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsaren.app.AppContext;
import com.dorsaren.app.AppException;
import com.dorsaren.app.BaseActivity;
import com.dorsaren.app.R;
import com.dorsaren.entity.BBS;
import com.dorsaren.entity.Result;
import com.zendavex.common.ImageLoader;
import com.zendavex.common.StringUtils;
import com.zendavex.common.UIHelper;

import java.io.File;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Invitation extends BaseActivity implements View.OnClickListener {

    /**
     * UPLOAD_PIC serves as both the picker's request code and the upload message code, and
     * INVITATION serves as both the camera's request code and the post message code. DELETE_PIC
     * and TO_NEW are only message codes, and every handler here uses what = -1 for a message
     * carrying an AppException.
     */
    private static final int    UPLOAD_PIC                = 1;
    private static final int    INVITATION                = 2;
    private static final int    DELETE_PIC                = 3;
    private static final int    TO_NEW                    = 4;

    /**
     * The folder on external storage where camera shots are written; take creates it on demand.
     */
    private static final File   PHOTO_DIR                 = new File(
                                                                  Environment.getExternalStorageDirectory()
                                                                          + "/dorsaren/Photo");
    /**
     * Holds the server name returned by a picture upload, stored at the same index as the file in
     * mImageList. An entry stays "" until that picture is uploaded, and the whole list is sent
     * with the post as it stands.
     */
    private static List<String> mPicList;
    private static List<File>   mImageList;
    private static String       mContent;
    private static String       mTitle;
    /**
     * Holds true at index i once picture i is uploaded; getView uses it to show the delete button
     * and disable the upload button.
     */
    private static List<Boolean> mChecked;

    private ListView            mListView;
    private EditText            mBBSTitleView;
    private EditText            mBBSContentView;
    /**
     * The file the camera was asked to write into; take sets it, and the INVITATION result reads
     * it.
     */
    private File                mCurrentPhotoFile;
    private String              mFid;
    private PicAdapter          mAdapter;
    private RelativeLayout      mScreenView;
    private RelativeLayout      mScreenView1;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_invitation);
        // The forum id is passed to both getFName and invitation.
        this.mFid = getIntent().getStringExtra("fid");
        this.initView();
    }

    private void initView() {
        this.mBBSTitleView = (EditText) findViewById(R.id.bbs_title);
        this.mBBSContentView = (EditText) findViewById(R.id.bbs_content);
        this.mListView = (ListView) findViewById(R.id.listView);
        // The lists are only created when null, so pictures from an earlier unsent draft are shown
        // again.
        if (this.mImageList == null) {
            this.mImageList = new ArrayList<File>();
        }
        if (this.mPicList == null) {
            this.mPicList = new ArrayList<String>();
        }
        // The adapter wraps the static list itself, so addItem and removals change the saved draft
        // directly.
        this.mAdapter = new PicAdapter(this, mImageList);
        this.mListView.setAdapter(this.mAdapter);
        this.mScreenView = (RelativeLayout) findViewById(R.id.screen);
        this.mScreenView.setOnClickListener(this);
        this.mScreenView1 = (RelativeLayout) findViewById(R.id.screen1);
        this.mScreenView1.setOnClickListener(this);
    }

    protected void onResume() {
        super.onResume();
        // The shared header view is turned into the submit button again on each resume.
        appCommonView.setText("\u53d1\u8868");
        appCommonView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // validate also stores the trimmed title and body in the static fields that the
                // worker thread reads.
                if (validate()) {
                    v.requestFocus();
                    closeInputSoft(v);
                    progressBar.setVisibility(View.VISIBLE);
                    // The post runs off the UI thread; the handler receives either the Result
                    // under INVITATION or the AppException under -1.
                    new Thread() {
                        public void run() {
                            Message msg = handler.obtainMessage(INVITATION);
                            try {
                                msg.obj = getContext().invitation(mTitle,
                                        mContent, mFid, mPicList);
                            } catch (AppException e) {
                                msg.what = -1;
                                msg.obj = e;
                            }
                            msg.sendToTarget();
                        }
                    }.start();
                }

            }
        });
        appTitleView.setText("\u53d1\u5e16@" + getContext().getFName(mFid));
        // The saved draft text is put back into the fields, but only when it is non-empty.
        if (!StringUtils.isEmpty(mTitle)) {
            this.mBBSTitleView.setText(mTitle);
        }

        if (!StringUtils.isEmpty(mContent)) {
            this.mBBSContentView.setText(mContent);
        }
    }

    protected void onPause() {
        super.onPause();
        // The text is saved untrimmed here; validate trims it only when the user submits.
        mTitle = this.mBBSTitleView.getText().toString();
        mContent = this.mBBSContentView.getText().toString();
    }

    /**
     * Checks the title first and reads the body only when the title is non-empty, so at most one
     * field shows an error. For example, if both fields are blank, only the title error appears
     * and mContent keeps its previous value.
     */
    private boolean validate() {
        boolean flag = false;
        this.mBBSTitleView.setError(null);
        this.mBBSContentView.setError(null);
        mTitle = this.mBBSTitleView.getText().toString().trim();
        if (mTitle.equals("")) {
            this.mBBSTitleView.setError("\u8bf7\u8f93\u5165\u6807\u9898");
            this.mBBSTitleView.requestFocus();
        } else {
            mContent = this.mBBSContentView.getText().toString().trim();
            if (mContent.equals("")) {
                this.mBBSContentView.setError("\u8bf7\u8f93\u5165\u5185\u5bb9");
                this.mBBSContentView.requestFocus();
            } else {
                flag = true;
            }
        }
        return flag;
    }

    public void take(View v) {
        // mkdirs returns false when the folder already exists, and that return value is ignored
        // here.
        this.PHOTO_DIR.mkdirs();
        this.mCurrentPhotoFile = new File(this.PHOTO_DIR, getPhotoFileName());
        final Intent intent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri = Uri.fromFile(this.mCurrentPhotoFile);
        // Because EXTRA_OUTPUT makes the camera write the full image into mCurrentPhotoFile, the
        // INVITATION result does not read the returned intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // camera results come back under the INVITATION request code
        startActivityForResult(intent, INVITATION);
    }

    /**
     * Builds the literal IMG, an underscore, the current local date and time down to the second,
     * and ".jpg". Two shots taken within the same second therefore get the same name.
     */
    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "'IMG'_yyyy-MM-dd HH.mm.ss");
        return dateFormat.format(date) + ".jpg";
    }

    /**
     * Lets any app that offers image content return a pick, which arrives under UPLOAD_PIC.
     */
    public void get(View v) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, UPLOAD_PIC);
    }

    /**
     * Chooses by view type. A RelativeLayout view hides itself. A view whose parent is a
     * RelativeLayout opens the take-picture panel. Otherwise, a RelativeLayout grandparent is
     * hidden. After any of these the keyboard is closed and the list height is recalculated for
     * its current rows.
     */
    public void change(View view) {
        if (view instanceof RelativeLayout) {
            view.setVisibility(View.GONE);
        } else {
            if (view.getParent() instanceof RelativeLayout) {
                findViewById(R.id.tack_pic_layout).setVisibility(View.VISIBLE);
            } else {
                if (view.getParent() != null
                        && view.getParent().getParent() instanceof RelativeLayout) {
                    ((View) view.getParent().getParent()).setVisibility(View.GONE);
                }
            }
        }
        view.requestFocus();
        this.closeInputSoft(view);
        this.setListViewHeightBasedOnChildren(this.mListView);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are dropped entirely, including the call to super.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
            case UPLOAD_PIC:
                if (data != null) {
                    Uri uri = data.getData();
                    // Takes the data column of the first row as the chosen image's file path.
                    Cursor cursor = getContentResolver().query(uri,
                            new String[] { MediaStore.Images.Media.DATA }, null, null, null);
                    // With a null cursor, nothing is added, but the panel is still closed below.
                    if (cursor != null) {
                        cursor.moveToFirst();
                        this.mAdapter.addItem(new File(cursor.getString(cursor
                                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA))));
                        cursor.close();
                    }
                    change(findViewById(R.id.tack_pic_layout));
                }
                break;
            case INVITATION:
                // Adds the file prepared in take whenever the result is not cancelled; the file is
                // not checked for existence here.
                this.mAdapter.addItem(this.mCurrentPhotoFile);
                change(findViewById(R.id.tack_pic_layout));
                break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onBackPressed() {
        // Back first closes the take-picture panel and leaves the screen only when the panel is
        // not visible.
        if (findViewById(R.id.tack_pic_layout).getVisibility() == View.VISIBLE) {
            findViewById(R.id.tack_pic_layout).setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Tapping the background areas moves focus there and hides the keyboard.
     */
    public void onClick(View v) {
        v.requestFocus();
        this.closeInputSoft(v);
    }

    /**
     * Runs on the UI thread. For every message it hides the progress bar, and it ignores a message
     * whose obj is null.
     */
    final Handler handler = new Handler() {
                              public void handleMessage(Message msg) {
                                  super.handleMessage(msg);
                                  progressBar.setVisibility(View.GONE);
                                  if (msg.obj != null) {
                                      switch (msg.what) {
                                      case -1:
                                          ((AppException) msg.obj)
                                                  .makeToast(Invitation.this);
                                          break;
                                      case INVITATION:
                                          Result<BBS> result = (Result<BBS>) msg.obj;
                                          // A type of 1 means the post was created, 0 carries a
                                          // server message to show, and any other value shows a
                                          // generic failure text.
                                          if (result.getType() == 1) {
                                              showText("\u5e16\u5b50\u53d1\u8868\u6210\u529f,\u6b63\u5728\u4e3a\u4f60\u8df3\u8f6c\u5230\u53d1\u5e16\u9875\u9762");
                                              // A successful post clears the static draft so the
                                              // next open starts empty: the fields are emptied
                                              // too, as onPause saves them again. The new post is
                                              // then looked up by passing result.msg to
                                              // getResponseBbsList.
                                              mBBSTitleView.setText("");
                                              mBBSContentView.setText("");
                                              mImageList = new ArrayList<File>();
                                              mPicList = new ArrayList<String>();
                                              mChecked = new ArrayList<Boolean>();
                                              // The list shows the emptied draft, as the screen
                                              // stays open when the lookup fails.
                                              mAdapter = new PicAdapter(Invitation.this, mImageList);
                                              mListView.setAdapter(mAdapter);
                                              progressBar.setVisibility(View.VISIBLE);
                                              new Thread(){
                                                  @Override
                                                  public void run() {
                                                      Message msg = handler.obtainMessage(TO_NEW);
                                                      try {
                                                          msg.obj = getContext().getResponseBbsList(result.msg, 1, true);
                                                      }catch (AppException e) {
                                                          msg.what=-1;
                                                          msg.obj=e;
                                                      }
                                                      msg.sendToTarget();
                                                  };
                                              }.start();
                                          }else if (result.getType() == 0) {
                                              showText(result.msg);
                                          } else {
                                              showText("\u672a\u77e5\u539f\u56e0\uff0c\u53d1\u8868\u5e16\u5b50\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                                          }
                                          break;
                                      // Opens the new post only when the lookup succeeded,
                                      // returned at least one item, and the first item's status is
                                      // "0"; that path also finishes this screen. Otherwise it
                                      // shows a toast and the emptied screen stays open.
                                      case TO_NEW:
                                          Result<BBS> result1=(Result<BBS>)msg.obj;
                                          if(result1.getType()==1&&!result1.getList().isEmpty()&&result1.getList().get(0).getStatus().equals("0")){
                                              UIHelper.toBBSContent(getContext(), result1);
                                              finish();
                                          }else{
                                              showText("\u67e5\u8be2\u7ed3\u679c\u4e3a\u7a7a\u6216\u8005\u5e16\u5b50\u88ab\u5c4f\u853d~~");
                                          }
                                      }
                                  }
                                  // Runs after every message, so with no network the network toast
                                  // can appear on top of an outcome toast.
                                  if (getContext().getNetworkType() == AppContext.NETTYPE_NONE) {
                                      AppException.network(
                                              new UnknownHostException())
                                              .makeToast(Invitation.this);
                                  }
                              }

                          };

    /**
     * Hides the soft keyboard for the window that holds the given view.
     */
    private void closeInputSoft(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shows one row per local picture file. Its list is the static mImageList, and mChecked and
     * mPicList are kept at the same indexes.
     */
    private class PicAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;
        private List<File>           mData;
        private ImageLoader          loader = ImageLoader.getInstance();

        public PicAdapter(Context context, final List<File> data) {
            this.mInflater = LayoutInflater.from(context);
            this.mData = data;
            // Fills mChecked only when it is null, adding one false per existing file. A later
            // adapter over the reused static lists therefore keeps the saved uploaded flags. After
            // a successful post the handler sets mChecked to an empty list first, so this loop is
            // skipped.
            if (mChecked == null) {
                mChecked = new ArrayList<Boolean>();
                for (int i = 0; i < data.size(); i++) {
                    mChecked.add(false);
                }
            }
        }

        @Override
        public int getCount() {
            return this.mData.size();
        }

        @Override
        public File getItem(int position) {
            return this.mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports the id 0.
            return 0L;
        }

        /**
         * Grows all three lists together. For example, with two pictures, a third goes to index 2
         * as the file, false and "".
         */
        public void addItem(File data) {
            this.mData.add(data);
            mChecked.add(false);
            mPicList.add("");
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated once and reused, and their child views are cached in a ViewHolder
            // tag.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(
                        R.layout.main_invitation_item, null);
                holder.img = (ImageView) convertView
                        .findViewById(R.id.invitation_pic);
                holder.name = (TextView) convertView
                        .findViewById(R.id.invitation_pic_name);
                holder.upload = (Button) convertView
                        .findViewById(R.id.invitation_pic_upload);
                holder.del = (Button) convertView
                        .findViewById(R.id.invitation_pic_del);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final Button del = holder.del;
            final Button upload = holder.upload;
            final ImageView img = holder.img;
            TextView name = holder.name;
            name.setText(this.mData.get(position).getName());
            // Each bind creates a listener that captures this row's current position and views, so
            // positions stay correct after notifyDataSetChanged rebinds.
            final OnClick onClick = new OnClick(position, del, upload, img);
            // The placeholder is set before the asynchronous load so that a recycled row does not
            // keep its previous image until the new bitmap arrives.
            img.setImageResource(R.drawable.default_gallery_pic);
            loader.loadImageFromLocalAsyn(mData.get(position)
                    .getAbsolutePath(), new ImageLoader.LoadImageCallBack() {
                public void showImage(Bitmap bitmap) {
                    img.setImageBitmap(bitmap);
                }
            });

            // An uploaded picture shows its delete button and cannot be uploaded again.
            if (mChecked.get(position)) {
                del.setVisibility(View.VISIBLE);
                upload.setEnabled(false);
            } else {
                del.setVisibility(View.INVISIBLE);
                upload.setEnabled(true);
            }
            img.setOnClickListener(onClick);
            upload.setOnClickListener(onClick);
            del.setOnClickListener(onClick);
            return convertView;
        }

        /**
         * Handles image, upload and delete taps for one row, using the position and views it was
         * built with.
         */
        private class OnClick implements View.OnClickListener {
            private final int       position;
            private final ImageView img;
            private final Button    del;
            private final Button    upload;

            public OnClick(int position, Button del, Button upload,
                    ImageView img) {
                this.position = position;
                this.img = img;
                this.del = del;
                this.upload = upload;
            }

            public void onClick(View v) {
                // A visible progress bar means another request is running, so the tap only shows a
                // toast.
                if (progressBar.getVisibility() == View.VISIBLE) {
                    showText("\u6b63\u5728\u8fdb\u884c\u5176\u4ed6\u64cd\u4f5c\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5");
                } else {
                    // Created on the UI thread for each tap, so its results act on this row's
                    // captured position and buttons.
                    final Handler handler = new Handler() {
                        public void handleMessage(final Message msg) {
                            super.handleMessage(msg);
                            progressBar.setVisibility(View.GONE);
                            if (msg.obj != null) {
                                switch (msg.what) {
                                case -1:
                                    ((AppException) msg.obj)
                                            .makeToast(Invitation.this);
                                    break;
                                case UPLOAD_PIC:
                                    Result<BBS> result = (Result<BBS>) msg.obj;
                                    if (result.getType() == 1) {
                                        showText("\u56fe\u7247\u4e0a\u4f20\u6210\u529f");
                                        // On success the flag and the server name are stored at
                                        // the captured position, and the row's buttons are updated
                                        // directly without a rebind.
                                        mChecked.set(position, true);
                                        mPicList.set(position, result.msg);
                                        del.setVisibility(View.VISIBLE);
                                        upload.setEnabled(false);
                                    } else if (result.getType() == 0) {
                                        showText(result.msg);
                                    } else {
                                        showText("\u672a\u77e5\u539f\u56e0\uff0c\u56fe\u7247\u4e0a\u4f20\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                                    }
                                    break;

                                case DELETE_PIC:
                                    Result<BBS> result1 = (Result<BBS>) msg.obj;
                                    if (result1.getType() == 1) {
                                        showText(result1.msg);
                                        // Removes the same index from all three lists so they stay
                                        // aligned.
                                        mPicList.remove(position);
                                        mData.remove(position);
                                        mChecked.remove(position);
                                        notifyDataSetChanged();
                                    } else if (result1.getType() == 0) {
                                        showText(result1.msg);
                                    } else {
                                        showText("\u672a\u77e5\u539f\u56e0\uff0c\u56fe\u7247\u5220\u9664\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                                    }
                                    break;
                                }
                            }
                            if (getContext().getNetworkType() == AppContext.NETTYPE_NONE) {
                                AppException.network(
                                        new UnknownHostException()).makeToast(
                                        Invitation.this);
                            }
                        }
                    };

                    switch (v.getId()) {
                    case R.id.invitation_pic:
                        // When the picture has been uploaded, tapping it goes through the delete
                        // confirmation and server call. When it has not, the picture is removed
                        // from the local lists only.
                        if (del.getVisibility() == View.VISIBLE) {
                            onClick(del);
                        } else {
                            mPicList.remove(position);
                            mData.remove(position);
                            mChecked.remove(position);
                            notifyDataSetChanged();
                        }
                        break;

                    case R.id.invitation_pic_upload:
                        // The progress bar is shown before the thread starts, which blocks other
                        // picture taps until the handler hides it.
                        progressBar.setVisibility(View.VISIBLE);
                        showText("\u6b63\u5728\u4e0a\u4f20\u56fe\u7247...");
                        new Thread() {
                            @Override
                            public void run() {
                                Message msg = handler.obtainMessage(UPLOAD_PIC);
                                try {
                                    // Sends the file's absolute path and its bare name.
                                    msg.obj = getContext().uploadPic(
                                            mData.get(position)
                                                    .getAbsolutePath(),
                                            mData.get(position).getName());
                                } catch (AppException e) {
                                    msg.what = -1;
                                    msg.obj = e;
                                }
                                msg.sendToTarget();
                            }
                        }.start();
                        break;

                    case R.id.invitation_pic_del:
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                Invitation.this);
                        builder.setTitle("\u4f60\u786e\u8ba4\u5220\u9664\u4e0a\u4f20\u8fc7\u7684\u56fe\u7247\u5417\uff1f");
                        // Only the confirm button starts the server delete; the cancel button just
                        // closes the dialog.
                        builder.setPositiveButton("\u786e\u5b9a",
                                new android.content.DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        progressBar
                                                .setVisibility(View.VISIBLE);
                                        new Thread() {
                                            public void run() {
                                                Message msg = handler
                                                        .obtainMessage(DELETE_PIC);
                                                try {
                                                    // The server delete is keyed by the name the upload
                                                    // returned, which is stored in mPicList at this
                                                    // position.
                                                    msg.obj = getContext()
                                                            .delPic(
                                                                    mPicList
                                                                            .get(position));
                                                } catch (AppException e) {
                                                    msg.what = -1;
                                                    msg.obj = e;
                                                }
                                                msg.sendToTarget();
                                            }
                                        }.start();
                                    }
                                });
                        builder.setNegativeButton("\u53d6\u6d88", null);
                        builder.show();
                        break;

                    default:
                        break;
                    }
                }
            }
        }

        class ViewHolder {
            public Button    del;
            public Button    upload;
            public ImageView img;
            public TextView  name;
        }

    }
}
