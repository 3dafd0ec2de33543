/*
 * Shows the user's locally saved favourites, either forum posts or news items, read from the
 * database again on every resume. The intent's flag, read once in onCreate, picks the post branch
 * (0) or the news branch (anything else) in every method. Tapping an item fetches its full content
 * on a background thread, and a Handler created on the UI thread turns the resulting Message into
 * a navigation or a toast. A long press asks for confirmation, deletes the row and calls onResume
 * so the list is re-read and the adapter rebuilt.
 */
package com.dorsaren.app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorsaren.adapter.BBSAdapter;
import com.dorsaren.adapter.NewsListAdapter;
import com.dorsaren.app.AppContext;
import com.dorsaren.app.AppException;
import com.dorsaren.app.BaseActivity;
import com.dorsaren.app.R;
import com.dorsaren.app.db.DBHelper;
import com.dorsaren.entity.BBS;
import com.dorsaren.entity.News;
import com.dorsaren.entity.Picture;
import com.dorsaren.entity.Result;
import com.zendavex.common.StringUtils;
import com.zendavex.common.UIHelper;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * 我的收藏
 */
public class MyFav extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private ListView mListView;

    private List<BBS> mBBSList;
    private List<News> mNewsList;

    private BBSAdapter mBBSAdapter;
    private NewsListAdapter mNewsListAdapter;

    /**
     * Set from the "flag" extra with default 0; 0 means posts, any other value means news, and the
     * same test is repeated in onResume, onItemClick and onItemLongClick.
     */
    private int mFlag;
    /**
     * Message codes for the click handler; -1 is used in their place when the fetch throws an
     * AppException.
     */
    private final int GET_BBS = 0;
    private final int GET_NEWS = 1;
    private final int GET_PIC = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_fav);
        mListView = (ListView) findViewById(R.id.listView);

        mFlag = getIntent().getIntExtra("flag", 0);
    }

    /**
     * Both lists are replaced with new ones on every call, so repeated resumes do not duplicate
     * rows; only the list matching mFlag gets filled.
     */
    private void initData() {
        mBBSList = new ArrayList<BBS>();
        mNewsList = new ArrayList<News>();

        DBHelper db = new DBHelper(this);
        Cursor c;
        if (mFlag == 0) {
            // Columns are read by position: column 1 is the fid and column 2 the id in both
            // tables.
            c = db.queryBBS();
            while (c.moveToNext()) {
                BBS bbs = new BBS();
                bbs.setId(c.getString(2));
                bbs.setFid(c.getString(1));
                bbs.setSubject(c.getString(3));
                bbs.setAuthor(c.getString(4));
                bbs.setReplies(c.getString(5));
                bbs.setViews(c.getString(6));

                mBBSList.add(bbs);
            }
        } else {
            c = db.queryNews();
            while (c.moveToNext()) {
                News news = new News();
                news.setId(c.getString(2));
                news.fid = c.getString(1);
                news.setTitle(c.getString(3));
                news.setAuthor(c.getString(4));
                // For news, column 5 goes into huifu, which onItemClick later uses to tell a
                // picture item from an article.
                news.setHuifu(c.getString(5));
                news.setDescription(c.getString(6));
                news.setImg(c.getString(7));

                news.flag = 1;
                mNewsList.add(news);
            }
        }
        // c is assigned in both branches, so the cursor and the helper are closed whichever table
        // was read.
        c.close();
        db.close();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloading here means a favourite removed on another screen is gone when the user
        // returns, and onItemLongClick reuses this method to refresh after a delete.
        initData();

        if (mFlag == 0) {
            appTitleView.setText("帖子收藏");
            // A new adapter is built from the fresh list each time; onItemClick and
            // onItemLongClick read post items through mBBSAdapter.
            mBBSAdapter = new BBSAdapter(this, mBBSList);
            mBBSAdapter.setShowReply(false);
            mListView.setAdapter(mBBSAdapter);
        } else {
            appTitleView.setText("新闻收藏");
            mNewsListAdapter = new NewsListAdapter(this, mNewsList);
            mListView.setAdapter(mNewsListAdapter);
        }

        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        // The shared header button is relabelled here and opens the sign-in screen.
        appCommonView.setText("注册");
        appCommonView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UIHelper.toSingIn(MyFav.this);
            }
        });

        appCommonFavView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

        // Built on the UI thread inside the click, so handleMessage runs on the main thread even
        // though the message is sent from the worker thread below.
        Handler handler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                super.handleMessage(msg);
                appCommonFavView.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.GONE);

                // what -1 means msg.obj holds an AppException; otherwise a null obj means the
                // fetch returned nothing and a generic null-data toast is shown.
                if (msg.what != -1) {
                    if (msg.obj != null) {
                        if (msg.what == GET_BBS) {

                            Result<BBS> result = (Result<BBS>) msg.obj;
                            // A post opens only when the result type is 1, the list is non-empty
                            // and the first entry's status is "0"; for example a status of "1"
                            // falls through to the toast.
                            if (result.getType() == 1 && (!result.getList().isEmpty())
                                    && (result.getList().get(0).getStatus().equals("0"))) {
                                UIHelper.toBBSContent(getContext(), result);
                            } else {
                                UIHelper.ToastMessage(getContext(), "查询结果为空或者帖子被屏蔽~~");
                            }
                        } else if (msg.what == GET_NEWS) {
                            Result<News> result = (Result<News>) msg.obj;
                            if (result.getType() == 1 && (!result.getList().isEmpty())) {
                                UIHelper.toNewsContent(getContext(), result);
                            } else {
                                showText("亲,没找到该条资讯哦,有可能被删除了哦~~");
                            }
                        } else {
                            // Any code other than GET_BBS and GET_NEWS here is GET_PIC, whose obj
                            // is the Picture built on the worker thread.
                            UIHelper.toPictureContent(getContext(), (Picture) msg.obj);
                        }

                        // 无网络时提示
                        if (getContext().getNetworkType() == AppContext.NETTYPE_NONE) {
                            AppException.network(new UnknownHostException()).makeToast(MyFav.this);
                        }
                    } else {
                        AppException._null(new Exception()).makeToast(MyFav.this);
                    }
                } else {
                    ((AppException) msg.obj).makeToast(MyFav.this);
                }
            };
        };

        progressBar.setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {
                Message msg = null;
                try {
                    if (mFlag == 0) {
                        msg = handler.obtainMessage(GET_BBS);
                        // The post id comes from the adapter item at the clicked position and the
                        // request asks for page 1.
                        msg.obj = getContext().getResponseBbsList(
                                mBBSAdapter.getItem(position).getId(), 1, true);
                    } else {
                        // 先取huifu判断是否是图片新闻
                        if (mNewsList.get(position).getHuifu().equals("0")) {
                            msg = handler.obtainMessage(GET_NEWS);

                            // The fetched detail then gets the image, id and description copied
                            // over from the saved favourite before it is handed to the content
                            // screen.
                            Result<News> result = getContext().getNewsDetail(
                                    mNewsList.get(position).getId());

                            result.getT().setImg(mNewsList.get(position).getImg());
                            result.getT().setId(mNewsList.get(position).getId());
                            result.getT().setDescription(mNewsList.get(position).getDescription());
                            msg.obj = result;
                        } else {
                            msg = handler.obtainMessage(GET_PIC);

                            // 图片新闻组装Picture
                            News news = mNewsList.get(position);
                            List<String> urlsList = new ArrayList<String>();

                            // Picture URLs are kept comma-separated in the author field; empty
                            // pieces are dropped, so "a.jpg,,b.jpg" gives two URLs.
                            for (String url : news.getAuthor().split(",")) {
                                if (!StringUtils.isEmpty(url)) {
                                    urlsList.add(url);
                                }
                            }
                            msg.obj = new Picture(news.getId(), news.getTitle(), null,
                                    news.getDescription(), urlsList);
                        }
                    }
                } catch (AppException e) {
                    // Each branch obtains msg before any call that can throw, so msg is already
                    // set when this runs and the error still reaches the handler.
                    msg.what = -1;
                    msg.obj = e;
                }
                msg.sendToTarget();
            };
        }.start();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        new AlertDialog.Builder(this)
                .setTitle("你确定要删除这条记录吗？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DBHelper db = new DBHelper(MyFav.this);

                        BBS bbs = null;
                        News news = null;

                        if (mFlag == 0) {
                            bbs = mBBSAdapter.getItem(position);
                        } else {
                            news = mNewsListAdapter.getItem(position);
                        }

                        // Posts are deleted by id and fid, news by id and "0"; short-circuiting
                        // means only the non-null item's delete runs, and a count above 0 counts
                        // as success.
                        if ((bbs != null && db.del(bbs.getId(), bbs.getFid()) > 0)
                                || (news != null && db.del(news.getId(), "0") > 0)) {
                            showText("删除收藏成功");
                        } else {
                            showText("删除收藏失败");
                        }
                        db.close();
                        // Re-running onResume re-queries the table and rebuilds the adapter, so
                        // the deleted row disappears.
                        onResume();
                    }
                }).setNegativeButton("取消", null).show();

        // Returning true consumes the long press so the normal item click does not also fire.
        return true;
    }
}
