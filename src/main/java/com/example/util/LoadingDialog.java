/*
 * Builds and shows a modal loading indicator. createLoadingDialog inflates the layout, starts the
 * loading animation on the image with a linear interpolator and sets the message text.
 * showLoadingDialog stores the new dialog in one shared static slot, so dismissLoadingDialog can
 * close it later.
 */
package com.example.util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.lowstraintestingdemo.R;

public class LoadingDialog {

	/**
	 * Only the dialog from the latest showLoadingDialog call is kept here; an earlier one that is
	 * still showing can no longer be reached through dismissLoadingDialog.
	 */
	private static Dialog currentDialog;

	// 得到一个用于显示“正在加载”的对话框
	public static Dialog createLoadingDialog(Context context, String msg) {

		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.progress_dialog_layout, null);
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.ll_loading);
		ImageView imgLoading = (ImageView) v.findViewById(R.id.img_loading);
		TextView tvLoading = (TextView) v.findViewById(R.id.text_loading);

		// 加载动画
		Animation loadingAnimation = AnimationUtils.loadAnimation(context,
				R.anim.loading_img_anim);
		// 使用ImageView显示动画
		loadingAnimation.setInterpolator(new LinearInterpolator());
		imgLoading.startAnimation(loadingAnimation);
		tvLoading.setText(msg);
		// Cancelable, so the user can close it with the back key without the caller calling
		// dismiss.
		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
		loadingDialog.setCancelable(true);
		loadingDialog.setContentView(layout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		return loadingDialog;

	}
	
	public static void dismissLoadingDialog() {
		// Does nothing when no dialog has been shown yet or the last one is already closed.
		if (currentDialog != null && currentDialog.isShowing()) {
			currentDialog.dismiss();
		}
	}
	
	public static void showLoadingDialog(Context ctx, String msg) {
		currentDialog = createLoadingDialog(ctx, msg);
		currentDialog.show();
	}
}
