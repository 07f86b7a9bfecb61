/*
 * Shows a draggable floating icon that rests in one of four corners: 1 top-left, 2 top-right, 3
 * bottom-right, 4 bottom-left. The corner number is read from AccountStore when corners are
 * computed and saved there after each drag. While dragging, the icon follows the finger, clamped
 * to the screen. A release close to the current snap point counts as a tap and opens the member
 * centre; any other release animates the icon into the corner of the quadrant that holds its
 * centre. Touches are ignored while GameProxy.isSDKOpened is true, and relayout, when not
 * dragging, recomputes the corners after a delay and snaps the icon back.
 */
package com.fenranix.lib.provision.account.view;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenranix.lib.AccountStore;
import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.GameProxy;
import com.fenranix.lib.provision.Session;
import com.fenranix.lib.provision.login.PagePanel;

public class FloatingWindowView extends PagePanel implements View.OnTouchListener {

	int iconSize;
	RelativeLayout.LayoutParams layoutParams;
	Point topLeftCorner;
	Point topRightCorner;
	Point bottomRightCorner;
	Point bottomLeftCorner;
	/**
	 * anchorCorner selects snapPoint: 1 top-left, 2 top-right, 3 bottom-right, 4 bottom-left.
	 */
	int anchorCorner;
	Point snapPoint;
	boolean dragging = false;
	private float touchStartX;
	private float touchStartY;
	private float offsetX;
	private float offsetY;
	private boolean animating;
	private Context context;

