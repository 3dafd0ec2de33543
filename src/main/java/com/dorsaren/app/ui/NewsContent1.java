/*
 * Shows one news article with its follow-up replies and lets the user favourite, share and reply
 * to it, using the article id passed in the intent as "aid". initData fetches the detail on a
 * background thread and hands the result to a Handler on the UI thread, where setData renders the
 * body into the WebView, fills the reply list and calls initTop to label the header with the reply
 * count. The header button flips mViewSwitcher between article and replies once mResult is set.
 * Replying runs send, then a login check, then doSend, which is a second thread and Handler pair.
 * The static mSendText carries the draft reply across onPause and onResume.
 */
package com.dorsaren.app.ui;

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

/**
 * 资讯详情
 */
public class NewsContent1 extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
    private Result<News> mResult;//相关数据
    private String aid;//新闻ID
    private String mFollowStr;//跟帖
    /**
     * Grows by one per header tap and is read only by its parity: 1 shows the article, 2 the
     * replies, 3 the article again.
     */
    private int mFlag = 1;//奇数为新闻,偶数为跟帖

    private TextView mTitleView;//标题
    private TextView mTimeView;//时间
    private WebView mContentView;//内容
    private ListView mListView;//跟帖
    private EditText mSendEditView;//评论内容
    private ImageView mShareView;//分享
    private ImageView mFavView;//收藏
    private ImageView mSendView;//回复
    private RelativeLayout mScreenView;//父布局
    private ViewSwitcher mViewSwitcher;//主题与跟帖切换
    private ViewSwitcher mHelpLayout;//网络失败提示页
    private ViewGroup mTopLayout;//TOP
    private ScrollView mScrollView;//滚动视图
    
    private NewsAdapter mAdapter;//跟帖适配器
    /**
     * Static, so it is shared by every instance of this screen; onPause writes it and onResume
     * puts it back into the box when it is not empty.
     */
    private static String mSendText;//暂时存放回复内容，解决onPause后文字消失

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_news1);
        aid = getIntent().getStringExtra("aid");//获取新闻aid
        // Views must be bound before initData runs, because its Handler touches mHelpLayout and
        // mViewSwitcher when the fetch returns.
        initView();
        initData();
    }

    /**
     * 获取数据
     */
    private void initData() {
        // Built on the UI thread (from onCreate or the reload click), so handleMessage runs there
        // and may change views that the worker thread must not touch.
        Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == -1) {//网络失败
                    // Flips the help switcher to its failure page; the reload button's
                    // showPrevious flips it back before retrying.
                    mHelpLayout.showNext();
                } else {
                    mResult = (Result<News>) msg.obj;//赋值
                    setData();
                    // The content switcher stays hidden until real data arrives, so the user never
                    // sees empty views.
                    mHelpLayout.setVisibility(View.GONE);
                    mViewSwitcher.setVisibility(View.VISIBLE);
                }
            }
        };
        new Thread() {
            @Override
            public void run() {
                // The message starts with what = 1 for success; only an AppException changes it to
                // -1 and puts the exception in obj instead of the result.
                Message msg = handler.obtainMessage(1);
                try {
                    msg.obj = getContext().getNewsDetail(aid);//读取网络数据
                } catch (AppException e) {
                    msg.what = -1;
                    msg.obj = e;
                }
                msg.sendToTarget();
            }
        }.start();
    }

    /**
     * 初始化视图
     */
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
        mHelpLayout = (ViewSwitcher) findViewById(R.id.helpLayout);
        // Reload returns the help switcher to its loading page, hides the keyboard and calls
        // initData again, which starts a new fetch thread.
        findViewById(R.id.reload).setOnClickListener(new View.OnClickListener() {//网络失败重新加载
            @Override
            public void onClick(View v) {
                mHelpLayout.showPrevious();
                closeInputSoft(v);
                initData();
            }
        });
        // Send starts hidden; the focus listener below swaps it in for share and favourite only
        // while the reply box has focus.
        mSendView.setVisibility(View.GONE);
        mShareView.setOnClickListener(this);
        mSendEditView.setOnFocusChangeListener(new View.OnFocusChangeListener() {//输入焦点改变事件
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {//无焦点在输入框
                    mShareView.setVisibility(View.VISIBLE);
                    mFavView.setVisibility(View.VISIBLE);
                    mSendView.setVisibility(View.GONE);
                    // When focus leaves, the pencil hint icon comes back only if the box is empty,
                    // so typed text is not overlapped by it.
                    if (StringUtils.isEmpty(mSendEditView.getText().toString())) {
                        mSendEditView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_edit, 0, 0, 0);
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
        // Touches on the article or its scroll view go through onTouch, which hides the keyboard
        // before normal touch handling.
        mContentView.setOnTouchListener(this);
        mScreenView.setOnClickListener(this);
        mViewSwitcher.setOnClickListener(this);
        mScrollView.setOnTouchListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A reply row click goes to this activity's onClick; a row is never the share
                // view, so the only effect is closing the keyboard.
                onClick(view);
            }
        });
        mTopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mScrollView.scrollTo(0, 0);//回到顶端
                closeInputSoft(v);
            }
        });
    }

    /**
     * 隐藏软件盘
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        closeInputSoft(v);
        // Returns the view's own onTouchEvent result so scrolling and link taps still work after
        // the keyboard is closed.
        return v.onTouchEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Run on every resume so the header label and its toggle listener are set even before the
        // first fetch completes.
        initTop();
        appLogoImgView.setVisibility(View.VISIBLE);
        appTitleView.setVisibility(View.INVISIBLE);
        DBHelper db = new DBHelper(this);
        // The pair (aid, "0") is the same key that fav checks, so the icon shown here matches what
        // fav will do on the next tap.
        if (!db.has(aid, "0")) {//判断是否已经收藏
            mFavView.setImageResource(R.drawable.icon_fav);//未收藏
        } else {
            mFavView.setImageResource(R.drawable.icon_fav_hot);//已收藏
        }
        db.close();
        if (!StringUtils.isEmpty(mSendText)) {//回复内容不为空，保存
            mSendEditView.setText(mSendText);
        }
    }
    
    /**
     * 初始化TOP
     */
    private void initTop() {
        appCommonView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_dialogue, 0, 0, 0);
        // Counts replies from the adapter, for example 4 rows give "4跟帖"; a single row whose id is
        // "temp" counts as none and gives "0跟帖".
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
        // The listener is replaced on each call, and its toggle does nothing until mResult holds
        // loaded data.
        appCommonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mResult != null) {
                    // Odd means the article is showing, so the tap moves to replies and relabels
                    // the button; even moves back and restores the reply count label.
                    if (mFlag %2 == 1) {
                        mViewSwitcher.showNext();
                        appCommonView.setText("回到主题");
                    } else {
                        mViewSwitcher.showPrevious();
                        appCommonView.setText(mFollowStr);
                    }
                    mFlag++;
                }
            }
        });
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Saved here so the draft can be written back into the box by onResume.
        mSendText = mSendEditView.getText().toString();
    }

    /**
     * 收藏或取消收藏
     * @param view
     */
    public void fav(View view) {
        // The helper is opened before the checks and closed on both branches below.
        DBHelper db = new DBHelper(this);
        // An article the server no longer has loads without its news item.
        if (mResult != null && mResult.getT() != null) {
            News news = mResult.getT();
            // Toggles the saved state: insert when absent, delete when present, each counting as
            // success only when the call returns more than 0; the icon is set to the state that
            // actually resulted.
            if (!db.has(aid, "0")) {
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
        } else {
            db.close();
            showText("当前状态不能进行此操作");
        }
    }

    /**
     * 重新装配数据
     */
    private void setData() {
        // Nothing is rendered when the result has no article, leaving the views unchanged.
        News news = mResult.getT();
        if (news != null) {// 新闻内容
            mTitleView.setText(news.getTitle());
            // The send date string is parsed as a long and read as epoch milliseconds by Date,
            // then shown as month-day only.
            mTimeView.setText(String.format("发布时间：%s", new SimpleDateFormat("MM-dd").format(new Date(StringUtils.toLong(news.getSenddate())))));// 格式化时间

            String style = null;
            // Font size is the stored textSize setting plus 17 px, so a setting of 3 gives 20px
            // text.
            int textSize = StringUtils.toInt(getContext().getProperty("textSize"));
            style = String.format("<html><head><meta http-equiv=\"content-type\" content=\"text/html;charset=utf-8\"><style>* {font-size:%dpx;line-height:20px;} p {color:#333;} a {color:#3E62A6;} </style></head><body style='margin:0px;padding:0px;background:#E6E6E6;'>", textSize + 17);
            // The body is appended after the opening html, head and body markup; the closing tags
            // are added when the page is loaded.
            String body = style + news.getBody();

            // 读取用户设置，是否加载文章图片--wifi下始终加载图片
            AppContext ac = (AppContext) getApplication();
            boolean isLoadImage;
            // On wifi images are always loaded; on any other network type the user's setting
            // decides.
            if (AppContext.NETTYPE_WIFI == ac.getNetworkType()) {
                isLoadImage = true;
            } else {
                isLoadImage = ac.isLoadImage();
            }
            if (isLoadImage) {
                // 过滤掉 img标签的width,height属性
                body = body.replaceAll("(<img[^>]*?)\\s+width\\s*=\\s*[^\\s>]+", "$1");
                body = body.replaceAll("(<img[^>]*?)\\s+height\\s*=\\s*[^\\s>]+", "$1");
            } else {
                // 过滤掉 img标签
                body = body.replaceAll("<\\s*img\\s+([^>]*)\\s*>", "");
            }
            // Every occurrence of this literal marker is removed from the body before display.
            body = body.replace("#p#副标题#e#", "");

            WebSettings settings = mContentView.getSettings();
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);// 单列布局

            // Closes the body and html elements opened by the style prefix, giving one complete
            // page to the WebView.
            mContentView.loadDataWithBaseURL(null, body + "</body></html>", "text/html", "utf-8", null);

            // New跟帖
            mAdapter = new NewsAdapter(this, mResult.getList());
            // A new adapter is built from the reply list each time data arrives, replacing any
            // earlier list.
            mListView.setAdapter(mAdapter);
            // Re-run now that the adapter exists, so the header shows the real reply count instead
            // of "0跟帖".
            initTop();
        }
    }

    @Override
    public void onClick(View v) {
        // Sharing needs a loaded article for its url; every click, shared or not, also hides the
        // keyboard.
        if (mResult != null && mResult.getT() != null && v == mShareView) {// 分享
            UIHelper.showShareDialog(NewsContent1.this, mTitleView.getText().toString(), mResult.getT().url);
        }
        closeInputSoft(v);
    }
    
    /**
     * 回复
     * @param v
     */
    public void send(View v) {
        if (mResult == null || mResult.getT() == null) {
            closeInputSoft(v);
            showText("当前状态不能进行此操作");
            return;
        }
        // Text that is only whitespace counts as empty and sends nothing.
        if (mSendEditView.getText().toString().trim().equals("")) {
            showText("请输入回复内容");
            return;
        }
        // When not logged in, the login screen is opened with request code APP_LOGIN and the reply
        // waits for its result.
        if (getContext().isLogin()) {
            doSend();//执行回复
        } else {
            showText("你需要登录才能回复");
            startActivityForResult(new Intent(this, Login.class), APP_LOGIN);
        }
    }

    /**
     * 若返回resultCode为1且登录成功则执行回复操作
     *
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The switch below compares resultCode, not requestCode, with APP_LOGIN, so doSend runs
        // only when the login screen returns that code with status true.
        if (data == null || resultCode == RESULT_CANCELED)
            return;
        switch (resultCode) {
        case APP_LOGIN:
            if (data.getBooleanExtra("status", false)) {// 状态
                doSend();
            }
            break;
        }
    }
    
    /**
     * 执行回复操作
     */
    private void doSend() {
        // Read once into a final so the worker thread posts, and the Handler displays, the same
        // text even if the box changes meanwhile.
        final String txtContent = mSendEditView.getText().toString().trim();// 回复内容
        Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The progress bar shown before the thread starts is hidden on every outcome.
                progressBar.setVisibility(View.GONE);
                if (msg.what == 1) {
                    if (msg.obj != null) {//成功
                        Result<BBS> result = (Result<BBS>) msg.obj;
                        // Type 1 adds a local row with the current time and the logged-in
                        // username, so the reply appears without a refetch.
                        if (result.getType() == 1) {//回复成功
                            showText("恭喜你，回复成功");
                            mAdapter.addItems(
                                    new ArrayList<News>() {
                                        {
                                            add(new News("", "", "", txtContent, "", System.currentTimeMillis()+"", "", getContext().getLoginInfo().getUsername()));
                                        }
                                    });//预先显示
                            mSendEditView.setText("");//清空回复框
                            closeInputSoft(mScreenView);
                        } else if (result.getType() == 0) {
                            showText(result.msg);
                        } else {
                            showText("未知原因,回复失败");
                        }
                        // NETTYPE_NONE adds a network toast on top of the result message.
                        if (getContext().getNetworkType() == AppContext.NETTYPE_NONE) {
                            AppException.network(new UnknownHostException()).makeToast(NewsContent1.this);
                        }
                    } else {//失败
                        // A success message with no result object is shown as an http error.
                        AppException.http(new Exception()).makeToast(NewsContent1.this);
                    }
                } else if (msg.what == 0) {
                    // Without the article's thread there is nowhere to post, and the text stays.
                    showText("该资讯不能评论，回复没有发出");
                    mSendText = null;
                } else {
                    ((AppException) msg.obj).makeToast(NewsContent1.this);
                }
            }
        };
        progressBar.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                // what stays 1 after postNews returns; it becomes 0 when the article lacks tid or
                // fid, so no request is sent, and -1 on an AppException.
                Message msg = handler.obtainMessage(1);
                try {
                    News news = mResult.getT();
                    if (news.tid != null && news.fid != null) {
                        msg.obj = getContext().postNews(news, txtContent);
                    } else {
                        msg.what = 0;
                    }
                } catch (AppException e) {
                    msg.what = -1;
                    msg.obj = e;
                }
                msg.sendToTarget();
            }
        }.start();
    }

    /**
     * 隐藏软件盘
     * @param v
     */
    private void closeInputSoft(View v) {
        // Clearing focus first fires the focus listener, which hides send and brings back share
        // and favourite.
        mSendEditView.clearFocus();// 让输入框失去焦点
        v.requestFocus();// 让布局获得焦点
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Uses the token of the view that just took focus to hide the keyboard for this window.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

}
