/*
 * Shows a dark tip bar that starts hidden just above its parent's top. It slides down to show a
 * message, slides back after three seconds, and then removes its parent container from the
 * grandparent. Each slide runs a view animation and then moves the real top margin by the same
 * offset, so the layout ends where the animation left it.
 */
package com.fenranix.lib.provision.account.view;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenranix.lib.BaseMethod;

public class TipBarView extends RelativeLayout{
	private TextView tipText;
	private Context context;
	public TipBarView(Context context) {
		super(context);
		this.context = context;
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, BaseMethod.getScaleSize(40));
		// A negative margin equal to the height hides the bar. With a scaled height of 80 it
		// starts at -80, and a slide of +80 brings it to 0.
		layoutParams.topMargin = -BaseMethod.getScaleSize(40);
		this.setLayoutParams(layoutParams);
		ImageView icon = new ImageView(context);
		icon.setImageResource(BaseMethod.getDrawable("icon_top"));
		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(20), BaseMethod.getScaleSize(20));		
		icon.setLayoutParams(iconParams);
		this.setPadding(BaseMethod.getScaleSize(10), BaseMethod.getScaleSize(10), 0, 0);
		this.setBackgroundColor(BaseMethod.colorWithAlpha(0x00, 0x00, 0x00, 0.8f));
		this.addView(icon);
		this.tipText = new TextView(context);
		this.tipText.setTextColor(Color.WHITE);		
		// The text width is the screen width minus the 40 scaled units on its left, which hold the
		// 20-unit icon and the 10-unit padding.
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(BaseMethod.getScreenSize().x-BaseMethod.getScaleSize(40), BaseMethod.getScaleSize(20));
		textParams.leftMargin = BaseMethod.getScaleSize(40);
		this.tipText.setLayoutParams(textParams);
		this.addView(this.tipText);
	}
	
	
	private void slide(final int offset, int duration){
		
		TranslateAnimation animation = new TranslateAnimation(0,0,0,offset);
		animation.setDuration(duration);
		// fillAfter holds the moved image until onAnimationEnd shifts the margin and clears the
		// animation. Doing both steps avoids a jump back and a doubled offset.
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				TipBarView.this.clearAnimation();
				try{
					// The parent may use RelativeLayout or FrameLayout parameters. A failed cast
					// or update falls back to the FrameLayout form.
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)TipBarView.this.getLayoutParams();
					layoutParams.topMargin += offset;
					TipBarView.this.setLayoutParams(layoutParams);
					((ViewGroup)TipBarView.this.getParent()).updateViewLayout(TipBarView.this, layoutParams);
				}catch (Exception e) {
					FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)TipBarView.this.getLayoutParams();
					layoutParams.topMargin += offset;
					TipBarView.this.setLayoutParams(layoutParams);
					((ViewGroup)TipBarView.this.getParent()).updateViewLayout(TipBarView.this, layoutParams);					
				}				
			}
		});
		this.startAnimation(animation);
	}
	
	public void showMessage(String message){
		tipText.setText(message);
		slide(BaseMethod.getScaleSize(40), 300);		
		// The timeline is: slide in over 300 ms, wait 3000 ms from the start, slide out over 300
		// ms, then remove the parent once that slide has had time to end.
		this.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				slide( -BaseMethod.getScaleSize(40) , 300);
				TipBarView.this.postDelayed(new Runnable() {						
					@Override
					public void run() {
						ViewGroup parent = ((ViewGroup)TipBarView.this.getParent());
						// The whole parent container is removed, not just this bar, so the bar
						// needs its own wrapper inside another ViewGroup.
						if (parent.getParent() != null) ((ViewGroup)parent.getParent()).removeView(parent);
						
					}
				}, 300);				
			}
		}, 3000);
		
	}

}
