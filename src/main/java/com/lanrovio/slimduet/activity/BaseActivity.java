/*
 * Subclasses call super.onCreate, add their views to baseLayout, then call initView, which shows
 * or hides the title bar by noTitleLayout. The class also holds at most one progress dialog at a
 * time and can ask before the screen closes on back.
 */
package com.lanrovio.slimduet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanbemex.dime.R;

/**
 * The screens' base: a title bar (back button, title) over baseLayout, which subclasses fill.
 */
public class BaseActivity extends Activity implements View.OnClickListener {
    protected String pageName;
    protected LinearLayout baseLayout;
    protected boolean exitDialog = false;
    protected boolean noTitleLayout = false;
    protected Context baseContext;
    private TextView titleText;
    private ProgressDialog waitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseContext = this;
        // Must come before the findViewById calls, which look in this layout; subclasses need
        // super.onCreate first so baseLayout exists.
        setContentView(R.layout.base);
        baseLayout = findViewById(R.id.baselayout);
        titleText = findViewById(R.id.titletext);
        findViewById(R.id.backbtn).setOnClickListener(this);
    }

    /**
     * Reads noTitleLayout at call time, so subclasses set it before calling initView.
     */
    public void initView() {
        findViewById(R.id.titlelayout).setVisibility(noTitleLayout ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // titleText is null until onCreate sets it, so an earlier title change only reaches the
        // framework.
        if (titleText != null)
            titleText.setText(title);
    }

    public void showWaitDialog(String message) {
        // Dismissing first keeps one dialog at most, so a single disWaitDialog always clears the
        // screen.
        disWaitDialog();
        // Indeterminate and not cancelable, so only disWaitDialog removes it.
        waitDialog = ProgressDialog.show(this, null, message, true, false);
    }

    public void disWaitDialog() {
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.backbtn)
            finish();
    }

    @Override
    public void onBackPressed() {
        // Without exitDialog, back acts as usual; with it, the screen closes only after OK, and
        // cancel keeps it open.
        if (!exitDialog) {
            super.onBackPressed();
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(R.string.exit_confirm)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
