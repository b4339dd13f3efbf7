/*
 * Base class for screens that own a set of Rx subscriptions and put a custom title view in the
 * action bar. onCreate first sets the subclass's layout. It then replaces the bar's built-in title
 * with a TextView holding the activity title, and finally calls bindView so subclasses can look up
 * their views. onDestroy disposes every subscription registered through addSubscribe before the
 * superclass tears down.
 */
package com.pelsavel.common;

import android.os.Bundle;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.TextView;

import com.pelsavel.ksts.R;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * 带标题栏的基础 Activity: 设置布局后绑定控件, 销毁时取消所有订阅
 */

public abstract class VBaseActivity extends BaseActivity implements ISubscriptionLife {

    /**
     * 标题栏中的标题
     */
    protected TextView vTitle;

    private final CompositeDisposable subscriptions = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // vTitle stays null when the theme provides no action bar, so subclasses must check it
            // before setting text.
            vTitle = new TextView(actionBar.getThemedContext());
            TextViewCompat.setTextAppearance(vTitle, R.style.TextAppearance_AppCompat_Widget_ActionBar_Title);
            vTitle.setText(getTitle());
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(vTitle);
            actionBar.setDisplayHomeAsUpEnabled(canBack());
        }
        // bindView runs after setContentView, so findViewById inside bindView already sees the
        // inflated layout.
        bindView();
    }

    protected abstract int getLayoutId();

    /**
     * 查找布局中的控件
     */
    protected abstract void bindView();

    /**
     * @return true: 标题栏显示返回键
     */
    protected boolean canBack() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen only while canBack returns true. In every other case the
        // item is left to the superclass.
        if (item.getItemId() == android.R.id.home && canBack()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void addSubscribe(Disposable d) {
        subscriptions.add(d);
    }

    @Override
    protected void onDestroy() {
        // clear disposes every added subscription so its callbacks stop reaching the destroyed
        // activity. Unlike dispose, clear leaves the container usable.
        subscriptions.clear();
        super.onDestroy();
    }
}