	public FloatingWindowView(Context context) {
		super(context, true);
		this.context = context;
		initOrientationListener();
		orientationListener.enable();
		iconSize = BaseMethod.getScaleSize(32);
		// The corners must be computed before snapPoint is read for the initial margins.
		updateCorners();

		setFocusable(true);
		setFocusableInTouchMode(true);
		setClickable(true);
		setOnTouchListener(this);
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		setLayoutParams(layoutParams);
		ImageView img = new ImageView(context);
		img.setImageResource(BaseMethod.getDrawable("ic_float_window_normal"));
		img.setLayoutParams(new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(32),
				BaseMethod.getScaleSize(32)));
		addView(img);
		layoutParams.topMargin = snapPoint.y;
		layoutParams.leftMargin = snapPoint.x;
	}

	@Override
	protected void pushToStack() {
		// do nothing
	}

	private void updateCorners() {
		// The corners are left alone during a drag, so a relayout cannot move the target under the
		// finger.
		if (!dragging) {
			topLeftCorner = new Point(0, 0);
			// The corners hold the icon's top-left margin: with baseWidth 800 and iconSize 32,
			// topRightCorner is (768, 0).
			topRightCorner = new Point(baseWidth - iconSize, 0);
			bottomRightCorner = new Point(baseWidth - iconSize, baseHeight - iconSize);
			bottomLeftCorner = new Point(0, baseHeight - iconSize);
			anchorCorner = AccountStore.getInstance(context).getFloatCorner();
			if (anchorCorner == 1) {
				snapPoint = topLeftCorner;
			}
			if (anchorCorner == 2) {
				snapPoint = topRightCorner;
			}
			if (anchorCorner == 3) {
				snapPoint = bottomRightCorner;
			}
			if (anchorCorner == 4) {
				snapPoint = bottomLeftCorner;
			}
		}
	}

	@Override
	public void relayout() {
		if (!dragging) {
			super.relayout();
			// After 300 ms the corners are recomputed and the icon is placed back on the stored
			// corner.
			BaseMethod.getMainUiHandler().postDelayed(new Runnable() {

				@Override
				public void run() {
					updateCorners();
					layoutParams.topMargin = snapPoint.y;
					layoutParams.leftMargin = snapPoint.x;
					setLayoutParams(layoutParams);
				}
			}, 300);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (!GameProxy.isSDKOpened) {
			final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this
					.getLayoutParams();
			// Masking drops the pointer-index bits, so the action compares cleanly with the
			// constants.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					// getX and getY are relative to the view; the move step subtracts them from
					// raw screen coordinates, so the grab point stays under the finger.
					touchStartX = event.getX();
					touchStartY = event.getY();
					offsetX = 0 - touchStartX;
					offsetY = 0 - touchStartY;
					break;
				case MotionEvent.ACTION_UP:
					dragging = false;
					if (animating) {
						break;
					}
					animating = true;
					// leftX and topY are the icon's centre, which picks the quadrant.
					int leftX = params.leftMargin + (iconSize / 2);
					int topY = params.topMargin + (iconSize / 2);
					int moveGapX = Math.abs(snapPoint.x - params.leftMargin);
					int moveGapY = Math.abs(snapPoint.y - params.topMargin);
					// A release less than 10 scaled units from snapPoint on both axes counts as a
					// tap: with a scale giving 20 px, a 5 px shift still opens the member centre.
					if (moveGapX < BaseMethod.getScaleSize(10)
							&& moveGapY < BaseMethod.getScaleSize(10)) {
						// not moved => open member center
						params.leftMargin = snapPoint.x;
						params.topMargin = snapPoint.y;
						setLayoutParams(params);
						this.setOnClickListener(null);
						GameProxy.openMemberCenterAct(this.getContext(),
								Session.getServerId());
						animating = false;
						return false;
					}
					// The four branches cover every centre position: with baseWidth 800 and
					// baseHeight 480, a centre at (600, 100) picks the top-right corner, anchor 2.
					if (leftX < (baseWidth / 2) && topY < (baseHeight / 2)) {
						snapPoint = topLeftCorner;
						anchorCorner = 1;
					} else if (leftX >= (baseWidth / 2) && topY < (baseHeight / 2)) {
						snapPoint = topRightCorner;
						anchorCorner = 2;
					} else if (leftX >= (baseWidth / 2) && topY >= (baseHeight / 2)) {
						snapPoint = bottomRightCorner;
						anchorCorner = 3;
					} else if (leftX < (baseWidth / 2) && topY >= (baseHeight / 2)) {
						snapPoint = bottomLeftCorner;
						anchorCorner = 4;
					}
					// The animation moves the icon by the remaining offset over 300 ms; its
					// callback fixes the final margins and clears animating, which blocks another
					// release from starting a second animation.
					BaseMethod.applyAnimationWithCallback(this, snapPoint.x
							- params.leftMargin, snapPoint.y - params.topMargin, 300,
							new ApiCallBack() {

								@Override
								public void run() {
									animating = false;
									params.leftMargin = snapPoint.x;
									params.topMargin = snapPoint.y;
									setLayoutParams(params);
								}
							});
					// The new corner is saved right away, before the animation ends.
					AccountStore.getInstance(context).setFloatCorner(anchorCorner);
					break;
				case MotionEvent.ACTION_MOVE:
					dragging = true;
					float curDownX = event.getRawX();
					float curDownY = event.getRawY();
					ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(
							v.getLayoutParams());
					float left = curDownX - touchStartX;
					// Clamping keeps the whole icon on screen: raw x 790 with touchStartX 10 gives
					// 780, which is capped at 768 for baseWidth 800 and iconSize 32.
					if (left < 0)
						left = 0;
					if (left > baseWidth - iconSize)
						left = baseWidth - iconSize;
					float top = curDownY - touchStartY;
					if (top < 0)
						top = 0;
					if (top > baseHeight - iconSize)
						top = baseHeight - iconSize;
					margin.setMargins((int) left, (int) top, 0, 0);
					// Each move installs new layout params, and the release step reads whichever
					// params are current.
					v.setLayoutParams(new RelativeLayout.LayoutParams(margin));
					break;
				default:
					break;
			}
		}
		// Returning false leaves the event unconsumed, so the view's own touch handling also runs.
		return false;
	}

}
