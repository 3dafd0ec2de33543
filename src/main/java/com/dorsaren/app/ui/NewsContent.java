/*
 * Shows one news article passed in through the intent as a serialized Result, rendering the body
 * in a WebView and the replies in a list that a ViewSwitcher swaps with the article. onCreate
 * reads the result, wires the views in initView and renders them in setData; onResume then
 * refreshes the reply-count label, the favourite icon and any saved draft. fav toggles a local
 * favourite keyed by the article id and "0". send checks the input and either posts or goes
 * through the login screen first. doSend posts on a background thread, and a Handler on the UI
 * thread appends the new reply to the list without reloading it.
 */
package com.dorsaren.app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.dorsaren.adapter.NewsAdapter;
import com.dorsaren.app.AppContext;
import com.dorsaren.app.AppException;
import com.dorsaren.app.BaseActivity;
import com.dorsaren.app.R;
import com.dorsaren.app.db.DBHelper;
import com.dorsaren.entity.BBS;
import com.dorsaren.entity.News;
import com.dorsaren.entity.Result;
import com.zendavex.common.StringUtils;
import com.zendavex.common.UIHelper;

import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 新闻内容视图
 */
public class NewsContent extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    private TextView mTitleView;
    private TextView mTimeView;
    private WebView mContentView;
    private ListView mListView;

    private EditText mSendEditView;
    private ImageView mSendView;
    private ImageView mShareView;
    private ImageView mFavView;

    private ViewSwitcher mViewSwitcher;

    private RelativeLayout mScreenView;
    private ScrollView mScrollView;

    private ViewGroup mTopLayout;

    /**
     * 奇数时显示主题，偶数时显示跟帖
     */
    private int mFlag = 1;

    /**
     * The article itself (getT) can be null, so fav, send, onClick, setData and onResume each
     * check it before using it.
     */
    private Result<News> mResult;
    private NewsAdapter mAdapter;

    /**
     * The draft is static, so it survives across instances of this screen. It is saved in onPause
     * and restored in onResume only when non-empty. The handler nulls it when a reply cannot be
     * posted; the text stays in the field, so onPause saves it again.
     */
    private static String mSendText;
    /**
     * Kept in a field so the header can show the reply count again when switching back from the
     * replies to the article.
     */
    private String mFollowStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_news);

        // The extra's key is the News serialVersionUID turned into text, so the sending screen
        // must use the same key.
        mResult = (Result<News>) getIntent().getSerializableExtra(News.getSerialversionuid() + "");

        // initView must run first because setData writes into the views it looks up.
        initView();

        setData();
    }

    private void initView() {
        mTitleView = (TextView) findViewById(R.id.newsContent_title);
        mTimeView = (TextView) findViewById(R.id.newsContent_time);
        mContentView = (WebView) findViewById(R.id.newsContent_content);
        mListView = (ListView) findViewById(R.id.newsContent_listView);
        mSendEditView = (EditText) findViewById(R.id.common_content);
        mShareView = (ImageView) findViewById(R.id.common_share);
        mFavView = (ImageView) findViewById(R.id.common_fav);
        mViewSwitcher = (ViewSwitcher) findViewById(R.id.news_view_scrollLayout);
        mSendView = (ImageView) findViewById(R.id.common_send);
        mScreenView = (RelativeLayout) findViewById(R.id.screen);
        mScrollView = (ScrollView) findViewById(R.id.news_view_scrollView);
        mTopLayout = (ViewGroup) findViewById(R.id.layout_top);

        // The send button stays hidden until the reply field gains focus.
        mSendView.setVisibility(View.GONE);

        // 事件监听
        mShareView.setOnClickListener(this);

        // Gaining focus swaps the share and favourite buttons for the send button and clears the
        // hint icon; losing focus swaps them back and shows the pencil icon only while the field
        // is empty.
        mSendEditView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    mShareView.setVisibility(View.VISIBLE);
                    mFavView.setVisibility(View.VISIBLE);
                    mSendView.setVisibility(View.GONE);

                    if (StringUtils.isEmpty(mSendEditView.getText().toString())) {
                        mSendEditView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_edit,
                                0, 0, 0);
                    } else {
                        mSendEditView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                } else {
                    mSendEditView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                    mShareView.setVisibility(View.GONE);
                    mFavView.setVisibility(View.GONE);
                    mSendView.setVisibility(View.VISIBLE);
                }
            }
        });

        // Touching the article or the scroll area hides the keyboard through onTouch.
        mContentView.setOnTouchListener(this);
        mScreenView.setOnClickListener(this);
        mViewSwitcher.setOnClickListener(this);
        mScrollView.setOnTouchListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reply taps are forwarded to onClick only to hide the keyboard; the share branch
                // never runs because the view is not mShareView.
                onClick(view);
            }
        });

        mTopLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the top bar scrolls the article back to its start.
                mScrollView.scrollTo(0, 0);
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        InputMethodManager im = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(v.getWindowToken(), 0);
        // After hiding the keyboard the event is passed to the view's own handler and its result
        // is returned, so scrolling and links keep working.
        return v.onTouchEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        appCommonView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_dialogue, 0, 0, 0);
        // A single item with id "temp" is counted as no replies. For example, one real reply gives
        // "1跟帖" and ten give "10跟帖". Without a news item there is no adapter and no reply.
        if (mAdapter != null && mAdapter.getCount() > 1) {
            mFollowStr = mAdapter.getCount() + "跟帖";
        } else if (mAdapter != null && mAdapter.getCount() == 1) {
            News news = mAdapter.getItem(0);
            if (news.getId().equals("temp")) {
                mFollowStr = "0跟帖";
            } else {
                mFollowStr = "1跟帖";
            }
        } else {
            mFollowStr = "0跟帖";
        }
        appCommonView.setText(mFollowStr);
        appCommonView.setPadding(8, 8, 8, 8);
        // An odd mFlag shows the replies and relabels the button; an even one goes back and
        // restores the count. Starting from 1, the first tap makes it 2, so the second tap returns
        // to the article.
        appCommonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFlag % 2 == 1) {
                    mViewSwitcher.showNext();
                    appCommonView.setText("回到主题");
                } else {
                    mViewSwitcher.showPrevious();
                    appCommonView.setText(mFollowStr);
                }
                mFlag++;
            }
        });

        // The header shows the logo in place of the title text on this screen.
        appLogoImgView.setVisibility(View.VISIBLE);
        appTitleView.setVisibility(View.INVISIBLE);

        // 设置favView
        DBHelper db = new DBHelper(this);
        News news = mResult.getT();

        // The filled star shows only when there is an article and the database holds its id with
        // "0", the same key fav and the favourites list use.
        if (news == null || !db.has(news.getId(), "0")) {
            mFavView.setImageResource(R.drawable.icon_fav);
        } else {
            mFavView.setImageResource(R.drawable.icon_fav_hot);
        }
        db.close();

        if (!StringUtils.isEmpty(mSendText)) {
            mSendEditView.setText(mSendText);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSendText = mSendEditView.getText().toString();
    };

    /**
     * Toggles the favourite; on failure the icon is set back to the state before the tap, so an
     * insert returning 0 leaves the plain star.
     */
    public void fav(View view) {
        News news = mResult.getT();
        if (news == null) {
            showText("当前状态不能进行此操作");
            return;
        }
        DBHelper db = new DBHelper(this);

        if (!db.has(news.getId(), "0")) {
            if (db.insert(news) > 0) {
                showText("收藏成功");
                mFavView.setImageResource(R.drawable.icon_fav_hot);
            } else {
                showText("收藏失败");
                mFavView.setImageResource(R.drawable.icon_fav);
            }
        } else {
            if (db.del(news.getId(), "0") > 0) {
                showText("删除收藏成功");
                mFavView.setImageResource(R.drawable.icon_fav);
            } else {
                showText("删除收藏失败");
                mFavView.setImageResource(R.drawable.icon_fav_hot);
            }
        }
        db.close();
    }

    /**
     * 加载数据
     */
    private void setData() {
        News news = mResult.getT();

        if (news != null) {
            mTitleView.setText(news.getTitle());
            // senddate is read as milliseconds and shown as month-day only.
            mTimeView.setText(String.format(
                    "发布时间：%s",
                    new SimpleDateFormat("MM-dd").format(new Date(StringUtils.toLong(news
                            .getSenddate())))));

            // Font size is 17 plus the stored textSize setting, for example a setting of 3 gives
            // 20px.
            int textSize = StringUtils.toInt(getContext().getProperty("textSize"));

            String newsContent = String
                    .format("<html><head><meta http-equiv=\"content-type\" content=\"text/html;charset=utf-8\"><style>* {font-size:%dpx;line-height:20px;} p {color:#333;} a {color:#3E62A6;} </style></head><body style='margin:0px;padding:0px;background:#E6E6E6;'>",
                            17 + textSize);
            newsContent += news.getBody();

            // 读取用户设置：是否加载文章图片--默认有wifi下始终加载图片
            AppContext ac = (AppContext) getApplication();
            boolean isLoadImage;
            // On Wi-Fi images are always loaded; on any other network the user's setting decides.
            if (AppContext.NETTYPE_WIFI == ac.getNetworkType()) {
                isLoadImage = true;
            } else {
                isLoadImage = ac.isLoadImage();
            }
            if (isLoadImage) {
                // 过滤掉 img标签的width,height属性
                newsContent = newsContent.replaceAll("(<img[^>]*?)\\s+width\\s*=\\s*[^\\s>]+", "$1");
                newsContent = newsContent.replaceAll("(<img[^>]*?)\\s+height\\s*=\\s*[^\\s>]+", "$1");
            } else {
                // 过滤掉 img标签
                newsContent = newsContent.replaceAll("<\\s*img\\s+([^>]*)\\s*>", "");
            }

            // Removes a literal subtitle marker from the body text.
            newsContent = newsContent.replace("#p#副标题#e#", "");

            WebSettings settings = mContentView.getSettings();
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            // The closing body and html tags are appended here to match the head written above;
            // the base URL is null.
            mContentView.loadDataWithBaseURL(null, newsContent + "</body></html>", "text/html",
                    "utf-8", null);

            // The reply adapter is created only when an article exists, which is why onResume
            // checks mAdapter for null.
            mAdapter = new NewsAdapter(this, mResult.getList());
            mListView.setAdapter(mAdapter);
        }
    }

    @Override
    public void onClick(View v) {
        // Sharing needs an article; the keyboard is hidden for every click either way.
        if (v == mShareView && mResult.getT() != null) {

            UIHelper.showShareDialog(this, mTitleView.getText().toString(), mResult.getT().url);
        }

        InputMethodManager im = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Checks run in order: an article must exist, the trimmed text must not be blank, and the user
     * must be logged in; otherwise login opens for a result that onActivityResult turns into a
     * post.
     */
    public void send(View v) {
        if (mResult.getT() == null) {
            showText("当前状态不能进行此操作");
        } else if (mSendEditView.getText().toString().trim().equals("")) {
            showText("请输入回复内容");
        } else if (getContext().isLogin()) {
            doSend();
        } else {
            showText("你需要登录才能回复");
            startActivityForResult(new Intent(this, Login.class), APP_LOGIN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or data-less results are ignored. Only resultCode APP_LOGIN with status true goes on
        // to post. requestCode is not checked.
        if (data == null || resultCode == RESULT_CANCELED) {
            return;
        }
        // 从登录界面跳转过来
        if (resultCode == APP_LOGIN) {
            if (data.getBooleanExtra("status", false)) {
                doSend();
            }
        }
    }

    private void doSend() {
        // Captured once as final so the handler and the worker thread use the same trimmed text.
        final String txtContent = mSendEditView.getText().toString().trim();

        Handler handler = new Handler() {

            public void handleMessage(android.os.Message msg) {
                super.handleMessage(msg);
                progressBar.setVisibility(View.GONE);
                // what 1 carries the post result in obj, 0 means the article cannot take replies,
                // and -1 carries an AppException.
                if (msg.what == 1) {
                    if (msg.obj != null) {
                        Result<BBS> result = (Result<BBS>) msg.obj;
                        // On success the reply is appended locally with the current time as its
                        // date and the logged-in username, then the field is cleared and the
                        // keyboard closed; type 0 shows the server's message.
                        if (result.getType() == 1) {
                            showText("恭喜你，回复成功");
                            List<News> list = new ArrayList<News>() {
                                {
                                    add(new News("", "", "", txtContent, "", System
                                            .currentTimeMillis()
                                            + "", "", getContext().getLoginInfo().getUsername()));
                                }
                            };
                            mAdapter.addItems(list);

                            mSendEditView.setText("");
                            closeSoftInput();
                        } else if (result.getType() == 0) {
                            showText(result.msg);
                        } else {
                            showText("未知原因,回复失败");
                        }

                        // 无网络时提示
                        if (getContext().getNetworkType() == AppContext.NETTYPE_NONE) {
                            AppException.network(new UnknownHostException()).makeToast(
                                    NewsContent.this);
                        }
                    } else {
                        // A null result on the success code is reported as an HTTP error.
                        AppException.http(new Exception()).makeToast(NewsContent.this);
                    }
                } else if (msg.what == 0) {
                    // Without the article's thread there is nowhere to post, and the text stays.
                    showText("该资讯不能评论，回复没有发出");
                    mSendText = null;
                } else {
                    ((AppException) msg.obj).makeToast(NewsContent.this);
                }
            }
        };

        progressBar.setVisibility(View.VISIBLE);
        new Thread() {
            public void run() {
                // The message starts as what 1 and is changed only when the reply cannot be posted
                // or the post throws.
                Message msg = handler.obtainMessage(1);
                try {
                    News news = mResult.getT();
                    // A reply is posted only when both tid and fid are set. Otherwise the user is
                    // told it was not sent.
                    if (news.tid != null && news.fid != null) {
                        msg.obj = getContext().postNews(news, txtContent);
                    } else {
                        msg.what = 0;
                    }
                } catch (AppException e) {
                    // The exception travels in obj so the handler can show it on the UI thread.
                    msg.what = -1;
                    msg.obj = e;
                }
                msg.sendToTarget();
            }
        }.start();
    }

    private void closeSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard if it shows; a keyboard already hidden stays hidden.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(mSendEditView.getWindowToken(), 0);
        }
    }
}
