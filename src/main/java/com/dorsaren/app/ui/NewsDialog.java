/*
 * Shows a short list of news items in a dialog-styled activity and opens the detail of the tapped
 * one. The list comes from a Result serialized into the intent or, when that is absent, from
 * getNewsOfTop5 called directly in onCreate; the ListView is then sized to the full height of its
 * rows. A tap shows a progress dialog, fetches the item's detail on a background thread, and a
 * Handler on the UI thread either opens the detail screen through UIHelper.toNewsContent or shows
 * a toast.
 */
package com.dorsaren.app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dorsaren.adapter.NewsListAdapter;
import com.dorsaren.app.AppContext;
import com.dorsaren.app.AppException;
import com.dorsaren.app.BaseService;
import com.dorsaren.app.R;
import com.dorsaren.entity.News;
import com.dorsaren.entity.Result;
import com.zendavex.common.UIHelper;

import java.net.UnknownHostException;

/**
 * 资讯对话框
 */
public class NewsDialog extends Activity {

    private ListView mListView;
    private NewsListAdapter mAdapter;
    private Result<News> mResult;
    /**
     * Created in show and dismissed and cleared by the Handler, so at most one is tracked at a
     * time.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_dialog);
        mListView = (ListView) findViewById(R.id.listView);
        // An article list passed in the intent is used first. Otherwise the list is fetched here
        // in onCreate; when that fetch fails, its message shows and the dialog closes.
        mResult = (Result<News>) getIntent().getSerializableExtra(BaseService.SER_KEY);
        try {
            if (mResult == null) {
                mResult = ((AppContext) getApplication()).getNewsOfTop5();
            }
        } catch (AppException e) {
            e.makeToast(this);
            finish();
            return;
        }
        // mResult is non-null here, since a failed fetch has already finished the activity and
        // returned.
        mAdapter = new NewsListAdapter(this, mResult.getList());
        mListView.setAdapter(mAdapter);
        // Must follow setAdapter, because the height is measured from the adapter's rows.
        setListViewHeightBasedOnChildren(mListView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                show(position);
            }
        });
    }
    
    public AppContext getContext() {
        return (AppContext) getApplication();
    }

    /**
     * 打开新闻详情
     * @param position
     */
    private void show(final int position) {
        Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Guarded so a second message after dismissal does not touch a dialog that is
                // already gone.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                if (msg.what == 1) {
                    if (msg.obj != null) {
                        Result<News> result = (Result<News>) msg.obj;
                        // Opening the detail needs type 1 and a non-empty list; anything else
                        // shows the not-found toast.
                        if (result.getType() == 1 && !result.getList().isEmpty()) {// 成功
                            UIHelper.toNewsContent(getContext(), result);
                        } else {
                            UIHelper.ToastMessage(getContext(), "亲,没找到该条资讯哦,有可能被删除了哦~~");
                        }
                        // NETTYPE_NONE adds a network toast on top of the result.
                        if (getContext().getNetworkType() == AppContext.NETTYPE_NONE) {
                            AppException.network(new UnknownHostException()).makeToast(NewsDialog.this);
                        }
                    } else {
                        // A success message with no result object is reported as a null-data
                        // error.
                        AppException._null(new Exception()).makeToast(NewsDialog.this);
                    }
                } else {
                    ((AppException) msg.obj).makeToast(NewsDialog.this);
                }
            }
        };
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("正在为您努力加载中...");
        mProgressDialog.show();
        new Thread() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage(1);
                try {
                    // The item id is taken from the adapter at the tapped position.
                    msg.obj = getContext().getNewsDetail(mAdapter.getItem(position).getId());
                } catch (AppException e) {
                    msg.what = -1;
                    msg.obj = e;
                }
                msg.sendToTarget();
            }
        }.start();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Finishes on Back and still passes the key to the default handling.
            finish();//当后退时关闭
        }
        return super.onKeyDown(keyCode, event);
    }

    public void close(View view) {
        finish();
    }

    /**
     * <li>重新设置listView高度</li>
     * <li>调用setAdapter(adapter)之后使用</li>
     * @param listView
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        View listItem = null;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
            listItem = listAdapter.getView(i, listItem, listView);
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Sums each row's measured height and adds one divider between each pair of rows; for
        // example 3 rows of 60px with 1px dividers give 180 + 2 = 182.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }
}
